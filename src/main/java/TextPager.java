import javax.microedition.lcdui.Graphics;

public final class TextPager {

    private GameController owner;

    private BitmapFont font;
    private BitmapFont[] fonts;
    private String text;
    private int posX;
    private int posY;
    private int width;
    private int height;
    private int scrollIndex;
    private ObjectList lines;
    private boolean finished;
    private boolean needsRelayout;
    private boolean forceBreak;
    private String[] delimiters;
    private boolean[] measured;
    private int[] delimiterLengths;
    private int spaceWidth;
    private int tabWidth;
    private boolean centerOverflow = true;
    /**
     * One of SCROLL_NONE, SCROLL_ACTIVE, SCROLL_AUTO.
     */
    private int scrollMode = SCROLL_NONE;
    /**
     * Scroll control
     */
    private static final int SCROLL_NONE = 0;
    /**
     * Auto-scroll is running.
     */
    private static final int SCROLL_ACTIVE = 1;
    /**
     * Auto-scroll requested; it starts once there are more lines than fit.
     */
    private static final int SCROLL_AUTO = 2;
    private int scrollAccumulator;
    /**
     * "|/-\" loading sprites .
     */
    private static final char[] SPINNER_CHARS = new char[]{
            '|', '/', '-', '\\'
    };
    /**
     * Cycle index of the turning arrows.
     */
    private int spinnerIndex = 0;
    /**
     * Sprite of the upper arrow.
     */
    private int[] topArrowFrames;
    /**
     * Sprite of the lower arrow.
     */
    private int[] bottomArrowFrames;

    private final int findLineEnd(int lineStartIndex) {
        if (text == null) {
            return lineStartIndex;
        }
        int textLength = text.length();
        // skip leading spaces
        for (; lineStartIndex == text.indexOf(delimiters[SP_CHAR_SPACE], lineStartIndex)
                && lineStartIndex + 1 <= textLength; lineStartIndex++) {
        }
        int currentIndex = lineStartIndex;
        int lineBeginIndex = lineStartIndex;
        int measuredWidth = 0;
        boolean lineComplete = false;
        IntStack tokenBuffer = null;
        IntStack tokenOffsetBuffer = null;
        int spMode = ALIGN_LEFT;

        if (lines != null && lines.size > 0) {
            spMode = ((TextLine) lines.peek()).baseY;
        }
        while (measuredWidth < this.width && lineComplete == false && currentIndex < textLength) {

            int firstTokenFound;
            int nearestToken = -1;
            firstTokenFound = textLength;
            for (int ti = delimiters.length - 1; ti >= 0; ti--) {
                int tokenPos;
                if ((tokenPos = this.text.indexOf(delimiters[ti], currentIndex)) != -1 && tokenPos < firstTokenFound) {
                    firstTokenFound = tokenPos;
                    nearestToken = ti;
                }
            }
            if (nearestToken >= 0) {
                if (nearestToken == SP_BREAK) {
                    lineComplete = true;
                    forceBreak = true;
                }
                if (nearestToken == SP_TEXT_JUSTIFIED_LEFT) {
                    spMode = ALIGN_LEFT;
                }
                if (nearestToken == SP_TEXT_JUSTIFIED_CENTERED) {
                    spMode = ALIGN_CENTER;
                }
                if (nearestToken == SP_TEXT_JUSTIFIED_RIGHT) {
                    spMode = ALIGN_RIGHT;
                }
                if (nearestToken == SP_TEXT_JUSTIFIED_FULL) {
                    spMode = ALIGN_JUSTIFIED;
                }
            }
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            int currentTokenWidth = 0;
            try {
                currentTokenWidth = font.stringWidthRange(text, currentIndex, firstTokenFound - currentIndex);
                if (currentTokenWidth == -1) {
                    String lastprocessedCharDebugInfo = "lastProccessedChar: " + currentIndex;
                    GameCore.printError(null);
                    String firstTokenFoundDebugInfo = "firstTokenFound: " + firstTokenFound;
                    GameCore.printError(null);
                }
            } catch (Exception e) {
                String temp = e.getMessage();
                GameCore.printError(e);
                String lastprocessedCharDebugInfo = "lastProccessedChar: " + currentIndex;
                String firstTokenFoundDebugInfo = "firstTokenFound: " + firstTokenFound;
            }

            //add acumulative width of always-adjacent tokens
            if (nearestToken >= 0) {
                currentTokenWidth += tokenWidth(nearestToken);
            }
            // Handle single words that exceed the declared text width to
            // avoid infinite loops.
            if (currentTokenWidth > this.width && measuredWidth == 0) {
                currentIndex = firstTokenFound;
                if (nearestToken != -1) {
                    currentTokenWidth -= tokenWidth(nearestToken);
                }
                while (currentTokenWidth > this.width) {
                    currentIndex--;
                    currentTokenWidth -= font.charAdvance(text.charAt(currentIndex));
                }
                measuredWidth = this.width;
                nearestToken = -1;
            }
            if ((currentTokenWidth + measuredWidth) > this.width) {
                lineComplete = true;
                forceBreak = false;
                continue;
            }
            measuredWidth += currentTokenWidth;
            if (nearestToken >= 0) {
                currentIndex = firstTokenFound + delimiterLengths[nearestToken];
                //measured punctuation tokens don't need to be stored
                if (measured[nearestToken] == false || nearestToken == SP_CHAR_SPACE) {
                    if (tokenBuffer == null) {
                        tokenBuffer = new IntStack((byte) 0);
                        tokenOffsetBuffer = new IntStack((byte) 0);
                    }
                    tokenBuffer.push(nearestToken);
                    tokenOffsetBuffer.push(firstTokenFound);
                }
            } else {
                currentIndex = textLength;
            }
        }
        //end line
        if (lineBeginIndex < currentIndex) {
            TextLine tl = new TextLine(this);
            tl.text = null;
            tl.start = -1;
            tl.end = -1;
            tl.align = ALIGN_LEFT;
            tl.tokens = null;
            tl.offsets = null;
            tl.clearLayout();
            tl.leftOffset = 0;
            tl.simple = true;

            if (lineBeginIndex < 0) {
                lineBeginIndex = 0;
            }
            String tempCurrentLine = this.text;
            boolean wr = needsRelayout;
            boolean ba = forceBreak;
            boolean wrappedLine = wr;
            int logicalAlignment = spMode;
            int endIndex = currentIndex; // exclusive
            int startIndex = lineBeginIndex;
            tl.text = tempCurrentLine;
            tl.start = startIndex;
            tl.end = endIndex;
            tl.align = logicalAlignment;
            tl.baseY = tl.align;
            tl.wrapHint = wrappedLine;
            tl.breakAfter = ba;
            if (tl.breakAfter && tl.align == ALIGN_JUSTIFIED) {
                tl.align = ALIGN_LEFT;
            }
            needsRelayout = forceBreak;
            forceBreak = false;
            if (tokenBuffer != null) {
                tl.setTokens(tokenBuffer, tokenOffsetBuffer);
            }
            lines.push(tl);
        }
        return currentIndex;
    }

    private final void clearLines() {
        if (lines != null) {
            for (int i = lines.size - 1; i >= 0; i--) {
                TextLine l = null;
                l = (TextLine) lines.get(i);
                l.text = null;
                l.start = -1;
                l.end = -1;
                l.align = -1;

                if (l.tokens != null) {
                    l.tokens.elements = null;
                    l.tokens = null;
                }
                if (l.offsets != null) {
                    l.offsets.elements = null;
                    l.offsets = null;
                }

                l.clearLayout();
                l.leftOffset = 0;
                l.simple = true;
            }
            lines.allocate();
            lines.releaseItems();
            lines = null;
            lines = new ObjectList((byte) 0);
        }
        needsRelayout = true;
    }

    private final int visibleLineCount() {
        if (font != null) {
            // height divided by the line height
            return (height / font.getMetric(0, 3))
                    + (scrollMode == SCROLL_ACTIVE ? 1 : 0);
        }
        return 0;
    }

    private final int tokenWidth(int idx) {
        if (isValidToken(idx) == false) {
            return 0;
        }
        int result = 0;
        if (measured[idx]) {
            try {
                result = font.stringWidth(delimiters[idx]);
            } catch (Exception e) {
                String temp = e.getMessage();
                GameCore.printError(e);
            }
        }
        if (idx == SP_HTAB) {
            result = tabWidth;
        }
        return result;
    }

    /**
     * Tells whether the layout is finished or there are laid out lines below
     * the visible ones.
     *
     * @return
     */
    private final boolean hasMoreLines() {
        if (finished) {
            return true;
        }
        if (scrollIndex + visibleLineCount() < lines.size) {
            return true;
        }
        return false;
    }

    private final void restart() {
        finished = false;
        clearLines();
    }

    /**
     * Determines the index of the first lien in the scroll.
     *
     * @param delta Positive or negative offset, depending on the direction of
     * desplazamiento.
     */
    private final void scrollBy(int delta) {
        setScrollIndex(scrollIndex + delta, false);
    }

    /**
     * Determines the index of the first lien in the scroll.
     *
     * @param index First line to draw, from 0 to n-1.
     * @param avoidCenteringOverflow
     */
    private final void setScrollIndex(int index, boolean avoidCenteringOverflow) {
        scrollIndex = index;
        if (avoidCenteringOverflow) {
            return;
        }
        if (scrollIndex < 0) {
            scrollIndex = 0;
        }
        if (scrollIndex > lines.size) {
            scrollIndex = lines.size;
        }
        //centra
        if (centerOverflow && scrollIndex + visibleLineCount() > lines.size) {
            if (lines.size > visibleLineCount()) {
                scrollIndex = lines.size - visibleLineCount();
            } else {
                scrollIndex = 0;
            }
        }
    }

    /**
     * Controls the division between manageable and reserved tokens,given the
     * number of these.
     *
     * @param token there is an integer containing the ID token, in the range
     * declared by the constants SP_*
     * @return returns true if the given token is manageable and has valid value
     */
    private final boolean isValidToken(int token) {
        if (delimiters == null) {
            return false;
        }
        if (token < 0 || token > delimiters.length - 1) {
            return false;
        }
        return true;
    }

    /**
     * Initialize attributes
     *
     * @param go
     */
    public TextPager(GameController go) {
        owner = go;
        initialize();
    }

    /**
     * Returns the current font.
     *
     * @return
     */
    public final BitmapFont getFont() {
        return font;
    }

    /**
     * Selects the font for a font token, SP_FONT_1 or SP_FONT_2.
     *
     * @param index
     */
    public final void selectFont(int index) {
        if (index == SP_FONT_1) {
            font = fonts[SP_FONT_SMALL_PLAIN];
        }
        if (index == SP_FONT_2 && fonts[SP_FONT_BIG_BOLD] != null) {
            font = fonts[SP_FONT_BIG_BOLD];
        }
    }

    /**
     * Returns the width of the text space.
     *
     * @return
     */
    public final int getWidth() {
        return width;
    }

    public final int getSpaceWidth() {
        return spaceWidth;
    }

    public final int getTabWidth() {
        return tabWidth;
    }

    public final int getTokenLength(int delimiterIndex) {
        if (isValidToken(delimiterIndex) == false) {
            return 0;
        }
        return delimiterLengths[delimiterIndex];
    }

    /**
     * Enables/disables self-scrolling.
     *
     * @param truth
     */
    public final void setAutoScroll(boolean truth) {
        if (!truth) {
            scrollMode = SCROLL_NONE;
        } else {
            scrollMode = 2;
        }
        scrollAccumulator = 0;
    }

    public final void setCenterOverflow(boolean option) {
        centerOverflow = option;
    }

    /**
     * Returns the state of scroll.
     *
     * @return
     */
    public final boolean isAtEnd() {
        if (scrollIndex == lines.size) {
            return true;
        }
        return false;
    }

    /**
     * Initialize class content.
     */
    public final void initialize() {

        //<editor-fold desc="Initialize properties">
        font = null;
        fonts = null;
        text = null;
        posY = -1;
        posX = -1;
        height = -1;
        width = -1;
        scrollIndex = 0;

        /**
         * Sprite of the upper arrow.
         */
        topArrowFrames = owner.resources.getFrame(237);
        /**
         * Sprite of the lower arrow.
         */
        bottomArrowFrames = owner.resources.getFrame(236);

        lines = new ObjectList((byte) 0);
        lines.allocate();

        finished = false;
        needsRelayout = true;
        forceBreak = false;

        //estan en orden ya que el ID token en el codigo es el indice de busqueda en estas colas
        delimiters = new String[]{
            " ", "\\n", ",", ".",
            "#AR", "#AL", "#AC", "#AJ", "\\t",
            "#F1", "#F2"
        };
        measured = new boolean[]{
            true, false, true, true,
            false, false, false, false, false,
            false,
            false
        };

        delimiterLengths = new int[delimiters.length];
        for (int i = delimiterLengths.length - 1; i >= 0; i--) {
            delimiterLengths[i] = delimiters[i].length();
        }

        spaceWidth = 0;
        tabWidth = 0;

        //</editor-fold>
    }

    /**
     * Frees resources.
     */
    public final void release() {

        //<editor-fold desc="Null object properties">
        topArrowFrames = null;
        bottomArrowFrames = null;

        font = null;
        fonts = null;
        text = null;
        posY = -1;
        posX = -1;
        height = -1;
        width = -1;
        scrollIndex = 0;
        clearLines();
        lines = null;

        finished = false;
        needsRelayout = false;
        forceBreak = false;

        GameCore.clearArray(delimiters);
        measured = null;

        delimiterLengths = null;
        //</editor-fold>
    }

    /**
     * Draw the segment of text visible in the graphics context of the canvas.
     *
     * @param g the graphics context to use-
     */
    public final void draw(GraphicsContext g) {
        drawText(g, true);
    }

    /**
     * Draw the visible portion of the text.
     *
     * @param g the graphics context to use.
     * @param inside a logical value that indicates if the drawing is done
     * inside a window text.
     */
    public final void drawText(GraphicsContext g, boolean inside) {
        if (text == null || lines == null || lines.size <= 0) {
            return;
        }
        if (font == null) {
            return;
        }
        /**
         * eje y.
         */
        int lineCurrentY = 0;
        int lineCount = lines.size;
        int calculatedLineHeight = font.getMetric(0, 3);
        boolean renderLoadingSpinner = false;
        TextLine currentTextLine;
        if (scrollIndex > lines.size) {
            renderLoadingSpinner = true;
        }
        if (renderLoadingSpinner == true) {
            //loading data
            if (spinnerIndex > SPINNER_CHARS.length - 1) {
                spinnerIndex = 0;
            }
            char c = SPINNER_CHARS[spinnerIndex++];
            int glyphX = posX + 5;
            int glyphY = posY + 1;
            g.graphics.drawChar(c, glyphX, glyphY, Graphics.LEFT | Graphics.TOP);
            return;
        }
        if (lineCount <= 0 || scrollIndex >= lineCount) {
            return;
        }

        int lineIdx = -1;
        int lastDrawnIdx = 0;
        boolean clipping = false;
        int offsetY = 0;
        if (scrollMode == SCROLL_ACTIVE) {
            clipping = true;
        }
        // render upper arrow
        if (inside == true && scrollMode == SCROLL_NONE && scrollIndex > 0) {
            owner.resources.draw(g, topArrowFrames, posX + width,
                    posY, Graphics.TOP | Graphics.RIGHT);
        }

        if (clipping) {
            //preserve context
            Rect clip = new Rect(g.graphics.getClipX(), g.graphics.getClipY(), g.graphics.getClipWidth(), g.graphics.getClipHeight());
            g.stateStack.push(clip);
            //widen the clip by one pixel on each side
            int clipX = posX - 1;
            int clipY = posY - 1;
            int clipWidth = width + 2;
            int clipHeight = height + 2;
            g.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            offsetY = (calculatedLineHeight * scrollAccumulator) / SCROLL_SPEED;
        }
        lineIdx = scrollIndex;
        while (lineIdx < lineCount) {
            currentTextLine = (TextLine) lines.get(lineIdx);
            if (text == null || currentTextLine == null) {
                break;
            }

            //ahorra dibujar elementos fuera de la pantalla(clip)
            if (lineCurrentY + calculatedLineHeight < height + 1
                    || (clipping == true && lineCurrentY < height + calculatedLineHeight)) {
                int lineX = posX;
                int lineY = posY + lineCurrentY - offsetY;
                int maxLineWidth = width;
                currentTextLine.render(g, lineX, lineY, maxLineWidth);
            } else {
                break;
            }
            lineCurrentY += calculatedLineHeight;
            lastDrawnIdx = lineIdx;
            lineIdx++;
        }
        //restore the previous status of the canvas
        if (clipping == true) {
            if (g.stateStack != null && g.stateStack.size() > 0) {
                Rect stored = (Rect) g.stateStack.pop();
                g.graphics.setClip(stored.x, stored.y, stored.width, stored.height);
            }
        }
        //draw lower arrow
        if (scrollMode == SCROLL_NONE && lastDrawnIdx - scrollIndex == visibleLineCount() - 1
                && lastDrawnIdx != lines.size - 1) {
            owner.resources.draw(g, bottomArrowFrames, posX + width, posY + height,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Advances the auto-scroll by the elapsed time and lays out another line
     * when more are needed.
     *
     * @param elapsed elapsed time
     */
    public final void update(int elapsed) {
        if (text == null || font == null) {
            return;
        }
        if (scrollMode == SCROLL_ACTIVE) {
            scrollAccumulator += elapsed;
            while (scrollAccumulator > SCROLL_SPEED) {
                scrollAccumulator -= SCROLL_SPEED;
                scrollBy(1);
                if (finished) {
                    if (centerOverflow) {
                        if (scrollIndex == lines.size - visibleLineCount()) {
                            setAutoScroll(false);
                            setScrollIndex(lines.size, false);
                        }
                        continue;
                    }
                    if (scrollIndex == lines.size) {
                        setAutoScroll(false);
                    }
                }
            }
        }
        if (scrollMode == SCROLL_AUTO && scrollIndex + visibleLineCount() < lines.size) {
            scrollMode = SCROLL_ACTIVE;
        }
        if (finished) {
            return;
        }
        if (hasMoreLines()) {
            return;
        }
        int lastLineEnd = lines.size > 0 ? ((TextLine) lines.peek()).end : -1;
        if (lines.size < scrollIndex) {
            if (findLineEnd(lastLineEnd) == lastLineEnd) {
                finished = true;
                return;
            }
            return;
        }
        if (!hasMoreLines() && findLineEnd(lastLineEnd) == lastLineEnd) {
            finished = true;
        }
    }

    /**
     * Scrolls up.
     */
    public final void scrollUp() {
        setAutoScroll(false);
        scrollBy(-1);
    }

    /**
     * Scrolls down.
     */
    public final void scrollDown() {
        scrollByLines(1);
    }

    /**
     * Stops the auto-scroll and scrolls by the given number of lines.
     */
    private void scrollByLines(int lineCount) {
        setAutoScroll(false);
        scrollBy(lineCount);
    }

    /**
     * Scrolls a page down.
     */
    public final void pageDown() {

        scrollByLines(height / font.getMetric(0, 3));
    }

    /**
     * -- Changes the dimensions of the text
     *
     * @param w width in pixels
     * @param h height in pixels
     */
    public final void setSize(int w, int h) {
        if (w < 10) {
            w = 50;
        }

        if (width != w) {
            width = w;
            restart();
        }
        if (h < 10) {
            h = 50;
        }
        if (height != h) {
            height = h;
        }
    }

    /**
     * -- Changes the starting position of the text.
     *
     * @param x x start position in pixels
     * @param y start position in pixels
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Set the visible area that is presented the text
     *
     * @param r
     * @param fontList
     * @param text
     */
    public final void setTextArea(BitmapFont[] fontList, String text, Rect r) {
        applyLayout(fontList, text, r.x, r.y, r.width, r.height);
    }

    /**
     * Configure the proper size and position of the visible area.
     *
     * @param x start position of drawing
     * @param y start position of drawing
     * @param w width of area to fill it with text, in pixels
     * @param h height of the area to fill it with the text, in pixels
     * @param fontList
     * @param text
     */
    public final void setTextArea(BitmapFont[] fontList, String text, int x, int y, int w, int h) {
        applyLayout(fontList, text, x, y, w, h);
    }

    /**
     * Configure the proper size and position of the visible area.
     *
     * @param x start position of drawing
     * @param y start position of drawing
     * @param w width of area to fill it with text, in pixels
     * @param h height of the area to fill it with the text, in pixels
     * @param fontList
     * @param text
     */
    private void applyLayout(BitmapFont[] fontList, String text, int x, int y, int w, int h) {
        if (fontList == null || text == null) {
            return;
        }
        boolean mustRestart = false;

        if (fonts != fontList) {
            if (fontList[0] == null) {
                return;
            }
            fonts = fontList;
            mustRestart = true;
        }

        BitmapFont oldf = font;
        selectFont(TextPager.SP_FONT_1);
        if (oldf != font) {
            mustRestart = true;
        }

        spaceWidth = font.stringWidth(" ");
        tabWidth = spaceWidth * 4;
        if ((this.text != text || this.text.compareTo(text) != 0)) {
            this.text = text;
            mustRestart = true;
        }

        posX = x;
        posY = y;

        if (width != w) {
            width = w;
            mustRestart = true;
        }
        if (height != h) {
            height = h;
            mustRestart = true;
        }

        setScrollIndex(0, true);
        setAutoScroll(false);
        if (mustRestart == true) {
            restart();
        }
    }

    static final int SP_FONT_SMALL_PLAIN = 0;
    static final int SP_FONT_BIG_BOLD = 1;
    static final int SP_CHAR_SPACE = 0;
    static final int SP_BREAK = 1;
    static final int SP_CHAR_COMA = 2;
    static final int SP_CHAR_DOT = 3;
    static final int SP_TEXT_JUSTIFIED_RIGHT = 4; // #AR
    static final int SP_TEXT_JUSTIFIED_LEFT = 5; // #AL
    static final int SP_TEXT_JUSTIFIED_CENTERED = 6; // #AC
    static final int SP_TEXT_JUSTIFIED_FULL = 7; // #AJ
    static final int SP_HTAB = 8;
    static final int SP_FONT_1 = 9;
    static final int SP_FONT_2 = 10;
    /**
     * Line alignments, given as Graphics anchors.
     */
    static final int ALIGN_LEFT = Graphics.LEFT;
    static final int ALIGN_RIGHT = Graphics.RIGHT;
    static final int ALIGN_CENTER = Graphics.HCENTER;
    /**
     * Full justification.
     */
    static final int ALIGN_JUSTIFIED = -10;
    private static final int SCROLL_SPEED = 1200;
}
