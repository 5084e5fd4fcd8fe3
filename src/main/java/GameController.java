/*
 * Drives the game's top-level flow: it loads the shared font and animation resources, then moves
 * the listener and currentState between the main menu (stateMode 0), the mini game (1) and a
 * progress message screen (2), with an option dialog that can be laid over whichever screen is
 * current. Progress lives in three flag arrays and a score array, which are written as one record
 * to the "kfp2j2me" record store and read back in the same order. initResources must run before
 * the other methods, because it creates the font, text box, animation manager and progress arrays
 * that they all read.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameController extends GameCore
{
  private MenuController mainMenu;
  private MiniGame miniGame;
  private MessageState messageState;
  private SpriteLayer hudPanel;
  Screen currentState;
  AnimationManager resources;
  /**
   * Holds 0 for the main menu, 1 for the mini game and 2 for a message; previousMode keeps the
   * mode to return to when a message closes.
   */
  private int stateMode;
  int previousMode;
  public BitmapFont font;
  public BitmapFont[] fonts;
  private TextPager textBox;
  private int[] softKeySelect;
  private int[] softKeyBack;
  private int[] softKeyPause;
  /**
   * Three entries indexed by markCompleted's level; all three must be true before group 9 can be
   * cleared.
   */
  boolean[] seenFlags;
  /**
   * Eleven groups; resetState sets only index 0, and markGroupUnlocked sets the others.
   */
  boolean[] clearedFlags;
  boolean[] hintFlags;
  int[] scores;
  int stage;

  public GameController(KFP2MIDlet dlet)
  {
    super(dlet);
  }

  public final void initResources()
  {
    // The base class is initialized first. resetState allocates the progress arrays before
    // anything reads them, and loadProgress later fills those arrays in place, so it needs them to
    // exist already.
    super.initialize();
    this.font = new BitmapFont(this);
    String filename = "font2.png";
    System.out.println("filename: " + filename);
    // The PNG bytes are read through the resource loader and decoded into an Image, which
    // BitmapFont.load pairs with the glyph data file.
    byte[] imageBytes = getResourceLoader().readResourceBytes(filename);
    this.font.load("default_small_font_f.dat", Image.createImage(imageBytes, 0, imageBytes.length));
    this.fonts = new BitmapFont[1];
    this.fonts[0] = this.font;
    resetState();
    this.resources = new AnimationManager(this);
    this.resources.init();
    this.textBox = new TextPager(this);
    this.textBox.initialize();
    // The soft-key frames are fetched only after resources.init, since getFrame reads from the
    // animation manager's data.
    this.softKeySelect = this.resources.getFrame(229);
    this.softKeyBack = this.resources.getFrame(228);
    this.softKeyPause = this.resources.getFrame(230);
  }

  public final void release()
  {
    // Tears down in the reverse order of initResources: text box, then each animation cache, then
    // the font. The controller cannot draw again until initResources runs again.
    super.release();
    this.textBox.release();
    this.textBox = null;
    AnimationManager localAnimationManager = this.resources;
    localAnimationManager.animationCache.close();
    localAnimationManager.animationCache = null;
    localAnimationManager.transformCache.releaseItems();
    localAnimationManager.transformCache = null;
    localAnimationManager.imageCache.close();
    localAnimationManager.imageCache = null;
    localAnimationManager.frameCache.close();
    localAnimationManager.frameCache = null;
    GameCore.clearInts(localAnimationManager.offsets);
    localAnimationManager.offsets = null;
    this.resources = null;
    this.fonts = null;
    BitmapFont oldFont = this.font;
    oldFont.glyphMetrics = null;
    oldFont.glyphChars = null;
    oldFont.glyphImage = null;
    this.font = null;
  }

  public final void showMainMenu()
  {
    this.stateMode = 0;
    // The menu is built once and reused; start runs on every entry.
    if (this.mainMenu == null) {
      this.mainMenu = new MenuController(this);
    }
    this.mainMenu.start();
    this.currentState = this.mainMenu;
    super.setListener(this.mainMenu);
  }

  public final void markCompleted(int level)
  {
    // level must be 0 to 2, the bounds of seenFlags.
    this.seenFlags[level] = true;
    boolean completedAll = true;
    boolean clearedAll = true;
    for (int index = 0; index < 3; index++)
      if (!this.seenFlags[index]) {
        completedAll = false;
      }
    // Only groups 0 to 8 are checked here; groups 9 and 10 are set elsewhere.
    for (int index = 0; index < 9; index++) {
      if (!this.clearedFlags[index]) {
        clearedAll = false;
        break;
      }
    }
    // Example: with all three entries seen and clearedFlags 0 to 8 set, group 9 is cleared, and
    // markGroupUnlocked repeats the seen check before setting it.
    if ((completedAll) && (clearedAll))
      markGroupUnlocked(9);
    saveProgress();
  }

  public final void showGame(int kind, boolean challenge)
  {
    this.stateMode = 1;
    // Assumes showMainMenu has already created mainMenu; otherwise this throws a
    // NullPointerException.
    this.mainMenu.release();
    if (this.miniGame == null) {
      this.miniGame = new MiniGame(this);
    }

    this.miniGame.start();
    super.setListener(this.miniGame);
    this.currentState = this.miniGame;
    if (challenge) {
      this.miniGame.beginChallenge(kind);
    }
    else
      this.miniGame.begin(kind);
  }

  public final void resumeGame()
  {
    // Unlike showGame, this neither starts nor begins the mini game, so it carries on from its
    // current state and must already exist.
    this.stateMode = 1;
    super.setListener(this.miniGame);
    this.currentState = this.miniGame;
    super.getAudio().playSound(-1);
  }

  public final void unlockLevel(int nextLevel)
  {
    // Levels 2, 5, 8 and 9 also raise hint flags before the next group is unlocked.
    if (nextLevel == 2) {
      this.hintFlags[1] = true;
      this.hintFlags[2] = true;
    } else if (nextLevel == 5) {
      this.hintFlags[3] = true;
      this.hintFlags[5] = true;
    } else if (nextLevel == 8) {
      this.hintFlags[8] = true;
    } else if (nextLevel == 9) {
      this.hintFlags[9] = true;
    }
    // Example: nextLevel 3 maps to group 5, which sets clearedFlags 4 and 5. nextLevel 10 maps to
    // 11, which markGroupUnlocked ignores, but progress is still saved.
    markGroupUnlocked(nextIndex(nextLevel));
    saveProgress();
  }

  private void markGroupUnlocked(int group)
  {
    // Groups beyond the 11-entry array are dropped instead of throwing.
    if (group >= 11)
    {
      return;
    }

    // group 9 is only unlocked once all three entries have been seen
    if (group == 9) {
      boolean completedAll = true;
      for (int index = 0; index < 3; index++)
        if (!this.seenFlags[index])
          completedAll = false;
      if (completedAll) {
        this.clearedFlags[group] = true;
      }

      return;
    }if (group == 2)
      this.clearedFlags[0] = true;
    else if (group == 5)
      this.clearedFlags[4] = true;
    else if (group == 8)
      this.clearedFlags[7] = true;
    // Groups 2, 5 and 8 also clear groups 0, 4 and 7 respectively before their own entry is set.
    this.clearedFlags[group] = true;
  }

  public final void showMessage(int durationMs)
  {
    // The argument becomes the message's duration, and MessageState.update adds one to elapsed per
    // call, so the duration counts update calls.
    openMessage(durationMs, false, true, 93);
  }

  public final void showDelayedMessage(int messageId)
  {
    // Ten steps, after which the message waits for a key press because hasAction is true.
    openMessage(10, true, true, messageId);
  }

  public final void showDefaultMessage()
  {
    // Ten steps with no key wait. The message stays open afterwards because closeWhenDone is
    // false, which also turns on the timer screen in paint.
    openMessage(10, false, false, 93);
  }

  private void openMessage(int duration, boolean hasAction, boolean closeWhenDone, int titleKey)
  {
    // If a message is already showing, previousMode becomes 2, and closeMessage then restores mode
    // 2 without switching the listener.
    this.previousMode = this.stateMode;
    this.stateMode = 2;
    // Built once; the title, body and progress-line frames are looked up only on first creation.
    if (this.messageState == null) {
      this.messageState = new MessageState(this);
      MessageState created = this.messageState;
      created.duration = 0;
      created.elapsed = 0;
      created.titleKey = 93;
      created.active = false;
      created.hasAction = false;
      created.closeWhenDone = true;
      created.bodyIds = created.game.resources.getFrame(143);
      created.lineIds = created.game.resources.getFrame(142);
      created.titleIds = created.game.resources.getFrame(251);
    }
    super.setSoftKeys(0, 0);
    MessageState localMessageState = this.messageState; int param = duration;
    localMessageState.active = false;
    localMessageState.duration = param;
    localMessageState.hasAction = hasAction;
    localMessageState.closeWhenDone = closeWhenDone;
    localMessageState.elapsed = 0;
    // Only messages that stay open use the 2500 timer; timeLeft is reset to 2500 either way.
    if (!closeWhenDone) {
      localMessageState.hasTimer = true;
      localMessageState.timeLeft = 2500;
    }
    else {
      localMessageState.hasTimer = false;
      localMessageState.timeLeft = 2500;
    }

    localMessageState.titleKey = titleKey;
    localMessageState.game.resources.processAction(null, 0);
    // active is set last, after every field is filled, since update reads it to start counting.
    localMessageState.active = true;
    this.currentState = this.messageState;
    super.setListener(this.messageState);
  }

  public final void setMessageCallback(Callback callback) {
    this.messageState.callback = callback;
  }

  public final void closeMessage() {
    // Does nothing while the message is still counting; MessageState clears active before it calls
    // this.
    if (!this.messageState.active) {
      // Keys are cleared so the restored screen does not see the press that dismissed the message.
      clearKeys();
      this.stateMode = this.previousMode;
      if (this.stateMode == 0) {
        super.setListener(this.mainMenu);
        this.currentState = this.mainMenu;
      } else if (this.stateMode == 1) {
        super.setListener(this.miniGame);
        this.currentState = this.miniGame;
      }
    }
  }

  public final void drawText(String text, int width, int y, int offsetX, int offsetY)
  {
    // The text is laid out in the shared text box with auto-scroll and overflow centring turned
    // on; setCanvas draws it and handleInput scrolls it.
    this.textBox.setTextArea(this.fonts, text, width, y, offsetX, offsetY);
    this.textBox.setAutoScroll(true);
    this.textBox.setCenterOverflow(true);
  }

  public final void setCanvas(GraphicsContext ctx)
  {
    this.textBox.draw(ctx);
  }

  public final void handleInput(int input)
  {
    this.textBox.update(input);
    // Codes 4 and 8 scroll up and down; only one applies per call, and 4 takes precedence.
    if (isPressed(4))
      this.textBox.scrollUp();
    else if (isPressed(8))
      this.textBox.scrollDown();
  }

  public final void drawSoftKey(GraphicsContext ctx, int x, int y, int anchor, int type)
  {
    // Type 0 and any value above 3 draw nothing.
    if (type != 0)
      if (type == 1) {
        this.resources.draw(ctx, this.softKeySelect, x, y, anchor);
      } else if (type == 2) {
        this.resources.draw(ctx, this.softKeyBack, x, y, anchor);
      } else if (type == 3) {
        this.resources.draw(ctx, this.softKeyPause, x, y, anchor);
      }
  }

  public final void resetSave()
  {
    RecordStoreWrapper store = super.getRecordStore();
    // Deletion failures, such as a missing store, are ignored; defaults are then written so that a
    // fresh record exists.
    try { RecordStore.deleteRecordStore(store.storeName);
    }
    catch (Exception localException)
    {
    }
    resetState();
    saveProgress();
  }

  // layout: last level (int), 3 seen flags, 11 cleared flags, 11 hint flags, 11 scores (int)
  public final void saveProgress()
  {
    // The fields need 73 bytes (4 + 3 + 11 + 11 + 44), but the whole zero-padded 1024-byte buffer
    // is stored. The leading int written is currentLanguage.
    byte[] buffer = new byte[1024];
    int i = writeInt(buffer, 0, this.currentLanguage);

    for (int j = 0; j < 3; j++) {
      i = writeBool(buffer, i, this.seenFlags[j]);
    }

    for (int j = 0; j < 11; j++) {
      i = writeBool(buffer, i, this.clearedFlags[j]);
    }

    for (int j = 0; j < 11; j++) {
      i = writeBool(buffer, i, this.hintFlags[j]);
    }

    for (int j = 0; j < 11; j++) {
      i = writeInt(buffer, i, this.scores[j]);
    }

    super.getRecordStore().open("kfp2j2me");
    RecordStoreWrapper store = super.getRecordStore(); byte[] data = buffer;
    // Record 1 is overwritten if the store holds any record; otherwise a record is added. Write
    // errors are swallowed and the in-memory values stay as they are.
    try { if (1 <= store.recordStore.getNumRecords())
        store.recordStore.setRecord(1, data, 0, data.length);
      else
        store.recordStore.addRecord(data, 0, data.length);
    }
    catch (Exception localException) {
    }
    super.getRecordStore().close();
  }

  private void resetState()
  {
    this.currentLanguage = -1;
    this.seenFlags = new boolean[3];
    for (int index = 0; index < 3; index++) {
      this.seenFlags[index] = false;
    }

    this.clearedFlags = new boolean[11];
    for (int index = 0; index < 11; index++) {
      this.clearedFlags[index] = false;
    }

    // Group 0 starts cleared, while every other flag and score starts false or zero.
    this.clearedFlags[0] = true;
    this.hintFlags = new boolean[11];
    for (int index = 0; index < 11; index++) {
      this.hintFlags[index] = false;
    }

    this.scores = new int[11];
    for (int index = 0; index < 11; index++) {
      this.scores[index] = 0;
    }

    this.stage = 0;
  }

  public final void loadProgress()
  {
    try
    {
      super.getRecordStore().open("kfp2j2me");
      byte[] data = super.getRecordStore().readRecord();
      super.getRecordStore().close();
      // A null record leaves the current values in place.
      if (data != null) {
        int i = 0;

        // Fields are read in the exact order saveProgress writes them; a shorter record throws
        // when indexed and falls into the reset below.
        this.currentLanguage = readInt(data, i);
        i += 4;

        for (int j = 0; j < 3; j++)
        {
          this.seenFlags[j] = readBool(data, i);
          i++;
        }

        for (int j = 0; j < 11; j++)
        {
          this.clearedFlags[j] = readBool(data, i);
          i++;
        }

        for (int j = 0; j < 11; j++)
        {
          this.hintFlags[j] = readBool(data, i);
          i++;
        }

        for (int j = 0; j < 11; j++)
        {
          this.scores[j] = readInt(data, i);
          i += 4;
        }
      }
    }
    catch (Exception localException) {
      // Any failure, including a partly read record, reallocates every array, so no mix of stored
      // and default values remains.
      resetState();
    }
  }

  // big-endian
  private static int writeInt(byte[] buffer, int offset, int value)
  {
    // Example: -1 becomes four 0xFF bytes, and the returned offset points just past the written
    // value.
    buffer[offset++] = (byte)(value >> 24); buffer[offset++] = (byte)(value >> 16); buffer[offset++] = (byte)(value >> 8); buffer[offset++] = (byte)value;

    return offset;
  }

  private static int writeBool(byte[] buffer, int offset, boolean value)
  {
    buffer[offset++] = (byte)(value ? 1 : 0);

    return offset;
  }

  private static int readInt(byte[] buffer, int offset)
  {
    // The top byte is left unmasked so its sign carries through the shift; the bytes 0xFF 0xFF
    // 0xFF 0xFE read back as -2.
    return buffer[offset] << 24 | (buffer[(offset + 1)] & 0xFF) << 16 | (buffer[(offset + 2)] & 0xFF) << 8 | (int)(buffer[(offset + 3)] & 0xFF);
  }

  private static boolean readBool(byte[] buffer, int offset)
  {
    // Any non-zero byte reads as true.
    return buffer[offset] != 0;
  }

  public final void showDialog(int textId, int variant)
  {
    // The dialog panel is built once with items 1 and 2, and frameIndex records which variant's
    // items it currently holds.
    if (this.hudPanel == null) {
      this.hudPanel = new SpriteLayer(this);
      this.hudPanel.animator = new OptionMenu(this.hudPanel.owner);
      this.hudPanel.animator.reset();
      this.hudPanel.frameIndex = 0;
      this.hudPanel.animator.addItem(1, 9, 18);
      this.hudPanel.animator.addItem(2, 10, 18);
    }
    // Items are rebuilt only when the variant changes: variant 1 gets the single item 3, and any
    // other variant gets items 1 and 2.
    if (this.hudPanel.frameIndex != variant) {
      this.hudPanel.frameIndex = variant;
      this.hudPanel.animator.clearSelection();
      if (this.hudPanel.frameIndex == 1) {
        this.hudPanel.animator.addItem(3, 121, 18);
      }
      else {
        this.hudPanel.animator.addItem(1, 9, 18);
        this.hudPanel.animator.addItem(2, 10, 18);
      }
    }
    this.hudPanel.animator.setTextId(textId);
    if (this.hudPanel.frameIndex == 1) {
      this.hudPanel.animator.focusItemById(3);
    }
    else {
      this.hudPanel.animator.focusItemById(2);
    }
    // Only the listener moves to the dialog; currentState stays put so answerDialog can return to
    // it.
    super.setListener(this.hudPanel);
    this.hudPanel.dirty = true;
  }

  public final void answerDialog(int answer)
  {
    // Input goes back to the screen the dialog covered, which then receives the answer.
    super.setListener(this.currentState);
    this.currentState.handleAnswer(answer);
  }

  public final void resumeMainMenu()
  {
    if (this.miniGame != null) {
      // The mini game is released only if one was ever created.
      this.miniGame.release();
    }
    this.stateMode = 0;
    this.mainMenu.clearState();
    this.currentState = this.mainMenu;
    super.setListener(this.mainMenu);
    this.mainMenu.returnToMenu();
  }

  // levels 1, 4 and 7 are skipped
  public static int nextIndex(int currentId) {
    // Example: 0 goes to 2, 3 goes to 5, 6 goes to 8, and 2 goes to 3.
    if (currentId == 0)
      return 2;
    if (currentId == 3)
      return 5;
    if (currentId == 6)
      return 8;
    return currentId + 1;
  }

  public final void setScore(int idx, int val)
  {
    // Each score change is written to storage immediately.
    this.scores[idx] = val;
    saveProgress();
  }

  public final boolean isScoreAbove(int idx, int val)
  {
    // The comparison is strict, so a value equal to the stored score returns false.
    return val > this.scores[idx];
  }

  public final boolean advanceStage() {
    // Once stage is 2 this never advances; this method itself only ever sets stage 1.
    if (this.stage == 2)
      return false;
    boolean clearedAll = true;
    for (int i = 0; i < 9; i++) {
      if (!this.clearedFlags[i]) {
        clearedAll = false;
        break;
      }
    }
    boolean viewAll = true;
    for (int i = 0; i < 3; i++) {
      if (!this.seenFlags[i]) {
        viewAll = false;
        break;
      }
    }
    // Advances when groups 0 to 8 are all cleared but not all three entries are seen, and keeps
    // returning true on later calls while that holds.
    if ((clearedAll) && (!viewAll)) {
      this.stage = 1;
      return true;
    }
    return false;
  }
}
