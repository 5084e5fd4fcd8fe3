/**
 * Shows a progress screen that counts elapsed up to duration, one step per update, calling the
 * callback's loadStep for each step and loadingDone at the end. paint draws a title panel and a
 * progress bar filled in proportion to elapsed over duration; when hasTimer is set, it instead
 * shows a blank screen until timeLeft runs out and then one centred string.
 * GameController.openMessage fills the fields and activates it, and closeMessage returns to the
 * previous screen.
 */
public final class MessageState implements Screen
{
  GameController game;
  int duration;
  int elapsed;
  Callback callback;
  boolean active;
  boolean hasAction;
  boolean closeWhenDone;
  boolean hasTimer;
  int timeLeft;
  int[] titleIds;
  int[] bodyIds;
  int[] lineIds;
  int titleKey;

  public MessageState(GameController controller)
  {
    this.game = controller;
  }

  public final void release() {
    // Resets the message to an inactive, zero-length state and drops titleIds.
    this.game.resources.processAction(null, 0);
    this.titleIds = null;
    this.closeWhenDone = false;
    this.hasAction = false;
    this.active = false;
    this.elapsed = 0;
    this.duration = 0;
  }

  public final void paint(GraphicsContext ctx)
  {
    int filled = 0;
    ctx.fillScreen(0);
    // A timed message shows only the black screen until timeLeft reaches zero, and then string 76.
    if (this.hasTimer)
      if (this.timeLeft > 0)
      {
        return; } else {
        this.game.font.drawString(ctx, this.game.getString(76), this.game.getHalfWidth(), this.game.getHalfHeight(), 3);
      }
    else {
      int totalHeight = 0;
      if (!this.game.getString(this.titleKey).equals("")) {
        totalHeight = this.game.resources.getHeight(this.titleIds);
        totalHeight += 4;
      }
      totalHeight += this.game.resources.getHeight(this.bodyIds);
      int end;
      // progress bar fill proportional to elapsed / duration
      filled = (end = this.game.resources.getWidth(this.bodyIds)) * this.elapsed / this.duration;

      int x = this.game.getHalfWidth();
      int y = this.game.getHalfHeight() - (totalHeight >> 1);
      int segment = this.game.resources.getWidth(this.lineIds);
      if (!this.game.getString(this.titleKey).equals("")) {
        int caption = Math.max(this.game.font.stringWidth(this.game.getString(this.titleKey)) + 5, this.game.resources.getWidth(this.titleIds));

        this.game.resources.draw(ctx, this.titleIds, x, y, caption, -1, 17);
        this.game.font.drawString(ctx, this.game.getString(this.titleKey), x, y + (this.game.resources.getHeight(this.titleIds) >> 1), 3);

        y += this.game.resources.getHeight(this.titleIds);
        y += 4;
      }
      x = this.game.getHalfWidth() - end / 2;
      this.game.resources.draw(ctx, this.bodyIds, x, y);
      // The line frame is tiled in pieces no wider than its own width until filled is used up;
      // with a 16-wide line and 50 to fill, the pieces are 16, 16, 16 and 2.
      if (segment > filled) segment = filled;
      while (segment > 0) {
        this.game.resources.draw(ctx, this.lineIds, x, y, segment, -1, 20);
        x += segment;
        filled -= segment;
        if (segment > filled) segment = filled;
        if (filled <= 0) segment = 0;
      }
      x = this.game.getHalfWidth() - end / 2;
      // The body frame is drawn again on top of the tiled bar.
      this.game.resources.draw(ctx, this.bodyIds, x, y);
      // The prompt appears only after counting has finished and a key press is awaited.
      if ((this.hasAction) && (!this.active))
        this.game.font.drawString(ctx, this.game.getString(96), this.game.getHalfWidth(), this.game.getScreenHeight() - 30, 33);
    }
  }

  public final void update(int delta)
  {
    if (this.active) {
      // callback must be set through setMessageCallback before the first active update.
      if ((this.hasTimer) && (this.timeLeft > 0))
        this.timeLeft -= delta;
      this.callback.loadStep(this.elapsed);
      this.elapsed += 1;
      if (this.elapsed >= this.duration) {
        // active is cleared before closeMessage is called, because closeMessage acts only on an
        // inactive message.
        this.active = false;
        if ((!this.hasAction))
        {
          this.callback.loadingDone();
          if (this.closeWhenDone) this.game.closeMessage();
        }
      }
    } else if ((this.hasAction) &&
      (this.game.isPressed(16))) {
      // Key code 16 dismisses a message that waits for an action, and the keys are cleared so the
      // press is not reused.
      this.game.clearKeys();
      this.callback.loadingDone();
      if (this.closeWhenDone)
        this.game.closeMessage();
    }
  }

  /**
   * Dialog answers delivered while a message is current are ignored.
   */
  public final void handleAnswer(int answer)
  {
  }
}
