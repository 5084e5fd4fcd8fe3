/**
 * Shows an OptionMenu as a screen; each update passes a chosen cursor index to the owner's
 * `answerDialog` and clears keys. After `dirty` is set, the next paint redraws the current state
 * with a grid overlay under the menu.
 */
public final class SpriteLayer implements Screen {
   GameController owner;
   OptionMenu animator;
   int frameIndex;
   boolean dirty;

   public SpriteLayer(GameController owner) {
      this.owner = owner;
   }

   public final void release() {
      animator.dispose();
      animator = null;
   }

   public final void update(int delta) {
      animator.handleKeys();
      int index;
      if ((index = animator.getCursorIndex()) != -1) {
         animator.clearCursor();
         owner.clearKeys();
         owner.answerDialog(index);
      }

   }

   public final void paint(GraphicsContext g) {
      if (dirty) {
         dirty = false;
         owner.currentState.paint(g);
         GridPainter.drawGrid(g);
      }

      animator.paint(g, owner.getHalfWidth(), owner.getHalfHeight(), 3);
   }

   public final void handleAnswer(int answer) {
   }
}
