/**
 * Runs a mini-game level for a GameController host. begin or beginChallenge loads the HUD frames
 * and an animation and builds the scene chosen by kind; update and paint then dispatch on mode
 * between the running scene, staged message dialogs, a hint prompt, a countdown and a closing
 * welcome dialog. Public helpers for a five-slot timing bar, a vertical meter, lives, hints, a
 * result queue and messages are not called in this class; they change the fields that update and
 * paint read. Ending a message goes through advance to finishRound or a retry dialog answered in
 * handleAnswer, and runAction carries out the stored nextAction. A pause menu built in start
 * overlays everything and, while open, takes all input.
 */
public final class MiniGame implements Screen
{
    //region Fields

    private GameController host;
    /**
     * True while the pause menu is open; update then only drives the menu, and paint draws it over
     * everything else.
     */
    private boolean inPauseMenu;
    /**
     * Set by markDone when the retry dialog is shown and cleared by startGame; handleAnswer acts
     * on a non-pause answer only while it is true.
     */
    private boolean answerPending;
    /**
     * Follow-up chosen by finishRound or tryFinish and carried out by runAction: 0 starts the next
     * level, 1 returns to the main menu, 2 opens the welcome dialog.
     */
    private int nextAction;
    /**
     * 0 until begin or beginChallenge set it to 1; paint, update and release touch game resources
     * only while it is 1, and release sets it back to 0.
     */
    private int state;

    /**
     * Candidate five-entry sequences for the timing bar; startTiming picks one and lastSequence
     * reads the entry of the slot just decided.
     */
    private static int[] seqA = { 1, 2, 1, 2, 3 };
    private static int[] seqB = { 1, 2, 2, 2, 3 };
    /**
     * Null until startTiming first runs; drawScene draws no progress or markers while it is null.
     */
    private int[] currentSeq;
    /**
     * Slot of the timing bar being played, from 0 up to 5; tick stops timing when it reaches 5.
     */
    private int questionIndex;
    /**
     * Time accumulated in the current slot from tick's delta; reset to 0 whenever a slot is
     * decided.
     */
    private int timer;
    /**
     * Per-slot result: 0 not yet played, 1 pressed inside the hit window, 2 missed by pressing
     * early or late or by timing out.
     */
    private int[] results;
    /**
     * Per-slot type, 0 or 1, which selects both the hit window in tick and the bar length in
     * drawScene.
     */
    private int[] outcomes;
    /**
     * True from startTiming until the fifth slot is decided.
     */
    private boolean timing;
    private int[] sprIdle;
    private int[] sprWrong;
    private int[] sprRight;
    private int[] sprHint;
    private int[] sprCursor;
    /**
     * Raised by tick each time a slot is decided; isChanged reads it and clearChanged lowers it,
     * so a caller can react once per slot.
     */
    private boolean resultChanged;
    /**
     * Counts drawScene calls after the round is over, capped at 3; its parity makes the result
     * markers blink before they stay visible.
     */
    private int retries;

    /**
     * Meter frames loaded by initMeter and handed back by releaseMeter.
     */
    private int[] meterFrame;
    private int[] meterFill;
    private int[] meterNeedle;
    /**
     * Kept within 0..meterMax by addMeter and subMeter.
     */
    private int meterValue;
    /**
     * Level marked by the needle in drawMeter and tested by isMeterReached.
     */
    private int meterThreshold;
    private int meterMax;

    //region Widgets

    private OptionMenu menu;
    //endregion Widgets

    //region Layout Coordinates

    private static final int[] lifePoints =
        { 0x139C, 0x139D, 0x139E, 0x139F, 0x13A0 };
    /**
     * HUD point ids indexed like lifeSprites and hintSprites; paint draws sprite i at point i for
     * each remaining life or hint, so lives must stay at most 5 and hints at most 4.
     */
    private static final int[] hintPoints =
        { 0x1398, 0x1399, 0x139A, 0x139B };

    // frames
    private static final int[] lifeSpriteIds =
        { 0xB7, 0xB8, 0xB9, 0xBA, 0xBB };
    /**
     * Indexed by hint type in setHints; a type outside 0..7 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] hintTypeSpriteIds =
        { -1, 0x7E, 0x10, -1, -1, -1, -1, 0x0E };
    private static final int[] hintSpriteIds =
        { 0x6B, 0x6C, 0x6D, 0x6E };
    /**
     * Digit frames in order 0 to 9, so a character's offset from '0' indexes them directly.
     */
    private static final int[] digitSpriteIds =
        { 0x91, 0x92, 0x93, 0x94, 0x95,
          0x96, 0x97, 0x98, 0x99, 0x9A };

    //endregion Layout Coordinates

    //region Animations & Resources

    // minigame-specific objects
    private GameState handler;
    /**
     * Replaced on each startGame. Clip 0 is started on entry and when the queue closes, clip 1 by
     * useHint, clip 2 by loseLife and playHintAnim, clips 3 and 4 by playSuccess and playFailure.
     */
    private AnimationPlayer animator;
    /**
     * Queue panel shown over the scene while showingQueue is set; its counter stack holds the
     * pushed values and selectedIndex points at the entry being shown.
     */
    private ListPanel roundController;

    // flags
    private int mode;               // screen mode (1=playing, 2-3=message, 4=hint, 5=countdown, 6=welcome)
    /**
     * Set to 3999 when a hint is dismissed, so paint shows 3, 2 and 1 before play resumes at 1000.
     */
    private int countdown;          // countdown timer (ms)

    // frames
    private int[] titleImg;         // title box image
    private int[] bannerImg;        // welcome dialog image
    private int[] iconGood;         // flag icons
    private int[] iconBad;
    private int[] iconNeutral;
    private int[] choiceIconB;      // bubble icon for choice 1
    private int[] choiceIconA;      // bubble icon for choice 0
    private int[] choiceBubble;     // choice bubble image
    private int[] menuImg;          // message dialog layout
    private int[][] lifeSprites;  // 5 life sprites
    private int[][] hintSprites; // 4 hint sprites
    private int[] timerImg;
    private int[] hintTypeImg;      // icon for the current hint type
    private int[][] digitSprites;   // digit sprites (0-9)
    private int[] pointsImg;        // HUD layout

    // result state
    private int lives;
    /**
     * Index into hintTypeSpriteIds for the icon drawn beside the timer; startGame resets it to 0
     * without touching hintTypeImg.
     */
    private int hintType;
    /**
     * Capped at 4 by setHints and floored at 0 by useHint.
     */
    private int hints;
    /**
     * Level index given at start; it selects the scene, the score slot and, through
     * GameController.nextIndex, the following level.
     */
    private int kind;
    /**
     * While true, paint hides flags, lives and hints and shows the queue panel's dialog, and
     * update steps through the queue.
     */
    private boolean showingQueue;
    private boolean fastMode;
    /**
     * Score for kind as it stood before this attempt; showResult prints it next to the new value.
     * Refreshed on start and on retry.
     */
    private int oldRecord;

    // message state
    private String titleText;
    private String subtitleText;
    /**
     * 0 draws choiceIconA inside the bubble, any other value draws choiceIconB.
     */
    private int selectedChoice;
    /**
     * Set by the show methods and read by advance: 0, 2 and 3 end the round through finishRound,
     * 1, 4 and 5 open the retry dialog through markDone; -1, set by startGame, matches none.
     */
    private int afterAction;
    /**
     * When true, confirming a mode 2 message moves to mode 3 before advancing; set only for an
     * icon dialog whose flag had not been seen.
     */
    private boolean pendingAnswer;
    /**
     * Counts from 0 to 5, one step per update, revealing message parts in drawTally; a confirm key
     * jumps straight to 5.
     */
    private int revealStep;

    // hint dialog image
    private int[] promptImg;

    //endregion Animations & Resources

    //region State Variables

    private boolean skipped;

    //endregion State Variables

    //endregion Fields

    //region Constructors

    public MiniGame(GameController inf) { host = inf; }

    //endregion Constructors

    //region Methods

    //region Interface Methods

    public final void start() {
        // Assigns state 0 and, because that comparison is false, closes the pause menu in the same
        // expression.
        inPauseMenu = (state = 0) != 0;

        // A fresh menu is built on every start; release disposes it.
        menu = new OptionMenu(host);
        menu.reset();
        menu.setTextId(0x51);
        {
            menu.addItem(0, 0x50, 0x12);
            menu.addItem(1, 0x0B, 0x2022);
            // The right-aligned flag mirrors the sound setting and is refreshed in update after
            // every toggle.
            menu.setItemRightAligned(1, SoundManager.isSoundEnabled());
            // handleAnswer compares getCursorBase with 3 to treat the confirmation dialog's answer
            // as a quit.
            menu.addItem(3, 0x4D, 0x2012);
        }
    }

    public final void release() {
        menu.dispose();
        menu = null;
        // Game resources exist only while state is 1; with state 0 only the menu needs freeing.
        if (state == 1) {
            mode = 0;

            // Cleanup state
            if (handler != null) {
                handler.exit();
                handler = null;
            }

            // Cleanup resources
            titleImg = null;
            // Each frame is handed back through processAction before its reference is dropped;
            // bannerImg is set only after runAction opens the welcome dialog.
            host.resources.processAction(bannerImg, 0); bannerImg = null;
            host.resources.processAction(timerImg, 0); timerImg = null;
            host.resources.processAction(menuImg, 0); menuImg = null;
            host.resources.processAction(promptImg, 0); promptImg = null;
            // hintTypeImg stays null until setHints loads one, hence the check.
            if (hintTypeImg != null) { host.resources.processAction(hintTypeImg, 0); hintTypeImg = null; }
            for (int i = 0; i < 5; ++i) { host.resources.processAction(lifeSprites[i], 0); lifeSprites[i] = null; }
            lifeSprites = null;
            for (int i = 0; i < 4; ++i) { host.resources.processAction(hintSprites[i], 0); hintSprites[i] = null; }
            hintSprites = null;
            host.resources.processAction(pointsImg, 0); pointsImg = null;
            for (int i = 0; i < 10; ++i) { host.resources.processAction(digitSprites[i], 0); digitSprites[i] = null; }
            digitSprites = null;
            host.resources.processAction(choiceIconB, 0); choiceIconB = null;
            host.resources.processAction(choiceIconA, 0); choiceIconA = null;
            host.resources.processAction(choiceBubble, 0); choiceBubble = null;
            host.resources.processAction(iconGood, 0); iconGood = null;
            host.resources.processAction(iconBad, 0); iconBad = null;
            host.resources.processAction(iconNeutral, 0); iconNeutral = null;

            // Cleanup animations
            animator.reset();
            animator = null;
            // The panel's stacks and dialog are detached one by one; the dialog is released only
            // when one is open.
            roundController.bounds = null;
            roundController.cursor.elements = null;
            roundController.cursor = null;
            roundController.counter.elements = null;
            roundController.counter = null;
            if (roundController.dialog != null) {
                roundController.dialog.release();
            }
            roundController.dialog = null;
            roundController.selectedIndex = -1;
            roundController = null;
        }

        // Runs whether or not a game was loaded, so release always leaves the screen idle.
        state = 0;
        inPauseMenu = false;
    }

    //region Draw

    public final void paint(GraphicsContext gc) {
        // Clears the screen every frame; everything after draws over it in order: scene, HUD,
        // overlay for mode, pause menu.
        gc.fillScreen(0);
        if (state == 1) {
            if (handler != null) {
                // Animated background
                handler.draw(gc);
                // HUD points come from the animation's current frame, so the timer and hint-type
                // icons follow it; they are drawn before animator.draw and so sit beneath it.
                int[] pos = animator.getPoint(0x1393, false);
                host.resources.draw(gc, timerImg, pos[0], pos[1], 0x24);
                if (hintTypeImg != null) {
                    pos = animator.getPoint(0x1394, false);
                    host.resources.draw(gc, hintTypeImg, pos[0], pos[1], 0x28);
                }

                // Draw animations
                animator.draw(gc);
                if (!showingQueue) {
                    // Each of the first three seenFlags entries, once set, shows its own icon.
                    if (host.seenFlags[0]) {
                        pos = animator.getPoint(0x1395, false);
                        host.resources.draw(gc, iconGood, pos[0], pos[1]);
                    }
                    if (host.seenFlags[1]) {
                        pos = animator.getPoint(0x1397, false);
                        host.resources.draw(gc, iconBad, pos[0], pos[1]); }
                    if (host.seenFlags[2]) {
                        pos = animator.getPoint(0x1396, false);
                        host.resources.draw(gc, iconNeutral, pos[0], pos[1]);
                    }

                    // Draw lives
                    for (int i = 0; i < lives; ++i) {
                        // Only the first lives slots are drawn, so losing a life removes the
                        // highest-indexed sprite.
                        pos = animator.getPoint(lifePoints[i], false);
                        host.resources.draw(gc, lifeSprites[i], pos[0], pos[1]);
                    }
                    for (int i = 0; i < hints; ++i) {
                        // Same scheme for hints, which setHints caps at the four available points.
                        pos = animator.getPoint(hintPoints[i], false);
                        host.resources.draw(gc, hintSprites[i], pos[0], pos[1]);
                    }
                }
                // The queue text is drawn only while the panel has items and an open dialog.
                if (showingQueue && roundController.dialog != null && roundController.items != null) {
                    roundController.dialog.drawText(gc, false);
                }
            }

            // Overlay chosen by mode; modes 0 and 1 add none.
            if (mode == 2) {
                // Message
                drawTally(gc);
            } else if (mode == 3) {
                // Message, second stage
                drawTally(gc);
            } else if (mode == 4) {
                // Info
                int[] pos = host.resources.findFrame(promptImg, 0x1772, false);
                // Frame rectangles are offsets from the screen centre, where promptImg itself is
                // drawn below, so the black box lines up behind it.
                pos[0] += host.getHalfWidth(); pos[1] += host.getHalfHeight();
                gc.setColor(0);
                gc.fillRect(pos[0], pos[1], pos[2], pos[3]);

                // Info menu
                host.resources.draw(gc, promptImg, host.getHalfWidth(), host.getHalfHeight());

                // Title box
                pos = host.resources.findFrame(promptImg, 0x138A, false);
                pos[0] += host.getHalfWidth(); pos[1] += host.getHalfHeight();
                int h = host.resources.getHeight(titleImg);
                // The title box widens to the text width plus 5 pixels but never shrinks below
                // titleImg's own width.
                int w = Math.max(host.font.stringWidth(host.getString(0x75)) + 5, host.resources.getWidth(titleImg));
                host.resources.draw(gc, titleImg, pos[0], pos[1], w, -1, 0x11);

                // Info title
                host.font.drawString(gc, host.getString(0x75), pos[0], pos[1] + (h >> 1), 3);

                // Info text
                pos = host.resources.findFrame(promptImg, 0x1773, false);
                pos[0] += host.getHalfWidth(); pos[1] += host.getHalfHeight();
                host.font.drawString(gc, host.getString(0x76), pos[0], pos[1], 0x11);
                host.setCanvas(gc);
            } else if (mode == 5) {
                // Countdown
                int x = host.getHalfWidth();
                int y = host.getHalfHeight();
                // Sweep angle for the fraction of the current second left; for example countdown
                // 2500 gives 360 * 500 / 1000 = 180 degrees and the digit 2.
                int deg = 360 * (countdown % 1000) / 1000;

                // A 44-pixel black disc behind a 40-pixel red sweep that starts at 90 degrees.
                gc.setColor(0);             gc.fillArcShape(x - 22, y - 22, 44, 44, 0, 360);
                gc.setColor(0xAA1111);      gc.fillArcShape(x - 20, y - 20, 40, 40, 90, deg);

                // Whole seconds left; since update returns to play once 1000 or less remains, the
                // digits shown are 3, 2 and 1, never 0.
                int val = (countdown / 1000);
                drawNumberAligned(gc, x, y, val, 0x03);
            } else if (mode == 6) {
                // Welcome info
                host.resources.draw(gc, bannerImg, host.getHalfWidth(), host.getHalfHeight());

                // Info title + description
                int[] pos = host.resources.findFrame(bannerImg, 0x138A, false);
                // Unlike mode 4, the banner frame offsets are added inline and the title box uses
                // anchor 0x01.
                int h = host.resources.getHeight(titleImg);
                int w = Math.max(host.font.stringWidth(host.getString(0x5B)) + 5, host.resources.getWidth(titleImg));
                host.resources.draw(gc, titleImg,
                    host.getHalfWidth() + pos[0],
                    host.getHalfHeight() + pos[1],
                    w, -1, 0x01);

                // Info text
                host.font.drawString(gc, host.getString(0x5B), host.getHalfWidth() + pos[0], host.getHalfHeight() + pos[1] + (h >> 1), 3);
                host.setCanvas(gc);
            }
        }

        // Pause menu
        if (inPauseMenu) {
            // The grid is drawn first so the menu sits on top of it, over whatever the game drew.
            GridPainter.drawGrid(gc);
            menu.paint(gc, host.getHalfWidth(), host.getHalfHeight(), 3);
        }
    }

    //endregion Draw

    //region Input

    public final void update(int delta) {
        // Every branch here returns, so while paused the scene, timers and animations do not
        // advance.
        if (inPauseMenu) {
            menu.handleKeys();
            int chosen = menu.getCursorIndex();
            // -1 means no item was chosen this frame.
            if (chosen != -1) {
                menu.clearCursor();
                host.clearKeys();
                // Resume restores the same soft keys that showPauseKey sets.
                if (chosen == 0) {          // Resume game
                    host.clearKeys();
                    inPauseMenu = false;
                    host.setSoftKeys(3, 0);
                    return;
                } else if (chosen == 1) {   // Toggle sound
                    // Stops sound and music when enabled, otherwise enables music and plays again;
                    // the menu flag is then re-read from SoundManager.
                    if (SoundManager.isSoundEnabled()) {
                        SoundManager.stopSound();
                        host.disableMusic();
                    } else {
                        host.enableMusic();
                        host.getAudio().playSound(-1);
                    }
                    menu.setItemRightAligned(1, SoundManager.isSoundEnabled());
                    return;
                }
                // Quit only opens a confirmation; the answer arrives in handleAnswer.
                if (chosen == 3) {
                    host.showDialog(0x4E, 0);
                    return;
                }
            }
            return;
        }
        if (state == 1) {
            if (mode == 2) {
                // Message
                if (revealStep < 5) {
                    ++revealStep;
                    if (host.isPressed(0x10) || host.isPressed(0x20)) {
                        revealStep = 5;
                    }
                } else {
                    host.handleInput(delta);
                    if (host.isPressed(0x10) || host.isPressed(0x20)) {
                        host.clearKeys();
                        // The second stage happens only when showMessage set pendingAnswer for a
                        // first-time icon dialog.
                        if (pendingAnswer) {
                            revealStep = 0; mode = 3;
                            host.getAudio().playSound(-1);
                        } else
                            advance();
                    }
                }
            } else if (mode == 3) {
                // Message, second stage
                if (revealStep < 5) {
                    ++revealStep;
                    if (host.isPressed(0x10) || host.isPressed(0x20)) {
                        revealStep = 5;
                    }
                } else {
                    host.handleInput(delta);
                    if (host.isPressed(0x10) || host.isPressed(0x20)) {
                        host.clearKeys();
                        advance();
                    }
                }
            } else if (mode == 4) {
                // Show info
                host.handleInput(delta);
                // Dismissing the hint sets skipped, so showHint ignores further hints until
                // startGame clears it, then starts a countdown of just under four seconds.
                if (host.isPressed(0x10)) {
                    skipped = true;
                    countdown = 3999;
                    mode = 5;
                }
            } else if (mode == 5) {
                // Show countdown
                countdown -= delta;
                // Play resumes once one second or less remains.
                if (countdown <= 1000) {
                    mode = 1;
                }
            } else if (mode == 6) {
                // Welcome dialog
                host.handleInput(delta);
                if (host.isPressed(0x10) || host.isPressed(0x20)) {
                    host.resumeMainMenu();
                }
            } else if (handler != null) {
                animator.update(delta);
                if (showingQueue) {
                    // Captured before the panel advances, so a change of entry below can trigger
                    // the matching animation.
                    int selectedValue = roundController.getSelectedValue();
                    if (roundController.items != null) {
                        // An entry with no dialog yet gets drawn; its dialog is paged with key
                        // 0x10 and, once it reports its end, the next entry is drawn.
                        if (roundController.selectedIndex >= 0 && roundController.dialog == null) {
                            roundController.draw(roundController.selectedIndex);
                        }
                        if (roundController.dialog != null) {
                            if (roundController.host.isPressed(0x10)) {
                                roundController.host.clearKeys();
                                roundController.dialog.pageDown();
                            }

                            roundController.dialog.update(delta);
                            if (roundController.dialog.isAtEnd()) {
                                ++roundController.selectedIndex;
                                roundController.draw(roundController.selectedIndex);
                            }
                        }
                    }

                    // When the queue runs out the panel closes and clip 0 restarts; otherwise a
                    // newly shown entry plays success for value 0 and failure for anything else,
                    // as in showQueue.
                    if (roundController.isFinished()) {
                        showingQueue = false;
                        animator.start(0, 1, -1);
                    } else if (roundController.getSelectedValue() != selectedValue) {
                        if (roundController.getSelectedValue() == 0) {
                            playSuccess();
                        } else {
                            playFailure();
                        }
                    }
                }

                // The scene updates every frame in these modes, including while the queue is
                // showing.
                handler.update(delta);
            }
        }

        // Checked after everything else and in any state, so holding 0x20 opens the pause menu
        // even with no game loaded; the early returns above keep it from running while already
        // paused.
        if (host.isHeld(0x20)) {
            host.clearKeys();
            inPauseMenu = true;
            host.setSoftKeys(1, 0);
        }
    }

    /**
     * Receives a host dialog's answer: either the pause menu's quit confirmation or the retry
     * dialog opened by markDone.
     */
    public final void handleAnswer(int answer) {
        if (inPauseMenu) {
            // Only answer 1 to the quit item ends the game; any other answer leaves the menu open.
            if (menu.getCursorBase() == 3 && answer == 1) {
                tryFinish();
            }
            return;
        }
        if (answerPending) {
            if (answer == 1) {
                // Retrying refreshes oldRecord, since showResult may just have stored a new best,
                // then restarts the scene without reloading any frames.
                oldRecord = host.scores[kind];
                handler.restart();
            } else {
                tryFinish();
            }
        }
    }

    /**
     * Ends a round after its message: stops sound, unlocks kind and exits the scene, then picks
     * nextAction 2 for kind 8, 0 when the next level is already cleared, otherwise 1.
     */
    private void finishRound() {
        host.clearKeys();
        SoundManager.stopSound();
        host.unlockLevel(kind);
        handler.exit();
        handler = null;
        if (kind == 8) {
            nextAction = 2;
            return;
        }
        if (host.clearedFlags[GameController.nextIndex(kind)]) {
            nextAction = 0;
            return;
        }
        nextAction = 1;
    }

    /**
     * Quit path: stops sound and the scene without unlocking anything and always chooses the main
     * menu.
     */
    private void tryFinish() {
        SoundManager.stopSound();
        handler.exit();
        handler = null;
        nextAction = 1;
    }

    /**
     * Clearing handler first makes paint and update skip the scene until startGame builds a new
     * one.
     */
    public final void runAction() {
        handler = null;
        if (nextAction == 0) {
            // Chains straight into the next level's startGame, keeping state 1 and replacing the
            // animator and panel.
            startGame(GameController.nextIndex(kind), false);
            host.previousMode = 1;
            return;
        }
        if (nextAction == 1) {
            host.resumeMainMenu();
            return;
        }
        if (nextAction == 2) {
            // Welcome dialog
            host.clearKeys();
            // The welcome frame is loaded only here and handed back in release.
            bannerImg = host.resources.getFrame(0x010C);
            mode = 6;
            int[] pos = host.resources.findFrame(bannerImg, 0x1773, false);
            // The welcome text is laid out once into frame 0x1773 of the banner; paint mode 6
            // draws the rest each frame.
            host.drawText(host.formatString(0x73, new int[] { 0x54 }),
                host.getHalfWidth() + pos[0], host.getHalfHeight() + pos[1], pos[2], pos[3]);
            host.setSoftKeys(1, 0);
            host.resumeGame();
        }
    }

    //endregion Input

    //endregion Interface Methods

    //region Implementation Methods

    public final void begin(int kind) {
        // state must be 1 before startGame so that paint and update begin driving the game.
        state = 1;
        startGame(kind, false);
    }

    //endregion Implementation Methods

    //region Game Logic

    public final void beginChallenge(int kind) {
        // Same as begin but with fast mode on, which scenes can read through isFastMode.
        state = 1;
        startGame(kind, true);
    }

    //region Game Methods

    public final void loadImages() {
        // Allocates the five-slot arrays that startTiming, tick and drawScene index, so those must
        // run between loadImages and unloadImages.
        results = new int[5];
        outcomes = new int[5];
        sprIdle = host.resources.getFrame(0x31);
        sprWrong = host.resources.getFrame(0x32);
        sprRight = host.resources.getFrame(0x33);
        sprHint = host.resources.getFrame(0x34);
        sprCursor = host.resources.getFrame(0x30);
        questionIndex = 0;
        timer = 0;
        GameCore.fillInts(results, 0);
    }

    public final void unloadImages() {
        host.resources.processAction(sprIdle, 0);
        sprIdle = null;
        host.resources.processAction(sprWrong, 0);
        sprWrong = null;
        host.resources.processAction(sprRight, 0);
        sprRight = null;
        host.resources.processAction(sprHint, 0);
        sprHint = null;
        host.resources.processAction(sprCursor, 0);
        sprCursor = null;
        // Dropping the arrays means tick, drawScene and the result queries need loadImages again
        // before use.
        results = null;
        outcomes = null;
    }

    public final void startTiming() {
        int seqIndex;
        // randomRange result 0 picks seqA and 1 picks seqB; any other result leaves currentSeq as
        // it was.
        if ((seqIndex = host.randomRange(0, 2)) == 0) {
            currentSeq = seqA;
        } else if (seqIndex == 1) {
            currentSeq = seqB;
        }
        questionIndex = 0;
        timer = 0;
        GameCore.fillInts(results, 0);

        // Random outcome per slot: 40% type 0, otherwise type 1
        for (int i = 0; i < 5; ++i) {
            // Each later slot draws its own type; a value below 40 out of 100 gives type 0.
            if (host.randomInt(100) < 40) {
                outcomes[i] = 0;
            } else {
                outcomes[i] = 1;
            }
        }

        // First slot is always type 1
        outcomes[0] = 1;
        // Timing starts only here; tick does nothing before this or after the fifth slot.
        timing = true;
        resultChanged = false;
        retries = 0;
    }

    /**
     * Draws five idle cells side by side from (x, y), then overlays the current slot's progress
     * and the markers of finished ones.
     */
    public final void drawScene(GraphicsContext g, int x, int y) {

        int X = x;
        for (int i = 0; i < 5; ++i) {
            host.resources.draw(g, sprIdle, X, y);
            X += host.resources.getWidth(sprIdle);
        }

        // draw results
        int[] currFrame;
        int cropW = 0;
        int Y = y;
        X = x;
        // currFrame also sets the step to the next cell, so cells are spaced by the width of the
        // last frame chosen; it starts as sprHint.
        currFrame = sprHint;
        if (currentSeq != null) {
            // Count blink frames after a failure
            if (isRoundOver() && retries < 3) {
                // retries runs 1, 2, 3 over the first three draws after the round ends and then
                // stays at 3, so markers show, vanish, show, and then remain.
                ++retries;
            }
            for (int i = 0; i < 5; ++i) {
                if (isRoundOver()) {
                    // An even count skips every marker for this draw.
                    if (retries % 2 == 0) {
                        break;
                    }
                    // The whole row shows sprWrong when no slot missed and sprRight when any did.
                    if (noFailures()) {
                        currFrame = sprWrong;
                        int cropX = host.resources.getWidth(currFrame);
                        host.resources.draw(g, currFrame, X, Y, cropX, host.resources.getHeight(currFrame), 0x14);
                    } else {
                        currFrame = sprRight;
                        int cropX = host.resources.getWidth(currFrame);
                        host.resources.draw(g, currFrame, X, Y, cropX, host.resources.getHeight(currFrame), 0x14);
                    }
                } else {
                    if (outcomes[i] == 1) {
                        // The bar fills its cell at timer 900 for type 1 and 700 for type 0, a
                        // little before tick's late limits of 950 and 737.
                        cropW = 900;
                    } else if (outcomes[i] == 0) {
                        cropW = 700;
                    }
                    if (i == questionIndex) {
                        if (outcomes[i] == 1) {
                            currFrame = sprHint;
                        } else if (outcomes[i] == 0) {
                            currFrame = sprRight;
                        }
                        // Width revealed in proportion to elapsed time; for example timer 450 on a
                        // 60-pixel type 1 frame gives 450 * 60 / 900 = 30 pixels, and the cursor
                        // sits at that edge.
                        int cropX = timer * host.resources.getWidth(currFrame) / cropW;
                        host.resources.draw(g, currFrame, X, Y, cropX, host.resources.getHeight(currFrame), 0x14);
                        host.resources.draw(g, sprCursor, X + cropX, Y, 0x21);
                    } else if (i < questionIndex && results[i] == 1) {
                        currFrame = sprWrong;
                        int cropX = host.resources.getWidth(currFrame);
                        host.resources.draw(g, currFrame, X, Y, cropX, host.resources.getHeight(currFrame), 0x14);
                    }
                }
                X += host.resources.getWidth(currFrame);
            }
        }
    }

    /**
     * Advances the current slot by delta and decides it on a press or on timeout; it must follow
     * startTiming.
     */
    public final void tick(int delta) {
        if (timing) {
            timer += delta;
            int cropX, cropY;
            int outcome = outcomes[questionIndex];

            // Hit window for the current slot
            cropX = 0; cropY = 0;
            if (outcome == 0) {
                // Type 0 accepts a press with timer from 350 to 737, type 1 from 450 to 950, both
                // bounds inclusive.
                cropX = 0x15E; cropY = 0x2E1;
            } else if (outcome == 1) {
                cropX = 0x1C2; cropY = 0x3B6;
            }

            // Any press decides the slot: inside the window is a hit, earlier or later a miss;
            // timer restarts for the next slot.
            if (host.isPressed(0x10)) {
                host.clearKeys();
                if (timer >= cropX && timer <= cropY) {
                    results[questionIndex] = 1; ++questionIndex;
                    resultChanged = true;
                } else {
                    results[questionIndex] = 2; ++questionIndex;
                    resultChanged = true;
                }
                timer = 0;
            } else if (timer > cropY) {
                // Without a press, passing the upper bound counts as a miss.
                timer = 0;
                results[questionIndex] = 2; ++questionIndex;
                resultChanged = true;
            }
            // After the fifth decision timing stops, so the outcomes lookup above never runs with
            // index 5.
            if (questionIndex >= 5) {
                timing = false;
            }
        }
    }

    /**
     * True as soon as any slot misses, even mid-sequence, or once timing has stopped.
     */
    public final boolean isRoundOver() {
        for (int i = 0; i < 5; ++i) {
            if (results[i] == 2) return true;
        }
        return !timing;
    }

    /**
     * Type of the slot just decided; before any slot it answers 1, the type forced on the first
     * slot.
     */
    public final int lastOutcome() {
        if (questionIndex > 0) return (outcomes[questionIndex - 1]);
        return 1;
    }

    /**
     * Entry of currentSeq for the slot just decided, or 0 before any slot.
     */
    public final int lastSequence() {
        if (questionIndex > 0) {
            return currentSeq[questionIndex - 1];
        }
        return 0;
    }

    public final boolean lastWasHit() {
        if (questionIndex <= 0) return false;
        // False before any slot and for a missed slot; true only for a press inside the window.
        return results[questionIndex - 1] == 1;
    }

    public final boolean isChanged() {
        return resultChanged;
    }

    public final void clearChanged() {
        resultChanged = false;
    }

    /**
     * The loop stops at the first miss; all-pending or all-hit results count as no failures.
     */
    public final boolean noFailures() {
        boolean hasFailure = false;
        for (int i = 0; !hasFailure && i < 5; ++i) {
            if (results[i] == 2) hasFailure = true;
        }
        return !hasFailure;
    }

    //endregion Game Methods

    //region Boss Meter Methods

    public final void initMeter() {
        // Starts empty with threshold and maximum both 100, so isMeterReached needs a full meter
        // until they change.
        meterValue = 0;
        meterThreshold = 100;
        meterMax = 100;
        meterFrame = host.resources.getFrame(0xFD);
        meterFill = host.resources.getFrame(0x75);
        meterNeedle = host.resources.getFrame(0x73);
    }

    public final void releaseMeter() {
        host.resources.processAction(meterFrame, 0);    meterFrame = null;
        host.resources.processAction(meterFill, 0);     meterFill = null;
        host.resources.processAction(meterNeedle, 0);   meterNeedle = null;
    }

    public final void drawMeter(GraphicsContext gc, int x, int y) {
        int[] pos;

        host.resources.draw(gc, meterFrame, x, y);

        pos = host.resources.findFrame(meterFrame, 0x1770, false);
        int borderH = pos[3];
        // Fill height in pixels, via integer percent; for example value 37, max 100 and border
        // height 80 give 37 * 80 / 100 = 29.
        int currFill = (meterValue * 100 / meterMax) * borderH / 100;
        pos = host.resources.findFrame(meterFrame, 0x1388, false);

        int meterH = host.resources.getHeight(meterFill);
        int Y = y + pos[1];
        // Tiles meterFill upward from the base, each piece at most one fill image high; a fill of
        // 29 with a 12-pixel image draws 12, 12 and 5.
        while (currFill > 0) {
            host.resources.draw(gc, meterFill, x + pos[0], Y, -1, Math.min(currFill, meterH), 0x24);
            Y -= Math.min(currFill, meterH);
            currFill -= meterH;
        }

        // Needle height from the threshold, computed like the fill; a threshold equal to the
        // maximum puts it at the full border height.
        int pivot = ((meterThreshold * 100 / meterMax) * borderH / 100);

        // The needle sits pivot pixels above the fill base, at the frame's own x.
        y = y + pos[1] - pivot;
        host.resources.draw(gc, meterNeedle, x, y);
    }

    public final void setMeterThreshold(int max) {
        meterThreshold = max;
    }

    /**
     * meterMax must stay positive, since drawMeter and meterPercent divide by it; meterValue is
     * not clamped to a lowered maximum.
     */
    public final void setMeterMax(int max) {
        meterMax = max;
    }

    /**
     * Clamped at meterMax, so the meter cannot overshoot.
     */
    public final void addMeter(int value) {
        meterValue += value;
        if (meterValue > meterMax)
            meterValue = meterMax;
    }

    /**
     * Floored at 0, so the meter never goes negative.
     */
    public final void subMeter(int value) {
        meterValue -= value;
        if (meterValue < 0)
            meterValue = 0;
    }

    public final void resetMeter() {
        meterValue = 0;
    }

    /**
     * Compares with the threshold, not the maximum.
     */
    public final boolean isMeterReached() {
        if (meterValue >= meterThreshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Integer percent, truncated; for example 37 of 80 gives 3700 / 80 = 46.
     */
    public final int meterPercent() { return meterValue * 100 / meterMax; }


    //endregion Boss Meter Methods

    //region Bonus Round Methods

    private final void startGame(int kind, boolean fast) {
        // Resets every per-game flag so nothing from an earlier round carries into this one.
        mode = 0;
        afterAction = -1;
        skipped = false;
        revealStep = 0;
        pendingAnswer = answerPending = false;
        fastMode = fast;
        showingQueue = false;

        // Taken before any new score is stored, so showResult can show the previous best.
        oldRecord = host.scores[kind];
        // Any previous animator is reset before animation set 8 replaces it.
        if (animator != null) {
            animator.reset();
            animator = null;
        }
        animator = host.resources.loadAnimation(8);
        animator.start(0, 1, -1);
        animator.offsetX = host.getHalfWidth(); animator.offsetY = 0;

        int[] pos = animator.getPoint(0x1774, false);
        // The queue panel occupies the rectangle of point 0x1774 in the new animation.
        roundController = new ListPanel(host, host.fonts, new Rect(pos));
        roundController.reset();

        iconGood = host.resources.getFrame(0x79);
        iconBad = host.resources.getFrame(0x78);
        iconNeutral = host.resources.getFrame(0x7A);
        choiceIconB = host.resources.getFrame(0x5B);
        choiceIconA = host.resources.getFrame(0x5A);
        choiceBubble = host.resources.getFrame(0x5C);
        titleImg = host.resources.getFrame(0xFB);
        bannerImg = null;

        digitSprites = new int[10][];
        for (int i = 0; i < 10; ++i) {
            digitSprites[i] = host.resources.getFrame(digitSpriteIds[i]);
        }
        pointsImg = host.resources.getFrame(0xFF);
        timerImg = host.resources.getFrame(0x0F);
        menuImg = host.resources.getFrame(0xFE);

        lifeSprites = new int[5][];
        for (int i = 0; i < 5; ++i) {
            lifeSprites[i] = host.resources.getFrame(lifeSpriteIds[i]);
        }

        hintSprites = new int[4][];
        for (int i = 0; i < 4; ++i) {
            hintSprites[i] = host.resources.getFrame(hintSpriteIds[i]);
        }

        hintType = 0;
        lives = 5;
        this.kind = kind;
        // Only kinds 0, 2, 3, 5, 6 and 8 select a scene.
        if (kind == 0) {
            handler = new BonusScene(host, this);
        } else if (kind == 2) {
            handler = new RouletteScene(host, this);
        } else if (kind == 3) {
            handler = new BattleLevel(host, this);
        } else if (kind == 5) {
            handler = new ChaseLevel(host, this);
        } else if (kind == 6) {
            handler = new BonusGame(host, this);
        } else if (kind == 8) {
            handler = new SequenceGame(host, this);
        }
        // mode becomes 1 only after enter, so any mode set during enter is overwritten.
        handler.enter();
        mode = 1;
    }

    /**
     * Dispatches the confirmed message by afterAction; every handled case returns mode to 1 before
     * ending the round or asking to retry.
     */
    private final void advance() {
        host.clearKeys();
        if (afterAction == 0) {
            mode = 1;
            finishRound();
        } else if (afterAction == 2) {
            mode = 1;
            finishRound();
        } else if (afterAction == 1) {
            mode = 1;
            markDone();
        } else if (afterAction == 3) {
            mode = 1;
            finishRound();
        } else if (afterAction == 4) {
            mode = 1;
            markDone();
        } else if (afterAction == 5) {
            mode = 1;
            markDone();
        }
    }

    public final boolean isFastMode() {
        return fastMode;
    }

    /**
     * HUD positions for scenes, taken from frames of pointsImg and shifted to the screen centre.
     */
    public final int[] getPointsPos() {
        return getPos(0x138D);
    }

    public final int[] getTimerPos() {
        return getPos(0x138E);
    }

    public final int[] getLivesPos() {
        return getPos(0x1390);
    }

    public final int[] getHintPos() {
        return getPos(0x138F);
    }

    /**
     * Returns findFrame's rectangle with x and y moved by the screen centre; width and height are
     * unchanged.
     */
    private final int[] getPos(int id) {
        int[] pos = host.resources.findFrame(pointsImg, id, false);
        pos[0] += host.getHalfWidth(); pos[1] += host.getHalfHeight();
        return pos;
    }

    /**
     * Pops counter and cursor together until empty; grid entries pushed by pushQueue are left in
     * place.
     */
    public final void drainQueue() {
        ListPanel page = roundController;
        while (page.counter.size > 0) {
            page.counter.pop();
            page.cursor.pop();
        }
        page.selectedIndex = 0;
    }

    /**
     * Each value gets a cursor entry of 1 and an empty grid slot; selection returns to the first
     * entry, which is drawn at once.
     */
    public final void pushQueue(int value) {
        ListPanel page = roundController;
        page.counter.push(value);
        page.cursor.push(1);
        page.grid.push(null);
        page.selectedIndex = 0;
        page.draw(page.selectedIndex);
    }

    public final int peekQueue() {
        ListPanel page = roundController;
        // Value of the entry currently selected, read from the counter stack.
        return page.counter.get(page.selectedIndex);
    }

    /**
     * Does nothing on a finished panel; otherwise shows it and plays success when the selected
     * value is 0 and failure for anything else; update then steps through the entries.
     */
    public final void showQueue() {
        if (roundController.isFinished()) return;
        showingQueue = true;
        if (roundController.getSelectedValue() == 0) {
            playSuccess();
        } else {
            playFailure();
        }
    }

    private final void playSuccess() {
        animator.start(3, 1, -1);
    }

    private final void playFailure() {
        animator.start(4, 1, -1);
    }

    /**
     * Done only once the panel has finished and the animator is back at frame 0.
     */
    public final boolean isQueueDone() {
        return (roundController.isFinished() && animator.frameIndex == 0);
    }

    /**
     * Opens retry dialog 0x65; answerPending makes handleAnswer treat its answer as retry for 1
     * and quit otherwise.
     */
    private void markDone() {
        host.clearKeys();
        answerPending = true;
        host.showDialog(0x65, 0);
    }

    public final boolean noLivesLeft() {
        return (lives == 0);
    }

    public final void resetLives() {
        lives = 5;
    }

    public final void playHintAnim() {
        animator.startLooped(2, 1, 0, 1);
    }

    public final void loseLife() {
        // Floored at 0, so noLivesLeft stays true after extra losses; the clip plays even then.
        --lives;
        if (lives < 0) lives = 0;
        animator.startLooped(2, 1, 0, 1);
    }

    /**
     * Caps the count at 4, the number of hint sprites and points.
     */
    public final void setHints(int hintIndex, int amount) {
        hints = amount;
        if (hints > 4) {
            hints = 4;
        }
        if (hintIndex != hintType) {
            hintType = hintIndex;
            if (hintTypeImg != null) {
                host.resources.processAction(hintTypeImg, 0);
                hintTypeImg = null;
            }
            // Only a change of type reloads the icon, handing the old one back first.
            hintTypeImg = host.resources.getFrame(hintTypeSpriteIds[hintIndex]);
        }
    }

    public final void useHint() {
        --hints;
        if (hints < 0) hints = 0;
        animator.startLooped(1, 1, 0, 1);
    }

    public final boolean noHintsLeft() {
        return (hints == 0);
    }

    public final void showPauseKey() {
        host.setSoftKeys(3, 0);
    }

    /**
     * Same offset scheme as getPos, applied to frames of menuImg.
     */
    private final int[] getDialogPos(int id) {
        int[] pos = host.resources.findFrame(menuImg, id, false);
        pos[0] += host.getHalfWidth(); pos[1] += host.getHalfHeight();
        return pos;
    }

    //endregion Bonus Round Methods

    //region Status Methods

    public final void showInfo(String title, String desc) {
        // An info message ends the round and unlocks the level when dismissed.
        afterAction = 0;
        showMessage(title, host.getString(0x55), desc, 1, -1);
        host.getAudio().playSound(-1);
    }

    public final void showDialogWithIcon(String title, String desc, int imgInfo) {
        // The icon dialog also ends the round; imgInfo indexes seenFlags to decide on the second
        // stage.
        afterAction = 3;
        showMessage(title, host.getString(0x58), desc, 1, imgInfo);
        host.getAudio().playSound(-1);
    }

    public final void showWarning(String title, String desc) {
        // A warning uses choice icon 0 and leads to the retry dialog.
        afterAction = 4;
        showMessage(title, host.getString(0x59), desc, 0, -1);
        host.getAudio().playSound(-1);
    }

    public final void showResult(String title, int value) {
        String header1 = "", header2 = "";
        // A new record is stored before the text is built; both texts format the value and
        // oldRecord.
        if (host.isScoreAbove(kind, value)) {
            host.setScore(kind, value);
            header2 = host.formatString(0x68, new String[] { "" + value, "" + oldRecord });
        } else {
            header2 = host.formatString(0x69, new String[] { "" + value, "" + oldRecord });
        }
        // Results lead to the retry dialog; header1 stays empty, so the subtitle line is blank.
        afterAction = 5;
        showMessage(title, header1, header2, 1, -1);
        host.getAudio().playSound(-1);
    }

    /**
     * Switches to mode 2, stores the parts drawTally reveals, lays out the body text and restarts
     * the reveal at step 0.
     */
    private final void showMessage(String title, String name, String body, int choiceIcon, int chatIndex) {
        mode = 2;
        titleText = title;
        subtitleText = name;
        selectedChoice = choiceIcon;
        // chatIndex -1 never gives a second stage; otherwise only the first showing of that flag
        // does, and the flag is marked there.
        if (chatIndex == -1) {
            pendingAnswer = false;
        } else {
            if (host.seenFlags[chatIndex]) {
                pendingAnswer = false;
            } else {
                host.markCompleted(chatIndex);
                pendingAnswer = true;
            }
        }
        // The body is laid out into frame 0x1771 of menuImg here, while drawTally draws the other
        // parts each frame.
        int[] pos = getDialogPos(0x1771);
        host.drawText(body, pos[0], pos[1], pos[2], pos[3]);
        revealStep = 0;
        host.setSoftKeys(1, 0);
    }

    private final void drawTally(GraphicsContext gc) {
        int[] pos = null;
        GridPainter.drawGrid(gc);
        // Parts appear in order as revealStep passes 0 to 4: title box, subtitle, bubble, choice
        // icon, and finally host.setCanvas.
        if (revealStep > 0) {
            pos = getDialogPos(0x138A);
            int h = host.resources.getHeight(titleImg);
            int w = Math.max(host.font.stringWidth(titleText) + 5, host.resources.getWidth(titleImg));
            host.resources.draw(gc, titleImg, pos[0], pos[1], w, -1, 0x11);
            host.font.drawString(gc, titleText, pos[0], pos[1] + (h >> 1), 3);
        }
        if (revealStep > 1) {
            pos = getDialogPos(0x138B);
            host.font.drawString(gc, subtitleText, pos[0], pos[1], 0x11);
        }
        if (revealStep > 2) {
            pos = getDialogPos(0x138C);
            host.resources.draw(gc, choiceBubble, pos[0], pos[1], 0x14);
            int w = host.resources.getWidth(choiceBubble);
            int h = host.resources.getHeight(choiceBubble);
            if (revealStep > 3) {
                if (selectedChoice == 0) {
                    host.resources.draw(gc, choiceIconA, pos[0] + (w >> 1), pos[1] + (h >> 1), 0x03);
                } else {
                    host.resources.draw(gc, choiceIconB, pos[0] + (w >> 1), pos[1] + (h >> 1), 0x03);
                }
            }
        }
        if (revealStep > 4) {
            host.setCanvas(gc);
        }
    }

    public final boolean isNewRecord(int score) {
        return host.isScoreAbove(kind, score);
    }

    public final void drawNumber(GraphicsContext gc, int x, int y, int value) {
        drawNumberAligned(gc, x, y, value, 0x14);
    }

    /**
     * Sums digit frame widths; value must not be negative, since '-' minus '0' gives -3, an index
     * outside digitSprites.
     */
    private final int digitsWidth(int value) {
        String s = "" + value;
        int str_len = s.length();
        int total = 0;
        for (int i = 0; i < str_len; ++i) {
            int digit = s.charAt(i) - 0x30;
            total += host.resources.getWidth(digitSprites[digit]);
        }
        return total;
    }

    /**
     * Tallest digit frame in the number, with the same non-negative rule as digitsWidth.
     */
    private final int digitsHeight(int value) {
        String s = "" + value;
        int maxH = 0;
        int str_len = s.length();
        for (int i = 0; i < str_len; ++i) {
            int digit = s.charAt(i) - 0x30;
            maxH = Math.max(maxH, host.resources.getHeight(digitSprites[digit]));
        }
        return maxH;
    }

    /**
     * Bit 1 centres horizontally and bit 8 right-aligns; bit 2 centres vertically and bit 32
     * bottom-aligns; with none set, x and y are the top-left corner.
     */
    private void drawNumberAligned(GraphicsContext gc, int x, int y, int value, int xside) {
        String s = "" + value;
        int x2 = x, y2 = y;
        int str_len = s.length();

        // For example value 42 with 8-pixel digits is 16 wide, so centred on x = 100 it starts at
        // 92.
        if ((xside & 1) != 0) {
            x2 = x - (digitsWidth(value) >> 1);
        } else if ((xside & 8) != 0) {
            x2 = x - digitsWidth(value);
        }
        if ((xside & 2) != 0) {
            y2 = y - (digitsHeight(value) >> 1);
        } else if ((xside & 32) != 0) {
            y2 = y - digitsHeight(value);
        }
        for (int i = 0; i < str_len; ++i) {
            int digit = s.charAt(i) - 0x30;
            host.resources.draw(gc, digitSprites[digit], x2, y2, 0x14);
            x2 += host.resources.getWidth(digitSprites[digit]);
        }
    }

    /**
     * Ignored once a hint has been dismissed in this game; otherwise loads the prompt frame, lays
     * the message into its 0x1771 frame and switches to mode 4.
     */
    public final void showHint(String msg, int imgInfo) {
        if (skipped) return;
        host.clearKeys();
        promptImg = host.resources.getFrame(imgInfo);
        int[] pos = host.resources.findFrame(promptImg, 0x1771, false);
        pos[0] += host.getHalfWidth(); pos[1] += host.getHalfHeight();
        host.drawText(msg, pos[0], pos[1], pos[2], pos[3]);
        mode = 4;
    }

    //endregion Status Methods

    //endregion Game Logic

    //endregion Methods
}
