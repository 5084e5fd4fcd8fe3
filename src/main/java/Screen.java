public interface Screen
{
	void update();

	void paint(GraphicsContext g);

	void handleKey(int key);

	void handleAction(int action);
}
