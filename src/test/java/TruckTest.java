/*
 * Truck, month and end-of-level tests on the first level. Tool 7 on a depot buys a truck and opens
 * its truck screen (mode 20), which leads to the route (19), town pick (17), model (22) and cargo
 * (21) screens. The tests steer chance by replacing GameCanvas's random, and end months early by
 * moving roundStart back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;


import org.junit.Test;

/** Trucks, towns and the end of a level, on the first level's map (Ashford 0, Brookley 1, Carlton 2). */
public class TruckTest extends FirstLevel {

	/** Makes the game's Random roll the same number each time: 0 breaks a driving truck down, 255 never does. */
	private void rollAlways(final int roll) {
		// Only the no-argument nextInt is overridden; any other draw keeps Random's own behaviour.
		phone.set("random", new java.util.Random() {
			public int nextInt() {
				return roll;
			}
		});
	}

	@Test
	public void truckToolOnADepotBuysATruckAndItsScreenLeadsToModelCargoAndRoute() {
		Build.build(phone, 5, 6, 3);
		Object truck = Build.truck(phone, 7);
		assertEquals(1, phone.num("truckCount"));
		assertEquals("[0]", Arrays.toString((byte[]) Phone.field(truck, "route")));
		// The bus has no cargo screen, so DOWN and FIRE leave it on mode 20.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals("the bus takes no cargo", 20, phone.num("mode"));
		phone.waitFor("menuIndex", 0);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 22);
		// Four RIGHTs end on model 3, and two LEFTs then order model 1.
		phone.press(Phone.RIGHT, 4);
		assertEquals(3, phone.num("menuIndex"));
		phone.press(Phone.LEFT, 2);
		phone.press(Phone.FIRE);
		assertEquals(1, Phone.num(truck, "orderedModel"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("mode", 20);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 21);
		// Six RIGHTs end on icon 4 for the first cargo, and the second slot gets 2.
		phone.press(Phone.RIGHT, 6);
		assertEquals(4, phone.num("iconIndex"));
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT, 2);
		phone.press(Phone.FIRE);
		assertEquals(4, Phone.num(truck, "orderedGoods1"));
		assertEquals(2, Phone.num(truck, "orderedGoods2"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("mode", 20);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 19);
		Build.backToMap(phone);
		// The inspect tool on the depot opens the same truck's screen.
		assertSame(truck, Build.truck(phone, 0));
	}

	@Test
	public void routeTakesLinkedDepotsRefusesOthersAndKeepsTheStopAhead() {
		Build.twoLinkedDepots(phone);
		Build.truck(phone, 7);
		Build.addStop(phone, 2);
		phone.waitFor("mode", 18);
		// Carlton is refused for lack of a depot; LEFT turns from it to Brookley, which is linked
		// and is taken.
		assertEquals("[No depot, Carlton, has no depot, to stop at.]", phone.page());
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 17);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		Object truck = phone.get("selectedTruck");
		assertEquals("[0, 1]", Arrays.toString((byte[]) Phone.field(truck, "route")));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("mode", 19);
		// From the route screen, the left soft key shows a Route message. After it, DOWN and the
		// left soft key drop the second stop.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("mode", 18);
		assertEquals("Route", phone.line("menuText", 0));
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 19);
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT_SOFT);
		assertEquals("[0]", Arrays.toString((byte[]) Phone.field(truck, "route")));

		Build.backToMap(phone);
		// Once there is a depot at (14,3), Carlton is refused for having no road instead of no
		// depot.
		Build.build(phone, 5, 14, 3);
		Build.truck(phone, 0);
		Build.addStop(phone, 2);
		phone.waitFor("mode", 18);
		assertEquals("[No road, to Carlton, has no road, from the last, stop Ashford]", phone.page());
	}

	@Test
	public void truckDrivesTheRoadToTheNextStopAndItsDeliveryIsPaid() {
		Build.twoLinkedDepots(phone);
		// A side road down column 10 branches off row 6, and the truck must pass it without
		// leaving the row.
		Build.roadDown(phone, 10, 4, 5);
		Build.speed(phone, 1);
		Object truck = Build.truck(phone, 7);
		Build.addStop(phone, 1);
		long cash = phone.num("cash");
		rollAlways(255);
		Build.backToMap(phone);
		byte[][] flags = (byte[][]) phone.get("tileFlags");
		long end = System.currentTimeMillis() + 20000;
		// Until the arrival message, every sample finds the truck in row 6 on a tile with road
		// flags.
		while (phone.num("lastMessageTime") == 0 && System.currentTimeMillis() < end) {
			int y = Phone.num(truck, "tileY"), x = Phone.num(truck, "tileX");
			assertEquals(6, y);
			assertTrue("on the road at " + x, flags[y][x] != 0);
			Phone.sleep(5);
		}
		assertEquals(15, Phone.num(truck, "tileX"));
		assertEquals(">Brookley", phone.line("stringTable", 50));
		int passengers = Phone.num(Build.town(phone, 1), "passengersDelivered");
		assertTrue(passengers > 0);
		// The pay lines show passengers times $50, then $50, then their difference. In cash units
		// of $50 that is passengers less one, while the cash also falls by 1200/50 = 24.
		assertEquals("$" + passengers * 50, phone.line("stringTable", 56));
		assertEquals("$50", phone.line("stringTable", 57));
		assertEquals("$" + (passengers - 1) * 50, phone.line("stringTable", 58));
		assertEquals(cash - 1200 / 50 + passengers - 1, phone.num("cash"));
	}

	/** Lets the month end now, as if its time had passed, and waits for the next one to begin. */
	private void nextMonth(int month) {
		// Moving roundStart back 75 seconds (5 times 15000 ms) lets the running month end; up to
		// five seconds are allowed for it.
		phone.set("roundStart", Long.valueOf(System.currentTimeMillis() - 5 * 15000));
		long end = System.currentTimeMillis() + 5000;
		while (phone.num("roundNumber") < month && System.currentTimeMillis() < end) {
			Phone.sleep(10);
		}
		assertEquals(month, phone.num("roundNumber"));
	}

	@Test
	public void everyMonthTheTownsGrowTheirBuildingsProduceAndTheMonthCountsUp() {
		Build.build(phone, 8, 4, 4);
		Build.build(phone, 12, 10, 4);
		Build.build(phone, 13, 7, 5);
		Object ashford = Build.town(phone, 0);
		long people = ((Long) Phone.field(ashford, "population")).longValue();
		long room = ((Long) Phone.field(ashford, "room")).longValue();
		nextMonth(1);
		// The population grows by 4 per 1000 of room, as in RulesTest.
		assertEquals(people + 4 * room / 1000, ((Long) Phone.field(ashford, "population")).longValue());
		assertEquals(phone.num("cash"), ((int[]) phone.get("incomeHistory"))[1]);
		assertEquals("the mine's ore, half of it taken by the factory", 1, Phone.num(ashford, "ore"));
		assertEquals("goods", 2, Phone.num(ashford, "goods"));

		Build.build(phone, 9, 4, 2);
		room = ((Long) Phone.field(ashford, "room")).longValue();
		nextMonth(2);
		// One farm gives (5+1) per 5000 of the room after the month's growth.
		assertEquals("the farm's produce", (5 + 1) * (room + 4 * room / 1000) / 5000, Phone.num(ashford, "produce"));
	}

	@Test
	public void aBrokenTruckIsRepairedForItsCost() {
		Build.twoLinkedDepots(phone);
		Object truck = Build.truck(phone, 7);
		Build.addStop(phone, 1);
		// A roll of 0 breaks the truck down on its first run towards Brookley.
		rollAlways(0);
		Build.backToMap(phone);
		phone.waitFor("mode", 18);
		assertEquals("down near Brookley", phone.line("menuText", 2));
		assertEquals(4, Phone.num(truck, "state"));
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
		long cash = phone.num("cash");
		// Inspecting the broken truck's depot opens mode 23, where the left soft key repairs it
		// for 4.
		phone.set("random", new java.util.Random());
		Build.build(phone, 0, 6, 3);
		phone.waitFor("mode", 23);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("mode", 7);
		assertEquals(2, Phone.num(truck, "state"));
		assertEquals(cash - 4, phone.num("cash"));
	}

	@Test
	public void statisticsTurnThroughGoalsMoneyAndTrucks() {
		Build.tool(phone, 1);
		phone.waitFor("mode", 24);
		assertEquals("[Deliver 20 fish, and 20 goods to, the first town.]", phone.page());
		// The three pages wrap both ways: LEFT from 0 goes to 2, and RIGHT from 2 goes to 0.
		phone.press(Phone.LEFT);
		phone.waitFor("menuIndex", 2);
		phone.press(Phone.RIGHT);
		phone.waitFor("menuIndex", 0);
		phone.press(Phone.RIGHT);
		phone.waitFor("menuIndex", 1);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("mode", 15);
	}

	@Test
	public void reachingTheGoalsWinsTheScoreIsNamedAndKeptAcrossARestart() {
		Object ashford = Build.town(phone, 0);
		// Ashford's deliveries are set to the goals that the statistics page names, 20 fish and 20
		// goods.
		phone.set("cash", Long.valueOf(5000));
		Phone.set(ashford, "fishDelivered", (short) 20);
		Phone.set(ashford, "goodsDelivered", (short) 20);
		phone.waitFor("mode", 18);
		assertEquals("Well done!", phone.line("menuText", 0));
		assertTrue("win tune", phone.played(1));
		assertEquals(2, phone.num("unlockedFlags") & 2);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 11);
		assertEquals("AAAAAA", phone.line("menuText", 11));
		// Two presses of 8 make U, RIGHT moves on, and two presses of 9 make Z.
		phone.press('8', 2);
		phone.press(Phone.RIGHT);
		phone.press('9', 2);
		assertEquals("UZAAAA", phone.line("menuText", 11));
		int score = phone.num("score");
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("mode", 4);
		// The new score takes place 2 in the table.
		assertEquals("UZAAAA", phone.line("highScoreNames", 2));
		assertEquals(score, ((int[]) phone.get("highScores"))[2]);
		phone.stop();

		phone = Phone.start();
		assertEquals(1, phone.num("menuStartsAtOne"));
		assertEquals("UZAAAA", phone.line("highScoreNames", 2));
		assertEquals(2, phone.num("unlockedFlags") & 2);
	}

	@Test
	public void runningOutOfMonthsLosesTheLevel() {
		// Month 25 is past the level's last month.
		phone.set("roundNumber", Byte.valueOf((byte) 25));
		phone.waitFor("mode", 18);
		assertEquals("[Game over, The months of, this level are, over.]", phone.page());
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 3);
		assertEquals(1, phone.num("menuStartsAtOne"));
	}

	@Test
	public void clickSelectAndLoseSoundsPlayThroughTheMediaPlayers() {
		// played checks tracks 0 to 2 as MIDI players and tracks from 3 up as WAV clips. Track 4
		// plays when the level is started, 3 on building and 2 on losing.
		assertTrue("menu select", phone.played(4));
		Build.build(phone, 9, 4, 2);
		assertTrue("build click", phone.played(3));
		phone.set("roundNumber", Byte.valueOf((byte) 25));
		phone.waitFor("mode", 18);
		assertTrue("lose tune", phone.played(2));
	}
}
