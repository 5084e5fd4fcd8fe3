// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas (no registry serves it):
// a Canvas that puts itself in full-screen mode, which is all GameCanvas uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
