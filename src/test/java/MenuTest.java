/*
 * Drives the main menu from a fresh or restarted controller and checks what its screens do. It
 * covers the first start's questions, the string table, the focus rules for locked and hidden
 * items, the options, the text dialogs, the keypad code and the exit question. GameDriver.fresh
 * deletes the saved progress, so the first start always asks its questions. GameDriver.restart
 * keeps the record store, which lets a test check that a choice was saved. Menu items are matched
 * by the id in the first slot of their int[] entry, as GameDriver.focused and label read them.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class MenuTest
{
	@Test
	void theFirstStartAsksTheLanguageAndSavesItSoALaterStartSkipsTheList() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		MenuController menu = d.menu();
		// State 2 is the language list, which appears here because no language is saved yet.
		d.until(() -> d.screen() == menu && GameDriver.intField(menu, "state") == 2, 20);
		d.tap(GameDriver.FIRE);
		assertEquals(0, d.game.getLanguage());
		// Picking a language moves straight on to state 3, the sound question.
		assertEquals(3, GameDriver.intField(menu, "state"));
		assertEquals("Enable sound?", d.game.getString(20));

		RecordStore store = RecordStore.openRecordStore("kfp2j2me", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The language is kept in the first four bytes of record 1. Their OR is 0 only when every
		// byte is 0, which is how index 0 is stored.
		assertEquals(0, record[0] | record[1] | record[2] | record[3]);

		GameDriver later = GameDriver.restart();
		MenuController laterMenu = later.menu();
		// A single tick takes the restarted menu past the language list to state 3, using the
		// saved language.
		later.tick();
		assertEquals(3, GameDriver.intField(laterMenu, "state"));
		assertEquals(0, later.game.getLanguage());
		assertEquals("Enable sound?", later.game.getString(20));
	}

	@Test
	void aLanguageLoadsWholeOverAShorterTableAndPlaceholdersSideBySideAreEachFilled() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.until(() -> GameDriver.intField(d.menu(), "state") == 2, 20);
		java.lang.reflect.Field strings = GameCore.class.getDeclaredField("strings");
		strings.setAccessible(true);
		// Swapping in a 100-entry table checks that setLanguage builds a new table from the file
		// rather than filling the old one, since id 121 lies past its end.
		strings.set(d.game, new String[100]);
		d.game.setLanguage(0);
		assertEquals("OK", d.game.getString(121));

		((String[]) strings.get(d.game))[0] = "${0}${1}, ${2}!";
		// Entry 0 now holds ${0} and ${1} side by side, and each must be replaced, not only the
		// first.
		assertEquals("ab, c!", d.game.formatString(0, new String[] { "a", "b", "c" }));
		assertEquals("54, 6!", d.game.formatString(0, new int[] { 71, 72, 73 }));
	}

	@Test
	void theSoundAnswerSetsTheSoundFlagAndTheMenuMusicPlaysOnlyWithIt() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		// Passing true taps UP at the sound question, which answers yes.
		d.toMainMenu(true);
		assertTrue(SoundManager.isSoundEnabled());
		assertTrue(SoundManager.isPlaying());
		// Once the audio is released, playing sound 501 must start nothing, even though sound is
		// enabled.
		d.game.getAudio().release();
		d.game.getAudio().playSound(501);
		assertFalse(SoundManager.isPlaying());

		d = GameDriver.fresh();
		d.toMainMenu(false);
		assertFalse(SoundManager.isSoundEnabled());
		assertFalse(SoundManager.isPlaying());
	}

	@Test
	void theFocusSkipsLockedAndHiddenItemsAndTheSoftKeysSelectAndGoBack() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		OptionMenu root = d.currentMenu();
		// The root shows only the left soft key. The submenus below add the right one, 2, which
		// goes back.
		assertArrayEquals(new int[] { 1, 0 }, d.softKeys());
		assertEquals(1, GameDriver.focused(root));
		d.tap(GameDriver.DOWN);
		assertEquals(3, GameDriver.focused(root), "the locked challenges are skipped");
		d.tap(GameDriver.UP);
		assertEquals(1, GameDriver.focused(root));

		// The left soft key selects the focused item 1 just as fire does, which opens its list.
		d.tap(GameDriver.LEFT_SOFT);
		d.settle();
		OptionMenu stages = d.currentMenu();
		assertNotSame(root, stages);
		assertArrayEquals(new int[] { 1, 2 }, d.softKeys());
		// The list opens on group 13, and its stages stay hidden until fire opens the group.
		assertEquals(13, GameDriver.focused(stages));
		d.tap(GameDriver.DOWN);
		assertEquals(13, GameDriver.focused(stages), "the stages stay hidden until their group is opened");
		d.tap(GameDriver.FIRE);
		d.tap(GameDriver.DOWN);
		// Opening the group makes stage 0 reachable. The stage after it is locked on an empty
		// save, so the next DOWN stays put.
		assertEquals(0, GameDriver.focused(stages));
		d.tap(GameDriver.DOWN);
		assertEquals(0, GameDriver.focused(stages), "a locked stage is skipped");

		// The right soft key returns to the same root menu object and brings back its soft keys.
		d.tap(GameDriver.RIGHT_SOFT);
		d.settle();
		assertSame(root, d.currentMenu());
		assertArrayEquals(new int[] { 1, 0 }, d.softKeys());

		// Choosing 1 reopens the stage list, and choosing 0 starts stage 0, which is run by a
		// BonusScene.
		d.choose(1);
		d.choose(0);
		assertTrue(d.handler() instanceof BonusScene);
	}

	@Test
	void theOptionsToggleSoundAndVibrationChangeTheLanguageAndResetTheProgress() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		// Setting the third entry of both flag arrays and saving it unlocks the challenges once
		// the controller restarts.
		d.game.clearedFlags[2] = true;
		d.game.hintFlags[2] = true;
		d.game.saveProgress();
		d = GameDriver.restart();
		d.toMainMenu(false);
		d.tap(GameDriver.DOWN);
		assertEquals(2, GameDriver.focused(d.currentMenu()), "the saved progress opened the challenges");
		d.choose(2);
		OptionMenu challenges = d.currentMenu();
		assertEquals(1, GameDriver.focused(challenges));
		d.tap(GameDriver.FIRE);
		// Fire on the locked entry the list opens on neither starts a game nor leaves the list.
		assertSame(challenges, d.currentMenu(), "the locked entry the list opens on does not start");
		assertSame(d.menu(), d.screen());
		d.tap(GameDriver.RIGHT_SOFT);
		d.settle();
		d.choose(3);
		OptionMenu options = d.currentMenu();
		assertArrayEquals(new int[] { 1, 2 }, d.softKeys());

		// Item 0 toggles sound, which restart left off, and label shows its state.
		d.choose(0);
		assertTrue(SoundManager.isSoundEnabled());
		assertEquals("On", label(d, options, 0));
		d.choose(0);
		assertFalse(SoundManager.isSoundEnabled());
		assertEquals("Off", label(d, options, 0));
		// Item 1 toggles vibration without touching the sound setting.
		d.choose(1);
		assertTrue(SoundManager.isVibrateEnabled());
		assertFalse(SoundManager.isSoundEnabled());
		assertEquals("On", label(d, options, 1));

		d.choose(2);
		OptionMenu languages = d.currentMenu();
		assertNotSame(options, languages);
		// Fire picks the focused language and returns to the options; the language stays 0.
		d.tap(GameDriver.FIRE);
		assertSame(options, d.currentMenu());
		assertEquals(0, d.game.getLanguage());

		// Item 3 asks question 15 before resetting, and UP moves the focus to yes.
		d.choose(3);
		SpriteLayer question = (SpriteLayer) d.screen();
		assertEquals(15, GameDriver.intField(question.animator, "textId"));
		d.tap(GameDriver.UP);
		d.tap(GameDriver.FIRE);
		assertSame(d.menu(), d.screen());
		assertFalse(d.game.clearedFlags[2] || d.game.hintFlags[2]);
		// The reset clears the flags set above, while clearedFlags[0] stays set.
		assertTrue(d.game.clearedFlags[0]);

		// Item 4 leaves the options for the root, which opens focused on 3, the options entry.
		d.choose(4);
		assertArrayEquals(new int[] { 1, 0 }, d.softKeys());
		assertEquals(3, GameDriver.focused(d.currentMenu()));
		d.tap(GameDriver.UP);
		assertEquals(1, GameDriver.focused(d.currentMenu()), "the challenges are locked again");
	}

	/**
	 * Finds the item with the given id and returns its On or Off text. Bit 16384 in the item's
	 * third slot selects string 12, otherwise string 13. It returns null when no item has that id.
	 */
	private static String label(GameDriver d, OptionMenu list, int id) throws Exception
	{
		ObjectList items = (ObjectList) GameDriver.field(list, "items");
		for (int i = 0; i < items.size; i++)
		{
			int[] item = (int[]) items.get(i);
			if (item[0] == id)
				return d.game.getString((item[2] & 16384) != 0 ? 12 : 13);
		}
		return null;
	}

	@Test
	void aboutAndHelpOpenInTheTitleBoxAndCloseWithFireOrTheSoftKey() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		MenuController menu = d.menu();
		d.choose(4);
		// Sub-state 9 shows a dialog and is one of the states that settle stops at.
		assertEquals(9, GameDriver.intField(menu, "subState"));
		TextPager about = (TextPager) GameDriver.field(menu, "dialog");
		assertSame(GameDriver.field(menu, "aboutDialog"), about);
		assertEquals(d.game.getString(95), GameDriver.field(about, "text"));
		// The dialog's position and size must equal the four values of point 6003 in the menu's
		// effect animation.
		int[] box = ((AnimationPlayer) GameDriver.field(menu, "effectPlayer")).getPoint(6003, false);
		assertArrayEquals(box, new int[] { GameDriver.intField(about, "posX"), GameDriver.intField(about, "posY"),
				about.getWidth(), GameDriver.intField(about, "height") });
		d.tap(GameDriver.FIRE);
		assertEquals(6, GameDriver.intField(menu, "subState"));

		d.choose(5);
		assertSame(GameDriver.field(menu, "helpDialog"), GameDriver.field(menu, "dialog"));
		// The help dialog closes with the left soft key as well as with fire.
		d.tap(GameDriver.LEFT_SOFT);
		assertEquals(6, GameDriver.intField(menu, "subState"));
	}

	@Test
	void theKeypadCodeOpensTheCreditsThatScrollAndAWrongKeyOrHashStartsItOver() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		MenuController menu = d.menu();
		// A 9 in place of the fourth digit breaks the code, so the menu stays at 6.
		typeCode(d, new int[] { 4, 4, 3, 9, 3, 3, 6 });
		assertEquals(6, GameDriver.intField(menu, "subState"));
		// A # key in the sequence also starts the code over.
		typeCode(d, new int[] { 4, 4, 3, -1, 3, 3, 6 });
		assertEquals(6, GameDriver.intField(menu, "subState"));

		// The correct code opens the credits in the same dialog state, 9.
		typeCode(d, new int[] { 4, 4, 3, 3, 3, 6 });
		assertEquals(9, GameDriver.intField(menu, "subState"));
		TextPager credits = (TextPager) GameDriver.field(menu, "dialog");
		assertTrue(((String) GameDriver.field(credits, "text")).startsWith("#ACKung Fu Panda 2\\nJ2ME Version Credits"));
		d.ticks(30);
		d.tap(GameDriver.DOWN);
		d.tap(GameDriver.DOWN);
		// Two DOWN presses scroll to index 2, and one UP brings it back to 1.
		assertEquals(2, GameDriver.intField(credits, "scrollIndex"));
		d.tap(GameDriver.UP);
		assertEquals(1, GameDriver.intField(credits, "scrollIndex"));
		d.tap(GameDriver.FIRE);
		assertEquals(6, GameDriver.intField(menu, "subState"));
		// Closing the credits puts string 94 back into the same pager object.
		assertEquals(d.game.getString(94), GameDriver.field(credits, "text"));
	}

	private static void typeCode(GameDriver d, int[] digits)
	{
		// The digit key codes run on from KEY_NUM0, so adding the digit gives its key; a negative
		// digit stands for the # key.
		for (int i = 0; i < digits.length; i++)
			d.tap(digits[i] < 0 ? javax.microedition.lcdui.Canvas.KEY_POUND : javax.microedition.lcdui.Canvas.KEY_NUM0 + digits[i]);
	}

	@Test
	void exitAsksAndNoReturnsToTheMenu() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		d.choose(7);
		SpriteLayer question = (SpriteLayer) d.screen();
		// Exit asks question 19 with no (id 2) focused, so a plain fire answers no.
		assertEquals(19, GameDriver.intField(question.animator, "textId"));
		assertEquals(2, GameDriver.focused(question.animator), "No is focused");
		d.tap(GameDriver.FIRE);
		assertSame(d.menu(), d.screen());
		assertEquals(6, GameDriver.intField(d.menu(), "subState"));
	}
}
