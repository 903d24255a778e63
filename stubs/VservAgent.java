// Stand-in for the ad agent, which is not to be had here: it shows no ad.
import javax.microedition.midlet.MIDlet;

public class VservAgent {

	public VservAgent(MIDlet midlet) {
	}

	public void showAtStart() {
	}

	public void showAtEnd() {
	}
}
