/*
 * Thin drawing wrapper around a MIDP Graphics, with the engine supplying screen size; graphics
 * starts null and must be set before drawing.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsContext
{
	GameCore engine;
	Graphics graphics;
	/**
	 * Created in GameCore.initialize and emptied in release.
	 */
	Stack stateStack;

	public GraphicsContext(GameCore engine)
	{
		this.engine = engine;
		graphics = null;
		stateStack = null;
	}

	/**
	 * Covers the whole screen as reported by the engine.
	 */
	public final void fillScreen(int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, engine.getScreenWidth(), engine.getScreenHeight());
	}

	public final void setColor(int color)
	{
		graphics.setColor(color);
	}

	public final void drawCircle(int x, int y, int width, int height)
	{
		// A full 360-degree arc, so an ellipse outline within the box.
		graphics.drawArc(x, y, width, height, 0, 360);
	}

	public final void fillArcShape(int x, int y, int width, int height, int start,
			int arc)
	{
		graphics.fillArc(x, y, width, height, start, arc);
	}

	public final void drawImageRegion(Image im, int x_src, int y_src, int w, int h,
			int transform, int x_dest, int y_dest, int anchor)
	{
		graphics.drawRegion(im, x_src, y_src, w, h, transform, x_dest, y_dest, anchor);
	}

	public final void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}
}
