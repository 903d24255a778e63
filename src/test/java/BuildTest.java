/*
 * Building tests on the first level's map, each begun by FirstLevel on the map with 500 cash.
 * Build's helpers press keys through Phone into the running MIDlet, and the assertions read
 * GameCanvas's static fields and the town objects by reflection. Expected cash is worked out in
 * each test from the building's cost over 50.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Building on the map of the first level: towns Ashford (rows and columns 1-10), Brookley (columns 12-21). */
public class BuildTest extends FirstLevel {


	@Test
	public void arrowsMoveTheCursorAndScrollAtTheEdgesAndKeyZeroShowsTheMap() {
		Build.tool(phone, 5);
		assertEquals(14, phone.num("cursorY"));
		assertEquals(-224, phone.num("offsetY"));
		// The cursor starts on row 14 and offsetY moves in steps of 16 (-224 to -208), so the
		// first UP only scrolls and the second moves the cursor to row 13.
		phone.press(Phone.UP);
		assertEquals(-208, phone.num("offsetY"));
		phone.press(Phone.UP);
		assertEquals(13, phone.num("cursorY"));
		phone.press(Phone.RIGHT);
		assertEquals(15, phone.num("cursorX"));
		// Key 0 opens the map view (mode 16), where the arrows still move the cursor: DOWN takes
		// it back to row 14, and seven LEFTs take column 15 to column 8.
		phone.press('0');
		phone.waitFor("mode", 16);
		phone.press(Phone.DOWN);
		assertEquals(14, phone.num("cursorY"));
		phone.press(Phone.LEFT, 7);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
		// Back in mode 7, the depot tool fires on (14,8); the tile keeps 5 and the cash stays at
		// 500.
		phone.press(Phone.FIRE);
		assertEquals("no depot on the lake", 5, ((byte[][]) phone.get("tiles"))[14][8]);
		assertEquals(500, phone.num("cash"));
		// Tool 2 is not above 3, so Build.tool does not wait for mode 7 here.
		Build.tool(phone, 2);
		phone.waitFor("mode", 16);
	}

	@Test
	public void toolMenuTurnsThroughTheToolsTakesOneAndGoesBackWithTheOld() {
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("mode", 15);
		// LEFT wraps round to 14, the last tool, and four more LEFTs reach 10.
		phone.press(Phone.LEFT);
		phone.waitFor("toolType", 14);
		assertEquals("Landmark", phone.line("buildingNames", 14));
		phone.press(Phone.LEFT, 4);
		phone.waitFor("toolType", 10);
		assertTrue(((Object[]) phone.get("menuText")).length > 1);
		// page() brackets the lines and joins them with ", ", so undoing both gives the
		// description as one sentence.
		assertEquals("A sawmill cuts timber. Build it by a forest.", phone.page().replace(", ", " ").replaceAll("[\\[\\]]", ""));
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
		assertEquals(10, phone.num("toolType"));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("mode", 15);
		// Turning to 11 and then leaving with the right soft key keeps tool 10.
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("mode", 7);
		assertEquals(10, phone.num("toolType"));
	}

	@Test
	public void speedToolSetsTheGameSpeedWithUpAndDown() {
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("mode", 15);
		phone.press(Phone.RIGHT, 3);
		phone.waitFor("toolType", 3);
		// UP gives 6, and six DOWNs from 6 end on 1 rather than 0, so the speed goes no lower than
		// 1.
		phone.press(Phone.UP);
		assertEquals(6, phone.num("speed"));
		phone.press(Phone.DOWN, 6);
		assertEquals(1, phone.num("speed"));
	}

	@Test
	public void inspectShowsTheTownTheOfficeAndTheDepotPages() {
		Build.build(phone, 0, 5, 5);
		phone.waitFor("mode", 18);
		assertEquals("[Town: Ashford, Area: (1,1)-(11,11), Room: 1000, People: 0, Cursor, x: 5 y: 5, Land: Grass]", phone.page());
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
		Build.build(phone, 0, 2, 3);
		phone.waitFor("mode", 18);
		assertEquals("[Office]", phone.page());
		phone.press(Phone.FIRE);
		// The depot at (6,3) also fills (7,4), so inspecting (7,4) shows the depot's page.
		Build.build(phone, 5, 6, 3);
		Build.build(phone, 0, 7, 4);
		phone.waitFor("mode", 18);
		assertTrue(phone.page(), phone.page().startsWith("[Depot, Stock:, Passengers: 50, Produce: 0,"));
	}

	@Test
	public void depotIsBuiltOnGrassOnceInEachTown() {
		Build.build(phone, 5, 6, 3);
		// One depot writes tiles (6,3) and (7,4) and takes 20 of the 500.
		assertEquals(53, ((byte[][]) phone.get("tiles"))[6][3]);
		assertEquals(56, ((byte[][]) phone.get("tiles"))[7][4]);
		Object ashford = Build.town(phone, 0);
		assertEquals(1, Phone.num(ashford, "hasDepot"));
		assertEquals(6, Phone.num(ashford, "depotRow"));
		assertEquals(3, Phone.num(ashford, "depotCol"));
		assertEquals(480, phone.num("cash"));
		assertTrue(Arrays.toString((int[]) phone.get("popupValues")).contains("1000"));
		// A second depot in Ashford is refused with a page naming the town, and nothing is
		// charged.
		Build.build(phone, 5, 3, 5);
		phone.waitFor("mode", 18);
		assertEquals("Ashford.", phone.line("menuText", 4));
		assertEquals(480, phone.num("cash"));
	}

	@Test
	public void roadIsLaidTileByTileAndLinksTheTownsOfItsDepots() {
		Build.twoLinkedDepots(phone);
		byte[][] tiles = (byte[][]) phone.get("tiles");
		byte[][] flags = (byte[][]) phone.get("tileFlags");
		for (int x = 5; x <= 14; x++) {
			// -96 is the byte 0xA0, which holds the bits 0x20 and 0x80 that the demolish test
			// checks.
			assertEquals("column " + x, 23, tiles[6][x] & 0x7f);
			assertEquals("column " + x, -96, flags[6][x]);
		}
		// Columns 5 to 14 are ten tiles, costing 20 together after 40 for the two depots.
		assertEquals(10, phone.num("moveCount"));
		assertEquals(500 - 40 - 20, phone.num("cash"));
		assertFalse(phone.num("holdingItem") == 1);
		// The cursor is moved while tool 5 is held, so the road's first FIRE falls on (2,7).
		Build.tool(phone, 5);
		Build.moveTo(phone, 2, 7);
		Build.tool(phone, 6);
		phone.press(Phone.FIRE);
		assertEquals("a road starts beside the lake", 1, phone.num("holdingItem"));
		// The link table is read while that road is still held, once the tool menu is open.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("mode", 15);
		assertTrue(((boolean[][]) phone.get("linked"))[0][1]);
		assertFalse(((boolean[][]) phone.get("linked"))[0][2]);
	}

	@Test
	public void buildingsAreBuiltAtTheirSizeChargedAndCountedInTheirTown() {
		// Each row holds tool, row, column and the corner tile. The tile to its right is one more;
		// for houses, factories and landmarks the tile below and to the right is three more.
		int[][] builds = {{9, 4, 2, 61}, {10, 9, 6, 43}, {11, 4, 8, 45}, {12, 10, 4, 47}, {8, 4, 4, 57}, {13, 7, 5, 49}, {14, 2, 5, 39}};
		String[] counts = {"farms", "sawmills", "fisheries", "mines", "houses", "factories", "landmarks"};
		long cash = phone.num("cash");
		int[] costs = {1000, 800, 1000, 2000, 1500, 4000, 4000};
		for (int i = 0; i < builds.length; i++) {
			int[] b = builds[i];
			Build.build(phone, b[0], b[1], b[2]);
			byte[][] tiles = (byte[][]) phone.get("tiles");
			assertEquals(b[3], tiles[b[1]][b[2]]);
			assertEquals(b[3] + 1, tiles[b[1]][b[2] + 1]);
			if (b[0] == 8 || b[0] > 12) {
				assertEquals(b[3] + 3, tiles[b[1] + 1][b[2] + 1]);
			}
			assertEquals(counts[i], 1, Phone.num(Build.town(phone, 0), counts[i]));
			// For example, a farm of 1000 takes 20 and a factory of 4000 takes 80.
			cash -= costs[i] / 50;
			assertEquals(cash, phone.num("cash"));
		}
		assertEquals(1000 + 40000, Phone.num(Build.town(phone, 0), "room"));
	}

	@Test
	public void sawmillFisheryAndMineAwayFromTheirLandShowTheirMessages() {
		int[] tools = {10, 11, 12};
		String[] pages = {"[Sawmill, A sawmill needs, a forest nearby.]", "[Fishery, A fishery needs, water nearby.]",
				"[Mine, A mine needs, an ore deposit, nearby., ]"};
		for (int i = 0; i < tools.length; i++) {
			Build.build(phone, tools[i], 5, 3);
			phone.waitFor("mode", 18);
			assertEquals(pages[i], phone.page());
			// The tile must stay at 2 or below, so nothing was built there.
			assertEquals(1, ((byte[][]) phone.get("tiles"))[5][3] > 2 ? 0 : 1);
			phone.press(Phone.FIRE);
			phone.waitFor("mode", 7);
		}
		assertEquals(500, phone.num("cash"));
	}

	@Test
	public void demolishRemovesRoadsBuildingsAndDepotsForItsCost() {
		Build.build(phone, 5, 6, 3);
		Build.road(phone, 6, 5, 10);
		Build.build(phone, 9, 4, 2);
		Build.build(phone, 8, 4, 4);
		long cash = phone.num("cash");
		// Demolishing the road at (6,8) leaves tile 1 and clears bit 0x20 on (6,7) and bit 0x80 on
		// (6,9).
		Build.build(phone, 4, 6, 8);
		byte[][] tiles = (byte[][]) phone.get("tiles");
		byte[][] flags = (byte[][]) phone.get("tileFlags");
		assertEquals(1, tiles[6][8]);
		assertEquals(0, flags[6][7] & 0x20);
		assertEquals(0, flags[6][9] & 0x80);
		// (4,3) is the farm's right-hand tile; demolishing it clears both of the farm's tiles.
		Build.build(phone, 4, 4, 3);
		assertEquals(1, tiles[4][2]);
		assertEquals(1, tiles[4][3]);
		assertEquals(0, Phone.num(Build.town(phone, 0), "farms"));
		// (7,4) is the depot's second tile; demolishing it clears (6,3) as well.
		Build.build(phone, 4, 7, 4);
		assertEquals(1, tiles[6][3]);
		assertEquals(1, tiles[7][4]);
		assertEquals(0, Phone.num(Build.town(phone, 0), "hasDepot"));
		// (5,5) is the house's lower right tile. The four demolitions cost 1 each.
		Build.build(phone, 4, 5, 5);
		assertEquals(1000, Phone.num(Build.town(phone, 0), "room"));
		assertEquals(cash - 4, phone.num("cash"));
	}

	@Test
	public void cashAtZeroWarnsAndDeeperDebtLosesTheGame() {
		phone.set("cash", Long.valueOf(20));
		// The depot's 20 takes 20 cash to exactly 0, which brings up the warning.
		Build.build(phone, 5, 6, 3);
		phone.waitFor("mode", 18);
		assertEquals(0, phone.num("cash"));
		assertEquals("Warning", phone.line("menuText", 0));
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
		// The first farm bought at 0 cash shows no page. The next one ends the game and returns to
		// the main menu.
		Build.build(phone, 9, 4, 2);
		assertEquals(7, phone.num("mode"));
		Build.build(phone, 9, 4, 5);
		phone.waitFor("mode", 18);
		assertEquals("[Game over, Your company, is bankrupt.]", phone.page());
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 3);
	}
}
