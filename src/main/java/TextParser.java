/**
 * Turns raw text bytes into lines ended by carriage returns. The text comes from pack 2 or from
 * setData. splitLines first counts '\r' bytes to size the array, then copies the bytes between
 * consecutive '\r' bytes, skipping a '\n' that follows one. Text after the last '\r' is not
 * returned. wrapLines rewrites spaces to '\r' in the data array itself, then calls splitLines. An
 * exception in splitLines returns the array as built so far, or null.
 */
public class TextParser {
	
	private byte[]
		data = null;

	public int
		columns = 8;
	
	public void setData(byte[] data) {
		this.data = data;
		data = null;
	}

	public void loadText(int textIndex) {
		ResourceLoader.setResourceIndex(2);
        ResourceLoader.loadResource(textIndex);

		data = ResourceLoader.data;
		// The buffer is kept here after release only drops ResourceLoader's reference to it.
		ResourceLoader.release();
	}

	public StringBuffer[] splitLines() {
		StringBuffer[]
			lines = null;

		try {
			int
				length = data.length,
				pos = 0,
				prev = 0,
				nLines = 0,
				i = 0; // iterator
			byte[]
				bytes;

			for (i = 0; i < length; ++i) {
				if (data[i] == '\r') {
					++nLines;
				}
			}

			lines = new StringBuffer[nLines];
			nLines = 0;

			int isRN = 1;

			for (i = 0; i < length;) {
				if (data[i] == '\r') {
					pos = (prev == 0) ? 0 : prev + isRN;
					isRN = (i + 1 < length && data[i + 1] == '\n') ? 2 : 1;
					prev = i;
					++i;

					if (pos < prev) {
						bytes = new byte[prev - pos];
						System.arraycopy(data, pos, bytes, 0, prev - pos);
						lines[nLines] = new StringBuffer(new String(bytes));
						bytes = null;
					} else {
						lines[nLines] = new StringBuffer();
					}

					++nLines;
				} else {
					++i;
				}
			}
		} catch (Exception e) {
		}

		return lines;
	}

	public StringBuffer[] wrapLines(int viewportWidth) {
		try {
			int
				length = data.length,
				i, j, k, m,
				pos = 0;

			byte curByte;

			int isRN = 1;

			// turn a space into a line break about every z characters of each line
			int z = length / (length * columns / viewportWidth);

			// z is the data length divided by an estimated count of wrapped lines. With length
			// 400, columns 8 and width 176, that is 400 / 18 = 22. A zero divisor throws, the data
			// stays unchanged, and the lines are still split.
			for (i = 0, k = 0; i < length;) {
				if ((data[i]) == '\r') {
					pos = (k == 0) ? 0 : k + isRN;
					isRN = (i + 1 < length && data[i + 1] == '\n') ? 2 : 1;
					k = i++;

					if (k > pos + z) {
						// From each source line's start, every z+1 bytes the code steps back up to
						// z bytes to a boundary. If that boundary is a space, it becomes '\r',
						// which splitLines then treats as a line end.
						for (j = pos + z; j < k; j += z + 1) {
							curByte = data[j];
							// step back to the nearest word boundary
							for (m = 0; m < z;) {
								if (curByte == '\r' ||
										curByte == '\n' ||
										curByte == ' ') {
									break;
								} else {
									curByte = data[--j];
									++m;
								}
							}
							if (curByte == ' ') {
								data[j] = (byte)'\r';
							}
						}
					}
				} else {
					++i;
				}
			}
		} catch (Exception e) {
		}

		// The split always runs, so the data is split even when wrapping failed.
		return splitLines();
	}
}
