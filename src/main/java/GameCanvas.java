/*
 * Full-screen canvas that forwards key presses and releases to `GameCore` and paints by lending
 * the core's shared `GraphicsContext` the platform `Graphics`. It then draws the current overlay
 * screen, if any, and the soft keys. The `painting` flag drops re-entrant paint calls, and the
 * frame counter advances after every paint that runs, even when drawing throws.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

    private GameCore parent;

    Screen overlay;
    boolean painting;

    public GameCanvas(GameCore parent) {
        this.parent = parent;
        this.overlay = null;
        this.painting = false;
    }

    public final void paint(Graphics g) {
        if (this.painting) {
            return;
        }
        this.painting = true;
        try {
            GraphicsContext gc = this.parent.getGraphics();
            gc.graphics = g;
            if (this.overlay != null) {
                this.overlay.paint(gc);
            }
            this.parent.drawSoftKeys(gc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.painting = false;
        this.parent.incFrame();
    }

    public final void keyPressed(int keyCode) {
        this.parent.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        this.parent.releaseKey(keyCode);
    }

    public final void pointerPressed(int arg0, int arg1) {
    }

    public final void pointerReleased(int arg0, int arg1) {
    }

    public final void pointerDragged(int arg0, int arg1) {
    }

    public final void keyRepeated(int arg0) {
    }
}
