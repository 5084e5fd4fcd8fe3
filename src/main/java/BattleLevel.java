/**
 * Runs a dodging mini-game in which objects launched from the indicator slide left through two
 * lanes of three slots each. Player input switches the turret's animation, and an overlap between
 * the turret and an object costs progress, or a life in fast mode. Loading and unloading are split
 * into numbered loadStep events, with phase telling which one is in progress. During play, phase
 * moves through 0, 4 and 6, and ends in 7 or 8 once showResult fires. The cooldown and gracePeriod
 * timers pace launches and post-hit invulnerability, while pickLane and the indicator's finished
 * animation together decide where each object appears.
 */
public final class BattleLevel implements GameState, Callback {
    private GameController         game;
    private MiniGame         screen;
    /**
     * Turret input mode: 0 idle, 1 a one-shot animation started by key 4, 2 held while key 8 stays
     * down.
     */
    private int           direction;
    private boolean       started;
    /**
     * 1 while loading, 2 while unloading, 0 when ready, 4 while the intro queue plays, 6 during
     * play, and 7 or 8 after the normal or fast-mode result.
     */
    private int           phase;
    /**
     * Counts consecutive repeated rolls in pickLane; the third repeat in a row forces a re-roll.
     */
    private int           idleCount;
    private AnimationPlayer        bird;
    private AnimationPlayer        turret;
    private AnimationPlayer        indicator;
    private AnimationPlayer[]      upperSlots;
    private AnimationPlayer[]      lowerSlots;
    private int[]         slotLanes;
    /**
     * 1 sends the next object into lowerSlots; any other value sends it into upperSlots.
     */
    private int           lane;
    /**
     * Countdown to the next launch decision; it only ticks while the indicator sits on frameIndex
     * 0.
     */
    private int           cooldown;
    /**
     * Previous pickLane roll, or -1 before the first one.
     */
    private int           lastRoll;
    /**
     * Objects that slid past -100 without hitting. Normal mode wins at 20 and a hit resets it;
     * fast mode shows it as the score.
     */
    private int           hits;
    /**
     * Thousandths of movement carried between updates so that slow movement is not lost to integer
     * division; slotOffsetB does the same for lowerSlots.
     */
    private int[]         slotOffsetA;
    private int[]         slotOffsetB;
    /**
     * Invulnerability countdown after a hit. It is -1 before the first hit, and positive while
     * collisions are skipped and the turret blinks.
     */
    private int           gracePeriod;
    /**
     * Blink flag flipped on each draw during gracePeriod; while it is true the turret is not
     * drawn.
     */
    private boolean       boosted;

    public BattleLevel(GameController game, MiniGame screen) {
        this.game = game;
        this.screen = screen;
    }

    /**
     * Switches to loading and registers this object as the message callback; loadStep acts on the
     * numbered events while phase is 1.
     */
    public final void enter() {
        phase = 1;
        game.showDelayedMessage(24);
        game.setMessageCallback(this);
    }

    public final void exit() {
        phase = 2;
        game.showDefaultMessage();
        game.setMessageCallback(this);
    }
    /**
     * Each event number builds (phase 1) or frees (phase 2) one piece. Later build events depend
     * on earlier ones: the turret and indicator align to the bird from event 1, and event 9 uses
     * all of them.
     */
    public final void loadStep(int event) {
        if (phase == 1) {
            if (event == 0) {
                return;
            }
            if (event == 1) {
                bird = game.resources.loadAnimation(17);
                bird.start(0, 1, -1);
                int[] point;
                // Places the bird so that its anchor point lands at the screen centre; if the
                // point is missing, the offsets keep their defaults.
                if ((point = bird.getPoint(5033, true)) != null) {
                    bird.offsetX = game.getHalfWidth() - point[0];
                    bird.offsetY = game.getHalfHeight() - point[1];
                }
            } else if (event == 2) {
                turret = game.resources.loadAnimation(12);
                turret.start(0, -1, -1);
                turret.alignTo(bird, 5009);
            } else if (event == 3) {
                indicator = game.resources.loadAnimation(22);
                indicator.start(0, -1, -1);
                indicator.alignTo(bird, 5034);
            } else if (event == 4) {
                upperSlots = new AnimationPlayer[3];
                for (int i = 2; i >= 0; i--) {
                    upperSlots[i] = game.resources.loadAnimation(23);
                    upperSlots[i].start(0, -1, -1);
                    // -200 is below the -100 inactive threshold, so a new slot is neither moved,
                    // drawn nor collided until it is launched.
                    upperSlots[i].offsetX = -200;
                }
            } else if (event == 5) {
                lowerSlots = new AnimationPlayer[3];
                for (int i = 2; i >= 0; i--) {
                    lowerSlots[i] = game.resources.loadAnimation(7);
                    lowerSlots[i].start(0, -1, -1);
                    lowerSlots[i].offsetX = -200;
                }
            } else if (event == 6) {
                slotLanes = new int[3];
            } else if (event == 7) {
                slotOffsetA = new int[3];
                GameCore.clearInts(slotOffsetA);
                slotOffsetB = new int[3];
                GameCore.clearInts(slotOffsetB);
            } else if (event == 8) {
                screen.setHints(2, 0);
                hits = 0;
                direction = 0;
                started = false;
            } else if (event == 9) {
                // resetCooldown only fills a cooldown that is not positive, and 1000 is then added
                // as an opening delay; for example, a roll of 15 gives 1015.
                started = true;
                resetCooldown();
                cooldown += 1000;
                bird.start(2, 1, -1);
                indicator.start(1, 1, -1);
                screen.drainQueue();
                // Fast mode skips the intro messages and leaves the queue drained.
                if (!screen.isFastMode()) {
                    screen.pushQueue(49);
                    screen.pushQueue(50);
                }
                // -1 means no hit yet: the turret is always drawn and collisions are checked.
                gracePeriod = -1;
                lastRoll = -1;
                phase = 0;
            }
            return;
        }
        // Frees pieces in roughly reverse order of creation, resetting each animation before
        // dropping its reference.
        if (phase == 2 && event != 0) {
            if (event == 1) {
                return;
            }
            if (event == 2) {
                slotOffsetA = null;
                slotOffsetB = null;
                return;
            }
            if (event == 3) {
                slotLanes = null;
                return;
            }
            if (event == 4) {
                for (int i = 2; i >= 0; i--) {
                    lowerSlots[i].reset();
                    lowerSlots[i] = null;
                }
                lowerSlots = null;
                return;
            }
            if (event == 5) {
                for (int i = 2; i >= 0; i--) {
                    upperSlots[i].reset();
                    upperSlots[i] = null;
                }
                upperSlots = null;
                return;
            }
            if (event == 6) {
                indicator.reset();
                indicator = null;
                return;
            }
            if (event == 7) {
                turret.reset();
                turret = null;
                return;
            }
            if (event == 8) {
                bird.reset();
                bird = null;
            }
        }
    }
    public final void loadingDone() {
        // Phase 2 means unloading just finished, so the screen's pending action runs; otherwise
        // loading finished and the pause key is shown.
        if (phase != 1 && phase == 2) {
            screen.runAction();
            return;
        }
        screen.showPauseKey();
    }
    public final void draw(GraphicsContext g) {
        bird.draw(g);
        indicator.draw(g);
        // Upper slots left of the turret are drawn first so the turret covers them; those at or
        // right of it are drawn afterwards, on top.
        for (int i = 2; i >= 0; i--) {
            if (upperSlots[i].offsetX > -100 && !isOpen(upperSlots[i].offsetX)) {
                upperSlots[i].draw(g);
            }
        }
        // While gracePeriod is positive, the turret is skipped on alternate draws, which makes it
        // blink.
        if (gracePeriod < 0 || !boosted) {
            turret.draw(g);
        }
        if (gracePeriod > 0) {
            boosted = !boosted;
        }
        for (int i = 2; i >= 0; i--) {
            if (upperSlots[i].offsetX > -100 && isOpen(upperSlots[i].offsetX)) {
                upperSlots[i].draw(g);
            }
            if (lowerSlots[i].offsetX > -100) {
                lowerSlots[i].draw(g);
            }
        }
        int[] pos = screen.getPointsPos();
        // Fast mode shows hits plus a record note; normal mode shows how many of 20 remain, e.g. 7
        // hits shows 13.
        if (screen.isFastMode()) {
            screen.drawNumber(g, pos[0], pos[1], hits);
            int[] timer = screen.getTimerPos();
            game.font.drawString(g, game.getString(100), timer[0], timer[1], 20);
            if (screen.isNewRecord(hits)) {
                game.font.drawString(g, game.getString(116), timer[0], timer[1] + game.font.getMetric(0, 3) + 2, 20);
            }
        } else {
            screen.drawNumber(g, pos[0], pos[1], 20 - hits);
            int[] timer = screen.getTimerPos();
            game.font.drawString(g, game.getString(98), timer[0], timer[1], 20);
        }
    }

    /**
     * Restarts the turret animation only when the mode actually changes and ignores out-of-range
     * values, so holding a state does not restart the animation every frame.
     */
    private final void setMode(int mode) {
        if (mode < 0 || mode > 2) {
            return;
        }
        if (direction != mode) {
            direction = mode;
            if (direction == 2) {
                turret.start(2, 1, -1);
            } else if (direction == 1) {
                turret.start(1, 1, -1);
            } else if (direction == 0) {
                turret.start(0, -1, -1);
            }
        }
    }

    public final void update(int delta) {
        // On the first update after loading, starts the audio, clears the repeat counter, shows
        // the intro queue and waits in phase 4.
        if (phase == 0) {
            game.getAudio().playSound(-1);
            idleCount = 0;
            screen.showQueue();
            phase = 4;
            return;
        }
        if (!started) {
            return;
        }

        if (game == null) {
            return;
        }

        if (phase == 7) {
            return;
        }
        if (phase == 8) {
            return;
        }
        for (int i = 2; i >= 0; i--) {
            if (upperSlots[i].offsetX > -100) {
                // Moves the slot left by delta*85/1000 and carries the remainder. For example,
                // delta 16 with carry 700 gives 2060, so the slot moves 2 and carries 60. Crossing
                // -100 deactivates the slot and counts it as passed.
                int rem = delta * 85 + slotOffsetA[i];
                upperSlots[i].offsetX -= rem / 1000;
                if (upperSlots[i].offsetX <= -100) {
                    hits++;
                    slotOffsetA[i] = 0;
                } else {
                    slotOffsetA[i] = rem % 1000;
                }
            }
            if (lowerSlots[i].offsetX > -100) {
                int rem = delta * 85 + slotOffsetB[i];
                lowerSlots[i].offsetX -= rem / 1000;
                if (lowerSlots[i].offsetX <= -100) {
                    hits++;
                    slotOffsetB[i] = 0;
                } else {
                    slotOffsetB[i] = rem % 1000;
                }
            }
        }

        bird.update(delta);
        // The turret and indicator are realigned every update so that they follow the bird's
        // current points.
        indicator.alignTo(bird, 5034);
        indicator.update(delta);
        turret.alignTo(bird, 5009);
        turret.update(delta);

        switch (direction) {
            // Mode 1 is one-shot: once its animation stops, the turret returns to idle.
            case 1:
                if (!turret.playing) {
                    setMode(0);
                }
                break;
            default:
                break;
        }
        // The indicator's finished animation drives the launch sequence. 10 and 11 are lane
        // transitions started by pickLane and also swap the bird's animation. 1 or 2 then call
        // spawnBonus during play, 4 launches an object, and anything else returns to idle 0.
        if (!indicator.playing) {
            if (indicator.frameIndex == 10) {
                bird.start(1, 1, -1);
                indicator.start(2, 1, -1);
            } else if (indicator.frameIndex == 11) {
                bird.start(2, 1, -1);
                indicator.start(1, 1, -1);
            } else if (indicator.frameIndex == 2 || indicator.frameIndex == 1) {
                if (phase == 6) {
                    spawnBonus();
                } else {
                    indicator.start(0, -1, -1);
                }
            } else if (indicator.frameIndex == 4) {
                // Launches into the first inactive slot of the chosen lane; when all three are
                // active nothing launches, but the indicator still moves on.
                AnimationPlayer[] slots = (lane == 1) ? lowerSlots : upperSlots;
                int nextSlot = 0;
                while (nextSlot < slots.length && slots[nextSlot].offsetX > -100) {
                    nextSlot++;
                }
                if (nextSlot < 3) {
                    int[] spawn = indicator.getPoint(5044, false);
                    slots[nextSlot].offsetX = spawn[0];
                    slots[nextSlot].offsetY = spawn[1];
                    slots[nextSlot].start(0, -1, -1);
                    slotLanes[nextSlot] = lane;
                    // Refills the cooldown only if it has run out, so a cooldown set by a hit is
                    // kept.
                    resetCooldown();
                }
                indicator.start(5, 1, -1);
            } else {
                indicator.start(0, -1, -1);
            }
        }

        for (int i = 2; i >= 0; i--) {
            if (upperSlots[i].offsetX > -100) {
                upperSlots[i].update(delta);
            }
            if (lowerSlots[i].offsetX > -100) {
                lowerSlots[i].update(delta);
            }
        }

        // During the intro, animations run but input, collisions and launches are skipped; play
        // starts once the queue finishes.
        if (phase == 4) {
            if (screen.isQueueDone()) {
                screen.showHint(game.formatString(51, new int[]{74, 75}), 264);
                phase = 6;
            }
            return;
        }

        // Key 4 takes priority and starts mode 1 with the keys cleared; mode 2 lasts only while
        // key 8 stays pressed, and mode 1 ignores input.
        switch (direction) {
            case 0:
                if (game.isPressed(4)) {
                    game.clearKeys();
                    setMode(1);
                } else if (game.isPressed(8)) {
                    setMode(2);
                }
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

        boolean hitPlayer = false;
        // The first colliding slot ends the scan.
        if (gracePeriod <= 0) {
            for (int i = 2; i >= 0; i--) {
                if (checkHit(upperSlots[i])) {
                    hitPlayer = true;
                    break;
                }
                if (checkHit(lowerSlots[i])) {
                    hitPlayer = true;
                    break;
                }
            }
        }

        // A hit forces roll 1, a fixed 1000 cooldown and a 2000 grace period; fast mode costs a
        // life, while normal mode loses all progress.
        if (hitPlayer) {
            if (screen.isFastMode()) {
                screen.loseLife();
                pickLane(true);
                cooldown = 1000;
                gracePeriod = 2000;
            } else {
                hits = 0;
                pickLane(true);
                cooldown = 1000;
                gracePeriod = 2000;
            }
        }

        if (screen.isFastMode()) {
            if (screen.noLivesLeft()) {
                showResult();
            }
        } else {
            if (hits >= 20) {
                showResult();
            }
        }

        // Launch decisions wait until the indicator is idle. If pickLane repeats the previous
        // roll, no transition is needed and spawnBonus is called at once.
        if (indicator.frameIndex == 0 && cooldown > 0) {
            cooldown -= delta;
            if (cooldown <= 0) {
                boolean result = pickLane(false);
                if (!result) {
                    spawnBonus();
                }
            }
        }
        if (gracePeriod > 0) {
            gracePeriod -= delta;
            if (gracePeriod <= 0) {
                // Clearing boosted keeps the turret from staying hidden once the grace period
                // ends.
                boosted = false;
            }
        }
    }

    /**
     * Only slots right of the turret's offset are tested. An overlap of the two 6002 points sets
     * the slot to -100, which deactivates it without counting it as passed.
     */
    private final boolean checkHit(AnimationPlayer slot) {
        for (int i = 2; i >= 0; i--) {
            if (slot.offsetX > turret.offsetX) {
                boolean collide = false;
                int[] turretPt = turret.getPoint(6002, false);
                int[] target = slot.getPoint(6002, false);
                if (turretPt != null && target != null) {
                    collide = GameCore.rectsOverlap(turretPt, target);
                }
                if (collide) {
                    slot.offsetX = -100;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides draw order: true for x at or right of the turret, and everything counts as open when
     * there is no turret.
     */
    private final boolean isOpen(int x) {
        if (turret == null) {
            return true;
        }
        return x >= turret.offsetX;
    }

    /**
     * Gives roll 1 with a 40 percent chance, otherwise 0.
     */
    private final int rollRandomLane() {
        if (game.randomInt(100) < 40) {
            return 1;
        }
        return 0;
    }

    /**
     * Stops input and grace, then enters phase 8 (fast score) or phase 7 (normal info); update
     * does nothing in either phase.
     */
    private final void showResult() {
        game.clearKeys();
        gracePeriod = 0;
        if (screen.isFastMode()) {
            phase = 8;
            screen.showResult(game.getString(24), hits);
        } else {
            phase = 7;
            screen.showInfo(game.getString(24), game.formatString(109, new int[]{71}));
        }
    }

    private final void spawnBonus() {
        indicator.start(4, 1, -1);
    }

    /**
     * Leaves a running countdown alone; otherwise draws a new one from randomRange(10, 20).
     */
    private final void resetCooldown() {
        if (cooldown > 0) {
            return;
        }
        cooldown = game.randomRange(10, 20);
    }

    /**
     * Picks the next roll, starts the indicator transition towards it unless the bird already
     * shows that animation, and returns whether the roll changed.
     */
    private final boolean pickLane(boolean force) {
        int newRoll;
        if (force) {
            newRoll = 1;
        } else {
            newRoll = rollRandomLane();
            if (newRoll == lastRoll) {
                int check = game.randomInt(100);
                idleCount++;
                // A repeat is re-rolled with a 30 percent chance, but the third consecutive repeat
                // sets check to 0, so it is always re-rolled, though the re-roll may repeat again.
                if (idleCount >= 3) {
                    idleCount = 0;
                    check = 0;
                }
                if (check < 30) {
                    newRoll = rollRandomLane();
                }
            } else {
                idleCount = 0;
            }
        }

        // The very first roll is always 0, even when forced.
        if (lastRoll == -1) {
            newRoll = 0;
        }

        boolean changed = lastRoll != newRoll;
        lastRoll = newRoll;

        // Roll 1 always means lane 1, while roll 0 picks the lane with randomInt(2), so either
        // array can receive the object.
        if (newRoll == 1) {
            lane = 1;
            if (bird.frameIndex != 2) {
                indicator.start(11, 1, -1);
            }
        } else {
            lane = game.randomInt(2);
            if (bird.frameIndex != 1) {
                indicator.start(10, 1, -1);
            }
        }
        return changed;
    }

    /**
     * Only fast mode restarts: hits and lives reset, and phase 0 replays the intro on the next
     * update; objects already in flight keep moving.
     */
    public final void restart() {
        if (screen.isFastMode()) {
            phase = 0;
            hits = 0;
            screen.resetLives();
        }
    }
}
