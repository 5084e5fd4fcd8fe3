public interface Callback
{
	public void reset();
	public void onKey(int key);
}
