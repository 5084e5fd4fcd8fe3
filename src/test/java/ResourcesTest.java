/*
 * Checks that every frame, group and animation id the game code asks for loads from the resources
 * in the form its callers read. getFrame returns an int array whose element 0 is a type code.
 * Groups, type 3, are searched with findFrame for point and box ids. loadAnimation returns a
 * player whose frames hold three ints per sequence, the first a start position and the second a
 * length, and positions inside those ranges are probed with getPoint.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ResourcesTest
{
	/** Frames whose size the code measures, so images, rects or fills; the last four are stretched fills. */
	private static final int[] MEASURED = { 49, 50, 51, 52, 92, 117, 142, 143, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154,
			249, 250, 251, 252 };
	/** Groups searched with findFrame, each with the points and boxes asked of it. */
	private static final int[][] GROUPS = { { 253, 5000, 6000 }, { 254, 5002, 5003, 5004, 6001 }, { 255, 5005, 5006, 5007, 5008 },
			{ 264, 5002, 6001, 6002, 6003 }, { 265, 5002, 6001, 6002, 6003 }, { 266, 5002, 6001, 6002, 6003 },
			{ 267, 5002, 6001, 6002, 6003 }, { 268, 5002, 6003 } };
	/** Frames that are only drawn. */
	private static final int[] DRAWN = { 2, 14, 15, 16, 126, 48, 90, 91, 107, 108, 109, 110, 115, 120, 121, 122, 183, 184, 185, 186,
			187, 228, 229, 230, 236, 237 };

	@Test
	void everyFrameTheCodeNamesLoadsAsTheTypeItsCallersNeed() throws Exception
	{
		AnimationManager frames = GameDriver.fresh().game.resources;
		for (int i = 0; i < MEASURED.length; i++)
		{
			int[] frame = frames.getFrame(MEASURED[i]);
			// Types 1, 2 and 5 are the kinds accepted for frames whose size is measured, and each
			// must report a positive width and height.
			assertTrue(frame[0] == 1 || frame[0] == 2 || frame[0] == 5, "frame " + MEASURED[i]);
			assertTrue(frames.getWidth(frame) > 0 && frames.getHeight(frame) > 0, "size of frame " + MEASURED[i]);
			// Compares two booleans: the first eighteen entries must not be type 5 with frame[3]
			// greater than frame[2], and the last four (249 to 252) must be.
			assertEquals(i >= MEASURED.length - 4, frame[0] == 5 && frame[3] > frame[2], "fill " + MEASURED[i]);
		}
		for (int i = 0; i < GROUPS.length; i++)
		{
			int[] frame = frames.getFrame(GROUPS[i][0]);
			// Every searched group must be type 3. Each point or box id listed after it must then
			// be found with findFrame(frame, id, false).
			assertEquals(3, frame[0], "frame " + GROUPS[i][0]);
			for (int j = 1; j < GROUPS[i].length; j++)
				assertNotNull(frames.findFrame(frame, GROUPS[i][j], false), GROUPS[i][j] + " in frame " + GROUPS[i][0]);
		}
		// Frames that are only drawn need only load, with no type or size check.
		for (int i = 0; i < DRAWN.length; i++)
			assertNotNull(frames.getFrame(DRAWN[i]), "frame " + DRAWN[i]);
	}

	/**
	 * Each animation: its id, the sequences the code starts, then groups of { first sequence, last sequence, point or box ids... }
	 * that must be found at every position of those sequences.
	 */
	private static final int[][][] ANIMATIONS = {
			{ { 1, 8 } }, { { 2, 3 }, { 0, 2, 5009 } }, { { 3, 20 } }, { { 4, 9 }, { 0, 8, 5010 } }, { { 5, 5 } }, { { 6, 4 } },
			{ { 7, 1 }, { 0, 0, 6002 } },
			{ { 8, 5 }, { 0, 4, 6004, 5011, 5012, 5013, 5014, 5015, 5016, 5017, 5018, 5019, 5020, 5021, 5022, 5023, 5024 } },
			{ { 9, 8 }, { 2, 2, 5025 }, { 4, 6, 5026 }, { 7, 7, 6003 } }, { { 12, 5 }, { 0, 2, 6002 } }, { { 13, 8 }, { 0, 0, 5030 } },
			{ { 14, 11 } }, { { 16, 1 }, { 0, 0, 5031, 5032, 5033 } }, { { 17, 3 }, { 0, 2, 5009, 5033, 5034 } },
			{ { 18, 2 }, { 0, 1, 5009, 5033, 5035 }, { 0, 0, 5037, 5038, 5039, 5040, 5041 } },
			{ { 19, 7 }, { 0, 6, 5009, 5033, 5034, 5042 } }, { { 20, 9 }, { 0, 8, 5009, 5033, 5043 } },
			{ { 21, 4 }, { 0, 3, 5009, 5033, 5034 } }, { { 22, 12 }, { 4, 4, 5044 } }, { { 23, 1 }, { 0, 0, 6002 } }, { { 24, 14 } } };

	@Test
	void everyAnimationHasTheSequencesItsCallersStartAndThePointsTheyAsk() throws Exception
	{
		AnimationManager frames = GameDriver.fresh().game.resources;
		for (int i = 0; i < ANIMATIONS.length; i++)
		{
			int id = ANIMATIONS[i][0][0];
			AnimationPlayer animation = frames.loadAnimation(id);
			// Three ints per sequence, so animation 8 with five sequences needs at least 15
			// entries.
			assertTrue(animation.frames.length >= ANIMATIONS[i][0][1] * 3, "sequences of animation " + id);
			// The second int of each sequence is its length, and every sequence must span at least
			// two positions.
			for (int k = 0; k < animation.frames.length / 3; k++)
				assertTrue(animation.frames[k * 3 + 1] >= 2, "sequence " + k + " of animation " + id + " ends");
			// For each listed range of sequences, every position from its start to start + length
			// - 1 is set in turn. Every listed id must then give a point from getPoint(id, true).
			for (int j = 1; j < ANIMATIONS[i].length; j++)
				for (int k = ANIMATIONS[i][j][0]; k <= ANIMATIONS[i][j][1]; k++)
					for (int p = animation.frames[k * 3]; p < animation.frames[k * 3] + animation.frames[k * 3 + 1]; p++)
					{
						animation.position = p;
						for (int n = 2; n < ANIMATIONS[i][j].length; n++)
							assertNotNull(animation.getPoint(ANIMATIONS[i][j][n], true),
									ANIMATIONS[i][j][n] + " of animation " + id + " at position " + p);
					}
			animation.reset();
		}
	}
}
