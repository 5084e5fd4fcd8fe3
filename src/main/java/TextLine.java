/*
 * Lays out and draws one line of paged text. The line covers the range start..end of a shared
 * string, and two parallel stacks record control tokens (spaces, tabs, font switches) by their
 * text offsets. setTokens installs the tokens and decides whether the line is simple, meaning it
 * can be drawn as one run. Otherwise layoutSegments splits the range into token-free segments,
 * trims edge spaces for right, centred and justified lines, and works out the left offset or the
 * padding for each space. render then draws the segments left to right, advancing past the spaces
 * and tabs in each gap and switching the owner's font at font tokens. The layout stays cached
 * until clearLayout is called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Store properties of a line
 */
public final class TextLine {

    /**
     * Supplies the font, token lengths, space and tab widths, area width and font switching that
     * every layout and draw step here uses.
     */
    TextPager owner;
    /**
     * Mantiene solo una referencia al texto padre que puede tener \n
     */
    String text;
    /**
     * text start index
     */
    int start;
    /**
     * End text index
     */
    int end;
    /**
     * Alignment: a Graphics anchor or TextPager.ALIGN_JUSTIFIED.
     */
    int align;
    /**
     * Alignment requested for the line before any adjustment; the next line
     * starts with it.
     */
    int baseY;
    /**
     * If the line is simple.
     */
    boolean simple;
    /**
     * Flag if the line was wrapped by an embedded break
     */
    boolean wrapHint;
    /**
     * Flag if the next line was wrapped by an embedded break
     */
    boolean breakAfter;
    /**
     * Line tokens
     */
    IntStack tokens;
    /**
     * Offsets from beginning to tokens.
     */
    IntStack offsets;
    /**
     * Parallel arrays filled by layoutSegments, with one slot per token plus one. Each used slot
     * holds a token-free run of text as [start, end) and its pixel width; unused trailing slots
     * keep -1, -1 and 0. A null segStarts means no layout is cached.
     */
    int[] segStarts;
    int[] segEnds;
    int[] segWidths;
    /**
     * Additional width added to space tokens for full justification.
     */
    private int[] extraSpacing;
    /**
     * Applied horizontal offset for non-justified alignments.
     */
    int leftOffset;

    /**
     * Draws segLen characters of the shared text from segStart with the owner's current font. Any
     * exception from the font is caught and passed to GameCore.printError, so render goes on with
     * the rest of the line.
     */
    final void drawSegment(GraphicsContext g, int segStart, int segLen, int drawX, int drawY,
            int anchor) {
        try {
            owner.getFont().drawAligned(g, this.text, segStart, segLen, drawX, drawY, anchor);
        } catch (Exception e) {
            String temp = e.getMessage();
            GameCore.printError(e);
            String arraylenDebugInfo = "textReference.lenght: " + this.text.length();
            String posXdebugInfo = "posX: " + drawX;
            String posYdebugInfo = "posY: " + drawY;
        }
    }

    /**
     * Draws the line with its top at the given position.
     *
     * @param g the graphics context to use
     * @param x left edge of the text area
     * @param y top of the line
     * @param maxWidth width of the text area
     */
    final void render(GraphicsContext g, int x, int y, int maxWidth) {
        if (text == null) {
            return;
        }
        int drawX = x;
        // A simple line is drawn as one run placed by its anchor: right alignment anchors at the
        // right edge x + maxWidth, and centring anchors at x + maxWidth / 2.
        if (simple) {
            if (align == TextPager.ALIGN_RIGHT) {
                drawX = x + maxWidth;
            }
            if (align == TextPager.ALIGN_CENTER) {
                drawX += maxWidth / 2;
            }
            if (align != TextPager.ALIGN_JUSTIFIED) {
                drawSegment(g, start, end - start, drawX, y, align | Graphics.TOP);
            } else {
                // A simple justified line is drawn left-anchored as a single run, with no
                // stretching.
                drawSegment(g, start, end - start, drawX, y, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Builds or reuses the cached segments. This can also trim edge space tokens and set
            // leftOffset and extraSpacing before anything is drawn.
            layoutSegments();
            int segIndex = 0;
            int tokenIndex = 0;
            int segX = x + leftOffset;
            if (segWidths.length > 0) {
                // The first segment starts after any space and tab tokens between the line start
                // and it. Both bounds are exclusive, so offsets from start up to segStarts[0] - 1
                // count.
                segX = segX + sumTokenWidths(start - 1, segStarts[0], 0, TextPager.SP_CHAR_SPACE, owner.getSpaceWidth())
                        + sumTokenWidths(start - 1, segStarts[0], 0, TextPager.SP_HTAB, owner.getTabWidth());
                // Font tokens before the first segment take effect before it is drawn, and the
                // returned index is where later token searches begin.
                tokenIndex = applyTokenFormat(start - 1, segStarts[0], 0);
            }
            for (; segIndex < segWidths.length; segIndex++) {
                // Zero-width slots, which include the unused ones, draw nothing and do not advance
                // the pen.
                if (segWidths[segIndex] > 0) {
                    drawSegment(g, segStarts[segIndex], segEnds[segIndex] - segStarts[segIndex], segX, y,
                            Graphics.LEFT | Graphics.TOP);
                    segX += segWidths[segIndex];
                    if (segIndex + 1 < segWidths.length && segStarts[segIndex + 1] != -1) {
                        // The gap after a segment covers offsets from its end up to the next
                        // segment's start. Its spaces, its tabs and, for justified lines, the
                        // padding move the pen, and its font tokens switch the font for the next
                        // segment.
                        segX = segX + sumTokenWidths(segEnds[segIndex] - 1, segStarts[segIndex + 1], tokenIndex,
                                TextPager.SP_CHAR_SPACE, owner.getSpaceWidth())
                                + sumTokenWidths(segEnds[segIndex] - 1, segStarts[segIndex + 1], tokenIndex,
                                TextPager.SP_HTAB, owner.getTabWidth());
                        tokenIndex = applyTokenFormat(segEnds[segIndex] - 1, segStarts[segIndex + 1], tokenIndex);
                    }
                }
            }
        }
    }

    /**
     * Builds the segment layout once; later calls return at once until clearLayout drops it.
     * Widths are measured with whichever font the owner has selected at that moment.
     */
    final void layoutSegments() {
        if (segStarts != null) {
            return;
        }
        // Segments (or gaps) start look like this r [startText] seg0 [sep0] seg1 [sep1] seg2 ... segm [sep$] ] endText.
        segStarts = new int[tokens.size + 1];
        segEnds = new int[tokens.size + 1];
        segWidths = new int[tokens.size + 1];
        GameCore.fillInts(segStarts, -1);
        GameCore.fillInts(segEnds, -1);
        GameCore.clearInts(segWidths);
        int textI = start; // текущая позиция в тексте
        int segLen = 0;
        int currentSep = 0;
        int i = 0;
        // Walks the range token by token. The text before each token offset becomes a segment, and
        // the position then jumps past the token's length as given by the owner. After the last
        // token, the rest of the line up to end is the final segment. Example: range 0..11 with
        // one space token of length 1 at offset 5 gives segments [0,5) and [6,11).
        while (textI < end) {
            int segEnd = end;
            if (currentSep < offsets.size) {
                segEnd = offsets.get(currentSep);
            }
            // Adjacent tokens, or a token at the line start, leave an empty run, which gets no
            // slot.
            if (textI != segEnd) {
                segStarts[i] = textI;
                segEnds[i] = segEnd;
                segWidths[i] = owner.getFont().stringWidthRange(text, textI, segEnd - textI);
                i++;
            }
            if (currentSep < offsets.size) {
                int tokenId = tokens.get(currentSep);
                textI = segEnd + owner.getTokenLength(tokenId);
            } else {
                textI = segEnd; // При выходе из цикла
            }
            currentSep++;
        }
        // Edge spaces are removed before the offsets below are measured, so they do not count as
        // used width. Removing any token makes the line non-simple, so it is drawn through the
        // segment path.
        if (align == TextPager.ALIGN_RIGHT || align == TextPager.ALIGN_CENTER) {
            boolean removed = trimStart();
            if (removed) {
                simple = false;
            }
            boolean removedTrailingNewline = trimEnd();
            if (removedTrailingNewline) {
                simple = false;
            }
        }
        if (align == TextPager.ALIGN_JUSTIFIED) {
            // A justified line keeps its leading spaces when wrapHint is set; otherwise they are
            // dropped like the trailing ones.
            if (wrapHint == false) {
                boolean removedNewline = trimStart();
                if (removedNewline) {
                    simple = false;
                }
            }
            boolean removedTailNewline = trimEnd();
            if (removedTailNewline) {
                simple = false;
            }
        }
        // Compute the horizontal offset for the alignment.
        if (align == TextPager.ALIGN_RIGHT) {
            // Right alignment shifts the line by the unused width: the area width minus the
            // segment widths and the remaining space and tab tokens. Example: width 100, segments
            // of 30 and 20 and one space of width 5 give 45; centring halves that to 22.
            leftOffset = owner.getWidth()
                    - totalSpacing()
                    - measureSpacing(TextPager.SP_CHAR_SPACE, owner.getSpaceWidth())
                    - measureSpacing(TextPager.SP_HTAB, owner.getTabWidth());
        }
        if (align == TextPager.ALIGN_CENTER) {
            leftOffset = owner.getWidth()
                    - totalSpacing()
                    - measureSpacing(TextPager.SP_CHAR_SPACE, owner.getSpaceWidth())
                    - measureSpacing(TextPager.SP_HTAB, owner.getTabWidth());
            leftOffset = leftOffset >> 1;
        }
        if (align == TextPager.ALIGN_JUSTIFIED) {
            // Only spaces after the first segment's start receive padding, so leading spaces kept
            // by wrapHint are measured but not stretched.
            int spaceCount = countTokens(segStarts[0], end + 1, TextPager.SP_CHAR_SPACE);
            if (spaceCount > 0) {
                extraSpacing = new int[tokens.size];
                int remaining = owner.getWidth()
                        - totalSpacing()
                        - measureSpacing(TextPager.SP_CHAR_SPACE, owner.getSpaceWidth())
                        - measureSpacing(TextPager.SP_HTAB, owner.getTabWidth());
                // The spare width is shared evenly, and the remainder goes one pixel each to the
                // last spaces because the loop walks backwards. Example: 11 spare pixels over 3
                // spaces gives 3 each, and the last two get 4. extraSpacing is indexed like
                // tokens, so it is built only after the trimming above.
                int extra = remaining / spaceCount;
                int rem = remaining % spaceCount;
                for (int j = extraSpacing.length - 1; j >= 0; j--) {
                    int tk = tokens.get(j);
                    if (spaceCount > 0 && tk == TextPager.SP_CHAR_SPACE) {
                        extraSpacing[j] = extra;
                        if (rem > 0) {
                            extraSpacing[j]++;
                            rem--;
                        }
                        spaceCount--;
                    }
                }
            }
        }
    }

    /**
     * Drops the cached layout so the next layoutSegments rebuilds it; tokens removed by trimming
     * stay removed.
     */
    final void clearLayout() {
        segStarts = null;
        segEnds = null;
        segWidths = null;
        extraSpacing = null;
    }

    /**
     * Counts tokens with the given id whose offsets lie strictly between the two bounds, and
     * returns 0 when there are no tokens.
     */
    private final int countTokens(int startText, int endText, int tokenId) {
        int tokenCount = 0;
        if (tokens != null && tokens.size > 0) {
            for (int i = tokens.size - 1; i >= 0; i--) {
                if (tokenId == tokens.get(i)) {
                    int n;
                    if ((n = offsets.get(i)) > startText && n < endText) {
                        tokenCount++;
                    }
                }
            }
        }
        return tokenCount;
    }

    /**
     * Total width of all tokens of one id lying in start..end. The bounds are widened by one
     * because countTokens excludes them.
     */
    private final int measureSpacing(int tokenId, int singleTokenWidth) {
        return countTokens(start - 1, end + 1, tokenId) * singleTokenWidth;
    }

    /**
     * Sum of the segment widths; unused slots add 0.
     */
    private final int totalSpacing() {
        int fullOffset = 0;
        if (segWidths != null) {
            for (int i = segWidths.length - 1; i >= 0; i--) {
                fullOffset += segWidths[i];
            }
        }
        return fullOffset;
    }

    // Removes the space tokens in front of the first segment of the line;
    // tokens in the middle of the line stay.
    private final boolean trimStart() {
        boolean removedNewline = false;
        if (segStarts == null || tokens == null) {
            return false;
        }
        int firstSegStart = segStarts[0];
        // Walks forward while tokens lie before the first segment. After a removal the index steps
        // back, so the token shifted into that slot is checked too. With no segment, segStarts[0]
        // is -1 and nothing is removed.
        for (int tokenIndex = 0; tokens.size > 0 && tokenIndex < tokens.size
                && offsets.get(tokenIndex) < firstSegStart; tokenIndex++) {
            if (TextPager.SP_CHAR_SPACE == tokens.get(tokenIndex)) {
                offsets.removeAt(tokenIndex);
                tokens.removeAt(tokenIndex);
                removedNewline = true;
                tokenIndex--;
            }
        }
        // Empty stacks are replaced by null, which the other helpers treat as no tokens; otherwise
        // spare capacity is released.
        if (tokens.size == 0) {
            tokens = null;
            offsets = null;
        } else {
            tokens.trimToSize();
            offsets.trimToSize();
        }
        return removedNewline;
    }

    // Removes the space tokens after the last segment of the line.
    private final boolean trimEnd() {
        boolean removedSpaces = false;
        if (segEnds == null || tokens == null) {
            return false;
        }
        int lastSegEnd = end;
        //buscar el segmento valido q no sea -1
        int lastValidSegmentIndex = segEnds.length - 1;
        // Finds the last used segment slot. Index 0 is taken as it is, so with no segment at all
        // lastSegEnd is -1 and every space token counts as trailing.
        while (lastValidSegmentIndex > 0 && segEnds[lastValidSegmentIndex] == -1) {
            lastValidSegmentIndex--;
        }
        if (lastValidSegmentIndex >= 0) {
            lastSegEnd = segEnds[lastValidSegmentIndex];
        }
        // Walks backwards while tokens lie at or after the last segment's end. Removing at the
        // current index does not shift the earlier tokens still to be visited.
        for (int tokenIndex = tokens.size - 1; tokens.size > 0 && tokenIndex >= 0
                && offsets.get(tokenIndex) > lastSegEnd - 1; tokenIndex--) {
            if (TextPager.SP_CHAR_SPACE == tokens.get(tokenIndex)) {
                offsets.removeAt(tokenIndex);
                tokens.removeAt(tokenIndex);
                removedSpaces = true;
            }
        }
        if (tokens.size == 0) {
            tokens = null;
            offsets = null;
        } else {
            tokens.trimToSize();
            offsets.trimToSize();
        }
        return removedSpaces;
    }

    /**
     * Switches the owner's font for each font token whose offset lies strictly between the bounds,
     * in order, so the last one wins. Returns the index of the last token in range, or
     * tokenIndexStart if there is none, for the next call to start from.
     */
    final int applyTokenFormat(int startText, int endText, int tokenIndexStart) {
        int tokenLastIndex = tokenIndexStart;
        if (tokens == null || tokens.size <= 0) {
            return tokenLastIndex;
        }
        int tokenIndex = tokenIndexStart;
        for (; tokenIndex < tokens.size; tokenIndex++) {
            int tCode;
            if ((tCode = offsets.get(tokenIndex)) > startText && tCode < endText) {
                tokenLastIndex = tokenIndex;
                if (tokens.get(tokenIndex) == TextPager.SP_FONT_1) {
                    owner.selectFont(TextPager.SP_FONT_1);
                }
                if (tokens.get(tokenIndex) == TextPager.SP_FONT_2) {
                    owner.selectFont(TextPager.SP_FONT_2);
                }
            }
        }
        return tokenLastIndex;
    }

    /**
     * Width of the tokens with the given id lying strictly between the bounds, searching from
     * tokenIndexStart. For a justified line each space also adds its padding from extraSpacing.
     * Example: two spaces of width 4 with padding 3 each give 14.
     */
    final int sumTokenWidths(int startText, int endText, int tokenIndexStart, int tokenId, int singleTokenWidth) {
        int accumulatedWidth = 0;
        if (tokens != null && tokens.size > 0) {
            int tokenIndex = tokenIndexStart;
            for (; tokenIndex < tokens.size; tokenIndex++) {
                if (tokenId == tokens.get(tokenIndex)) {
                    int currentTokenOffset;
                    if ((currentTokenOffset = offsets.get(tokenIndex)) > startText && currentTokenOffset < endText) {
                        accumulatedWidth += singleTokenWidth;
                        if (tokenId == TextPager.SP_CHAR_SPACE && extraSpacing != null) {
                            accumulatedWidth += extraSpacing[tokenIndex];
                        }
                    }
                }
            }
        }
        return accumulatedWidth;
    }

    /**
     * Constructor de clase
     *
     * @param text
     */
    public TextLine(TextPager text) {
        this.owner = text;
    }

    /**
     * Establece los internos segmentos de texto
     *
     * @param segmentList
     * @param separatorList
     */
    public final void setTokens(IntStack segmentList, IntStack separatorList) {
        // Missing or mismatched stacks are ignored, and the previous tokens stay.
        if (segmentList == null || separatorList == null) {
            return;
        }
        if (segmentList.size != separatorList.size) {
            return;
        }
        tokens = segmentList;
        offsets = separatorList;
        // The line starts as simple only if every token is a space; a line with no tokens is
        // simple too.
        simple = true;
        for (int tokenIndex = tokens.size - 1; tokenIndex >= 0; tokenIndex--) {
            if (TextPager.SP_CHAR_SPACE != tokens.get(tokenIndex)) {
                simple = false;
            }
        }
        // A line with only space tokens may still be drawn in one piece.
        if (simple) {
            // A trial layout decides the case. If trimming removed edge spaces, the line becomes
            // non-simple and keeps its layout; otherwise the layout is dropped and the line is
            // drawn as one run.
            layoutSegments();
            if (simple) {
                clearLayout();
            }
        }
    }
}
