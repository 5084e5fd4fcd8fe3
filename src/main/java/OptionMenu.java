/**
 * A vertical option menu whose items are three-int arrays {id, text id, flags}, topped by an
 * optional heading wrapped into lines. reset must run before use, because it creates the item list
 * and loads the four background frames; addItem then fills the menu. paint measures the widest
 * label so every row gets one shared width, places the block by anchor bits, and draws the heading
 * and then each visible row. handleKeys moves focus past flagged items and stores the chosen id in
 * cursorIndex and cursorBase, which callers read and clear. Flag 256 blocks focus and selection,
 * 512 hides a row, and 1024 picks another frame. Flags 4096 and 8192 add spacing, and 32 with
 * 16384 or 32768 appends a suffix string.
 */
public final class OptionMenu
{
	private GameController owner;
	// each item is {id, text id, flags}
	private ObjectList items;
	/**
	 * Id (not index) of the last selected item, or -1; clearCursor resets only this, so cursorBase
	 * keeps the last choice.
	 */
	private int cursorIndex;
	private int cursorBase;
	/**
	 * Index into items of the highlighted row, not an item id.
	 */
	private int focusIndex;
	/**
	 * Background frames: normal row, focused row, flag-1024 row and flag-256 row, in that order of
	 * fields.
	 */
	private int[] iconNormal;
	private int[] iconFocus;
	private int[] iconAlt;
	private int[] iconSpecial;
	/**
	 * -1 means no heading; paint then skips textLines entirely.
	 */
	private int textId;
	private String[] textLines;
	/**
	 * Break points tried by setTextId from last to first; a cut lands on the character, so it
	 * begins the next line.
	 */
	private static final char[] WRAP_CHARS =
	{
		' ', ',', '.', '-'
	};

	public OptionMenu(GameController artCache)
	{
		this.owner = artCache;
	}

	/**
	 * Items are only valid after this; textLines is cleared before being dropped.
	 */
	public final void reset()
	{
		this.items = new ObjectList((byte) 0);
		this.items.allocate();
		this.cursorIndex = -1;
		this.cursorBase = -1;
		this.focusIndex = 0;
		GameCore.clearArray(this.textLines);
		this.textLines = null;
		this.textId = -1;
		this.iconNormal = this.owner.resources.getFrame(250);
		this.iconFocus = this.owner.resources.getFrame(251);
		this.iconAlt = this.owner.resources.getFrame(252);
		this.iconSpecial = this.owner.resources.getFrame(249);
		this.owner.resources.getFrame(237);
		this.owner.resources.getFrame(236);
	}

	/**
	 * Leaves items null, so reset must run again before paint, handleKeys or any item method.
	 */
	public final void dispose()
	{
		this.textLines = null;
		this.textId = -1;
		this.focusIndex = 0;
		this.cursorBase = -1;
		this.cursorIndex = -1;
		this.items.releaseItems();
		this.items = null;
	}

	/**
	 * itemHeight is used as the anchor x coordinate and intended as the anchor y.
	 */
	public final void paint(GraphicsContext g, int itemHeight, int intended, int anchor)
    {
		int currentX = itemHeight;
		int currentY = intended;
		int imageWidth = this.owner.resources.getWidth(this.iconNormal);
		int itemCount = this.items.size;
		int[] itemData = null;
		String labelText = null;
		int maxRequiredWidth = 0;

		// Width pass includes hidden items too, so hiding a row does not shrink the menu; 5 px
		// padding is added per label.
		for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex)
        {
			itemData = (int[]) this.items.get(itemIndex);
			labelText = this.owner.getString(itemData[1]);
			// Flag 32 turns on a suffix: string 12 when bit 16384 is set, otherwise string 13 when
			// bit 32768 is set.
			if ((itemData[2] & 32) != 0)
            {
                if ((itemData[2] & 16384) != 0)
                {
                    labelText = labelText + " " + this.owner.getString(12);
                }
                else if ((itemData[2] & '耀') != 0)
                    {
                        labelText = labelText + " " + this.owner.getString(13);
                    }
            }

			int requiredItemWidth = this.owner.font.stringWidth(labelText);
			maxRequiredWidth = Math.max(maxRequiredWidth, requiredItemWidth + 5);
		}

		// Rows are never narrower than the frame image: image 60 and widest label 70 give 75.
		maxRequiredWidth = Math.max(imageWidth, maxRequiredWidth);

		// Bit 1 centers the block on x, bit 8 puts its right edge there, otherwise x is the left
		// edge: x 120 and width 76 centered gives 82.
		if ((anchor & 1) != 0)
        {
			currentX = itemHeight - (maxRequiredWidth >> 1);
		}
        else if ((anchor & 8) != 0)
        {
			currentX = itemHeight - maxRequiredWidth;
		}

		int selectedItemIndex;
		int currentRowY;

		// Bit 2 centers vertically, so total height is summed first from heading lines (line
		// height plus 2) and visible rows with their extra 4 px gaps.
		if ((anchor & 2) != 0)
        {
			currentRowY = 0;
			if (this.textId != -1)
            {
				for (selectedItemIndex = 0; selectedItemIndex < this.textLines.length; ++selectedItemIndex)
                {
					currentRowY += this.owner.font.getMetric(0, 3) + 2;
				}
			}

			for (selectedItemIndex = 0; selectedItemIndex < itemCount; ++selectedItemIndex)
            {
				itemData = (int[]) this.items.get(selectedItemIndex);
				if ((itemData[2] & 512) == 0)
					currentRowY += this.owner.resources.getHeight(this.iconNormal) + ((itemData[2] & 8192) != 0 ? 4 : 0) + ((itemData[2] & 4096) != 0 ? 4 : 0);
			}

			currentY = intended - (currentRowY >> 1);
		}

		int itemHeightTotal;

		if (this.textId != -1)
        {
			for (selectedItemIndex = 0; selectedItemIndex < this.textLines.length; ++selectedItemIndex)
            {
				this.owner.font.drawString(g, this.textLines[selectedItemIndex], currentX + (maxRequiredWidth >> 1), currentY, 17);
				currentY = currentY + this.owner.font.getMetric(0, 3) + 2;
			}
		}

		// Hidden rows take no space; 8192 adds 4 px before a row and 4096 adds 4 px after it.
		for (selectedItemIndex = 0; selectedItemIndex < itemCount; ++selectedItemIndex)
        {
			itemData = (int[]) this.items.get(selectedItemIndex);
			if ((itemData[2] & 512) == 0)
            {
				if ((itemData[2] & 8192) != 0)
                    currentY += 4;

                labelText = this.owner.getString(itemData[1]);
				if ((itemData[2] & 32) != 0)
                {
                    if ((itemData[2] & 16384) != 0)
                    {
                        labelText = labelText + " " + this.owner.getString(12);
                    }
                    else if ((itemData[2] & '耀') != 0)
                        {
                            labelText = labelText + " " + this.owner.getString(13);
                        }
                }

                // Focus wins over flag 1024, which wins over flag 256; every frame is passed the
                // shared row width.
                if (this.focusIndex == selectedItemIndex)
                {
                    this.owner.resources.draw(g, this.iconFocus, currentX, currentY, maxRequiredWidth, -1, 20);
                }
                else if ((itemData[2] & 1024) != 0)
                {
                    this.owner.resources.draw(g, this.iconAlt, currentX, currentY, maxRequiredWidth, -1, 20);
                }
                else if ((itemData[2] & 256) != 0)
                {
                    this.owner.resources.draw(g, this.iconSpecial, currentX, currentY, maxRequiredWidth, -1, 20);
                }
                else
                {
                    this.owner.resources.draw(g, this.iconNormal, currentX, currentY, maxRequiredWidth, -1, 20);
                }

				// Every row advances by the normal frame's height, whichever frame was drawn, and
				// the label is centered in it.
				itemHeightTotal = this.owner.resources.getHeight(this.iconNormal);
				int labelY = currentY + (itemHeightTotal >> 1);

				this.owner.font.drawString(g, labelText, currentX + (maxRequiredWidth >> 1), labelY, 3);
				currentY += this.owner.resources.getHeight(this.iconNormal);

				if ((itemData[2] & 4096) != 0)
                    currentY += 4;
			}
		}
	}

	/**
	 * Falls back to index 0 when no id matches; with duplicate ids the first one wins.
	 */
	public final void focusItemById(int id)
    {
		this.focusIndex = 0;

		for (int itemIndex = 0; itemIndex < this.items.size; ++itemIndex)
        {
			int[] itemData = (int[]) this.items.get(itemIndex);
			if (itemData[0] == id)
            {
				this.focusIndex = itemIndex;
				break;
			}
		}
	}

	// skips disabled and hidden items in the given direction
	private final int findNextFocus(int startIndex, int fromIndex, int step)
    {
		int candidate;
		// Walks one step at a time, recursing past flagged items; running off either end returns
		// -1, so focus stops at the ends rather than wrapping. With items 0..3, focus 1 and item 2
		// hidden, step 1 checks 2, then returns 3.
		if ((candidate = fromIndex + step) >= 0 && candidate < this.items.size)
        {
			int[] itemData;
			int result;

			if (((itemData = (int[]) this.items.get(candidate))[2] & 256) != 0)
            {
				result = this.findNextFocus(startIndex, candidate, step);
			}
            else if ((itemData[2] & 512) != 0)
                {
                    result = this.findNextFocus(startIndex, candidate, step);
                }
                else
                {
                    result = candidate;
                }

            return result;
        }
        else
        {
            return -1;
        }
	}

	public final void handleKeys()
    {
		int nextIndex;
        // Mask 8 steps forward and mask 4 steps back; 8 is tested first, so if both are held only
        // the forward move happens.
        if (this.owner.isHeld(8))
        {
            if ((nextIndex = this.findNextFocus(this.focusIndex, this.focusIndex, 1)) != -1)
            {
                this.focusIndex = nextIndex;
            }
        }
        else if (this.owner.isHeld(4))
            {
                if ((nextIndex = this.findNextFocus(this.focusIndex, this.focusIndex, -1)) != -1)
                {
                    this.focusIndex = nextIndex;
                }
            }

        // Mask 48 selects the focused item unless it has flag 256, writing its id to both cursor
        // fields.
        if (this.owner.isHeld(48) && (((int[]) this.items.get(this.focusIndex))[2] & 256) == 0)
        {
            int selectedId = ((int[]) this.items.get(this.focusIndex))[0];
            this.cursorIndex = selectedId;
            this.cursorBase = selectedId;
        }

        // Key state is cleared on every call, whether or not anything matched.
        this.owner.clearKeys();
    }

	public final void setTextId(int textId)
    {
		this.textId = textId;
		String text = this.owner.getString(this.textId);

		if (text == null)
        {
            this.textLines = null;
        }
		else if (this.owner.font.stringWidth(text) >= this.owner.getHalfWidth() - 8)
        {
			ObjectList list = new ObjectList();
			list.allocate();
			int lastCut = 0;
			int maxLineLength = owner.getHalfWidth() - 8;
			int i = 0;

			// Each pass starts at the previous cut and, for each break char, scans backward from
			// the end for the latest occurrence after the start whose prefix fits the limit,
			// keeping the furthest such cut across all chars.
			while (true)
            {
				i = lastCut;

				for (int j = WRAP_CHARS.length - 1; j >= 0; --j)
                {
					int index = text.length();

					while ((index = text.lastIndexOf(WRAP_CHARS[j], index - 1)) > i
						   && this.owner.fonts[0].stringWidthRange(text, i, index - i) > maxLineLength)
                    {
                    }

                    if (index > lastCut)
                    {
                        lastCut = index;
                    }
				}

				list.push(text.substring(i, lastCut));
				// Ends when no fitting cut was found or the remainder fits; the remainder becomes
				// the last line, so an unbreakable run stays one long line.
				if (i == lastCut || this.owner.fonts[0].stringWidthRange(text, lastCut, text.length() - lastCut) <= maxLineLength)
				{
					list.push(text.substring(lastCut, text.length()));
					String[] lines = new String[list.size];
					for (int lineIndex = lines.length - 1; lineIndex >= 0; --lineIndex)
                    {
                        lines[lineIndex] = (String) list.get(lineIndex);
                        // trim drops the space a cut leaves at a line start; a comma, period or
                        // hyphen cut stays at the start of the next line.
                        lines[lineIndex] = lines[lineIndex].trim();
                    }

                    list.releaseItems();
                    this.textLines = lines;
                    break;
				}
			}
		}
        else
        {
			String[] singleLine = new String[1];
			singleLine[0] = text;
			this.textLines = singleLine;
		}
	}

	/**
	 * No duplicate check; every id-based method below acts on all items sharing an id.
	 */
	public final void addItem(int id, int labelId, int flags)
    {
		int[] itemData;
		(itemData = new int[3])[0] = id;
		itemData[1] = labelId;
		itemData[2] = flags;
		this.items.push(itemData);
	}

	public final int getCursorIndex()
    {
		return this.cursorIndex;
	}

	public final int getCursorBase()
    {
		return this.cursorBase;
	}

	public final void clearCursor()
    {
		this.cursorIndex = -1;
	}

	/**
	 * -513 is the complement of 512, so only the hidden bit is cleared.
	 */
	public final void showItem(int id)
    {
		for (int itemIndex = 0; itemIndex < this.items.size; ++itemIndex)
        {
			int[] itemData;
			if ((itemData = (int[]) this.items.get(itemIndex))[0] == id)
            {
				itemData[2] &= -513;
			}
		}
	}

	public final void hideItem(int id)
    {
		for (int itemIndex = 0; itemIndex < this.items.size; ++itemIndex)
        {
			int[] itemData;
			if ((itemData = (int[]) this.items.get(itemIndex))[0] == id)
            {
                itemData[2] |= 512;
            }
		}
	}

	public final void disableItem(int id)
    {
		for (int itemIndex = 0; itemIndex < this.items.size; ++itemIndex)
        {
			int[] itemData;
			if ((itemData = (int[]) this.items.get(itemIndex))[0] == id)
            {
				itemData[2] |= 256;
			}
		}
	}

	/**
	 * Every matching item gets the fixed text id 83.
	 */
	public final void resetItemLabel(int id)
    {
		for (int itemIndex = 0; itemIndex < this.items.size; ++itemIndex)
        {
			int[] itemData;
			if ((itemData = (int[]) this.items.get(itemIndex))[0] == id)
            {
				itemData[1] = 83;
			}
		}
	}

	/**
	 * Sets one of bits 16384 and 32768 and clears the other, so exactly one is on; paint shows its
	 * suffix only when flag 32 is also set.
	 */
	public final void setItemRightAligned(int id, boolean rightAligned)
    {
		for (int itemIndex = 0; itemIndex < this.items.size; ++itemIndex)
        {
			int[] itemData;
			if ((itemData = (int[]) this.items.get(itemIndex))[0] == id)
            {
				itemData[2] |= (rightAligned ? 16384 : 32768);
				itemData[2] &= (~(rightAligned ? 32768 : 16384));
			}
		}
	}

	/**
	 * Calls allocate on the existing list again, as reset does after creating it.
	 */
	public final void clearSelection()
    {
		this.focusIndex = 0;
		this.cursorBase = -1;
		this.cursorIndex = -1;
		this.items.allocate();
	}
}
