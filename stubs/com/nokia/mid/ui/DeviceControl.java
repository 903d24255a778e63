// Stand-in for the Nokia UI API's device control, which is not to be had here: this runtime has
// no backlight to switch, so setting the lights does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int light, int level) {
	}
}
