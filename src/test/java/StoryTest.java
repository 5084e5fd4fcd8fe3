import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StoryTest
{
	@Test
	void focusTrainingIsWonInThreePerfectRoundsAndOpensTheNextStage() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		d.startGame(0, false);
		assertTrue(d.handler() instanceof BonusScene);
		d.readTexts();
		d.passPrompt();
		MiniGame view = d.miniGame();
		for (int round = 0; round < 3; round++)
		{
			d.tapUntil(GameDriver.FIRE, () -> ((Boolean) GameDriver.field(view, "timing")).booleanValue(), 30);
			for (int slot = 0; slot < 5; slot++)
			{
				final int index = slot;
				d.until(() -> GameDriver.intField(view, "questionIndex") == index && GameDriver.intField(view, "timer") >= 500, 200);
				d.tap(GameDriver.FIRE);
			}
			if (round < 2)
				d.readTexts();
		}
		d.readTexts();
		d.closeResult();
		d.until(() -> d.handler() instanceof RouletteScene, 100);
		assertTrue(d.game.clearedFlags[2]);
	}

	private static final int[] NOTE_COMING = { 16, 0, 4, 8, 12 };
	private static final int[] NOTE_KEYS = { GameDriver.FIRE, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.UP, GameDriver.DOWN };

	/** Plays the rhythm lanes: each note's key as it reaches the ring. */
	static void playNotes(GameDriver d, GameDriver.Condition done, int maxTicks) throws Exception
	{
		for (int i = 0; !done.holds(); i++)
		{
			if (i >= maxTicks)
				throw new AssertionError("notes not finished in " + maxTicks + " ticks");
			Object scene = d.handler();
			int[] positions = (int[]) GameDriver.field(scene, "lanePositions");
			int[] types = (int[]) GameDriver.field(scene, "laneTypes");
			AnimationPlayer[] notes = (AnimationPlayer[]) GameDriver.field(scene, "sprites");
			int step = 50 + GameDriver.intField(scene, "speedOffset");
			int key = 0;
			for (int j = 0; positions != null && j < positions.length; j++)
				if (positions[j] != -1 && Math.abs(4000 - positions[j] - step) <= 100 && notes[j].frameIndex == NOTE_COMING[types[j]])
					key = NOTE_KEYS[types[j]];
			if (key != 0)
				d.press(key);
			d.tick();
			if (key != 0)
				d.release(key);
		}
	}

	@Test
	void rhythmTrainingFillsTheMeterThroughThreeLevelsAndMarksAScrollPiece() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		d.startGame(2, false);
		final RouletteScene scene = (RouletteScene) d.handler();
		d.readTexts();
		d.until(() -> GameDriver.intField(scene, "state") == 4, 50);
		d.tap(GameDriver.FIRE);
		for (int level = 0; level < 2; level++)
		{
			final int next = level + 1;
			playNotes(d, () -> d.showingTexts(), 1000);
			d.readTexts();
			d.until(() -> GameDriver.intField(scene, "level") == next, 20);
		}
		playNotes(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 1000);
		assertTrue(d.game.seenFlags[0]);
		d.closeResult();
		d.until(() -> d.handler() instanceof BattleLevel, 100);
		assertTrue(d.game.hintFlags[1] && d.game.hintFlags[2] && d.game.clearedFlags[3]);
	}

	/** Jumps over the low logs and ducks under the high ones as they reach the player. */
	static void dodgeLogs(GameDriver d, GameDriver.Condition done, int maxTicks) throws Exception
	{
		boolean ducking = false;
		for (int i = 0; !done.holds(); i++)
		{
			if (i >= maxTicks)
				throw new AssertionError("logs not finished in " + maxTicks + " ticks");
			Object level = d.handler();
			int player = ((AnimationPlayer) GameDriver.field(level, "turret")).offsetX;
			boolean high = near((AnimationPlayer[]) GameDriver.field(level, "upperSlots"), player);
			boolean low = near((AnimationPlayer[]) GameDriver.field(level, "lowerSlots"), player);
			if (high != ducking)
			{
				if (high)
					d.press(GameDriver.DOWN);
				else
					d.release(GameDriver.DOWN);
				ducking = high;
			}
			if (low)
				d.press(GameDriver.UP);
			d.tick();
			if (low)
				d.release(GameDriver.UP);
		}
		d.release(GameDriver.DOWN);
	}

	private static boolean near(AnimationPlayer[] logs, int player)
	{
		for (int i = 0; i < logs.length; i++)
			if (logs[i].offsetX > player && logs[i].offsetX - player < 30)
				return true;
		return false;
	}

	@Test
	void dodgeTrainingIsWonAfterTwentyLogsAndOpensTheChase() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		d.startGame(3, false);
		final BattleLevel level = (BattleLevel) d.handler();
		d.readTexts();
		d.passPrompt();
		dodgeLogs(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 3000);
		assertEquals(20, GameDriver.intField(level, "hits"));
		d.closeResult();
		d.until(() -> d.handler() instanceof ChaseLevel, 100);
		assertTrue(d.game.clearedFlags[4] && d.game.clearedFlags[5]);
	}

	/** Jumps the attacks along the ground and ducks the high ones, as each is about to land. */
	static void dodgeAttacks(GameDriver d, GameDriver.Condition done, int maxTicks) throws Exception
	{
		boolean ducking = false;
		for (int i = 0; !done.holds(); i++)
		{
			if (i >= maxTicks)
				throw new AssertionError("attacks not finished in " + maxTicks + " ticks");
			AnimationPlayer[] attacks = (AnimationPlayer[]) GameDriver.field(d.handler(), "ghosts");
			boolean jump = false, duck = false;
			for (int j = 0; j < attacks.length; j++)
			{
				AnimationPlayer a = attacks[j];
				boolean landing = a.playing && a.position == a.frames[a.frameIndex * 3] + a.frames[a.frameIndex * 3 + 1] - 1;
				jump |= landing && (a.frameIndex == 0 || a.frameIndex == 2);
				duck |= (a.playing || landing) && (a.frameIndex == 4 || a.frameIndex == 6) && a.position > a.frames[a.frameIndex * 3];
			}
			if (duck != ducking)
			{
				if (duck)
					d.press(GameDriver.DOWN);
				else
					d.release(GameDriver.DOWN);
				ducking = duck;
			}
			if (jump)
				d.press(GameDriver.UP);
			d.tick();
			if (jump)
				d.release(GameDriver.UP);
		}
		d.release(GameDriver.DOWN);
	}

	@Test
	void chaseTrainingDodgedToTheEndKeepsTheMeterUpAndMarksAScrollPiece() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		d.startGame(5, false);
		final ChaseLevel level = (ChaseLevel) d.handler();
		d.readTexts();
		d.passPrompt();
		dodgeAttacks(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 2000);
		assertTrue(GameDriver.intField(level, "lives") > 10);
		assertTrue(d.game.seenFlags[1]);
		d.closeResult();
		d.until(() -> d.handler() instanceof BonusGame, 100);
		assertTrue(d.game.hintFlags[3] && d.game.hintFlags[5] && d.game.clearedFlags[6]);
	}

	private static final int[] GUARD_KEYS = { GameDriver.DOWN, GameDriver.FIRE, GameDriver.UP };

	/** Holds the guard that matches the strike the dummy prepares. */
	static void blockStrikes(GameDriver d, GameDriver.Condition done, int maxTicks) throws Exception
	{
		int held = 0;
		for (int i = 0; !done.holds(); i++)
		{
			if (i >= maxTicks)
				throw new AssertionError("strikes not finished in " + maxTicks + " ticks");
			int choice = ((AnimationPlayer) GameDriver.field(d.handler(), "rightSprite")).buffer[1];
			int key = choice >= 0 && choice < 3 ? GUARD_KEYS[choice] : 0;
			if (key != held)
			{
				if (held != 0)
					d.release(held);
				if (key != 0)
					d.press(key);
				held = key;
			}
			d.tick();
		}
		if (held != 0)
			d.release(held);
	}

	@Test
	void reflexTrainingIsWonWithElevenBlocksInARow() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		d.startGame(6, false);
		final BonusGame training = (BonusGame) d.handler();
		d.readTexts();
		d.passPrompt();
		blockStrikes(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 3000);
		assertEquals(11, GameDriver.intField(training, "timer"));
		d.closeResult();
		d.until(() -> d.handler() instanceof SequenceGame, 100);
		assertTrue(d.game.clearedFlags[7] && d.game.clearedFlags[8]);
	}

	/** Repeats each shown sequence with the keys of its targets. */
	static void repeatSequences(GameDriver d, GameDriver.Condition done, int maxTicks) throws Exception
	{
		for (int i = 0; !done.holds(); i++)
		{
			if (i >= maxTicks)
				throw new AssertionError("sequences not finished in " + maxTicks + " ticks");
			Object training = d.handler();
			if (GameDriver.intField(training, "state") == 6)
			{
				int value = ((int[]) GameDriver.field(training, "sequence"))[GameDriver.intField(training, "roundIndex")];
				d.tap(value == 1 ? GameDriver.LEFT : value == 2 ? GameDriver.RIGHT : value == 4 ? GameDriver.UP : GameDriver.DOWN);
			}
			else
				d.tick();
		}
	}

	@Test
	void memoryTrainingToTenEndsTheStoryWithTheBanner() throws Exception
	{
		GameDriver d = GameDriver.fresh();
		d.toMainMenu(false);
		d.startGame(8, false);
		final SequenceGame training = (SequenceGame) d.handler();
		d.readTexts();
		d.passPrompt();
		repeatSequences(d, () -> GameDriver.intField(d.miniGame(), "mode") == 2, 5000);
		assertEquals(10, GameDriver.intField(training, "sequenceLength"));
		assertTrue(d.game.seenFlags[2]);
		d.closeResult();
		final MiniGame view = d.miniGame();
		d.until(() -> d.screen() == view && GameDriver.intField(view, "mode") == 6, 100);
		assertTrue(d.game.hintFlags[8]);
		d.tap(GameDriver.FIRE);
		final Object menu = GameDriver.field(d.game, "mainMenu");
		d.until(() -> d.screen() == menu && GameDriver.intField(menu, "subState") == 4, 50);
	}
}
