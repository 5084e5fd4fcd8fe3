/*
 * Covers the screen in black lines, leaving only pixels on every third row and every second
 * column; needs engine set first.
 */
import javax.microedition.lcdui.Graphics;

public final class GridPainter
{
	static GameCore engine;

	public static void drawGrid(GraphicsContext g)
	{
		Graphics c = g.graphics;
		c.setColor(0x000000);
		for (int y = 0; y < engine.getScreenHeight(); y += 3)
		{
			c.drawLine(0, y, engine.getScreenWidth(), y);
			c.drawLine(0, y + 1, engine.getScreenWidth(), y + 1);
		}
		for (int x = 0; x < engine.getScreenWidth(); x += 2)
		{
			c.drawLine(x, 0, x, engine.getScreenHeight());
		}
	}
}
