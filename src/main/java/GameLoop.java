/**
 * Drives the game clock on a thread: while running is set, it polls the system time and calls the
 * owner's tick with the milliseconds since the last tick, spacing ticks at least 50 ms apart.
 */
public final class GameLoop implements Runnable
{
	private GameCore game;
	Thread thread;

	boolean running;
	public GameLoop(GameCore owner)
	{
		this.game = owner;
		this.thread = null;
		this.running = false;
	}

	public final void run()
	{
        long totalTime = 0L;
        long lastFrameTime = System.currentTimeMillis();

		while (this.running)
        {
			try
            {
				long now = System.currentTimeMillis();
				long elapsed;
				// keeps ticks at least 50 ms apart
				if ((elapsed = (now - lastFrameTime)) < 50)
                {
					try
                    {
						Thread.sleep(50 - elapsed);
                    }
                    catch (Exception e)
                    {
                        Thread.yield();
                    }
                }
                else
                {
                    // lastFrameTime moves only when a tick is taken, so elapsed always spans the
                    // whole gap since the previous tick.
                    lastFrameTime = now;

                    // Only the thread stored in this.thread ticks the game; any other thread
                    // running this loop just spins.
                    if (Thread.currentThread() == this.thread)
                    {
                        // elapsed is 50 or more here, e.g. 53 when the check runs 53 ms after the
                        // last tick.
                        this.game.tick((int) elapsed);
                    }

                    Thread.yield();
                }
            }
			catch (Exception e)
            {
				// An exception from tick is printed and the loop goes on with the next pass.
				e.printStackTrace();
			}
		}
	}
}
