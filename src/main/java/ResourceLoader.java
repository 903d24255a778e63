/*
 * Reads single entries out of packed resource files named "d" plus a pack number. A pack starts
 * with an entry-count byte, then four bytes per entry: a big-endian 16-bit offset and a 16-bit
 * size. The entry data follows that header table. The loaded bytes sit in the static data field,
 * so the caller's sequence is setResourceIndex, loadResource, use data and getDataSize, then
 * release before the next load.
 */
import java.io.InputStream;

class ResourceLoader {

    public static byte[]
		data;

    private static int
		dataSize = 0;

    private static Object
		lock = new Object();
	
	private static StringBuffer
		resourcePath = new StringBuffer("d1");
	
	public static InputStream
		stream = null;

    private static byte
		count = 0;

	public static boolean
		keepOpen = false;

    public ResourceLoader() {
        // getResourceAsStream is called on lock's class, so a constructed instance changes which
        // class that lookup goes through.
        lock = this;
    }

	public static int getDataSize() {
		return dataSize;
	}

	public static void setResourceIndex(int index) {
		// Index 44 gives the path "d44", a name relative to that class.
		resourcePath = null;
		resourcePath = new StringBuffer("d");
		resourcePath.append(index);
	}

    public static void release() {
        if (data != null) {
			data = null;
		}
		closeStream();

		System.gc();
    }

	private static void closeStream() {

		if (stream != null) {
			try { stream.close(); } catch( Exception es) { }
			stream = null;
		}
	}

    public static void loadResource(int index) {
        int
			datas = 0, v = 0;

        try {
			stream = lock.getClass().getResourceAsStream(resourcePath.toString());
            // read data count in resource
			count = (byte) stream.read();
            // An index above count returns early, leaving data and dataSize as they were, which
            // may be null after release.
            if (index > count) {
                    return;
            }
            // now read to start of resource
            for (int j = 0; j < index * 4; ++j) {
				 stream.read();
			}
            // read offset of data
            v = ((stream.read() & 0xFF) << 8)   | (stream.read() & 0xFF);
            // read size of data block
            dataSize = ((stream.read() & 0xFF) << 8)   | (stream.read() & 0xFF);
            // instantiate array for data
            data = new byte[dataSize];
            // position to offset
            v += (count - index - 1) * 4;
            // Offsets count from the end of the header table. With count 3, index 1 and offset 10,
            // the stream is at byte 9 here and skips 10 + 4 = 14 bytes, landing at 1 + 12 + 10 =
            // 23.
            while ((v--) > 0) {
				stream.read();
			}
            // read datas from stream
            while (datas < dataSize) {
                // read may return fewer bytes than asked, so the loop keeps filling from the
                // current position.
                datas += stream.read(data, datas, dataSize - datas);
            }
        } catch (Exception ex) {

        }
		// With keepOpen set, the stream stays in the public stream field for the caller, and
		// release closes it later.
		if (!keepOpen) {

			closeStream();
		}
    }
}
