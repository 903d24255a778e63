public class Stats {

	public String
		name;

	public short
		capacity, power, durability, weight, rating;

	public int
		deliveries, trips, totalMiles, level;

	public boolean
		hasDepot, hasLake, hasRiver, hasDeposit, hasForest;

	public byte
		mines, fisheries, sawmills, houses,
		loadLevel, landmarks, comfort, farms;

	public long
		room, population;

	public short
		goods, ore, oreDelivered, fish, timber,
		passengers, produce, fishDelivered, goodsDelivered, passengersDelivered, timberDelivered;

	public int
		depotRow, depotCol, labelX, labelY;

	public short
		left, top, right, bottom;

	public byte
		resourceId, factories, offices;

	public void tick() {
		if (hasDeposit) {
			if (mines > 0) {
				ore += 2 * mines;
			}
		}

		if (ore > 1) {
			if (factories > 0) {
				short s = (short)(ore / 2);
				oreDelivered += ( ore - s);
				ore = s;
			}
		}

		if (hasLake || hasRiver)
			if (fisheries > 0) {
				fish += fisheries;
		}

		if (hasForest) {
			if (sawmills > 0) {
				timber += sawmills;
			}
		}

		if (factories > 0) {
			// Moves up to factories units from oreDelivered into goods, two per unit, stopping
			// when oreDelivered reaches 0.
			for (int i = 0; i < factories && oreDelivered > 0; ++i, goods += 2, --oreDelivered) {	}
		}

		// Grows by 0.4% per tick with integer division, so a room below 250, zero included,
		// never grows.
		population += 4 * room / 1000;
		room += 4 * room / 1000;
		
		// E.g. room 1000 with landmarks 3 gives passengers 10; with farms 0, produce is 1.
		passengers = (short)((2 + landmarks) * room / 500);
		produce = (short)((5 + farms) * room / 5000);
	}
}
