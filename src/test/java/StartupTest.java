/*
 * Starts the MIDlet through GameDriver and checks that its GameController has a running GameLoop
 * thread. Without any input, that loop must move from the loading message to a language list
 * holding every language.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartupTest
{
	@Test
	void theMidletStartsItsLoopOnTheLoadingMessageAndReachesTheLanguageList() throws Exception
	{
		KFP2MIDlet midlet = GameDriver.midlet();
		GameController controller = (GameController) ((BaseMidlet) midlet).controller;
		assertNotNull(controller);
		GameLoop loop = (GameLoop) GameDriver.field(controller, "gameLoop");
		assertTrue(loop.running);
		assertTrue(loop.thread.isAlive());

		// the loop moves the first start on to the language list, filled while the loading message ran
		MenuController menu = (MenuController) GameDriver.field(controller, "mainMenu");
		// The loop runs on its own thread, so this polls up to 100 times at 50 ms, about five
		// seconds, before asserting.
		for (int i = 0; i < 100 && !languageListShown(controller, menu); i++)
			Thread.sleep(50);
		assertTrue(languageListShown(controller, menu));
		// after the loading message, sized by the language count
		MessageState loading = (MessageState) GameDriver.field(controller, "messageState");
		assertNotNull(loading);
		// The loading message's duration equals the language count, and no language is chosen yet
		// (-1).
		assertEquals(controller.getLanguageCount(), loading.duration);
		assertEquals(-1, controller.getLanguage());
	}

	private static boolean languageListShown(GameController controller, MenuController menu) throws Exception
	{
		Object list = GameDriver.field(menu, "languageList");
		// Shown means the controller's current state is the menu, the menu is in state 2, and the
		// list holds one item per language.
		return controller.currentState == menu && GameDriver.intField(menu, "state") == 2 && list != null
				&& ((ObjectList) GameDriver.field(list, "items")).size == controller.getLanguageCount();
	}
}
