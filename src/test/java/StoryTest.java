/*
 * Plays each story training stage through GameDriver and Players, feeding input tick by tick. Each
 * test checks the outcome, the flags the win sets and the handler that follows.
 * GameDriver.playing(stage, false) enters a stage, readTexts and passPrompt clear its opening, and
 * closeResult leaves the result screen. The last test covers the play-again question after a
 * failed stage.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StoryTest
{
	@Test
	void focusTrainingIsWonInThreePerfectRoundsAndOpensTheNextStage() throws Exception
	{
		GameDriver d = GameDriver.playing(0, false);
		assertTrue(d.handler() instanceof BonusScene);
		d.readTexts();
		d.passPrompt();
		MiniGame view = d.miniGame();
		for (int round = 0; round < 3; round++)
		{
			// Each round starts by tapping FIRE, up to 30 times, until the view's timing flag is
			// true.
			d.tapUntil(GameDriver.FIRE, () -> ((Boolean) GameDriver.field(view, "timing")).booleanValue(), 30);
			for (int slot = 0; slot < 5; slot++)
			{
				final int index = slot;
				// Each of the five slots is hit only once questionIndex reaches it and its timer
				// is at least 500.
				d.until(() -> GameDriver.intField(view, "questionIndex") == index && GameDriver.intField(view, "timer") >= 500, 200);
				d.tap(GameDriver.FIRE);
			}
			// Texts follow only the first two rounds here. The texts after the third round are
			// read once the loop ends.
			if (round < 2)
				d.readTexts();
		}
		d.readTexts();
		d.closeResult();
		d.until(() -> d.handler() instanceof RouletteScene, 100);
		assertTrue(d.game.clearedFlags[2]);
	}

	@Test
	void rhythmTrainingFillsTheMeterThroughThreeLevelsAndMarksAScrollPiece() throws Exception
	{
		GameDriver d = GameDriver.playing(2, false);
		final RouletteScene scene = (RouletteScene) d.handler();
		d.readTexts();
		// The scene waits in state 4 for FIRE before notes start.
		d.until(() -> GameDriver.intField(scene, "state") == 4, 50);
		d.tap(GameDriver.FIRE);
		// The first two levels each end in texts, after which level advances to 1 and then 2. The
		// third level ends on the result view, mode 2.
		for (int level = 0; level < 2; level++)
		{
			final int next = level + 1;
			Players.playNotes(d, () -> d.showingTexts(), 1000);
			d.readTexts();
			d.until(() -> GameDriver.intField(scene, "level") == next, 20);
		}
		Players.playNotes(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 1000);
		// The scroll piece is marked before the result is closed. The challenge flags and stage 3
		// open only with the move to BattleLevel.
		assertTrue(d.game.seenFlags[0]);
		d.closeResult();
		d.until(() -> d.handler() instanceof BattleLevel, 100);
		assertTrue(d.game.hintFlags[1] && d.game.hintFlags[2] && d.game.clearedFlags[3]);
	}

	@Test
	void dodgeTrainingIsWonAfterTwentyLogsAndOpensTheChase() throws Exception
	{
		GameDriver d = GameDriver.playing(3, false);
		final BattleLevel level = (BattleLevel) d.handler();
		d.readTexts();
		d.passPrompt();
		Players.dodgeLogs(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 3000);
		// A win here needs exactly twenty logs counted in hits.
		assertEquals(20, GameDriver.intField(level, "hits"));
		d.closeResult();
		d.until(() -> d.handler() instanceof ChaseLevel, 100);
		assertTrue(d.game.clearedFlags[4] && d.game.clearedFlags[5]);
	}

	@Test
	void chaseTrainingDodgedToTheEndKeepsTheMeterUpAndMarksAScrollPiece() throws Exception
	{
		GameDriver d = GameDriver.playing(5, false);
		final ChaseLevel level = (ChaseLevel) d.handler();
		d.readTexts();
		d.passPrompt();
		Players.dodgeAttacks(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 2000);
		// Dodging to the end must leave more than ten lives.
		assertTrue(GameDriver.intField(level, "lives") > 10);
		assertTrue(d.game.seenFlags[1]);
		d.closeResult();
		d.until(() -> d.handler() instanceof BonusGame, 100);
		assertTrue(d.game.hintFlags[3] && d.game.hintFlags[5] && d.game.clearedFlags[6]);
	}

	@Test
	void reflexTrainingIsWonWithElevenBlocksInARow() throws Exception
	{
		GameDriver d = GameDriver.playing(6, false);
		final BonusGame training = (BonusGame) d.handler();
		d.readTexts();
		d.passPrompt();
		Players.blockStrikes(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 3000);
		// The run of eleven blocks is read from the field timer.
		assertEquals(11, GameDriver.intField(training, "timer"));
		d.closeResult();
		d.until(() -> d.handler() instanceof SequenceGame, 100);
		assertTrue(d.game.clearedFlags[7] && d.game.clearedFlags[8]);
	}

	@Test
	void memoryTrainingToTenEndsTheStoryWithTheBanner() throws Exception
	{
		GameDriver d = GameDriver.playing(8, false);
		final SequenceGame training = (SequenceGame) d.handler();
		d.readTexts();
		d.passPrompt();
		// a press after 300 ms of the input time fills the meter by the time left
		d.until(() -> GameDriver.intField(training, "state") == 6, 200);
		d.ticks(6);
		int elapsed = GameDriver.intField(training, "elapsed");
		assertEquals(300, elapsed);
		d.tap(Players.sequenceKey(((int[]) GameDriver.field(training, "sequence"))[0]));
		// The first correct key fills the meter by the time left: 1500 - 300 = 1200.
		assertEquals(1500 - elapsed, GameDriver.intField(d.miniGame(), "meterValue"));
		Players.repeatSequences(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 5000);
		assertEquals(10, GameDriver.intField(training, "sequenceLength"));
		assertTrue(d.game.seenFlags[2]);
		d.closeResult();
		final MiniGame view = d.miniGame();
		// After the result, the same view switches to mode 6, the banner, and challenge entry 8 is
		// open. FIRE then leads to the menu in subState 4.
		d.until(() -> d.screen() == view && GameDriver.intField(view, "mode") == 6, 100);
		assertTrue(d.game.hintFlags[8]);
		d.tap(GameDriver.FIRE);
		final Object menu = GameDriver.field(d.game, "mainMenu");
		d.until(() -> d.screen() == menu && GameDriver.intField(menu, "subState") == 4, 50);
	}

	@Test
	void aFailedStageAsksToPlayAgainWhereYesReplaysAndNoReturnsToTheMenu() throws Exception
	{
		GameDriver d = GameDriver.playing(2, false);
		final RouletteScene scene = (RouletteScene) d.handler();
		d.readTexts();
		d.until(() -> GameDriver.intField(scene, "state") == 4, 50);
		d.tap(GameDriver.FIRE);
		final MiniGame view = d.miniGame();
		// With no notes played the stage fails, and the result shows string 89.
		d.until(() -> GameDriver.intField(view, "mode") == 2, 1000);
		assertEquals(d.game.getString(89), GameDriver.field(view, "subtitleText"));
		d.closeResult();
		assertFalse(d.game.seenFlags[0]);
		// The failure question is text 101. UP then FIRE chooses to play again, which restarts the
		// same scene with its timer back at 30000.
		SpriteLayer question = (SpriteLayer) d.screen();
		assertEquals(101, GameDriver.intField(question.animator, "textId"));
		d.tap(GameDriver.UP);
		d.tap(GameDriver.FIRE);
		assertSame(scene, d.handler());
		d.until(() -> GameDriver.intField(scene, "state") == 4, 50);
		assertEquals(30000, GameDriver.intField(scene, "timer"));
		d.tap(GameDriver.FIRE);
		// The second failure is answered with FIRE alone, which returns to the menu without
		// opening stage 3.
		d.closeResult();
		d.tap(GameDriver.FIRE);
		d.until(() -> d.screen() == d.menu() && GameDriver.intField(d.menu(), "subState") == 4, 100);
		assertFalse(d.game.clearedFlags[3]);
	}
}
