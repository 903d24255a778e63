/*
 * Loads a proportional bitmap font and draws strings with it. The constructor reads the character
 * set, a width table and a glyph-strip image through ResourceLoader, then builds each character's
 * x offset in the strip as a running sum of the widths. The charset string is static, so every
 * instance shares the one loaded last. drawString clips to a single glyph's rectangle and draws
 * the whole strip shifted left, so only that glyph's slice shows. It restores the caller's clip at
 * the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
		
	private static String
		charset;

	private Image
		fontImage;

	public int
		charHeight = 0;

	public byte[]
		charWidths;

	public int[]
		charOffsets;
	
	public boolean
		clipped = false;

	/**
	 * Only the charset load selects pack 44; the width and image entries for font i are 2*i+1 and
	 * 2*i+2 of that same pack, e.g. font 0 uses entries 1 and 2.
	 */
	public BitmapFont(final int i) {
		// load order: charset, widths, font image
        int temp = 0;

        // get charset
        ResourceLoader.setResourceIndex(44);
        ResourceLoader.loadResource(0);

        charset = new String(ResourceLoader.data);

		temp = charset.length();

        ResourceLoader.release();

		// get widths
        ResourceLoader.loadResource(2 * i + 1);

        charWidths = ResourceLoader.data;
		charOffsets = new int[temp];

        ResourceLoader.release();

		// get image
		ResourceLoader.loadResource(2 * i + 2);
        
        fontImage = Image.createImage(ResourceLoader.data, 0, ResourceLoader.getDataSize());
        charHeight = fontImage.getHeight();

        ResourceLoader.release();

		// calculate offsets
		int offset = 0;
		// Widths 3, 5, 4 give offsets 0, 3, 8.
		for (int k = 0; k < temp; ++k) {
			charOffsets[k] = offset;
			offset += charWidths[k];
		}
	}

	/**
	 * A character missing from charset gives index -1, and the array access throws; the catch
	 * skips it, so it adds no width.
	 */
	public final int stringWidth(String str) {
		int strLength = str.length();
		int fcc;
		int fontWidth = 0;
		for (int i = 0; i < strLength; ++i) {
			try {
				fcc = charset.indexOf(str.charAt(i));
			fontWidth += charWidths[fcc];
			} catch (Exception e) {
			}
		}
		return fontWidth;
	}

	public final void drawString(Graphics g, String str, int x, int y, int anchor) { // same as standart method
		int
			ox = g.getClipX(),
			oy = g.getClipY(),
			owidth = g.getClipWidth(),
			oheight = g.getClipHeight(),
			strLength = str.length(),
			offset = x,
			fcc;

		byte fontWidth;

		// HCENTER moves the start left by half the string width and RIGHT by the full width; other
		// anchor bits leave x as given.
		if ((anchor & Graphics.HCENTER) != 0) {
			offset -= (stringWidth(str) >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			offset -= stringWidth(str);
		}
		
		for (int i = 0; i < strLength; ++i) {
			try {
				fcc = charset.indexOf(str.charAt(i));

				fontWidth = charWidths[fcc];

				// When clipped, the glyph rectangle is intersected with the caller's clip.
				// Otherwise it replaces that clip, so glyphs can draw outside it.
				if (clipped) {
					g.setClip(ox, oy, owidth, oheight);
					g.clipRect(offset, y, fontWidth, charHeight);
				} else {
					g.setClip(offset, y, fontWidth, charHeight);
				}

				g.drawImage(fontImage, offset - charOffsets[fcc], y, Graphics.TOP | Graphics.LEFT);
				offset += fontWidth;
			} catch (Exception e) {
			}
		}

		// The clip is reset once more after the loop because each glyph changed it.
		g.setClip(ox, oy, owidth, oheight);
	}	
}
