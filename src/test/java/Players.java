/** Test helper: plays each mini-game by reading its state, as a player reads the screen. */
final class Players
{
	/**
	 * The frame a note of each lane type shows while coming; indexed like NOTE_KEYS.
	 */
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
			// How far a note moves in the coming tick.
			int step = 50 + GameDriver.intField(scene, "speedOffset");
			int key = 0;
			for (int j = 0; positions != null && j < positions.length; j++)
				if (positions[j] != -1 && Math.abs(4000 - positions[j] - step) <= 100 && notes[j].frameIndex == NOTE_COMING[types[j]])
					key = NOTE_KEYS[types[j]];
			d.tickPressing(key);
		}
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
			// DOWN is held while a high log is close ahead; UP is tapped for a low one.
			boolean high = near((AnimationPlayer[]) GameDriver.field(level, "upperSlots"), player);
			boolean low = near((AnimationPlayer[]) GameDriver.field(level, "lowerSlots"), player);
			ducking = d.hold(GameDriver.DOWN, high, ducking);
			d.tickPressing(low ? GameDriver.UP : 0);
		}
		// DOWN may still be held when the loop ends.
		d.release(GameDriver.DOWN);
	}

	private static boolean near(AnimationPlayer[] logs, int player)
	{
		for (int i = 0; i < logs.length; i++)
			if (logs[i].offsetX > player && logs[i].offsetX - player < 30)
				return true;
		return false;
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
				// frames holds {start, length, ...} per sequence, so the last position of sequence
				// k is frames[k*3] + frames[k*3+1] - 1.
				boolean landing = a.playing && a.position == a.frames[a.frameIndex * 3] + a.frames[a.frameIndex * 3 + 1] - 1;
				// Sequences 0 and 2 are jumped on their last position; 4 and 6 are ducked from
				// their second position on.
				jump |= landing && (a.frameIndex == 0 || a.frameIndex == 2);
				duck |= (a.playing || landing) && (a.frameIndex == 4 || a.frameIndex == 6) && a.position > a.frames[a.frameIndex * 3];
			}
			ducking = d.hold(GameDriver.DOWN, duck, ducking);
			d.tickPressing(jump ? GameDriver.UP : 0);
		}
		d.release(GameDriver.DOWN);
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
			// buffer[1] picks the guard; any value outside 0 to 2 lets go of every key.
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

	/** The key of a memory-training target. */
	static int sequenceKey(int value)
	{
		// 1 is LEFT, 2 RIGHT, 4 UP; every other value is DOWN.
		return value == 1 ? GameDriver.LEFT : value == 2 ? GameDriver.RIGHT : value == 4 ? GameDriver.UP : GameDriver.DOWN;
	}

	/** Repeats each shown sequence with the keys of its targets. */
	static void repeatSequences(GameDriver d, GameDriver.Condition done, int maxTicks) throws Exception
	{
		for (int i = 0; !done.holds(); i++)
		{
			if (i >= maxTicks)
				throw new AssertionError("sequences not finished in " + maxTicks + " ticks");
			Object training = d.handler();
			// Only state 6 takes keys; a tap there uses two ticks.
			if (GameDriver.intField(training, "state") == 6)
			{
				int value = ((int[]) GameDriver.field(training, "sequence"))[GameDriver.intField(training, "roundIndex")];
				d.tap(sequenceKey(value));
			}
			else
				d.tick();
		}
	}
}
