import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.sampled.Clip;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator, as the README's start command does, presses its
 * keys as a player would and reads the game's state. Each start loads the MIDlet's classes anew,
 * as a restart of the phone's Java runtime does; the record stores stay on disk between starts.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static final File HOME = new File(System.getProperty("user.home"));

	final MIDlet midlet;

	/** The screens (modes) the game showed before its main menu. */
	final List<Integer> screens = new ArrayList<Integer>();

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** A first start: no record stores are left from an earlier one. */
	static Phone fresh() {
		delete(new File(HOME, ".microemulator"));
		return start();
	}

	/** Starts the MIDlet and waits for the main menu (mode 3). */
	static Phone start() {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "target/TruckTycoon.jar"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || midlet == before || !midlet.getClass().getName().equals("TruckTycoon")) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		Phone phone = new Phone(midlet);
		long end = System.currentTimeMillis() + 20000;
		while (phone.num("mode") != 3 && System.currentTimeMillis() < end) {
			int mode = phone.num("mode");
			if (phone.screens.isEmpty() || phone.screens.get(phone.screens.size() - 1).intValue() != mode) {
				phone.screens.add(Integer.valueOf(mode));
			}
			sleep(5);
		}
		phone.waitFor("mode", 3);
		return phone;
	}

	/** Ends the game as the runtime would see it end: the game loop stops and destroys the MIDlet. */
	void stop() {
		set("quitting", Boolean.TRUE);
		long end = System.currentTimeMillis() + 5000;
		while (((Thread) get("gameThread")).isAlive() && System.currentTimeMillis() < end) {
			sleep(20);
		}
	}

	/**
	 * Presses a key and holds it until the game loop has taken it and handled it, then lets it go
	 * straight on the canvas: a release queued behind the runtime's paints may come after the
	 * loop's repeat delay, and the loop would take the key twice. On the map the loop notes the
	 * key's time before it reads the key, so the release waits until the loop rests.
	 */
	void press(int key) {
		long seen = ((Long) get("lastKeyTime")).longValue();
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(key);
		long end = System.currentTimeMillis() + 5000;
		while (((Long) get("lastKeyTime")).longValue() == seen) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("key " + key + " was not taken in mode " + get("mode"));
			}
			sleep(1);
		}
		long round = ((Long) get("now")).longValue();
		while (!resting() && ((Long) get("now")).longValue() == round) {
			sleep(1);
		}
		try {
			Method release = Canvas.class.getDeclaredMethod("keyReleased", int.class);
			release.setAccessible(true);
			release.invoke(display.getCurrent(), Integer.valueOf(key));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		sleep(40);
	}

	/** Whether the game loop waits in its own body, for its pause or for a paint. */
	private boolean resting() {
		StackTraceElement[] stack = ((Thread) get("gameThread")).getStackTrace();
		for (int i = 1; i < stack.length; i++) {
			if (stack[i].getClassName().equals("GameCanvas")) {
				String waits = stack[i - 1].getMethodName();
				return stack[i].getMethodName().equals("run") && (waits.equals("sleep") || waits.equals("serviceRepaints"));
			}
		}
		return false;
	}

	void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Whether the game's player of the track has played: a MIDI one is started, a WAV one has moved on. */
	boolean played(int track) {
		Object player = ((Object[]) get("MusicPlayer", "players"))[track];
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			if (track < 3 ? ((Player) player).getState() == Player.STARTED
					: ((Clip) Phone.field(player, "clip")).getLongFramePosition() > 0) {
				return true;
			}
			Phone.sleep(10);
		}
		return false;
	}

	/** Waits until a static field of the game holds the value. */
	void waitFor(String field, int value) {
		long end = System.currentTimeMillis() + 15000;
		while (number(get(field)) != value || !Boolean.TRUE.equals(get("redraw"))) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException(field + " is " + get(field) + ", not " + value);
			}
			sleep(10);
		}
		sleep(60);
	}

	Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A static field of GameCanvas. */
	Object get(String name) {
		return get("GameCanvas", name);
	}

	/** A static field of one of the game's classes. */
	Object get(String type, String name) {
		return read(null, type(type), name);
	}

	int num(String name) {
		return number(get(name));
	}

	void set(String name, Object value) {
		try {
			Field f = type("GameCanvas").getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A field of one of the game's objects (a town, a truck). */
	static Object field(Object owner, String name) {
		return read(owner, owner.getClass(), name);
	}

	static void set(Object owner, String name, Object value) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int num(Object owner, String name) {
		return number(field(owner, name));
	}

	/** The lines of the text the game shows now. */
	String page() {
		return java.util.Arrays.asList((Object[]) get("menuText")).toString();
	}

	/** Line i of the text the game shows now, or of a StringBuffer[] field. */
	String line(String table, int i) {
		return String.valueOf(Array.get(get(table), i));
	}

	static int number(Object o) {
		return o instanceof Boolean ? (((Boolean) o).booleanValue() ? 1 : 0) : ((Number) o).intValue();
	}

	private static Object read(Object owner, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
