public class Vehicle { 

	public boolean
		turnPending = false;

	public byte
		state,
		mode,
		speed = 4;

	public int
		posX, posY,
		tileY, tileX,
		turnCount;

	public byte
		heading;

	public int
		targetX, targetY;

	public byte
		vehicleType,
		routeIndex,
		kind,
		nextHeading,
		moveCount,
		wheelState,
		wheelPhase,
		damage,
		fuel,
		stepsLeft,
		lastHeading,
		prevHeading;

	public int
		frontX = 0, frontY = 0,
		backX = 0, backY = 0;

	public byte
		cargo,
		dirty,
		tempo;

	public byte vehicleClass, timer, frames;
	public byte[] pathData;
	public long totalTicks;
	public boolean crashed ,moving;
	public boolean looping = false;

	/**
	 * Direction is decided only on an exact 16-pixel tile boundary, or mid-tile when a turn was
	 * requested.
	 */
	public final void update() {
		if ((posX % 16 == 0 &&
				posY % 16 == 0)
				|| turnPending) {

			// Shift the heading history so the front and back trailing points follow the head's
			// earlier headings.
			prevHeading = lastHeading;
			lastHeading = heading;

			// Inside the 2x2 depot block the vehicle stops: heading 0 matches no movement case,
			// and it gets state 3.
			if (isInDepot(tileY, tileX)) {
				heading = 0;
				state = 3;
				crashed = true;
			} else {
				int flagValue = GameCanvas.countFlags(tileY, tileX);

				// Two flags: the heading is transformed directly. None, off a tile of value 11:
				// state 1. Otherwise a search chooses the heading.
				if (flagValue == 2) {
					heading = GameCanvas.transformDirection(tileY, tileX, heading);
				} else {
					if (flagValue < 1 && GameCanvas.tileFlags[tileY][tileX] != 11) {
						state = 1;
					} else {
						GameCanvas.searchMode = true;
						GameCanvas.carrierIndex = routeIndex;
						GameCanvas.lastPartner = vehicleType;
						// Both calls start from the heading rotated by 2. The first passes 0x80,
						// and only the second call's result is kept.
						GameCanvas.propagateFlag(
								tileY,
								tileX,
								GameCanvas.rotateDirection(heading, 2),
								(byte) 0x80);
						heading = GameCanvas.propagateFlag(
									tileY,
									tileX,
									GameCanvas.rotateDirection(heading, 2),
									(byte) 0);
					}
				}

				// place the trailing points behind the vehicle when it starts moving or turns
				if (turnPending ||
					(lastHeading == 0 && heading != 0)) {
					int xd = 0, yd = 0;
					// Headings are bits: 16 up, 32 right, 64 down, -128 (0x80 as a byte) left.
					// Offsets point backwards, e.g. heading 32 at posX 64 gives frontX 48, backX
					// 32.
					switch (heading) {
						case 16:
							yd += 1;
							break;
						case 32:
							xd -= 1;
							break;
						case 64:
							yd -= 1;
							break;
						case -128:
							xd += 1;
							break;
					}

					frontX = posX + (xd * 16);
					frontY = posY + (yd * 16);
					backX = posX + (2 * xd * 16);
					backY = posY + (2 * yd * 16);

					prevHeading = heading;
					lastHeading = heading;
				}

				turnPending = false;
			}
		}

		// Only state 2 moves, 4 pixels per update, so positions stay multiples of 4 and hit the
		// %16 check every four updates.
		if (state == 2) {
				switch (heading) {
					case 16:
						posY -= 4;
						break;
					case 32:
						posX += 4;
						break;
					case 64:
						posY += 4;
						break;
					case -128:
						posX -= 4;
						break;
				}
				// Each trailing point moves by its own older heading, so it turns on the tile
				// where the head turned.
				switch (lastHeading) {
					case 16:
						frontY -= 4;
						break;
					case 32:
						frontX += 4;
						break;
					case 64:
						frontY += 4;
						break;
					case -128:
						frontX -= 4;
						break;
				}
				switch (prevHeading) {
					case 16:
						backY -= 4;
						break;
					case 32:
						backX += 4;
						break;
					case 64:
						backY += 4;
						break;
					case -128:
						backX -= 4;
						break;
				}
			tileY = posY / 16;
			tileX = posX / 16;
		}
	}

	private final boolean isInDepot(int y, int x) {
		boolean inDepot = false;

		// The depot covers 2x2 tiles, starting at row mode and column tileY of the entity.
		if (GameCanvas.tileFlags[y][x] == 11) {
			targetX =
				GameCanvas.entities[vehicleType].mode;
			targetY =
				GameCanvas.entities[vehicleType].tileY;
			if (y >= targetX && y < (targetX + 2) &&
				x >= targetY && x < (targetY + 2)) {
				inDepot = true;
			}
		}

		return inDepot;
	}
}
