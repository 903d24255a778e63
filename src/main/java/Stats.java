public class Stats {

	public String
		name;

	public short
		capacity, power, durability, weight, rating;

	public int
		deliveries, trips, totalMiles, level;

	public boolean
		engineOn, hasCargo, driving, paused, broken;

	public byte
		speedBoost, accelBoost, brakeLevel, gearLevel,
		loadLevel, driverSkill, comfort, coolantLevel;

	public long
		timeMs, elapsedMs;

	public short
		cargoLoad, speed, distance, fuel, wear,
		income, expenses, score, bonus, fee, wages;

	public int
		depotRow, depotCol, labelX, labelY;

	public short
		left, top, right, bottom;

	public byte
		resourceId, serviceLevel, stationLevel;

	public void tick() {
		if (paused) {
			if (speedBoost > 0) {
				speed += 2 * speedBoost;
			}
		}

		if (speed > 1) {
			if (serviceLevel > 0) {
				short s = (short)(speed / 2);
				distance += ( speed - s);
				speed = s;
			}
		}

		if (hasCargo || driving)
			if (accelBoost > 0) {
				fuel += ( 1 * accelBoost);
		}

		if (broken) {
			if (brakeLevel > 0) {
				wear += ( 1 * brakeLevel);
			}
		}

		if (serviceLevel > 0) {
			// Moves up to serviceLevel units from distance into cargoLoad, two per unit, stopping
			// when distance reaches 0.
			for (int i = 0; i < serviceLevel && distance > 0; ++i, cargoLoad += 2, --distance) {	}
		}

		// Grows by 0.4% per tick with integer division, so a timeMs below 250, zero included,
		// never grows.
		elapsedMs += 4 * timeMs / 1000;
		timeMs += 4 * timeMs / 1000;
		
		// E.g. timeMs 1000 with driverSkill 3 gives income 10; with coolantLevel 0, expenses is 1.
		income = (short)((2 + driverSkill) * (timeMs + 0) / 500);
		expenses = (short)((5 + coolantLevel) * (timeMs + 0) / 5000);
	}
}
