/**
 * Formats a row of grid data through the host and lays the resulting text into fixed bounds with
 * the given fonts. reset replaces all three collections and clears the pager and selection; draw
 * builds the pager on first use, and isFinished reports true only after that, once selectedIndex
 * reaches the size of counter.
 */
public final class ListPanel
{
    GameController host;
    Rect bounds;
    IntStack counter;
    ObjectList grid;
    IntStack cursor;
    BitmapFont[] items;
    TextPager dialog;
    int selectedIndex;

    public ListPanel(GameController host, BitmapFont[] bfonts, Rect bounds)
    {
        this.host = host;
        this.items = bfonts;
        this.bounds = bounds;

        reset();
    }

    public final int getSelectedValue()
    {
        return cursor.get(selectedIndex);
    }

    public final void reset()
    {
        counter = new IntStack((byte) 0);

        grid = new ObjectList((byte) 0);
        grid.allocate();

        cursor = new IntStack((byte) 0);
        cursor.clear();
        // Clearing the pager keeps isFinished false until draw runs again.
        dialog = null;
        selectedIndex = -1;
    }

    final void draw(int index)
    {
        if (dialog == null) {
            dialog = new TextPager(host);
            dialog.initialize();
            dialog.setCenterOverflow(false);
        }

        int pos = counter.get(selectedIndex);
        int[] row = (int []) grid.get(index);
        String text = host.formatString(pos, row);
        dialog.setTextArea(items, text, bounds);
    }

    public final boolean isFinished()
    {
        if(dialog == null)
            return false;

        else if(selectedIndex >= counter.size)
            return true;
        else
            return false;
    }
}
