// Stand-in for the Nokia UI API's full-screen canvas, which is not to be had here: a Canvas that
// takes the whole screen. GameScreen uses only Canvas's own methods on it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
