import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest
{
	@Test
	void yesToTheExitQuestionReleasesTheGameAndEndsTheMidlet() throws Exception
	{
		// Uses the MIDlet's own controller, because answering yes to exit releases it and ends the
		// running MIDlet.
		GameDriver d = GameDriver.own();
		d.toMainMenu(false);
		d.choose(7);
		d.tap(GameDriver.UP);
		d.press(GameDriver.FIRE);
		d.tick();
		assertNull(GameDriver.field(d.game, "gameLoop"));
		assertNull(d.game.resources);
		// MicroEmulator goes back to its launcher once the MIDlet is destroyed
		assertNotSame(GameDriver.midlet(), MIDletBridge.getCurrentMIDlet());
	}
}
