/*
 * Ties the MIDlet lifecycle to a game loop: startApp builds a fresh controller and starts its
 * loop, while pause and destroy stop the loop if a controller exists.
 */
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet
{
    GameCore controller = null;

	protected abstract GameCore createController();

	public void startApp()
    {
        controller = this.createController();
        controller.startLoop();
    }

    public void pauseApp ()
    {
        if (controller != null)
            controller.stopLoop();
    }

    public void destroyApp(boolean unconditional)
    {
        pauseApp();
    }
}
