/**
 * Builds the game controller lazily on first request, loading resources and showing the main menu
 * once, then returns that instance.
 */
public class KFP2MIDlet extends BaseMidlet
{
    private GameController controller = null;

	public KFP2MIDlet()
    {
    }

	public final GameCore createController()
    {
        if (controller == null)
        {
            controller = new GameController(this);
            controller.initResources();
            controller.showMainMenu();
        }

        return controller;
    }
}
