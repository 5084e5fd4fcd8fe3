/**
 * Runs a timed reaction mini-game in which ghosts follow points on the player and play approach
 * animations. When an approach ends, the current input mode decides whether the ghost is dodged,
 * which is counted in lives, or catches the player. A catch costs meter units, and a life in fast
 * mode, and starts a 2000 cooldown. Loading and unloading go through numbered loadStep events.
 * update then moves phase from 0 to 3 to 4 and ends in 5 or 6 via showResult: normal mode after
 * elapsed passes 71000, judged by the meter, and fast mode once no lives are left.
 */
public final class ChaseLevel implements GameState, Callback {
    private GameController         game;
    private MiniGame         screen;
    /**
     * 1 while loading, 2 while unloading, 0 when ready, 3 during the intro, 4 during play, and 5
     * or 6 after the normal or fast-mode result.
     */
    private int           phase;
    /**
     * Input mode shared by target and shadow: 0 idle, 1 one-shot after key 4, 2 held with key 8.
     */
    private int           mode;
    private boolean       started;
    private AnimationPlayer        player;
    private AnimationPlayer        shadow;
    private AnimationPlayer        target;
    private AnimationPlayer[]      ghosts;
    /**
     * For each ghost, selects which of its two approach animations plays next; it flips each time
     * the ghost is resolved, so the two variants alternate.
     */
    private boolean[]     frightened;
    /**
     * Countdown to the next ghost; it keeps going negative while any ghost is still active.
     */
    private int           spawnTimer;
    /**
     * Count of dodged ghosts, shown as the fast-mode score.
     */
    private int           lives;
    private int           elapsed;
    private int           tickAccum;
    /**
     * Post-catch pause. It is -1 before the first catch, and positive while ghosts neither catch
     * nor score and the shadow blinks.
     */
    private int           cooldown;
    private boolean       toggle;

    public ChaseLevel(GameController game, MiniGame screen) {
        this.game = game;
        this.screen = screen;
    }

    public final void enter() {
        phase = 1;
        game.showDelayedMessage(25);
        game.setMessageCallback(this);
    }

    public final void exit() {
        phase = 2;
        game.showDefaultMessage();
        game.setMessageCallback(this);
    }
    public final void loadStep(int event) {
        if (phase == 1) {
            if (event == 0) {
                return;
            }
            if (event == 1) {
                player = game.resources.loadAnimation(16);
                player.start(0, 1, -1);
                int[] point;
                // Centres the player on the screen by its anchor point; a missing point leaves the
                // offsets unchanged.
                if ((point = player.getPoint(5033, true)) != null) {
                    player.offsetX = game.getHalfWidth() - point[0];
                    player.offsetY = game.getHalfHeight() - point[1];
                }
            } else if (event == 2) {
                target = game.resources.loadAnimation(2);
                target.alignTo(player, 5032);
                target.start(0, -1, -1);
            } else if (event == 3) {
                ghosts = new AnimationPlayer[4];
                frightened = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    ghosts[i] = game.resources.loadAnimation(1);
                    // Ghosts 0 and 1 start frightened and 2 and 3 do not. Even indices start on 5
                    // or 7 and odd ones on 1 or 3, which are odd resolved frames that do not block
                    // spawning.
                    frightened[i] = i < 2;
                    int frame;
                    if (i % 2 == 0) {
                        if (frightened[i]) {
                            frame = 5;
                        } else {
                            frame = 7;
                        }
                    } else if (frightened[i]) {
                        frame = 1;
                    } else {
                        frame = 3;
                    }
                    ghosts[i].start(frame, 1, -1);
                    ghosts[i].offsetX = -1000;
                    ghosts[i].offsetY = -1000;
                }
            } else if (event == 4) {
                shadow = game.resources.loadAnimation(12);
                shadow.alignTo(target, 5009);
                shadow.start(0, -1, -1);
            } else if (event == 5) {
                // The meter and intro queue are set up at the last loading step; phase 0 with
                // cooldown -1 then hands over to update.
                screen.initMeter();
                screen.setMeterThreshold(95);
                screen.drainQueue();
                if (!screen.isFastMode()) {
                    screen.pushQueue(53);
                }
                screen.showQueue();
                phase = 0;
                cooldown = -1;
            }
            return;
        }
        if (phase == 2 && event != 0) {
            if (event == 1) {
                return;
            }
            // Events free pieces in reverse order; events 1 and 3 have nothing to free.
            if (event == 2) {
                screen.releaseMeter();
                return;
            }
            if (event == 3) {
                return;
            }
            if (event == 4) {
                target.reset();
                target = null;
                return;
            }
            if (event == 5) {
                for (int i = 0; i < ghosts.length; i++) {
                    ghosts[i].reset();
                    ghosts[i] = null;
                }
                ghosts = null;
                frightened = null;
                return;
            }
            if (event == 6) {
                shadow.reset();
                shadow = null;
                return;
            }
            if (event == 7) {
                player.reset();
                player = null;
            }
        }
    }
    public final void loadingDone() {
        // Phase 2 means unloading just finished, so the pending screen action runs; otherwise the
        // pause key is shown.
        if (phase != 1 && phase == 2) {
            screen.runAction();
            return;
        }
        screen.showPauseKey();
    }

    public final void draw(GraphicsContext g) {
        if (g == null) {
            return;
        }
        player.draw(g);
        target.draw(g);
        // The shadow blinks during a catch cooldown by being skipped on alternate draws.
        if (cooldown < 0 || !toggle) {
            shadow.draw(g);
        }
        if (cooldown > 0) {
            toggle = !toggle;
        }
        for (int i = 0; i < 4; i++) {
            ghosts[i].draw(g);
        }

        if (screen.isFastMode()) {
            int[] pos = screen.getPointsPos();
            screen.drawNumber(g, pos[0], pos[1], lives);
            int[] timer = screen.getTimerPos();
            game.font.drawString(g, game.getString(100), timer[0], timer[1], 20);
            if (screen.isNewRecord(lives)) {
                game.font.drawString(g, game.getString(116), timer[0], timer[1] + game.font.getMetric(0, 3) + 2, 20);
            }
        } else {
            int[] pos = screen.getPointsPos();
            // Remaining time in whole thousands, truncated; for example, elapsed 12500 shows 58.
            screen.drawNumber(g, pos[0], pos[1], (71000 - elapsed) / 1000);
            int[] timer = screen.getTimerPos();
            game.font.drawString(g, game.getString(97), timer[0], timer[1], 20);
        }
        if (!screen.isFastMode()) {
            int[] meterPos = screen.getLivesPos();
            screen.drawMeter(g, meterPos[0], meterPos[1]);
        }
    }

    /**
     * Works in normal mode only, passing whole thousands to the meter and keeping the signed
     * remainder. For example, tickAccum 500 plus a catch of -10000 gives -9500, so subMeter(9)
     * runs and -9500 % 1000 leaves -500. Exactly 1000 or -1000 waits for the next call.
     */
    private final void advanceClock(int delta) {
        if (screen.isFastMode()) {
            return;
        }
        tickAccum += delta;
        if (tickAccum > 1000) {
            screen.addMeter(tickAccum / 1000);
            tickAccum %= 1000;
        } else if (tickAccum < -1000) {
            screen.subMeter(-tickAccum / 1000);
            tickAccum %= 1000;
        }
    }
    /**
     * Starts the target and shadow animations only on an actual mode change; mode 0 restores the
     * target from frame 2 and realigns the shadow.
     */
    private final void setMode(int mode) {
        if (mode < 0 || mode > 2) {
            return;
        }
        if (this.mode != mode) {
            this.mode = mode;
            switch (this.mode) {
                case 0:
                    if (target.frameIndex == 2) {
                        target.start(0, 1, -1);
                    }
                    shadow.alignTo(target, 5009);
                    shadow.start(0, -1, -1);
                    break;
                case 1:
                    target.start(1, 1, 0);
                    shadow.start(3, 1, -1);
                    break;
                case 2:
                    target.start(2, 1, -1);
                    shadow.start(4, 1, -1);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Keeps a running countdown; otherwise draws a new one from randomRange(1200, 1750).
     */
    private final void resetSpawnTimer() {
        if (spawnTimer > 0) {
            return;
        }
        spawnTimer = game.randomRange(1200, 1750);
    }

    /**
     * Fast mode shows the dodge count in phase 6; normal mode shows success or a warning in phase
     * 5.
     */
    private final void showResult(boolean success) {
        game.clearKeys();
        if (screen.isFastMode()) {
            phase = 6;
            screen.showResult(game.getString(103), lives);
        } else {
            phase = 5;
            if (success) {
                screen.showDialogWithIcon(game.getString(25), game.formatString(111, new int[]{71}), 1);
            } else {
                screen.showWarning(game.getString(25), game.formatString(119, new int[]{71}));
            }
        }
    }

    public final void update(int delta) {
        if (game == null) {
            return;
        }

        // Animations run on every update, including the intro and result phases, with each piece
        // realigned to the one it follows.
        player.update(delta);
        target.alignTo(player, 5032);
        target.update(delta);
        shadow.alignTo(target, 5009);
        shadow.update(delta);
        // Unless mode 2 is held, a finished shadow animation returns to mode 0 directly, bypassing
        // setMode, so the target animation is left as it is.
        if (!shadow.playing && mode != 2) {
            shadow.start(0, -1, -1);
            mode = 0;
        }
        for (int i = 0; i < 4; i++) {
            ghosts[i].alignTo(player, 5031);
            ghosts[i].update(delta);
            // A ghost stopped on approach frame 0, 2, 4 or 6 is resolved now; a ghost stopped on
            // an odd frame is already resolved and skipped.
            if (!ghosts[i].playing) {
                boolean active = false;
                switch (ghosts[i].frameIndex) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        active = true;
                        break;
                }
                if (!active) {
                    continue;
                }

                int idx = i;
                // Catching and scoring happen only during play, not after a normal result and not
                // during a cooldown; otherwise the ghost just moves to its follow-up frame.
                if (started && phase != 5 && cooldown <= 0) {
                    int check = idx;
                    boolean caught = false;
                    switch (ghosts[check].frameIndex) {
                        case 0:
                        case 2:
                            // Frames 0 and 2 are survived only in mode 1, and frames 4 and 6 only
                            // in mode 2.
                            if (mode != 1) {
                                caught = true;
                            }
                            break;
                        case 4:
                        case 6:
                            if (mode != 2) {
                                caught = true;
                            }
                            break;
                    }
                    if (caught) {
                        // Takes 10000 from the accumulator, which is about 10 meter units in
                        // normal mode, and starts the 2000 cooldown.
                        advanceClock(-10000);
                        cooldown = 2000;
                        if (screen.isFastMode()) {
                            screen.loseLife();
                        }
                    } else {
                        lives++;
                    }
                }
                idx = i;
                if (idx >= 0 && idx < 4) {
                    // Plays the follow-up frame and sets the flag. For example, a frightened ghost
                    // 1 spawns on frame 2, ends on 3 and clears the flag, so its next spawn uses
                    // frame 0.
                    switch (ghosts[idx].frameIndex) {
                        case 0:
                            ghosts[idx].start(1, 1, -1);
                            frightened[idx] = true;
                            break;
                        case 2:
                            ghosts[idx].start(3, 1, -1);
                            frightened[idx] = false;
                            break;
                        case 4:
                            ghosts[idx].start(5, 1, -1);
                            frightened[idx] = true;
                            break;
                        case 6:
                            ghosts[idx].start(7, 1, -1);
                            frightened[idx] = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Sets up the round once after loading or restart: 1000 is added to the first spawn wait,
        // another 1000 in fast mode, which also zeroes lives.
        if (phase == 0) {
            phase = 3;
            game.getAudio().playSound(-1);
            mode = 0;
            screen.resetMeter();
            screen.setMeterThreshold(95);
            resetSpawnTimer();
            spawnTimer += 1000;
            elapsed = 0;
            if (screen.isFastMode()) {
                lives = 0;
                screen.resetLives();
                spawnTimer += 1000;
            }
            tickAccum = 0;
        } else if (phase == 3) {
            // Play begins only when the intro queue is done.
            if (screen.isQueueDone()) {
                screen.showHint(game.formatString(51, new int[]{74, 75}), 264);
                started = true;
                phase = 4;
            }
        } else if (phase == 6) {
            return;
        }
        // Input, timers and spawns stop until play starts and after a normal-mode result.
        if (!started || phase == 5) {
            return;
        }

        // Key 4 takes priority and starts mode 1, during which keys are cleared on every update;
        // mode 2 lasts while key 8 stays pressed.
        switch (mode) {
            case 0:
                if (game.isPressed(4)) {
                    game.clearKeys();
                    setMode(1);
                } else if (game.isPressed(8)) {
                    setMode(2);
                }
                break;
            case 1:
                game.clearKeys();
                break;
            case 2:
                if (game.isPressed(4)) {
                    game.clearKeys();
                    setMode(1);
                } else if (!game.isPressed(8)) {
                    game.clearKeys();
                    setMode(0);
                }
                break;
            default:
                break;
        }
        // Normal mode: past 71000 the meter decides success. Time also feeds the meter at twice
        // delta, so a round with no catches adds about 142 units.
        if (!screen.isFastMode()) {
            elapsed += delta;
            if (elapsed > 71000) {
                if (screen.isMeterReached()) {
                    showResult(true);
                } else {
                    showResult(false);
                }
            }
            advanceClock(2 * delta);
        } else if (screen.noLivesLeft()) {
            showResult(false);
            return;
        }

        spawnTimer -= delta;
        if (spawnTimer < 0) {
            // a new ghost is only sent when none is playing or waiting to be turned around
            boolean allIdle = true;
            for (int i = 3; i >= 0; i--) {
                if (ghosts[i].playing) {
                    allIdle = false;
                } else {
                    switch (ghosts[i].frameIndex) {
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                            allIdle = false;
                            break;
                        default:
                            continue;
                    }
                }
                break;
            }
            if (allIdle) {
                resetSpawnTimer();
                // A coin flip picks ghosts 0 and 2 with frames 4 or 6, or ghosts 1 and 3 with
                // frames 0 or 2. The first non-playing ghost of the pair is used, and frightened
                // selects its variant.
                boolean vertical = game.randomInt(2) == 0;
                int slot = -1;
                if (vertical) {
                    if (!ghosts[0].playing) {
                        slot = 0;
                    } else if (!ghosts[2].playing) {
                        slot = 2;
                    }
                } else if (!ghosts[1].playing) {
                    slot = 1;
                } else if (!ghosts[3].playing) {
                    slot = 3;
                }
                if (slot != -1) {
                    int animFrame;
                    if (vertical) {
                        animFrame = frightened[slot] ? 6 : 4;
                    } else {
                        animFrame = frightened[slot] ? 2 : 0;
                    }
                    ghosts[slot].start(animFrame, 1, -1);
                }
            }
        }
        if (cooldown > 0) {
            cooldown -= delta;
            if (cooldown <= 0) {
                // Clearing toggle when the cooldown ends makes sure the shadow is visible again.
                toggle = false;
            }
        }
    }

    /**
     * Replays the round set-up on the next update.
     */
    public final void restart() {
        phase = 0;
    }
}
