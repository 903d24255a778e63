/**
 * A truck with up to two trailers moving over a 16-pixel tile grid. While state is 2, each move
 * call shifts the truck and its trailers 4 pixels along their own headings. On a tile boundary, or
 * right after placement, the next heading comes from the GameCanvas tile flags. On the target
 * depot the vehicle stops with state 3 and an unload pending. With no flags on a tile that is not
 * type 11, state becomes 1. With exactly two flags the heading goes through transformDirection.
 * Otherwise the heading comes from propagateFlag.
 */
public class Vehicle { 

	public boolean
		placed = false;

	public byte
		state,
		model,
		delay = 4;

	public int
		posX, posY,
		tileY, tileX,
		tripLength;

	public byte
		heading;

	public int
		targetRow, targetCol;

	public byte
		destStop,
		routeIndex,
		kind,
		fromStop,
		trailerLoad1,
		trailerLoad2,
		trailerGoods1,
		trailerGoods2,
		orderedGoods1,
		orderedGoods2,
		trailer1Heading,
		trailer2Heading;

	public int
		trailer1X = 0, trailer1Y = 0,
		trailer2X = 0, trailer2Y = 0;

	public byte
		cargoLoad,
		dirty,
		tempo;

	public byte orderedModel, timer, frames;
	public byte[] route;
	public long lastUpdate;
	public boolean unloadPending ,loadPending;
	public boolean looping = false;

	public final void move() {
		// Moves are 4 pixels, so a moving vehicle is tile-aligned every fourth call; placed forces
		// a decision off the grid.
		if ((posX % 16 == 0 &&
				posY % 16 == 0)
				|| placed) {

			// Each trailer takes the heading of the part ahead one tile late, so it turns a tile
			// after that part did.
			trailer2Heading = trailer1Heading;
			trailer1Heading = heading;

			if (isInDepot(tileY, tileX)) {
				heading = 0;
				state = 3;
				unloadPending = true;
			} else {
				int flagValue = GameCanvas.countFlags(tileY, tileX);

				if (flagValue == 2) {
					heading = GameCanvas.transformDirection(tileY, tileX, heading);
				} else {
					if (flagValue < 1 && GameCanvas.tileFlags[tileY][tileX] != 11) {
						state = 1;
					} else {
						// propagateFlag runs twice from the same tile with the same direction,
						// first with flag 0x80 and then with 0. Only the second call's result
						// becomes the heading.
						GameCanvas.searchMode = true;
						GameCanvas.carrierIndex = fromStop;
						GameCanvas.lastPartner = destStop;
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
				if (placed ||
					(trailer1Heading == 0 && heading != 0)) {
					int xd = 0, yd = 0;
					// Headings are bits: 16 up, 32 right, 64 down, -128 (0x80 as a byte) left.
					// Offsets point backwards, e.g. heading 32 at posX 64 gives trailer1X 48, trailer2X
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

					trailer1X = posX + (xd * 16);
					trailer1Y = posY + (yd * 16);
					trailer2X = posX + (2 * xd * 16);
					trailer2Y = posY + (2 * yd * 16);

					trailer2Heading = heading;
					trailer1Heading = heading;
				}

				// Cleared only on this path; arriving at the depot leaves placed as it was.
				placed = false;
			}
		}

		// Only state 2 moves. Heading 0, as set at the depot, matches no case, so nothing moves.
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
				switch (trailer1Heading) {
					case 16:
						trailer1Y -= 4;
						break;
					case 32:
						trailer1X += 4;
						break;
					case 64:
						trailer1Y += 4;
						break;
					case -128:
						trailer1X -= 4;
						break;
				}
				switch (trailer2Heading) {
					case 16:
						trailer2Y -= 4;
						break;
					case 32:
						trailer2X += 4;
						break;
					case 64:
						trailer2Y += 4;
						break;
					case -128:
						trailer2X -= 4;
						break;
				}
			// Integer division, e.g. posX 68 gives tileX 4. The tile only updates while moving.
			tileY = posY / 16;
			tileX = posX / 16;
		}
	}

	/**
	 * Also stores the destination depot's corner in targetRow and targetCol whenever the tile is
	 * type 11.
	 */
	private final boolean isInDepot(int y, int x) {
		boolean inDepot = false;

		// The depot covers 2x2 tiles, starting at row depotRow and column depotCol of the entity.
		if (GameCanvas.tileFlags[y][x] == 11) {
			targetRow =
				GameCanvas.entities[destStop].depotRow;
			targetCol =
				GameCanvas.entities[destStop].depotCol;
			// depotRow 5 and depotCol 7 accept rows 5 to 6 and columns 7 to 8.
			if (y >= targetRow && y < (targetRow + 2) &&
				x >= targetCol && x < (targetCol + 2)) {
				inDepot = true;
			}
		}

		return inDepot;
	}
}
