/*
 * Unit tests that call the game's classes directly, without the emulator. ResourceLoader and
 * GameCanvas keep static state, so each test sets what it uses: setResourceIndex picks a file,
 * loadResource puts an item in data, and release empties it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the jobs: texts, resource items, a town's month, a truck's step. */
public class RulesTest {

	@Test
	public void textsSplitAtLineEndsAndWrapAtSpaces() {
		TextParser p = new TextParser();
		// Text after the last CRLF is dropped, which gives two lines rather than three.
		p.setData("ab\r\ncd\r\nleft over".getBytes());
		StringBuffer[] lines = p.splitLines();
		assertEquals(2, lines.length);
		assertEquals("cd", lines[1].toString());

		p.setData("one two three four five six\r\nend\r\n".getBytes());
		// With 8 columns, every wrapped line keeps within 10 characters and no word is lost.
		p.columns = 8;
		lines = p.wrapLines(80);
		StringBuilder joined = new StringBuilder();
		for (StringBuffer line : lines) {
			assertTrue(line.toString(), line.length() <= 10);
			joined.append(line).append(' ');
		}
		assertEquals("one two three four five six end ", joined.toString());
	}

	@Test
	public void resourceItemsAreReadByIndexFromTheirFile() {
		new ResourceLoader();
		ResourceLoader.setResourceIndex(4);
		// Item 35 of file 4 is the six-byte town list that the last test reads for level 8.
		ResourceLoader.loadResource(32);
		assertEquals("Free Play", new String(ResourceLoader.data));
		ResourceLoader.loadResource(35);
		assertEquals(6, ResourceLoader.getDataSize());
		ResourceLoader.release();
		ResourceLoader.setResourceIndex(5);
		ResourceLoader.loadResource(3);
		assertArrayEquals(new byte[] {13, 1, 12, 1, 22, 11}, ResourceLoader.data);
		ResourceLoader.release();
		assertNull(ResourceLoader.data);
	}

	@Test
	public void aMonthGrowsTheTownAndItsBuildingsProduce() {
		Stats town = new Stats();
		town.room = 41000;
		town.landmarks = 1;
		town.farms = 1;
		// Starting from room 41000, the population grows by 4 per 1000 of room, to 164. The room
		// then rises by that population to 41164. Passengers come to 3*41164/500 = 246, and one
		// farm gives produce of 6*41164/5000 = 49.
		town.tick();
		assertEquals(164, town.population);
		assertEquals(41164, town.room);
		assertEquals(3 * 41164 / 500, town.passengers);
		assertEquals("a farm adds to the produce", 6 * 41164 / 5000, town.produce);

		town.mines = 2;
		town.fisheries = 1;
		town.hasLake = true;
		town.tick();
		assertEquals("a lake gives fish, no ore", 0, town.ore);
		assertEquals(1, town.fish);
		town.hasDeposit = true;
		town.tick();
		assertEquals("a farm makes no goods", 4, town.ore);
		town.factories = 1;
		town.tick();
		assertEquals("half the ore is used, one unit of it made into goods", 4, town.ore);
		assertEquals(3, town.oreDelivered);
		assertEquals(2, town.goods);
	}

	@Test
	public void aTruckFollowsTheRoadRoundACornerAndStopsInItsDepot() {
		// Road flags on a 6 by 6 map run from (1,1) east to (1,2), then south to a depot at row 3,
		// column 2; the truck starts on tile (1,1) at pixel 16.
		GameCanvas.tiles = new byte[6][6];
		GameCanvas.tileFlags = new byte[6][6];
		GameCanvas.tileFlags[1][1] = -96;
		GameCanvas.tileFlags[1][2] = -64;
		GameCanvas.tileFlags[2][2] = 80;
		GameCanvas.tileFlags[3][2] = 11;
		Stats depot = new Stats();
		depot.depotRow = 3;
		depot.depotCol = 2;
		GameCanvas.entities = new Stats[] {depot};
		Vehicle truck = new Vehicle();
		truck.state = 2;
		truck.heading = 32;
		truck.posX = truck.posY = 16;
		truck.tileX = truck.tileY = 1;
		// Four moves carry the truck into tile column 2.
		for (int i = 0; i < 4; i++) {
			truck.move();
		}
		assertEquals(2, truck.tileX);
		assertEquals(16, truck.trailer1X);
		truck.move();
		assertEquals(64, truck.heading);
		// The loop stops after at most 20 moves, in case the truck never stops.
		for (int i = 0; i < 20 && truck.state == 2; i++) {
			truck.move();
		}
		assertEquals(3, truck.tileY);
		assertEquals(2, truck.tileX);
		assertEquals(3, truck.state);
		assertTrue(truck.unloadPending);
		assertEquals(0, truck.heading);
	}

	@Test
	public void everyLevelsTownsLieOnItsMapWithTheLandTheirBuildingsNeed() {
		int[] tiers = {0, 1, 2, 3, 3, 0, 1, 2, 4};
		int[] townsNamedByGoals = {1, 5, 4, 1, 1, 2, 5, 4, 1};
		new ResourceLoader();
		for (int level = 0; level < 9; level++) {
			ResourceLoader.setResourceIndex(4);
			// The tier picks each level's town list (item tier*4+3 of file 4, or 35 for level 8)
			// and its map (file 6+tier).
			ResourceLoader.loadResource(level == 8 ? 35 : tiers[level] * 4 + 3);
			byte[] towns = ResourceLoader.data;
			assertTrue("level " + level, towns.length >= townsNamedByGoals[level]);
			ResourceLoader.setResourceIndex(6 + tiers[level]);
			ResourceLoader.loadResource(0);
			byte[] map = ResourceLoader.data;
			// Bytes 0 and 1 of a map hold its rows and columns, and the tiles follow row by row
			// from byte 2.
			int rows = map[0] & 0xff, cols = map[1] & 0xff;
			assertTrue(rows == cols && rows % 2 == 0 && rows * 8 >= 220);
			for (byte town : towns) {
				ResourceLoader.setResourceIndex(5);
				ResourceLoader.loadResource(town * 2 + 1);
				byte[] area = ResourceLoader.data;
				assertTrue(area[2] > 0 && area[3] > 0 && area[4] < cols - 1 && area[5] < rows - 1);
				boolean forest = false, water = false, deposit = false;
				// Area bytes 2 to 5 bound the columns and rows, with each end left out; every town
				// must hold forest, water and an ore deposit.
				for (int r = area[3]; r < area[5]; r++) {
					for (int c = area[2]; c < area[4]; c++) {
						int tile = map[2 + r * cols + c];
						forest |= tile > 28 && tile < 33;
						water |= tile > 2 && tile < 22;
						deposit |= tile > 32 && tile < 35;
					}
				}
				assertTrue("town " + town, forest && water && deposit);
			}
		}
		ResourceLoader.release();
	}
}
