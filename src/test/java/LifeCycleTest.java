/*
 * Life-cycle tests, each starting its own Phone. fresh() wipes the record stores first and start()
 * keeps them, so the tests that stop and start again check what survives a restart.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's life cycle and its menus. */
public class LifeCycleTest {

	private Phone phone;

	/**
	 * The exit test leaves phone null, because its MIDlet has already ended.
	 */
	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void startShowsBothSplashesThenTheMenuWithTheTitleMusic() {
		phone = Phone.fresh();
		// After the last splash, mode 6, the game shows mode 1 and then the menu; start() stops
		// recording at mode 3.
		assertEquals(Arrays.asList(6, 1), phone.screens.subList(phone.screens.indexOf(6), phone.screens.size()));
		assertTrue(phone.played(0));
	}

	@Test
	public void menuPointerWrapsAndSkipsContinueWithoutASavedGame() {
		phone = Phone.fresh();
		// With no saved game the pointer starts on 1, and UP from there wraps to 6 while DOWN from
		// 6 comes back to 1.
		assertEquals(1, phone.num("menuIndex"));
		phone.press(Phone.UP);
		assertEquals(6, phone.num("menuIndex"));
		phone.press(Phone.DOWN);
		assertEquals(1, phone.num("menuIndex"));
		phone.press(Phone.DOWN, 2);
		assertEquals(3, phone.num("menuIndex"));
	}

	@Test
	public void levelScreenBrowsesTheNineLevelsAndStartsTheOneShown() {
		phone = Phone.fresh();
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 10);
		assertEquals("Fish and Goods", phone.get("titleText"));
		// The level screen opens on level 0. LEFT wraps to 8, and two RIGHTs go 8, 0, 1.
		phone.press(Phone.LEFT);
		phone.waitFor("menuIndex", 8);
		assertEquals("Free Play", phone.get("titleText"));
		assertEquals("Six towns and no", phone.line("menuText", 0));
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.waitFor("menuIndex", 1);
		assertEquals("Boom Town", phone.get("titleText"));
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
		assertEquals(1, phone.num("levelIndex"));
		assertEquals(5, ((Object[]) phone.get("entities")).length);
		// Twenty LEFTs leave the cursor at column 0 of Boom Town's map.
		phone.press(Phone.LEFT, 20);
		assertEquals(0, phone.num("cursorX"));
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 18);
		assertTrue(phone.page(), phone.page().contains("x: 0 y: 18"));
	}

	@Test
	public void aLockedLevelShowsItsMessageAndReturns() {
		phone = Phone.fresh();
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 10);
		phone.press(Phone.RIGHT, 3);
		phone.waitFor("menuIndex", 3);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 18);
		assertEquals("Locked", phone.line("menuText", 0));
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 10);
	}

	@Test
	public void leavingAGameSavesItAndContinueRestoresItAfterARestart() {
		phone = Phone.fresh();
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 10);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
		// The cursor starts at (14,14), so this road runs along row 14 from column 14 to column
		// 11; column 13 is checked as road below.
		Build.tool(phone, 6);
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT, 3);
		phone.press(Phone.FIRE);
		// The depot and truck stand at (16,5), and the restored route holds that depot's town, 2.
		Build.build(phone, 5, 16, 5);
		Build.truck(phone, 7, 16, 5);
		Build.backToMap(phone);
		// Deliveries and the month are set directly, so the restart has values to restore.
		Phone.set(Build.town(phone, 1), "goodsDelivered", (short) 7);
		Phone.set(Build.town(phone, 1), "timberDelivered", (short) 5);
		phone.set("roundNumber", Byte.valueOf((byte) 3));
		String[] kept = {"cash", "cursorY", "cursorX", "offsetX", "offsetY", "toolType", "moveCount", "levelIndex", "truckCount",
				"roundNumber"};
		int[] before = new int[kept.length];
		for (int i = 0; i < kept.length; i++) {
			before[i] = phone.num(kept[i]);
		}
		byte[][] tiles = Build.copy((byte[][]) phone.get("tiles"));
		assertEquals(23, tiles[14][13] & 0x7f);
		String history = Arrays.toString((int[]) phone.get("expenseHistory"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("mode", 3);
		phone.stop();

		// start() keeps the record stores, so the pointer now starts on 0 and FIRE continues the
		// saved game.
		phone = Phone.start();
		assertEquals(0, phone.num("menuIndex"));
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
		for (int i = 0; i < kept.length; i++) {
			assertEquals(kept[i], before[i], phone.num(kept[i]));
		}
		byte[][] restored = (byte[][]) phone.get("tiles");
		for (int x = 11; x <= 14; x++) {
			// Tiles above 2 are compared by their low seven bits, and any tile of 2 or below
			// counts as 1.
			assertEquals(tiles[14][x] > 2 ? tiles[14][x] & 0x7f : 1, restored[14][x] > 2 ? restored[14][x] & 0x7f : 1);
		}
		assertEquals(53, restored[16][5]);
		assertEquals(history, Arrays.toString((int[]) phone.get("expenseHistory")));
		assertEquals(7, Phone.num(Build.town(phone, 1), "goodsDelivered"));
		assertEquals(5, Phone.num(Build.town(phone, 1), "timberDelivered"));
		Object truck = ((Object[]) phone.get("trucks"))[0];
		assertEquals(16, Phone.num(truck, "tileY"));
		assertEquals("[2]", Arrays.toString((byte[]) Phone.field(truck, "route")));
	}

	@Test
	public void soundOptionTogglesTheMusicAndIsKeptAcrossARestart() {
		phone = Phone.fresh();
		// Menu item 2 opens the options (mode 12), where FIRE turns the sound off.
		Build.menu(phone, 2, 12);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("soundOn"));
		Player title = (Player) ((Object[]) phone.get("MusicPlayer", "players"))[0];
		assertNotEquals(Player.STARTED, title.getState());
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("mode", 3);
		phone.stop();

		phone = Phone.start();
		assertEquals(0, phone.num("soundOn"));
		title = (Player) ((Object[]) phone.get("MusicPlayer", "players"))[0];
		assertNotEquals(Player.STARTED, title.getState());
	}

	@Test
	public void helpScrollsWithThePhonesKeysInItsKeyLines() {
		phone = Phone.fresh();
		Build.menu(phone, 3, 5);
		// The key lines name the phone's own up and down keys, as the game reads them.
		String keys = "[" + phone.get("upKey") + "] up  [" + phone.get("downKey") + "] down";
		assertTrue(phone.page().contains(keys));
		phone.press(Phone.DOWN);
		assertTrue(phone.num("textScroll") > 0);
	}

	@Test
	public void highScoresShowTheDefaultsBeforeAnyScore() {
		phone = Phone.fresh();
		Build.menu(phone, 4, 4);
		assertEquals("TRUCKS", phone.line("highScoreNames", 0));
		assertEquals("ROOKIE", phone.line("highScoreNames", 4));
		assertEquals(10001, ((int[]) phone.get("highScores"))[0]);
	}

	@Test
	public void aboutShowsTheVersionFromTheManifest() {
		phone = Phone.fresh();
		Build.menu(phone, 5, 13);
		assertTrue(phone.page().contains("Version1.0.0"));
	}

	@Test
	public void exitEndsTheMidlet() {
		phone = Phone.fresh();
		MIDlet game = phone.midlet;
		// UP from item 1 wraps to 6, which ends the MIDlet.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		// The MIDlet is given five seconds to go, after which its context must be gone.
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
			Phone.sleep(20);
		}
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
		assertNull(MIDletBridge.getMIDletContext(game));
		phone = null;
	}
}
