import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts KFP2MIDlet once under MicroEmulator's headless device in this JVM, and drives
 * a game controller by hand: keys through its canvas, ticks of 50 ms, and a paint of the current
 * screen after every tick (so drawing errors fail the test instead of being printed).
 */
final class GameDriver
{
	/**
	 * The soft keys have no Canvas constant, so their raw key codes are given.
	 */
	static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * One MIDlet for every test in this JVM; each test builds its own controller on it.
	 */
	private static KFP2MIDlet midlet;

	GameController game;
	GameCanvas canvas;
	private GraphicsContext offscreen;

	static synchronized KFP2MIDlet midlet() throws Exception
	{
		if (midlet == null)
		{
			// The system class loader lets the MIDlet's classes be cast to the same classes the
			// tests see.
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "KFP2MIDlet" });
			// Polls at most 200 times 50 ms, 10 s, until the MIDlet has its controller; if it
			// never does, midlet stays null and the next call tries again.
			for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == null
					|| ((BaseMidlet) MIDletBridge.getCurrentMIDlet()).controller == null); i++)
				Thread.sleep(50);
			midlet = (KFP2MIDlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** A new controller on the running MIDlet, as KFP2MIDlet.createController makes it, with no saved progress. */
	static GameDriver fresh() throws Exception
	{
		midlet();
		try
		{
			// Fails when no store exists yet; nothing to delete then, so the error is ignored.
			RecordStore.deleteRecordStore("kfp2j2me");
		}
		catch (Exception e)
		{
		}
		return restart();
	}

	/** A new controller that keeps the saved progress, like starting the MIDlet again. */
	static GameDriver restart() throws Exception
	{
		// Every controller starts silent; toMainMenu(true) turns sound on where a test wants it.
		SoundManager.stopSound();
		SoundManager.setSoundEnabled(false);
		SoundManager.setVibrateEnabled(false);
		GameController game = new GameController(midlet());
		game.initResources();
		game.showMainMenu();
		return drive(game);
	}

	/** Drives the MIDlet's own controller, whose loop is stopped for it. */
	static GameDriver own() throws Exception
	{
		GameController game = (GameController) ((BaseMidlet) midlet()).controller;
		// The loop is stopped, and 200 ms allowed for its last tick, so no thread ticks this
		// controller besides the driver.
		game.stopLoop();
		Thread.sleep(200);
		return drive(game);
	}

	private static GameDriver drive(GameController game) throws Exception
	{
		GameDriver driver = new GameDriver();
		driver.game = game;
		Field random = GameCore.class.getDeclaredField("random");
		random.setAccessible(true);
		// A fixed seed makes the mini-games play out the same on every run.
		random.set(driver.game, new java.util.Random(7));
		driver.canvas = (GameCanvas) field(driver.game, "canvas");
		// Paints go into a 240x320 image off screen, with a state stack of their own.
		driver.offscreen = new GraphicsContext(driver.game);
		driver.offscreen.stateStack = new java.util.Stack();
		driver.offscreen.graphics = Image.createImage(240, 320).getGraphics();
		return driver;
	}

	Screen screen()
	{
		return canvas.overlay;
	}

	void tick()
	{
		game.tick(50);
		if (screen() != null)
			screen().paint(offscreen);
	}

	void ticks(int count)
	{
		for (int i = 0; i < count; i++)
			tick();
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Ticks until the condition holds; fails after maxTicks. */
	void until(Condition condition, int maxTicks) throws Exception
	{
		// The condition is checked before each tick, so one that already holds costs no tick; it
		// fails once maxTicks ticks were not enough.
		for (int i = 0; !condition.holds(); i++)
		{
			if (i >= maxTicks)
				throw new AssertionError("not reached in " + maxTicks + " ticks; screen " + screen());
			tick();
		}
	}

	/** Taps the key every few ticks until the condition holds. */
	void tapUntil(int key, Condition condition, int maxTaps) throws Exception
	{
		for (int i = 0; !condition.holds(); i++)
		{
			if (i >= maxTaps)
				throw new AssertionError("not reached in " + maxTaps + " presses; screen " + screen());
			tap(key);
			ticks(2);
		}
	}

	void press(int key)
	{
		canvas.keyPressed(key);
	}

	void release(int key)
	{
		canvas.keyReleased(key);
	}

	/** Ticks with a key pressed for that tick (none for 0). */
	void tickPressing(int key)
	{
		if (key != 0)
			press(key);
		tick();
		if (key != 0)
			release(key);
	}

	/** Holds a key down or lets it go, as wanted; returns whether it is held now. */
	boolean hold(int key, boolean wanted, boolean held)
	{
		if (wanted && !held)
			press(key);
		else if (!wanted && held)
			release(key);
		// The caller keeps the result as its new "held" state.
		return wanted;
	}

	/** Presses a key for one tick. */
	void tap(int key)
	{
		// Two ticks: one with the key down and one after its release, so handlers that act on
		// release see it too.
		press(key);
		tick();
		release(key);
		tick();
	}

	/** Reads a field of any class up the hierarchy (the screens keep their state private). */
	static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField sees only one class's own fields, so the superclasses are searched; the
		// nearest declaration wins when a name is reused.
		for (Class type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	static int intField(Object owner, String name) throws Exception
	{
		return ((Integer) field(owner, name)).intValue();
	}

	MiniGame miniGame() throws Exception
	{
		return (MiniGame) field(game, "miniGame");
	}

	Object handler() throws Exception
	{
		return field(miniGame(), "handler");
	}

	/** From a fresh start to the main menu, then into a mini-game. */
	static GameDriver playing(int kind, boolean challenge) throws Exception
	{
		GameDriver driver = fresh();
		driver.toMainMenu(false);
		driver.startGame(kind, challenge);
		return driver;
	}

	/** Starts a mini-game as the menus do, then passes its loading message. */
	void startGame(int kind, boolean challenge) throws Exception
	{
		game.showGame(kind, challenge);
		final MessageState loading = (MessageState) field(game, "messageState");
		// The loading message must end within 20 ticks; FIRE closes it, and then the mini-game
		// must be the screen within 5 ticks.
		until(() -> !loading.active, 20);
		tap(FIRE);
		until(() -> screen() == miniGame(), 5);
	}

	boolean showingTexts() throws Exception
	{
		return ((Boolean) field(miniGame(), "showingQueue")).booleanValue();
	}

	/** Waits for the queued texts and reads them, a press of 5 each. */
	void readTexts() throws Exception
	{
		until(() -> showingTexts(), 100);
		// At most 20 texts, each shown 5 ticks before FIRE moves on.
		for (int i = 0; i < 20 && showingTexts(); i++)
		{
			ticks(5);
			tap(FIRE);
		}
		until(() -> !showingTexts(), 20);
	}

	/** Waits for the "how to play" dialog, closes it and waits out the countdown. */
	void passPrompt() throws Exception
	{
		final MiniGame view = miniGame();
		until(() -> intField(view, "mode") == 4, 100);
		tap(FIRE);
		until(() -> intField(view, "mode") == 1, 100);
	}

	/** Waits for the result dialog and closes it once its parts are shown. */
	void closeResult() throws Exception
	{
		final MiniGame view = miniGame();
		until(() -> intField(view, "mode") == 2, 3000);
		// 8 ticks for the dialog's parts to show before FIRE; mode 3 after it is a second part,
		// closed the same way.
		ticks(8);
		tap(FIRE);
		if (intField(view, "mode") == 3)
		{
			ticks(8);
			tap(FIRE);
		}
	}

	MenuController menu() throws Exception
	{
		return (MenuController) field(game, "mainMenu");
	}

	OptionMenu currentMenu() throws Exception
	{
		return (OptionMenu) field(menu(), "currentMenu");
	}

	/** The id of the focused item of a menu. */
	static int focused(OptionMenu list) throws Exception
	{
		// Each item is an int array with its id at index 0.
		return ((int[]) ((ObjectList) field(list, "items")).get(intField(list, "focusIndex")))[0];
	}

	/** The soft-key icons shown, left and right. */
	int[] softKeys() throws Exception
	{
		return new int[] { intField(game, "leftSoftKey"), intField(game, "rightSoftKey") };
	}

	/** Moves the focus down to an item of the current menu, selects it and waits for the menus to settle. */
	void choose(int id) throws Exception
	{
		// At most 12 steps down; if the id is never focused, FIRE still selects whatever is.
		for (int i = 0; i < 12 && focused(currentMenu()) != id; i++)
			tap(DOWN);
		tap(FIRE);
		settle();
	}

	void settle() throws Exception
	{
		// Settled means the menu is no longer the screen, or subState is 6, the main menu, or 9,
		// an open dialog.
		until(() -> screen() != menu() || intField(menu(), "subState") == 6 || intField(menu(), "subState") == 9, 20);
	}

	/** From a fresh start: picks the language, answers the sound question and reaches the main menu. */
	void toMainMenu(boolean sound) throws Exception
	{
		final MenuController menu = (MenuController) field(game, "mainMenu");
		until(() -> screen() == menu && intField(menu, "state") >= 2, 20);
		// State 2 is the language list, shown only while no language is saved; otherwise the menu
		// is already at state 3.
		if (intField(menu, "state") == 2)
			tap(FIRE);
		until(() -> intField(menu, "state") == 3, 20);
		// UP before FIRE answers yes to the sound question.
		if (sound)
			tap(UP);
		tap(FIRE);
		until(() -> screen() == menu && intField(menu, "subState") == 4, 200);
		tap(FIRE);
		until(() -> intField(menu, "subState") == 6, 100);
	}
}
