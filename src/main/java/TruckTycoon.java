/*
 * MIDlet entry point. startApp and destroyApp call the show methods of VservAgent and
 * VSERV_BCI_CLASS_000. The GameCanvas is created in VSERV_BCI_orgApp_Start_000 and shown in
 * VSERV_BCI_orgApp_Start_001, so creation must come before showing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TruckTycoon extends MIDlet {

	private static GameCanvas
		game = null;

	public boolean
		paused;

	protected void destroyApp(boolean unconditional) {
		// Clears the current screen before the canvas reference is dropped.
		Display.getDisplay(this).setCurrent(null);
		try {
			game = null;
		}
		catch (Exception e) {
		}

		new VservAgent(this).showAtEnd();
		new VSERV_BCI_CLASS_000(this).showAtEnd();
	}

	protected void VSERV_BCI_orgApp_Start_001() {
		game.showScreen();
	}

	protected void pauseApp() {
	}

	public void VSERV_BCI_orgApp_Start_000() {
		new VservAgent(this).showAtStart();
		paused = false;
		// game is static, so a second call replaces the single shared canvas.
		game = new GameCanvas(this);
	}

	protected void startApp() {
		new VservAgent(this).showAtStart();
		new VSERV_BCI_CLASS_000(this).showAtStart();
	}
}
