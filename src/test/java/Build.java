/** Steps of play that several tests share: a new game, the cursor, the tools. */
class Build {

	/** Turns the main menu's pointer down to the item, opens it and waits for its screen. */
	static void menu(Phone phone, int item, int mode) {
		while (phone.num("menuIndex") != item) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		phone.waitFor("mode", mode);
	}

	/** From the main menu: new game, turns to the level and starts it. */
	static void level(Phone phone, int level) {
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 10);
		phone.press(Phone.RIGHT, level);
		phone.waitFor("menuIndex", level);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
	}

	/** Opens the tool menu with the left soft key, turns to the tool and takes it. */
	static void tool(Phone phone, int tool) {
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("mode", 15);
		while (phone.num("toolType") != tool) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
		if (tool > 3) {
			phone.waitFor("mode", 7);
		}
	}

	/** Presses the arrows until the cursor stands on the tile. */
	static void moveTo(Phone phone, int row, int col) {
		for (int i = 0; i < 200 && (phone.num("cursorY") != row || phone.num("cursorX") != col); i++) {
			int y = phone.num("cursorY"), x = phone.num("cursorX");
			phone.press(y > row ? Phone.UP : y < row ? Phone.DOWN : x > col ? Phone.LEFT : Phone.RIGHT);
		}
		if (phone.num("cursorY") != row || phone.num("cursorX") != col) {
			throw new IllegalStateException("the cursor did not reach " + row + "," + col);
		}
	}

	/** Takes the tool and fires it on the tile. */
	static void build(Phone phone, int tool, int row, int col) {
		if (phone.num("toolType") != tool) {
			tool(phone, tool);
		}
		moveTo(phone, row, col);
		phone.press(Phone.FIRE);
	}

	/** Lays a road along a row, from one column to another. */
	static void road(Phone phone, int row, int from, int to) {
		build(phone, 6, row, from);
		while (phone.num("cursorX") != to) {
			int x = phone.num("cursorX");
			phone.press(to > x ? Phone.RIGHT : Phone.LEFT);
		}
		phone.press(Phone.FIRE);
	}

	/** Lays a road down a column, from one row to another. */
	static void roadDown(Phone phone, int col, int from, int to) {
		build(phone, 6, from, col);
		while (phone.num("cursorY") != to) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
	}

	/** Depots in Ashford and Brookley, joined by a road along row 6. */
	static void twoLinkedDepots(Phone phone) {
		build(phone, 5, 6, 3);
		build(phone, 5, 6, 15);
		road(phone, 6, 5, 14);
	}

	/** The tool's truck screen on the depot of Ashford: a new truck when the tool is 7. */
	static Object truck(Phone phone, int tool) {
		return truck(phone, tool, 6, 3);
	}

	static Object truck(Phone phone, int tool, int row, int col) {
		build(phone, tool, row, col);
		phone.waitFor("mode", 20);
		return phone.get("selectedTruck");
	}

	/** Adds the town to the route of the truck on screen, from its truck screen. */
	static void addStop(Phone phone, int town) {
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 19);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 17);
		while (phone.num("routeEntity") != town) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
	}

	/** Back from the route screens to the map. */
	static void backToMap(Phone phone) {
		while (phone.num("mode") != 7) {
			phone.press(Phone.RIGHT_SOFT);
			sleep(100);
		}
	}

	static void speed(Phone phone, int speed) {
		tool(phone, 3);
		phone.waitFor("mode", 15);
		while (phone.num("speed") > speed) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.waitFor("mode", 7);
	}

	static void sleep(long ms) {
		Phone.sleep(ms);
	}

	static Object town(Phone phone, int i) {
		return ((Object[]) phone.get("entities"))[i];
	}

	static byte[][] copy(byte[][] tiles) {
		byte[][] copy = new byte[tiles.length][];
		for (int i = 0; i < tiles.length; i++) {
			copy[i] = tiles[i].clone();
		}
		return copy;
	}
}
