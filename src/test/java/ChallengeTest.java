/*
 * Plays each challenge-mode mini-game until its lives run out, then checks the result dialog, the
 * saved record and the "play again?" question that follows. Each test starts from an empty save
 * through GameDriver.playing and lets a Players routine score a few points. Once that routine
 * returns, no more keys are pressed, so the lives drain. resultKeepsTheRecord holds the checks the
 * four scoring tests share, while the last test drives the in-game pause menu instead. Because the
 * save starts empty, the first score of any game is the record, and the previous best shown beside
 * it is 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChallengeTest
{
	/** Idles until the result shows, checks the score was kept as the new record, and closes it. */
	private static void resultKeepsTheRecord(GameDriver d, int kind, Object game, String scoreField) throws Exception
	{
		final MiniGame view = d.miniGame();
		// Mode 2 is the result dialog, the same mode GameDriver.closeResult waits for. The 3000
		// ticks of 50 ms leave time for the lives to drain after Players stops pressing keys.
		d.until(() -> GameDriver.intField(view, "mode") == 2, 3000);
		int score = GameDriver.intField(game, scoreField);
		assertTrue(score > 0);
		assertEquals(0, GameDriver.intField(view, "lives"));
		// Any positive score beats the empty save, so the score must already be stored as the
		// record for this kind.
		assertEquals(score, d.game.scores[kind]);
		// Text 104 is given the new score and the previous best, which is "0" on an empty save.
		// The dodge test shows that 105 is picked when the new score does not beat the old one.
		assertEquals(d.game.formatString(104, new String[] { "" + score, "0" }), GameDriver.field(GameDriver.field(d.game, "textBox"), "text"));
		d.closeResult();
		// Closing the result leaves the "play again?" question on screen, whose text id is 101.
		SpriteLayer question = (SpriteLayer) d.screen();
		assertEquals(101, GameDriver.intField(question.animator, "textId"));
		// A new controller reads the record store again, which proves the record was written to it
		// and not only kept in memory.
		GameDriver later = GameDriver.restart();
		later.game.loadProgress();
		assertEquals(score, later.game.scores[kind]);
	}

	/** Answers no to "play again?" and checks the main menu comes back. */
	private static void answerNo(GameDriver d) throws Exception
	{
		d.tap(GameDriver.FIRE);
		d.until(() -> d.screen() == d.menu() && GameDriver.intField(d.menu(), "subState") == 4, 100);
	}

	@Test
	void rhythmChallengeEndsWithTheLivesAndYesPlaysItAgain() throws Exception
	{
		GameDriver d = GameDriver.playing(2, true);
		final RouletteScene scene = (RouletteScene) d.handler();
		// The scene reaches state 4 before the fire press that starts the notes; the replay below
		// waits for this same state.
		d.until(() -> GameDriver.intField(scene, "state") == 4, 50);
		d.tap(GameDriver.FIRE);
		// Three hits give a positive score. After that no keys are pressed, so the notes are
		// missed until the lives are gone.
		Players.playNotes(d, () -> GameDriver.intField(scene, "score") == 3, 1000);
		resultKeepsTheRecord(d, 2, scene, "score");
		// UP moves the question's focus to yes, just as it does for the quit question in the pause
		// test.
		d.tap(GameDriver.UP);
		d.tap(GameDriver.FIRE);
		assertSame(d.miniGame(), d.screen());
		// Yes reuses the same scene object, so its score, lives and timing must be reset rather
		// than carried over.
		assertSame(scene, d.handler());
		assertEquals(0, GameDriver.intField(scene, "score"));
		assertEquals(5, GameDriver.intField(d.miniGame(), "lives"));
		assertEquals(200, GameDriver.intField(scene, "baseDelay"), "the hit window is set again, not doubled");
		d.until(() -> GameDriver.intField(scene, "state") == 4, 50);
	}

	@Test
	void dodgeChallengeCountsTheLogsPassedUntilTheLivesAreGone() throws Exception
	{
		GameDriver d = GameDriver.playing(3, true);
		final BattleLevel level = (BattleLevel) d.handler();
		d.passPrompt();
		// Two logs passed give the score, then the lives drain while nothing is pressed.
		Players.dodgeLogs(d, () -> GameDriver.intField(level, "hits") == 2, 2000);
		resultKeepsTheRecord(d, 3, level, "hits");
		// The first run's hits are the record that the second run is measured against.
		final int first = GameDriver.intField(level, "hits");
		d.tap(GameDriver.UP);
		d.tap(GameDriver.FIRE);
		final MiniGame view = d.miniGame();
		assertSame(view, d.screen());
		assertEquals(5, GameDriver.intField(view, "lives"));
		assertEquals(0, GameDriver.intField(level, "hits"));
		Players.dodgeLogs(d, () -> GameDriver.intField(level, "hits") == 1, 2000);
		assertEquals(1, GameDriver.intField(view, "mode"), "still playing while lives are left");
		d.until(() -> GameDriver.intField(view, "mode") == 2, 3000);
		assertEquals(0, GameDriver.intField(view, "lives"));
		int second = GameDriver.intField(level, "hits");
		// The text depends on whether the second run beat the first: 104 for a new best, 105
		// otherwise. Either way it is filled with the new count, then the old one.
		assertEquals(d.game.formatString(second > first ? 104 : 105, new String[] { "" + second, "" + first }), GameDriver.field(GameDriver.field(d.game, "textBox"), "text"));
	}

	@Test
	void chaseChallengeCountsTheAttacksDodgedUntilTheLivesAreGone() throws Exception
	{
		GameDriver d = GameDriver.playing(5, true);
		final ChaseLevel level = (ChaseLevel) d.handler();
		d.passPrompt();
		// ChaseLevel's field named lives is the count this challenge scores, and
		// resultKeepsTheRecord reads it as the score.
		Players.dodgeAttacks(d, () -> GameDriver.intField(level, "lives") == 2, 2000);
		resultKeepsTheRecord(d, 5, level, "lives");
		answerNo(d);
	}

	@Test
	void memoryChallengeScoresTheLongestSequenceUntilTheLivesAreGone() throws Exception
	{
		GameDriver d = GameDriver.playing(8, true);
		final SequenceGame training = (SequenceGame) d.handler();
		d.passPrompt();
		Players.repeatSequences(d, () -> GameDriver.intField(training, "sequenceLength") == 3, 2000);
		resultKeepsTheRecord(d, 8, training, "sequenceLength");
		answerNo(d);
	}

	@Test
	void theLeftSoftKeyPausesAGameThatResumesTogglesTheSoundAndQuitsOnYes() throws Exception
	{
		GameDriver d = GameDriver.playing(3, true);
		final BattleLevel level = (BattleLevel) d.handler();
		d.passPrompt();
		MiniGame view = d.miniGame();
		// During play the soft keys show {3, 0}; the pause menu changes them to {1, 0}.
		assertArrayEquals(new int[] { 3, 0 }, d.softKeys());
		d.ticks(20);
		d.tap(GameDriver.LEFT_SOFT);
		assertTrue((Boolean) GameDriver.field(view, "inPauseMenu"));
		assertArrayEquals(new int[] { 1, 0 }, d.softKeys());
		AnimationPlayer machine = (AnimationPlayer) GameDriver.field(level, "indicator");
		// Takes a snapshot of the indicator's frame, position and accumulator, to show that ticks
		// do not advance it while the game is paused.
		int[] before = { machine.frameIndex, machine.position, machine.accumulator };
		d.ticks(20);
		assertArrayEquals(before, new int[] { machine.frameIndex, machine.position, machine.accumulator }, "nothing moves while paused");

		// Fire on the pause menu's first item resumes the game.
		d.tap(GameDriver.FIRE);
		assertFalse((Boolean) GameDriver.field(view, "inPauseMenu"));
		assertArrayEquals(new int[] { 3, 0 }, d.softKeys());

		d.tap(GameDriver.LEFT_SOFT);
		OptionMenu pause = (OptionMenu) GameDriver.field(view, "menu");
		d.tap(GameDriver.DOWN);
		// Sound starts off, because GameDriver.restart disables it, so one press on the second
		// item turns it on.
		d.tap(GameDriver.FIRE);
		assertTrue(SoundManager.isSoundEnabled());
		d.tap(GameDriver.DOWN);
		assertEquals(3, GameDriver.focused(pause));
		d.tap(GameDriver.FIRE);
		SpriteLayer question = (SpriteLayer) d.screen();
		// The quit item asks question 78 before leaving the game.
		assertEquals(78, GameDriver.intField(question.animator, "textId"));
		// The question opens with no focused, so fire returns to the game with the pause menu
		// still open.
		d.tap(GameDriver.FIRE);
		assertSame(view, d.screen());
		assertTrue((Boolean) GameDriver.field(view, "inPauseMenu"));

		// Fire selects the quit item again, because the focus stayed on it. UP then moves to yes,
		// so the game ends, the handler is cleared and the main menu comes back.
		d.tap(GameDriver.FIRE);
		d.tap(GameDriver.UP);
		d.tap(GameDriver.FIRE);
		assertNull(d.handler());
		d.until(() -> d.screen() == d.menu() && GameDriver.intField(d.menu(), "subState") == 4, 100);
	}
}
