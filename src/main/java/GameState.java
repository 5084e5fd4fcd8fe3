/**
 * Lifecycle each level implements: enter, exit, per-tick update, draw and restart.
 */
public interface GameState {
    void enter();
    void exit();
    void draw(GraphicsContext g);
    void update(int delta);
    void restart();
}
