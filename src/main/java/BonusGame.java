/**
 * Runs a reaction mini-game: after a countdown the right sprite reveals one of three choices, and
 * the player must be holding the matching key when the reveal animation ends. loadStep builds the
 * three sprites in state 1, primary first because the side sprites align to its points, and
 * releases them in state 2; update then moves through states 0, 3 and 4 to play. The right
 * sprite's int buffer holds phase, chosen index and countdown in milliseconds, while the left
 * sprite's holds hand state, held choice and the target to show on a miss. The timer field counts
 * consecutive matches, is drawn as the score, and ends the game once it passes 10.
 */
public final class BonusGame implements GameState, Callback {

    /**
     * Indexed by rightSprite.buffer[1] (0 to 2) in setPhase; the endings of animations 8 and 6 are
     * chained onward in update.
     */
    private static final int[] hintTargets = {            // Right sprite animation per choice
        3, 8, 6
    };
    /**
     * Indexed by the held choice: 0 for key code 8, 1 for 16 and 2 for 4.
     */
    private static final int[] hintIndices = {            // Left sprite animation per pressed key
        3, 2, 1
    };
    private static final int[] onDurations = {            // Left sprite animation on a match
        10, 9, 8
    };
    private static final int[] offDurations = {           // Left sprite animation on a miss
        6, 5, 4
    };

    private GameController context;
    private MiniGame view;
    private AnimationPlayer primarySprite;
    private AnimationPlayer leftSprite;
    private AnimationPlayer rightSprite;
    /**
     * 1 while loading, 2 while unloading, 0 to start, 3 during the intro queue, 4 during play and
     * 7 once finished.
     */
    private int state;
    private int timer;
    private boolean finished;

    public BonusGame(GameController gb, MiniGame mainGame) {
        context = gb;
        view = mainGame;
    }

    // Event handlers
    public final void enter() {
        state = 1;
        context.showDelayedMessage(29);
        context.setMessageCallback(this);
    }

    public final void exit() {
        state = 2;
        context.showDefaultMessage();
        context.setMessageCallback(this);
    }

    public final void draw(GraphicsContext g) {
        primarySprite.draw(g);
        leftSprite.draw(g);
        rightSprite.draw(g);

        int[] p = view.getPointsPos();
        view.drawNumber(g, p[0], p[1], timer);

        p = view.getTimerPos();
        context.font.drawString(g, context.getString(100), p[0], p[1], 20);
    }

    public final void update(int delta) {
        int i;

        primarySprite.update(delta);

        leftSprite.update(delta);
        leftSprite.alignTo(primarySprite, 5009);

        rightSprite.update(delta);
        rightSprite.alignTo(primarySprite, 5034);

        // While the right sprite is stopped, finished reveals are chained onward: 6 goes to 7 and
        // 8 goes to 9, each putting the primary sprite on frameIndex 2, which setPhase needs for
        // choice 0 and for warning flashes; warning animation 10 returns to 2 with the primary on
        // 3.
        if (!rightSprite.playing) {
            if (rightSprite.frameIndex == 6) {
                rightSprite.start(7, 1, -1);
                primarySprite.start(2, 1, -1);
            } else if (rightSprite.frameIndex == 8) {
                rightSprite.start(9, 1, -1);
                primarySprite.start(2, 1, -1);
            } else if (rightSprite.frameIndex == 10) {
                rightSprite.start(2, 1, -1);
                primarySprite.start(3, 1, -1);
            } else {
                // Phase 1 means a reveal just ended, so the key held at this update, stored in
                // leftSprite.buffer[1] by the input code below, is compared with the revealed
                // index. A held choice of -1 never equals a target from 0 to 2, so holding nothing
                // counts as a miss.
                if (rightSprite.buffer[0] == 1) {
                    rightSprite.start(0, 1, -1);
                    // compare the player's choice with the shown one
                    int choice = leftSprite.buffer[1];
                    int target = rightSprite.buffer[1];
                    if (choice == target) {
                        timer++;
                        leftSprite.buffer[1] = choice;
                        setHandState(1);
                        context.getAudio().playSound(-1);
                        setPhase(2);
                    } else {
                        // A miss resets the streak and stores the target, so setHandState(2) plays
                        // the miss pose for the revealed choice rather than the pressed one.
                        timer = 0;
                        leftSprite.buffer[2] = target;
                        setHandState(2);
                        context.getAudio().playSound(-1);
                        flashWarning();
                        setPhase(2);
                        // Overrides the countdown setPhase(2) just wrote, so after a miss the next
                        // reveal waits 3000 ms.
                        rightSprite.buffer[2] = 3000;
                    }
                }
            } 
        }

        // On the update that pushes timer past 10, finished is set below; the keys are cleared and
        // the info message shown from the following update on.
        if (finished) {
            context.clearKeys();
            state = 7;
            view.showInfo(context.getString(29), context.formatString(112, new int[]{71}));
            return;
        }
        if (timer > 10) {
            finished = true;
            return;
        }
        if (state == 0) {
            context.getAudio().playSound(-1);
            view.showQueue();
            state = 3;
            return;
        }
        if (state == 3) {
            if (view.isQueueDone()) {
                view.showHint(context.formatString(57, new int[]{74, 71, 75}), 267);
                state = 4;
                return;
            }
        } else if (state == 4) {
            // A match (1) or miss (2) pose returns to idle once its animation ends; during a miss,
            // held keys are also cleared so input is ignored until then.
            i = leftSprite.buffer[0];
            if (i == 1) {
                if (!leftSprite.playing) {
                    setHandState(0);
                }
            } else if (i == 2) {
                context.clearKeys();
                if (!leftSprite.playing) {
                    setHandState(0);
                }
            } 

            // Phase changes wait while the primary sprite plays. Phase 0 subtracts delta from the
            // countdown and reveals at zero, e.g. 500 ms left with delta 40 takes 13 updates.
            // Phase 2 drops to phase 0 once the right sprite stops.
            int j = rightSprite.buffer[0];
            if (!primarySprite.playing) {
                if (j == 0) {
                    int temp = rightSprite.buffer[2];
                    temp -= delta;
                    rightSprite.buffer[2] = temp;
                    if (temp <= 0) {
                        setPhase(1);
                    }
                } else if (j == 1) {
                    if (rightSprite.frameIndex == 0) {
                        setPhase(2);
                    }
                } else if (j == 2 && !rightSprite.playing) {
                    setPhase(0);
                } 
            }

            // Input is read only outside the miss pose. The first held key among codes 8, 16 and 4
            // gives choice 0, 1 or 2, and the result, -1 when none is held, is rewritten on each
            // update, so only the key held at reveal time counts.
            if (leftSprite.buffer[0] != 2) {
                i = -1;
                if (context.isPressed(8)) {
                    i = 0;
                } else if (context.isPressed(16)) {
                    i = 1;
                } else if (context.isPressed(4)) {
                    i = 2;
                }

                leftSprite.buffer[1] = i;
                if (i != -1) {
                    j = hintIndices[i];
                    // The pose is not restarted during the match animation or when it is already
                    // showing, so holding a key does not restart it on every update.
                    if (leftSprite.buffer[0] != 1) {
                        if (leftSprite.frameIndex != j) {
                            leftSprite.start(j, 1, -1);
                        }
                    }
                } else if (!leftSprite.playing) {
                    leftSprite.start(0, -1, -1);
                }
            }
            return;
        }
    }

    public final void restart() {
    }

    /**
     * In state 1, keyframes 1 to 5 build the game in order, and 2 and 3 need primarySprite from
     * keyframe 1 for alignTo; in state 2, keyframes 2 to 4 release the sprites.
     */
    public final void loadStep(int keyframe) {
        int[] p;

        if (state == 1) {
            if (keyframe == 1) {
                primarySprite = this.context.resources.loadAnimation(21);
                primarySprite.start(0, -1, -1);
                // Moves the primary sprite so its point 5033 sits at the screen centre.
                p = this.primarySprite.getPoint(5033, true);
                if (p != null) {
                    primarySprite.offsetX = this.context.getHalfWidth() - p[0];
                    primarySprite.offsetY = this.context.getHalfHeight() - p[1];
                }
                return;
            } else if (keyframe == 2) {
                leftSprite = this.context.resources.loadAnimation(14);
                leftSprite.buffer = new int[3];
                leftSprite.alignTo(primarySprite, 5009);
                return;
            } else if (keyframe == 3) {
            this.rightSprite = this.context.resources.loadAnimation(22);
            this.rightSprite.buffer = new int[3];
            this.rightSprite.alignTo(primarySprite, 5034);
                return;
            } else if (keyframe == 4) {
                view.setHints(2, 0);
                view.drainQueue();
                view.pushQueue(54);
                view.pushQueue(55);
                view.pushQueue(56);
                return;
            } else if (keyframe == 5) {
                primarySprite.startLooped(0, 1, 1, 1);
                
                leftSprite.start(0, -1, -1);
                leftSprite.buffer[0] = 0;
                leftSprite.buffer[1] = -1;
                leftSprite.buffer[2] = -1;
                
                rightSprite.start(0, -1, -1);
                // setPhase(2) draws the first choice and countdown; the phase is then forced to 0
                // so play begins by counting that countdown down.
                setPhase(2);
                rightSprite.buffer[0] = 0;
                state = 0;
                return;
            } 
        } else if (state == 2) {
            if (keyframe != 0 && keyframe != 1) {
                if (keyframe == 2) {
                rightSprite.reset();
                    rightSprite = null;
                    return;
                } else if (keyframe == 3) {
                    leftSprite.reset();
                    leftSprite = null;
                    return;
                } else if (keyframe == 4) {
                    primarySprite.reset();
                    primarySprite = null;
                    return;
                } 
            } 
        }
    }

    public final void loadingDone() {
        if (state == 2) {
            view.runAction();
            return;
        }
        view.showPauseKey();
    }

    /**
     * Stores the hand state and plays its pose: state 1 indexes onDurations by the held choice and
     * state 2 indexes offDurations by the stored target, so the matching buffer slot must hold 0
     * to 2 before the call.
     */
    private final void setHandState(int value) {
        leftSprite.buffer[0] = value;
        if (value == 0)  {
            leftSprite.start(0, -1, -1);
        } else if (value == 1) {
            int i = leftSprite.buffer[1];
            leftSprite.start(onDurations[i], 1, -1);
        } else if (value == 2) {
            int i = leftSprite.buffer[2];
            leftSprite.start(offDurations[i], 1, -1);
        } 
    }

    /**
     * Phase 0 starts the idle animation and draws a new 400 to 1500 ms countdown only when the
     * stored one is not positive, so a countdown left by phase 2 is kept. Phase 1 plays the reveal
     * for the stored choice.
     */
    private final void setPhase(int value) {
        rightSprite.buffer[0] = value;
        int choice;
        if (value == 0) {
            rightSprite.start(0, -1, -1);
            int delay = context.randomRange(400, 1500);
            if (rightSprite.buffer[2] <= 0) rightSprite.buffer[2] = delay;
            return;
        } else if (value == 1) {
            choice = rightSprite.buffer[1];
            rightSprite.start(hintTargets[choice], 1, -1);
            return;
        } else if (value == 2) {
            // Choice 0 needs the primary sprite on frameIndex 2, a previous choice other than 0,
            // the right sprite not on warning animation 10, and r below 33; otherwise r below 50
            // gives 1 and anything else gives 2. For example, r = 20 after a choice of 1 gives 0,
            // while r = 40 gives 1.
            int r = context.randomInt(100);
            int colorIndex = rightSprite.buffer[1];
            int vary = 0;
            if (primarySprite.frameIndex == 2) {
                if (colorIndex == 0 || r >= 33 || rightSprite.frameIndex == 10) {
                    flashWarning();
                    if (r < 50) {
                        choice = 1;
                    } else {
                        choice = 2;
                    }
                } else {
                    choice = 0;
                }
            } else if (r < 50) {
                choice = 1;
            } else {
                choice = 2;
            }

            // Choice 0 gets a fixed 200 ms countdown and the others a random 400 to 1500 ms,
            // followed by a warning flash.
            if (choice != 0) {
                vary = context.randomRange(400, 1500);
            } else {
                vary = 200;
            }
            rightSprite.buffer[2] = vary;
            rightSprite.buffer[1] = choice;
            if (choice != 0) {
                flashWarning();
            }
        }
    }

    /**
     * The warning animation plays only while the primary sprite is on frameIndex 2; update handles
     * its end.
     */
    private final void flashWarning() {
        if (primarySprite.frameIndex == 2) {
            rightSprite.start(10, 1, -1);
        }
    }
}
