/**
 * Callbacks for loading progress: one per numbered step, then one at completion.
 */
public interface Callback
{
	public void loadingDone();
	public void loadStep(int step);
}
