/*
 * Draws text from a single glyph image by copying each character's region out of it. `load` reads
 * the character set as a UTF string, then two ints per character. `getMetric` unpacks these into
 * source x, source y, width and height. `charAdvance` turns width into advance (width plus a
 * 1-pixel gap; 4 for an unlisted space, 0 for any other unlisted character). `stringWidthRange`
 * sums these advances, and `drawAligned` uses the total to honour the anchor bits before drawing
 * left to right.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private GameCore game;

    Image glyphImage;
    String glyphChars;
    int[] glyphMetrics;

    public BitmapFont(GameCore g) {
        this.game = g;
    }

    public final int charAdvance(char c) {
        int index;
        if ((index = this.glyphChars.indexOf(c)) == -1) {
            if (c == ' ') {
                return 4;
            }
            return 0;
        }
        return this.getMetric(index, 2) + 1;
    }

    public final void drawString(GraphicsContext g, String string, int originX, int originY, int anchor) {
        if (string != null) {
            this.drawAligned(g, string, 0, string.length(), originX, originY, anchor);
        } else {
            GameCore.printError(null);
        }
    }

    public final void drawAligned(GraphicsContext g, String string, int off, int rangeLen, int originX, int originY, int anchor) {
        if (string == null) {
            GameCore.printError(null);
            return;
        }

        if (off < 0 || off > string.length()) {
            GameCore.printError(null);
            return;
        }

        if (rangeLen < 0 || off + rangeLen > string.length()) {
            GameCore.printError(null);
            return;
        }

        int i = 0;
        int typoIndex = 0;
        int charWidth = 0;
        // Example: width 30 at `originX` 100 gives x = 85 with anchor bit 1 (centred) and x = 70
        // with bit 8 (right-aligned). Vertical anchoring uses glyph 0's height for every string.
        int rangeWidth = this.stringWidthRange(string, off, rangeLen);
        int x = originX;
        int y = originY;
        if ((anchor & 1) != 0) {
            x = originX - (rangeWidth >> 1);
        } else if ((anchor & 8) != 0) {
            x = originX - rangeWidth;
        }

        if ((anchor & 2) != 0) {
            y = originY - (this.getMetric(0, 3) >> 1);
        } else if ((anchor & 32) != 0) {
            y = originY - this.getMetric(0, 3);
        }

        // `rangeLen` becomes the exclusive end index from here on.
        rangeLen += off;

        for (i = off; i < rangeLen; i++) {
            char thisChar = string.charAt(i);

            if ((typoIndex = this.glyphChars.indexOf(thisChar)) == -1) {
                // Subtracting 1 here cancels the `+1` gap added below, so an unlisted space still
                // advances 4 and any other unlisted character advances 0, matching
                // `stringWidthRange`.
                charWidth = this.charAdvance(thisChar) - 1;
            } else {
                int charOffX = this.getMetric(typoIndex, 0);
                int charOffY = this.getMetric(typoIndex, 1);
                charWidth = this.getMetric(typoIndex, 2);
                int charHeight = this.getMetric(typoIndex, 3);
                g.drawImageRegion(this.glyphImage, charOffX, charOffY, charWidth, charHeight, 0, x, y, 20);
            }

            x += charWidth + 1;
        }
    }

    public final void load(String pathToFont, Image img) {
        this.glyphImage = img;

        try {
            InputStream is = this.game.getResourceLoader().getResourceStream(pathToFont);
            DataInputStream dis = new DataInputStream(is);
            this.glyphChars = dis.readUTF();
            System.out.println(new StringBuffer().append(" LIDO CHAR: ").append(this.glyphChars).toString());
            int metricSize = this.glyphChars.length();
            // There are two ints per character, each holding two 16-bit metrics, so the table size
            // is twice the character count.
            this.glyphMetrics = new int[metricSize * 2];
            for (int i = 0; i < metricSize * 2; i += 2) {
                int int1 = dis.readInt();
                int int2 = dis.readInt();
                this.glyphMetrics[i] = int1;
                this.glyphMetrics[i + 1] = int2;
            }

            dis.close();
            is.close();
        } catch (Exception e) {
            GameCore.printError(e);
        }
    }

    public final int stringWidth(String string) {
        if (string == null) {
            return -1;
        }
        return this.stringWidthRange(string, 0, string.length());
    }

    /**
     * Returns -1 for null or an out-of-range slice. The width includes a trailing 1-pixel gap
     * after every character, so "ab" measures `wa+1+wb+1`.
     */
    public final int stringWidthRange(String string, int off, int rangeLen) {
        int width = 0;
        if (string == null) {
            return -1;
        } else if (off >= 0 && off <= string.length()) {
            if (rangeLen >= 0 && off + rangeLen <= string.length()) {
                for (int i = off; i < off + rangeLen; i++) {
                    width += this.charAdvance(string.charAt(i));
                }

                return width;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    // each glyph has two ints, each packing two 16-bit metrics
    final int getMetric(int glyphIdx, int metricType) {
        // Types 0 and 1 come from the glyph's first int and types 2 and 3 from its second.
        // Example: glyph 3, type 2 reads index `(2>>1)+(3<<1)` = 7 and takes the high half. Even
        // types use an arithmetic shift, so the sign is kept.
        int metric = this.glyphMetrics[(metricType >> 1) + (glyphIdx << 1)];
        if (metricType % 2 == 0) {
            return metric >> 16;
        }

        return metric & '\uffff';
    }
}
