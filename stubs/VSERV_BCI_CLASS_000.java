// Stand-in for the ad agent's start and end hooks, which are not to be had here: it shows no ad.
// At the start it runs the MIDlet's own start (the canvas is created once, then shown on every
// start), and at the end it lets the MIDlet go.
import javax.microedition.midlet.MIDlet;

public class VSERV_BCI_CLASS_000 {

	private static MIDlet started = null;

	private final TruckTycoon midlet;

	public VSERV_BCI_CLASS_000(MIDlet midlet) {
		this.midlet = (TruckTycoon) midlet;
	}

	public void showAtStart() {
		if (started != midlet) {
			started = midlet;
			midlet.VSERV_BCI_orgApp_Start_000();
		}
		midlet.VSERV_BCI_orgApp_Start_001();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
