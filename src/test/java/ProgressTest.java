/*
 * Tests the saved progress through GameDriver: which stages and challenge entries each story win
 * opens, when the last group opens, how the progress record is laid out in the "kfp2j2me" record
 * store, and when the missing-scroll notice appears. Each test starts from GameDriver.fresh(). The
 * read-back tests then call GameDriver.restart() and loadProgress, so their state can come only
 * from the store.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class ProgressTest
{
	/**
	 * Builds an all-false array as long as flags and sets only the listed indexes, so an extra
	 * true flag fails as surely as a missing one. For example, set {0, 2} on ten flags expects
	 * true at 0 and 2 only.
	 */
	private static void assertFlags(boolean[] flags, int[] set, String what)
	{
		boolean[] expected = new boolean[flags.length];
		for (int i = 0; i < set.length; i++)
			expected[set[i]] = true;
		assertArrayEquals(expected, flags, what);
	}

	@Test
	void eachStoryWinOpensTheNextStageAndItsChallenges() throws Exception
	{
		// Stage 0 appears in every cleared list because a fresh game already has it cleared. Kind
		// 8 opens no new stage, only challenge entry 8.
		int[][][] wins = { // kind, stages cleared after it, challenge entries opened
				{ { 0 }, { 0, 2 }, {} }, { { 2 }, { 0, 3 }, { 1, 2 } }, { { 3 }, { 0, 4, 5 }, {} },
				{ { 5 }, { 0, 6 }, { 3, 5 } }, { { 6 }, { 0, 7, 8 }, {} }, { { 8 }, { 0 }, { 8 } } };
		for (int i = 0; i < wins.length; i++)
		{
			// A fresh driver per row keeps one win's flags out of the next row's check.
			GameDriver d = GameDriver.fresh();
			d.game.unlockLevel(wins[i][0][0]);
			assertFlags(d.game.clearedFlags, wins[i][1], "stages after kind " + wins[i][0][0]);
			assertFlags(d.game.hintFlags, wins[i][2], "challenges after kind " + wins[i][0][0]);
		}
	}

	@Test
	void theLastGroupOpensOnlyOnceEveryStageIsClearedAndEveryScrollPieceSeen() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		for (int i = 0; i < 9; i++)
			d.game.clearedFlags[i] = true;
		d.game.markCompleted(0);
		// The three markCompleted calls mark scroll pieces 0 to 2. Stage 9 stays closed until the
		// last of them is seen, even with stages 0 to 8 cleared.
		d.game.unlockLevel(8);
		d.game.markCompleted(1);
		assertFalse(d.game.clearedFlags[9]);
		d.game.markCompleted(2);
		assertTrue(d.game.seenFlags[2]);
		assertTrue(d.game.clearedFlags[9]);
	}

	@Test
	void theProgressRecordIsWrittenInItsLayoutAndReadBackByALaterStart() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		d.game.seenFlags[1] = true;
		d.game.clearedFlags[5] = true;
		d.game.hintFlags[3] = true;
		// After these changes, record 1 of the store is expected to hold them.
		d.game.setScore(8, 300);

		RecordStore store = RecordStore.openRecordStore("kfp2j2me", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// Layout checked here: seen flags from byte 4, cleared flags from byte 7, challenge flags
		// from byte 18, scores from byte 29 as four bytes each. Score 8 starts at 29 + 32 = 61,
		// and its last two bytes 0x01, 0x2C give 300.
		assertEquals(1024, record.length);
		assertEquals(1, record[4 + 1]);
		assertEquals(1, record[7 + 5]);
		assertEquals(1, record[18 + 3]);
		assertEquals(300, (record[29 + 8 * 4 + 2] & 0xFF) << 8 | record[29 + 8 * 4 + 3] & 0xFF);

		GameDriver later = GameDriver.restart();
		// Only loadProgress fills the restarted game, so equal arrays prove the record
		// round-trips. The language it reads back is 0.
		later.game.loadProgress();
		assertEquals(0, later.game.getLanguage());
		assertArrayEquals(d.game.seenFlags, later.game.seenFlags);
		assertArrayEquals(d.game.clearedFlags, later.game.clearedFlags);
		assertArrayEquals(d.game.hintFlags, later.game.hintFlags);
		assertArrayEquals(d.game.scores, later.game.scores);
	}

	@Test
	void aShortRecordLeavesTheProgressReset() throws Exception
	{
		GameDriver.fresh();
		RecordStore store = RecordStore.openRecordStore("kfp2j2me", true);
		// A six-byte record, far shorter than 1024, is not applied. Byte 4 (seen piece 0) is 1,
		// yet seenFlags[0] stays false, the language stays -1 and only the reset state's stage 0
		// is cleared.
		store.addRecord(new byte[] { 0, 0, 0, 0, 1, 1 }, 0, 6);
		store.closeRecordStore();
		GameDriver later = GameDriver.restart();
		later.game.loadProgress();
		assertEquals(-1, later.game.getLanguage());
		assertFalse(later.game.seenFlags[0]);
		assertTrue(later.game.clearedFlags[0]);
	}

	@Test
	void theNoticeShowsWhenEveryStageIsClearedButAScrollPieceIsMissing() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		// With fresh progress there is nothing to announce.
		assertFalse(d.game.advanceStage());
		for (int i = 0; i < 9; i++)
			d.game.clearedFlags[i] = true;
		d.game.seenFlags[0] = true;
		d.game.seenFlags[2] = true;
		// Saved with all nine stages cleared and piece 1 unseen, so the restarted game finds
		// exactly the notice case.
		d.game.saveProgress();

		d = GameDriver.restart();
		d.toMainMenu(false);
		// One tick after reaching the menu puts the notice, text 120 with focus 3, in front of it.
		d.tick();
		SpriteLayer notice = (SpriteLayer) d.screen();
		assertEquals(120, GameDriver.intField(notice.animator, "textId"));
		assertEquals(3, GameDriver.focused(notice.animator));
		d.tap(GameDriver.FIRE);
		assertSame(d.menu(), d.screen());
		// Five more ticks leave the menu in place, and advanceStage no longer reports the notice.
		d.ticks(5);
		assertSame(d.menu(), d.screen(), "the notice shows once");
		assertFalse(d.game.advanceStage());

		// Even from stage 0, no notice follows once piece 1 is seen too.
		d.game.stage = 0;
		d.game.seenFlags[1] = true;
		assertFalse(d.game.advanceStage(), "no notice once every piece is seen");
	}
}
