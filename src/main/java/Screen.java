/**
 * Screen contract: per-frame update and painting, answer input, and release.
 */
public interface Screen
{
	void release();

	void paint(GraphicsContext g);

	void update(int delta);

	void handleAnswer(int answer);
}
