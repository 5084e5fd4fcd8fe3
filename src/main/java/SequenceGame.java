// mini-game: sequence memorization
public final class SequenceGame implements GameState, Callback {

    private static final int[] blinkTargets = {2, 5, 11, 8};      // Right sprite animation per key during playback
    private static final int[] offTargets = {1, 4, 10, 7};        // Right sprite animation per key after a wrong press
    private static final int[] glowTargets = {3, 6, 12, 9};       // Right sprite animation per key after a correct press
    private static final int[] highlightTargets = {1, 3, 7, 5};   // Primary sprite animation per key after a correct press
    private static final int[] dimTargets = {2, 4, 8, 6};         // Primary sprite animation per key after a wrong press
    private static final int[] glowDurations = {8, 9, 9, 10};     // Left sprite animation per key after a correct press
    private static final int[] dimDurations = {4, 5, 5, 6};       // Left sprite animation per key after a wrong press
    /**
     * Every entry is -1, so playback and correct presses pass the same sound index a miss uses.
     */
    private static final int[] noPressTargets = {-1, -1, -1, -1}; // Sound per key

    private GameController context;
    private MiniGame view;
    private AnimationPlayer primarySprite;
    private AnimationPlayer leftSprite;
    private AnimationPlayer rightSprite;
    /**
     * 10 entries in normal mode and 1000 in fast mode, filled with values from colorValues when
     * state 0 is updated.
     */
    private int[] sequence;      // Generated pattern
    /**
     * Keys in the current round; it starts at 1 and grows by one after each fully correct round.
     */
    private int sequenceLength;
    /**
     * Index in sequence of the key the player must press next; during playback it still holds its
     * last value and sets the playback pace.
     */
    private int roundIndex;
    private int[] colorValues;   // Available key IDs
    private int pressedColor;    // Last pressed key
    private int sequenceIndex;   // Current position in sequence
    private int state;           // Current phase
    private int elapsed;         // Timer accumulator
    private int score;           // Meter threshold
    private int totalTime;       // Meter maximum
    /**
     * Outcome of the last press, read by states 7 and 8.
     */
    private boolean pressedCorrect;

    /**
     * Plays the correct or wrong reaction for a key value and enters state 7, which waits for the
     * primary animation; a value not in colorValues does nothing and leaves the state unchanged.
     */
    private final void showFeedback(int value, boolean correct) {
        int idx;
        // Map value to index and update sprites accordingly
        if ((idx = indexOfColor(value)) >= 0) {
            // The left sprite is mirrored for keys at indices 0 and 3 and unmirrored for 1 and 2.
            if (idx == 0) {
                leftSprite.flipped = true;
            } else if (idx == 1) {
                leftSprite.flipped = false;
            } else if (idx == 2) {
                leftSprite.flipped = false;
            } else if (idx == 3) {
                leftSprite.flipped = true;
            }

            if (correct) {
                primarySprite.start(highlightTargets[idx], 1, -1);
                rightSprite.startLooped(glowTargets[idx], 1, 0, 1);
                leftSprite.start(glowDurations[idx], 1, 0);
                playSound(noPressTargets[idx]);
            } else {
                primarySprite.start(dimTargets[idx], 1, -1);
                rightSprite.startLooped(offTargets[idx], 1, 0, 1);
                leftSprite.start(dimDurations[idx], 1, 0);
                playSound(-1);
            }
            state = 7;
        }
    }

    private final void playSound(int index) {
        // Stop current sound and play specified
        SoundManager.stopSound();
        this.context.getAudio().playSound(index);
    }

    private final void startInput() {
        resetTimers();
        state = 6;
    }

    /**
     * Scans from the end and falls through to -1 when value is absent; callers check for this
     * before indexing the per-key tables.
     */
    private final int indexOfColor(int value) {
        // Find the index of value in colorValues
        int i = colorValues.length - 1;
        while (i >= 0) {
            if (colorValues[i] == value) {
                break;
            }
            i--;
        }
        return i;
    }

    /**
     * Clearing pressedColor also makes state 6 wait for a fresh press.
     */
    private final void resetTimers() {
        elapsed = 0;
        pressedColor = 0;
    }

    /**
     * In fast mode the result always goes to state 10 with the reached length, and b is ignored;
     * in normal mode the state is 9 and b picks between the dialog and the warning.
     */
    private final void showResult(boolean b) {
        context.clearKeys();
        if (view.isFastMode()) {
            state = 10;
            view.showResult(context.getString(27), sequenceLength);
        } else {
            state = 9;
            if (b) {
                view.showDialogWithIcon(context.getString(27), context.formatString(114, new int[]{71}), 2);
            } else {
                view.showWarning(context.getString(27), context.formatString(119, new int[]{71}));
            }
        }
    }

    /**
     * sequenceIndex starts at -1 because state 5 increments it before reading, so the first key
     * shown is sequence[0], one interval after playback starts.
     */
    private final void startPlayback() {
        resetTimers();
        sequenceIndex = -1;
        state = 5;
    }

    public SequenceGame(GameController gb, MiniGame mainGame) {
        context = gb;
        view = mainGame;
    }

    // Event handlers

    public final void enter() {
        state = 1;
        context.showDelayedMessage(27);
        context.setMessageCallback(this);
    }

    public final void exit() {
        state = 2;
        context.showDefaultMessage();
        context.setMessageCallback(this);
    }

    /**
     * In state 1, keyframes 1, 2, 3, 6 and 9 load; keyframe 1 must come first because 2 and 3
     * align to primarySprite, and keyframe 9 hands over to update through state 0. In state 2,
     * keyframes 2 to 6 release, with primarySprite last.
     */
    public final void loadStep(int keyframe) {
        switch (keyframe) {
            case 1:
                if (state == 1) {
                    primarySprite = this.context.resources.loadAnimation(20);
                    return;
                }
                break;
            case 2:
                if (state == 1) {
                    leftSprite = this.context.resources.loadAnimation(14);
                    leftSprite.alignTo(primarySprite, 5009);
                    leftSprite.start(0, -1, -1);
                    return;
                }
                if (state == 2) {
                    colorValues = null;
                    sequence = null;
                    return;
                }
                break;
            case 3:
                if (state == 1) {
                    rightSprite = this.context.resources.loadAnimation(24);
                    rightSprite.alignTo(primarySprite, 5043);
                    rightSprite.start(0, -1, -1);
                    return;
                }
                if (state == 2) {
                    view.releaseMeter();
                    return;
                }
                break;
            case 4:
                if (state == 2) {
                    rightSprite.reset();
                    rightSprite = null;
                    return;
                }
                break;
            case 5:
                if (state == 2) {
                    leftSprite.reset();
                    leftSprite = null;
                    return;
                }
                break;
            case 6:
                if (state == 1) {
                    sequence = new int[10];
                    GameCore.fillInts(sequence, 0);
                    colorValues = new int[]{1, 2, 4, 8};
                    score = 0;
                    totalTime = 0;
                    view.initMeter();
                    view.resetMeter();
                    // 1500 per press over every round length below 10
                    int i = 0;
                    while (i < 10) {
                        int lim = 0;
                        while (lim < i) {
                            totalTime += 1500;
                            lim++;
                        }
                        i++;
                    }
                    // totalTime is 1500 × (0 + 1 + … + 9) = 67500, so the threshold is 70 × 67500
                    // / 100 = 47250.
                    score += 70 * totalTime / 100;
                    view.setMeterMax(totalTime);
                    view.setMeterThreshold(score);
                    return;
                }
                if (state == 2) {
                    primarySprite.reset();
                    primarySprite = null;
                    return;
                }
                break;
            case 9:
                if (state == 1) {
                    state = 0;
                }
                return;
            default:
                return;
        }
    }

    public final void loadingDone() {
        if (state == 2) {
            view.runAction();
            return;
        }
        view.showPauseKey();
    }

    public final void draw(GraphicsContext g) {
        int[] p;
        primarySprite.draw(g);
        rightSprite.draw(g);
        leftSprite.draw(g);

        // During input a ring counts down the 1500 ms answer window: a dark disc, then an arc from
        // 90 degrees whose negative sweep grows with elapsed, e.g. elapsed 750 gives -180, half
        // the circle.
        if (state == 6) {
            g.setColor(0);
            g.fillArcShape(18, 198, 44, 44, 0, 360);
            g.setColor(11145489);

            int arcVary1 = -(360 * elapsed) / 1500;
            g.fillArcShape(20, 200, 40, 40, 90, arcVary1);
        }

        // Normal mode shows only the meter; fast mode shows the current length as the score, label
        // 98 and, on a record, label 116 one text line lower.
        if (!view.isFastMode()) {
            p = view.getLivesPos();
            view.drawMeter(g, p[0], p[1]);
            return;
        }

        p = view.getPointsPos();
        view.drawNumber(g, p[0], p[1], sequenceLength);

        p = view.getTimerPos();
        context.font.drawString(g, context.getString(98), p[0], p[1], 20);

        if (view.isNewRecord(sequenceLength)) {
            context.font.drawString(g, context.getString(116), p[0], p[1] + context.font.getMetric(0, 3) + 2, 20);
        }
    }

    public final void update(int delta) {
        // State 0 builds a new sequence, resets the meter, lives and sprites, queues the intro
        // messages in normal mode and moves to state 3.
        if (state == 0) {
            playSound(-1);

            if (!view.isFastMode()) {
                sequence = new int[10];
            } else {
                sequence = new int[1000];
            }

            GameCore.fillInts(sequence, 0);
            int lastIndex = -1;
            int repeatCount = 1;
            int[] freq = new int[colorValues.length];
            GameCore.clearInts(freq);

            // Random keys; a key lagging more than 2 behind the most frequent one is taken first
            for (int k = 0; k < sequence.length; k++) {
                int[] f = freq;
                int max = 0;
                for (int j = 1; j < f.length; j++) {
                    if (f[j] > f[max]) {
                        max = j;
                    }
                }

                // Example: counts {5, 2, 4, 3} give max 0 and force index 1, the first key that
                // trails by 3.
                int min = -1;
                for (int j = 0; j < f.length; j++) {
                    if (f[max] - f[j] > 2) {
                        min = j;
                        break;
                    }
                }

                // Otherwise the pick is random, but after two equal keys in a row (repeatCount 0)
                // it is rerolled until it differs, so a random pick never makes three in a row.
                if (min < 0) {
                    if (repeatCount == 1) {
                        min = context.randomInt(colorValues.length);
                    } else {
                        do {
                            min = context.randomInt(colorValues.length);
                        } while (min == lastIndex);
                    }
                }

                sequence[k] = colorValues[min];
                freq[min]++;
                repeatCount = (lastIndex != min) ? 1 : 0;
                lastIndex = min;
            }

            sequenceLength = 1;
            view.resetMeter();
            view.drainQueue();
            if (!view.isFastMode()) {
                view.pushQueue(59);
                view.pushQueue(60);
            }
            leftSprite.start(0, -1, -1);
            view.resetLives();
            rightSprite.start(0, -1, -1);

            // Centres the primary sprite on its point 5033.
            int[] point = primarySprite.getPoint(5033, true);
            if (point != null) {
                primarySprite.offsetX = this.context.getHalfWidth() - point[0];
                primarySprite.offsetY = this.context.getHalfHeight() - point[1];
            }

            view.setHints(2, 0);
            view.showQueue();
            state = 3;
            return;
        }

        // The hint display switches once the intro queue reaches message 60.
        if (state == 3 && view.peekQueue() == 60) {
            view.setHints(7, 0);
        }

        primarySprite.update(delta);
        rightSprite.update(delta);
        rightSprite.alignTo(primarySprite, 5043);
        leftSprite.update(delta);
        leftSprite.alignTo(primarySprite, 5009);

        if (state == 3) {
            if (view.isQueueDone()) {
                view.showHint(context.formatString(58, new int[]{74, 72, 75, 73}), 266);
                startPlayback();
                return;
            }
            return;
        }

        // Playback shows one key per interval of 1000 minus vary ms. In normal mode vary is 20 per
        // key of the round just finished, e.g. 940 ms after a 3-key round; fast mode uses a fixed
        // 820 ms. Once every key has been shown, input starts at roundIndex 0.
        if (state == 5) {
            elapsed += delta;
            int vary;
            if (!view.isFastMode()) {
                vary = roundIndex * 20;
            } else {
                vary = 180;
            }
            if (elapsed > 1000 - vary) {
                resetTimers();
                sequenceIndex++;
                if (sequenceIndex >= sequenceLength) {
                    startInput();
                    roundIndex = 0;
                    pressedCorrect = false;
                    return;
                }

                int currentVal = sequence[sequenceIndex];
                int idx;
                if ((idx = indexOfColor(currentVal)) >= 0) {
                    playSound(noPressTargets[idx]);
                    rightSprite.start(blinkTargets[idx], 1, 0);
                }
                return;
            }
            return;
        }

        // Keys are checked from the last index down, so with several held the lowest index wins;
        // clearing keys stops a held key from counting again.
        if (state == 6) {
            for (int i = colorValues.length - 1; i >= 0; i--) {
                if (context.isPressed(colorValues[i])) {
                    pressedColor = colorValues[i];
                    context.clearKeys();
                }
            }
            if (pressedColor != 0) {
                pressedCorrect = pressedColor == sequence[roundIndex];
                // Remaining answer time is added to the meter for a correct press in normal mode,
                // e.g. a press after 400 ms adds 1100.
                int timeLeft = 1500 - elapsed;
                resetTimers();
                if (!pressedCorrect) {
                    showFeedback(sequence[roundIndex], false);
                    return;
                }
                showFeedback(sequence[roundIndex], true);
                if (!view.isFastMode()) {
                    view.addMeter(timeLeft);
                    return;
                }
                return;
            }
            // No press within 1500 ms counts as a miss on the expected key.
            elapsed += delta;
            if (elapsed > 1500) {
                showFeedback(sequence[roundIndex], false);
                resetTimers();
                return;
            }
            return;
        }

        // State 7 waits for the feedback animation. A correct press moves to state 8; a miss
        // replays the sequence from its start and costs meter in normal mode or a life in fast
        // mode.
        if (state == 7) {
            if (primarySprite.playing) {
                return;
            }
            primarySprite.start(0, 1, -1);
            if (pressedCorrect) {
                context.clearKeys();
                state = 8;
                return;
            }
            if (state != 7) {
                showFeedback(sequence[roundIndex], false);
            } else {
                startPlayback();
            }
            if (!view.isFastMode()) {
                // Removes 1500 per key not yet entered, e.g. a miss at roundIndex 2 of a 5-key
                // round removes 4500.
                view.subMeter(1500 * (sequenceLength - roundIndex));
                return;
            }
            view.loseLife();
            if (view.noLivesLeft()) {
                showResult(false);
                return;
            }
            return;
        }

        // State 8 advances roundIndex. A correct press short of the round's end stays in state 8
        // with pressedCorrect cleared, so the next update reaches startInput for the following
        // key; finishing the round adds one key and replays the sequence.
        if (state == 8) {
            if (!pressedCorrect) {
                startInput();
                return;
            }
            pressedCorrect = false;
            roundIndex++;
            if (roundIndex >= sequenceLength) {
                sequenceLength++;
                // In normal mode the game ends when the length reaches 10: animation 13 plays in
                // state 11, and showResult runs when it stops, passing whether the meter threshold
                // was reached. Fast mode caps the length at sequence.length - 1.
                if (sequenceLength >= sequence.length) {
                    if (!view.isFastMode()) {
                        rightSprite.start(13, 1, -1);
                        state = 11;
                        return;
                    }
                    sequenceLength = sequence.length - 1;
                    return;
                }
                startPlayback();
                return;
            }
            return;
        }

        // States 9 and 10 wait on the result screen; only state 11 acts here.
        if (state != 9 && state != 10 && state == 11 && !rightSprite.playing) {
            showResult(view.isMeterReached());
        }
    }

    /**
     * State 0 makes the next update generate a new sequence and start again from length 1.
     */
    public final void restart() {
        state = 0;
    }
}
