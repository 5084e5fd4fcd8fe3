/**
 * Runs the title flow as a state machine on `state`: 1 loads saved progress, 2 asks for a language
 * if none is stored, 3 asks whether to enable music, and 4 runs the animated main menu. Inside
 * state 4, `subState` steps through loading (0), the intro animations (2 to 5), the idle menu (6),
 * forward and back menu slides (7 and 8) and a scrolling text pager (9). `setState` frees the old
 * state's objects and then builds the new one; states 2 and 4 register this object as the message
 * callback. `loadStep` fills those states one numbered step at a time and `loadingDone` finishes
 * the load. `update` moves the logic, `paint` draws the same state, and `handleAnswer` reacts to
 * prompts raised with `engine.showDialog`.
 */
public final class MenuController implements Screen, Callback
{
    private GameController             engine;
    /**
     * Holds 0 when nothing is built, or 1 to 4 as set by setState; every public method dispatches
     * on it.
     */
    private int                        state;
    private OptionMenu                 languageList;
    private OptionMenu                 soundQuestion;
    private AnimationPlayer            effectPlayer;
    /**
     * The menu that takes keys and is drawn at animation point 5026; the slides in subStates 7 and
     * 8 replace it when they end.
     */
    private OptionMenu                 currentMenu;
    /**
     * Set only by openMenu, so goBack always slides back to the menu that was current when the
     * last menu was opened.
     */
    private OptionMenu                 previousMenu;
    private OptionMenu                 pendingMenu;
    /**
     * The pager shown in subState 9; openDialog sets it and closeDialog clears it.
     */
    private TextPager                  dialog;
    /**
     * 0 while loading, 2 to 5 for the intro, 6 for the idle menu, 7 and 8 for slides, 9 for the
     * pager, and 1 while state 4 is being torn down.
     */
    private int                        subState;
    /**
     * Set by returnToMenu so that loadingDone skips the first intro animations.
     */
    private boolean                    returning;

    /**
     * Position in codeDigits of the next tap expected in the idle menu.
     */
    private int                        codeIndex = 0;
    /**
     * Key sequence that, tapped in order in subState 6, puts the embedded text into the help pager
     * and opens it.
     */
    private static final int []        codeDigits = { 4, 4, 3, 3, 3, 6 };
    /**
     * One flag per matched digit; progress is decided by codeIndex alone, and these are only set
     * or cleared alongside it.
     */
    private boolean []                 codeMatched = new boolean[codeDigits.length];

    private OptionMenu                 rootMenu;
    private OptionMenu                 storyMenu;
    private OptionMenu                 challengeMenu;
    /**
     * Which options page the root options entry leads to, either optionsMenu or languageMenu;
     * handleOption branches on it.
     */
    private OptionMenu                 optionsPage;
    private OptionMenu                 optionsMenu;
    private OptionMenu                 languageMenu;
    private TextPager                  aboutDialog;
    private TextPager                  helpDialog;

    public MenuController(GameController engine)
    {
        this.engine = engine;
    }



    /**
     * state is zeroed first so that setState finds no previous state to dispose before it enters
     * state 1.
     */
    public final void start()
    {
        state = 0;
        setState(1);
    }




    /**
     * Forgets the current state without releasing anything, so the next setState call will not
     * dispose that state's objects.
     */
    public final void clearState()
    {
        state = 0;
    }

    /**
     * If state is still 4, setState releases every menu and rebuilds them; the returning flag then
     * makes loadingDone jump straight to subState 4.
     */
    public final void returnToMenu()
    {
        returning = true;
        setState(4);
    }

    /**
     * setState(0) disposes whatever the current state owns and clears the soft keys, but builds
     * nothing.
     */
    public final void release()
    {
        setState(0);
    }

    public final void paint(GraphicsContext gc)
    {
        // Clears to white for every state, and the branches below paint over it.
        gc.fillScreen(0x00FFFFFF);

        if (state == 1) {
            gc.fillScreen(0);
            return;
        }

        if (state == 2) {
            gc.fillScreen(0);
            languageList.paint(gc, engine.getHalfWidth(), engine.getHalfHeight(), 3);
            return;
        }

        if (state == 3) {
            gc.fillScreen(0);
            soundQuestion.paint(gc, engine.getHalfWidth(), engine.getHalfHeight(), 3);
            return;
        }

        if (state != 4) {
            return;
        }
        effectPlayer.draw(gc);
        int[] pos;

        if (subState == 4) {
            // At subState 4 only the string is drawn, at point 5025; no menu is shown yet.
            pos = effectPlayer.getPoint(5025, false);
            engine.font.drawString(gc, engine.getString(84), pos[0],
                                   pos[1], 3);
            return;
        }

        if (subState == 5) {
            // During the subState 5 animation, getPoint can return null before point 5026 exists,
            // and the menu is then left out.
            if ((pos = effectPlayer.getPoint(5026, false)) != null) {
                currentMenu.paint(gc, pos[0], pos[1], 17);
                return;
            }
            return;
        }

        if (subState == 6) {
            // In the idle menu point 5026 is used without a null check, so animation 4 must supply
            // it.
            pos = effectPlayer.getPoint(5026, false);
            currentMenu.paint(gc, pos[0], pos[1], 17);
            return;
        }

        int[] pos1;

        // A back slide draws the current menu and also previousMenu at point 5028 once that point
        // appears.
        if (subState == 8) {
            pos = effectPlayer.getPoint(5026, false);
            currentMenu.paint(gc, pos[0], pos[1], 17);
            if ((pos1 = effectPlayer.getPoint(5028, false)) != null) {
                previousMenu.paint(gc, pos1[0], pos1[1], 17);
                return;
            }
            return;
        }

        // A forward slide draws pendingMenu at point 5027 over the current menu.
        if (subState == 7) {
            pos = effectPlayer.getPoint(5026, false);
            currentMenu.paint(gc, pos[0], pos[1], 17);
            if ((pos1 = effectPlayer.getPoint(5027, false)) != null) {
                pendingMenu.paint(gc, pos1[0], pos1[1], 17);
                return;
            }
            return;
        }

        if (subState != 9) {
            return;
        }
        // The pager is drawn over the animation, and no menu is painted in this subState.
        dialog.draw(gc);
    }

    public final void update(int delta)
    {
        int index;

        if (state == 1) {
            // A stored language of -1 means none has been chosen yet, so the list is shown;
            // otherwise the table is loaded and the stored language is applied again before the
            // music question.
            engine.loadProgress();
            if (engine.getLanguage() == -1) {
                setState(2);
                return;
            }
            engine.loadLanguageTable();
            engine.setLanguage(engine.getLanguage());
            setState(3);
            return;
        }

        if (state == 2) {
            languageList.handleKeys();
            // getCursorIndex stays at -1 until an item is chosen; the cursor is cleared before
            // acting, as with every menu here.
            if ((index = languageList.getCursorIndex()) != -1) {
                languageList.clearCursor();
                engine.setLanguage(index);
                engine.saveProgress();
                setState(3);
                return;
            }
            return;
        }

        if (state == 3)
        {
            this.soundQuestion.handleKeys();
            if ((index = soundQuestion.getCursorIndex()) != -1) {
                soundQuestion.clearCursor();
                // Item 0 turns music on and item 1 turns it off; any other index still moves on to
                // state 4 and leaves music unchanged.
                if (index == 0) {
                    engine.enableMusic();
                } else if (index == 1) {
                    engine.disableMusic();
                }
                setState(4);
            }
            return;
        }

        if (state != 4) {
            return;
        }
        // The background animation advances on every frame of state 4, before any subState logic
        // runs.
        effectPlayer.update(delta);

        if (subState == 2) {
            // Waits for load animation 0 to end, then starts sound 501 and intro animation 1.
            if (!effectPlayer.playing) {
                engine.clearKeys();
                engine.getAudio().playSound(501);
                effectPlayer.start(1, 1, -1);
                subState = 3;
            }
            return;
        }

        if (subState == 3) {
            // SubStates 3 to 5 each move on when their animation ends or key mask 16 is pressed,
            // which skips ahead: animation 1 leads to 2, 2 to 3, and 3 to 4.
            boolean pressed = engine.isPressed(16);
            boolean done = !effectPlayer.playing;
            if (pressed || done) {
                engine.clearKeys();
                effectPlayer.start(2, 1, -1);
                subState = 4;
            }
            return;
        }

        if (subState == 4) {
            boolean pressed = engine.isPressed(16);
            boolean done = !effectPlayer.playing;
            if (pressed || done) {
                engine.clearKeys();
                // The root menu is chosen here so that subState 5 has a menu to paint while
                // animation 3 plays.
                currentMenu = rootMenu;
                effectPlayer.start(3, 1, -1);
                subState = 5;
            }
            return;
        }

        if (subState == 5) {
            boolean pressed = engine.isPressed(16);
            boolean done = !effectPlayer.playing;
            if (pressed || done) {
                engine.clearKeys();
                effectPlayer.start(4, 1, -1);
                engine.setSoftKeys(1, 0);
                subState = 6;
            }
            return;
        }

        if (subState == 6) {
            // Sound 501 is started again whenever nothing is playing, so it repeats for as long as
            // the menu is idle.
            if (!SoundManager.isPlaying()) {
                engine.getAudio().playSound(501);
            }

            // When advanceStage returns true, prompt 120 is raised; handleAnswer then sets
            // engine.stage to 2 before any of its other checks.
            if (engine.advanceStage()) {
                engine.clearKeys();
                engine.showDialog(120, 1);
            }

            if (engine.hasKeyEvent()) {
                engine.clearKeyEvent();
                // Key mask 16384 resets the sequence, but the tap test below still runs for the
                // same event.
                if (engine.isPressed(16384)) {
                    engine.clearKeys();
                    for (int idx = 0; idx < codeMatched.length; idx++) {
                        codeMatched[idx] = false;
                    }
                    codeIndex = 0;
                }
                // Each expected tap moves codeIndex on by one, and any key event that is not the
                // expected tap resets it. Example: taps 4, 4, 3 leave codeIndex at 3; a tap of 6
                // then fails the test against codeDigits[3], which is 3, and codeIndex goes back
                // to 0.
                if (engine.isTapped(codeDigits[codeIndex])) {
                    codeMatched[codeIndex++] = true;
                    if (codeIndex == codeDigits.length) {
                        codeIndex = 0;
                        for (int idx = 0; idx < codeMatched.length; idx++) {
                            codeMatched[idx] = false;
                        }
                        codeIndex = 0;
                        engine.clearKeys();

                        String text = "$BDLvoh!Gv!Qboeb!3]oK3NF!Wfstjpo!Dsfejut]o]oHbnf!Eftjho;]oMbfsuf!D/!Epobup]oSbgbfm!H/!Epobup]o]oBsu!'!Eftjho;]oMbfsuf!D/!Epobup]o]oQsphsbnnjoh;]oSbgbfm!H/!Epobup]oSfobup!D/!Tpfjsp]o]oTvqfswjtps;]oXjmmjbn!Xppet]o]oNbslfujoh;]oBvhvtuvt!Dmbsl]o]oNvtjd!boe!TGY;]oGfmjqf!C/!B/!Gpsbup]o]oTqfdjbm!uibolt!Up;]oTufgbo!Nblipvm]o";
                        // every character is stored shifted up by one
                        String decoded = "";
                        // The text is rebuilt with one new string for each character, reversing
                        // the shift stored in the literal.
                        int idx = 0;
                        for (; idx < text.length(); idx++) {
                            decoded = new StringBuffer().append(decoded).append((char) (text.charAt(idx) - 1)).toString();
                        }

                        // The help pager's text is replaced with the decoded text; subState 9
                        // restores string 94 when that pager closes.
                        helpDialog.setTextArea(engine.fonts, decoded, 0, 0,
                                               engine.getHalfWidth(), engine.getHalfHeight());
                        helpDialog.setAutoScroll(true);
                        openHelp();
                    }
                } else {
                    for (int idx = 0; idx < codeMatched.length; idx++) {
                        codeMatched[idx] = false;
                    }
                    codeIndex = 0;
                }
            }

            // Key mask 64 backs out: the options, story and challenge menus slide back, while the
            // language page switches straight to the options page with no animation. The root menu
            // ignores it.
            if (engine.isPressed(64)) {
                if (currentMenu == optionsMenu) {
                    goBack();
                } else if (currentMenu == languageMenu) {
                    optionsPage = optionsMenu;
                    currentMenu = optionsPage;
                } else if (currentMenu == challengeMenu) {
                    goBack();
                } else if (currentMenu == storyMenu) {
                    goBack();
                }
            }

            currentMenu.handleKeys();
            if ((index = currentMenu.getCursorIndex()) != -1) {
                currentMenu.clearCursor();
                engine.clearKeys();

                if (currentMenu == rootMenu) {
                    // Root items carry ids 1, 2, 3, 4, 5 and 7. Ids 0 and 6 do nothing, and id 7
                    // raises prompt 19, which handleAnswer turns into exit on answer 1.
                    switch (index) {
                    case 0:
                        return;
                    case 1:
                        openMenu(storyMenu);
                        return;
                    case 2:
                        openMenu(challengeMenu);
                        return;
                    case 3:
                        openMenu(optionsPage);
                        return;
                    case 4:
                        openDialog(aboutDialog);
                        return;
                    case 5:
                        openHelp();
                        return;
                    case 6:
                        return;
                    case 7:
                        engine.showDialog(19, 0);
                        break;
                    default:
                        break;
                    }
                    return;
                }

                if (currentMenu == optionsMenu) {
                    handleOption(index);
                    return;
                }

                if (currentMenu == storyMenu) {
                    // Ids 0 to 9 start a story game with that id. Ids 13, 14 and 15 are group
                    // headers: they hide items 0 to 8 and show their own three, so 14 shows 3, 4
                    // and 5. A header leaves mapped at -1, so no game starts.
                    int mapped = -1;
                    switch (index) {
                    case 0:  mapped = 0; break;
                    case 1:  mapped = 1; break;
                    case 2:  mapped = 2; break;
                    case 3:  mapped = 3; break;
                    case 4:  mapped = 4; break;
                    case 5:  mapped = 5; break;
                    case 6:  mapped = 6; break;
                    case 7:  mapped = 7; break;
                    case 8:  mapped = 8; break;
                    case 9:  mapped = 9; break;
                    case 13:
                    case 14:
                    case 15:
                        {
                            storyMenu.hideItem(0);
                            storyMenu.hideItem(1);
                            storyMenu.hideItem(2);
                            storyMenu.hideItem(3);
                            storyMenu.hideItem(4);
                            storyMenu.hideItem(5);
                            storyMenu.hideItem(6);
                            storyMenu.hideItem(7);
                            storyMenu.hideItem(8);
                            if (index == 13) {
                                storyMenu.showItem(0);
                                storyMenu.showItem(1);
                                storyMenu.showItem(2);
                            } else if (index == 14) {
                                storyMenu.showItem(3);
                                storyMenu.showItem(4);
                                storyMenu.showItem(5);
                            } else if (index == 15) {
                                storyMenu.showItem(6);
                                storyMenu.showItem(7);
                                storyMenu.showItem(8);
                            }
                        }
                    default:
                        break;
                    }
                    if (mapped != -1) {
                        engine.showGame(mapped, false);
                    }
                    return;
                }

                if (currentMenu == challengeMenu) {
                    // Only ids 1, 2, 3, 5, 8 and 9 start a challenge game, with true as the second
                    // argument; any other id is ignored.
                    int mapped = -1;
                    switch (index) {
                    case 1:  mapped = 1; break;
                    case 2:  mapped = 2; break;
                    case 3:  mapped = 3; break;
                    case 5:  mapped = 5; break;
                    case 8:  mapped = 8; break;
                    case 9:  mapped = 9; break;
                    default:
                        break;
                    }
                    if (mapped != -1) {
                        engine.showGame(mapped, true);
                    }
                    return;
                }

                if (currentMenu == languageMenu) {
                    // optionsPage is languageMenu at this point, so handleOption takes its
                    // language branch.
                    handleOption(index);
                }
            }
            return;
        }

        if (subState == 9) {
            // Keys are cleared at the end of every frame, so each scroll or close acts once per
            // press. Key masks 16 and 32 both close either pager.
            dialog.update(delta);
            if (engine.isPressed(4)) {
                dialog.scrollUp();
            } else if (engine.isPressed(8)) {
                dialog.scrollDown();
            } else if (dialog == helpDialog) {
                if (engine.isPressed(16) || engine.isPressed(32)) {
                    closeDialog();
                    // The help pager goes back to string 94 after closing, so text put in by the
                    // key sequence does not stay.
                    helpDialog.setTextArea(engine.fonts, engine.getString(94), 0, 0,
                                           engine.getHalfWidth(), engine.getHalfHeight());
                }
            } else if (dialog == aboutDialog) {
                if ((engine.isPressed(16) || engine.isPressed(32))) {
                    closeDialog();
                }
            }
            engine.clearKeys();
            return;
        }

        if (subState == 7) {
            // When the forward slide ends, pendingMenu becomes current, the idle animation 4
            // restarts and the soft keys match the new menu.
            if (!effectPlayer.playing) {
                engine.clearKeys();
                effectPlayer.start(4, 1, -1);
                currentMenu = pendingMenu;
                applySoftKeys();
                subState = 6;
            }
            return;
        }

        if (subState == 8) {
            // Same as the forward case, but previousMenu becomes current.
            if (!effectPlayer.playing) {
                engine.clearKeys();
                effectPlayer.start(4, 1, -1);
                currentMenu = previousMenu;
                applySoftKeys();
                subState = 6;
            }
        }
    }

    /**
     * Prompts are handled only in the idle menu of state 4; every other state or subState ignores
     * the answer.
     */
    public final void handleAnswer(int answer)
    {
        if (state == 1 || state == 2 || state == 3) {
            return;
        }

        if (state != 4) {
            return;
        }

        switch (subState)
        {
        case 6:
            if (engine.advanceStage()) {
                engine.stage = 2;
                return;
            }

            if (currentMenu == rootMenu) {
                // The root prompt is handled only when getCursorBase is 7, and only answer 1
                // exits.
                if (currentMenu.getCursorBase() != 0 && currentMenu.getCursorBase() != 6) {
                    if (currentMenu.getCursorBase() == 7 && answer == 1) {
                        engine.exit();
                    }
                }
            } else if (currentMenu == optionsMenu && currentMenu.getCursorBase() == 3 && answer == 1) {
                // Answer 1 to prompt 15 from options item 3 resets the save. The menus are then
                // refreshed so that items whose flags were cleared are disabled again.
                engine.resetSave();
                refreshChallengesItem();
                populateStoryMenu();
                populateChallengeMenu();
            }
            break;

        default:
            break;
        }
    }

    public final void loadStep(int step)
    {
        if (state == 1) {
            return;
        }

        if (state == 2) {
            // In state 2 each step adds one language, with id equal to step and label 5000 + step;
            // setState(2) passed the language count to showMessage.
            languageList.addItem(step, step + 5000, 18);
            return;
        }

        if (state == 3) {
            return;
        }

        if (state != 4) {
            return;
        }

        if (subState != 0) {
            return;
        }

        if (step == 0) {
            return;
        }

        // Steps 1 to 6 build, in order, the animation, the root menu, the story and challenge
        // menus, the options and language menus, the about pager and the help pager. Later code
        // relies on all of them.
        if (step == 1) {
            // Animation 9 is centred on the screen and starts with clip 0, and subState 2 waits
            // for that clip to end.
            effectPlayer = engine.resources.loadAnimation(9);
            effectPlayer.offsetX = engine.getHalfWidth();
            effectPlayer.offsetY = engine.getHalfHeight();
            effectPlayer.start(0, 1, -1);
            return;
        }

        if (step == 2) {
            rootMenu = new OptionMenu(engine);
            rootMenu.reset();
            rootMenu.addItem(1, 2, 18);
            rootMenu.addItem(2, 3, 18);
            rootMenu.addItem(3, 4, 130);
            rootMenu.addItem(4, 5, 18);
            rootMenu.addItem(5, 6, 18);
            rootMenu.addItem(7, 18, 8258);
            // This call must come after the root menu is built, because it can disable root item
            // 2.
            refreshChallengesItem();
            return;
        }

        if (step == 3) {
            storyMenu = new OptionMenu(engine);
            storyMenu.reset();
            // Each group header, ids 13, 14 and 15, is followed by the items of its group;
            // populateStoryMenu then disables locked entries.
            storyMenu.addItem(13, 31, 1042);
            storyMenu.addItem(0, 21, 530);
            storyMenu.addItem(2, 23, 530);
            storyMenu.addItem(14, 32, 9234);
            storyMenu.addItem(3, 24, 530);
            storyMenu.addItem(5, 25, 530);
            storyMenu.addItem(15, 33, 9234);
            storyMenu.addItem(6, 29, 530);
            storyMenu.addItem(8, 27, 530);
            populateStoryMenu();
            challengeMenu = new OptionMenu(engine);
            challengeMenu.reset();
            challengeMenu.addItem(1, 22, 18);
            challengeMenu.addItem(2, 23, 18);
            challengeMenu.addItem(3, 24, 18);
            challengeMenu.addItem(5, 25, 18);
            challengeMenu.addItem(8, 27, 18);
            challengeMenu.addItem(9, 30, 12306);
            populateChallengeMenu();
            return;
        }

        if (step == 4) {
            optionsMenu = new OptionMenu(engine);
            optionsMenu.reset();
            optionsMenu.addItem(0, 11, 34);
            // Items 0 and 1 show the current sound and vibration settings through this flag, and
            // handleOption refreshes it after each toggle.
            optionsMenu.setItemRightAligned(0, SoundManager.isSoundEnabled());
            optionsMenu.addItem(1, 82, 34);
            optionsMenu.setItemRightAligned(1, SoundManager.isVibrateEnabled());
            optionsMenu.addItem(2, 14, 18);
            optionsMenu.addItem(3, 16, 18);
            optionsMenu.addItem(4, 17, 18);
            languageMenu = new OptionMenu(engine);
            languageMenu.reset();
            int count = engine.getLanguageCount();
            int idx = 0;
            while (idx < count) {
                // Language ids run from 0 to count - 1 with labels 5000 + id, and focus starts on
                // the language in use.
                languageMenu.addItem(idx, idx + 5000, 18);
                ++idx;
            }
            languageMenu.focusItemById(engine.getLanguage());
            optionsPage = optionsMenu;
            return;
        }

        if (step == 5) {
            aboutDialog = new TextPager(engine);
            aboutDialog.initialize();
            // Both pagers are laid out from the half width and height; openDialog moves and
            // resizes them to animation point 6003 when they open.
            aboutDialog.setTextArea(engine.fonts, engine.getString(95), 0, 0,
                                   engine.getHalfWidth(), engine.getHalfHeight());
            return;
        }

        if (step == 6) {
            helpDialog = new TextPager(engine);
            helpDialog.initialize();
            helpDialog.setTextArea(engine.fonts, engine.getString(94), 0, 0,
                                   engine.getHalfWidth(), engine.getHalfHeight());
        }
    }

    public final void loadingDone()
    {
        if (state == 1) {
            return;
        }
        if (state == 2) {
            // In state 2, loadingDone only sets the soft keys; the list is already filled by
            // loadStep.
            engine.setSoftKeys(1, 0);
            return;
        }
        if (state == 3) {
            return;
        }
        if (state != 4) {
            return;
        }

        if (subState != 0) {
            return;
        }

        // Returning skips intro clips 0 and 1: sound 501 and animation 2 start at once and
        // subState goes to 4. Otherwise subState 2 waits for load clip 0 to end.
        if (returning) {
            engine.clearKeys();
            engine.getAudio().playSound(501);
            effectPlayer.start(2, 1, -1);
            subState = 4;
            return;
        }
        subState = 2;
    }

    private final void setState(int state)
    {
        // The old state is torn down first. Leaving state 4 releases every menu, pager and the
        // animation without null checks, so every loadStep step must have run.
        if (this.state != 1) {
            if (this.state == 2) {
                languageList.dispose();
                languageList = null;
            } else if (this.state == 3) {
                soundQuestion.dispose();
                soundQuestion = null;
            } else if (this.state == 4) {
                subState = 1;
                helpDialog.release();
                helpDialog = null;
                aboutDialog.release();
                aboutDialog = null;
                optionsPage = null;
                languageMenu.dispose();
                languageMenu = null;
                optionsMenu.dispose();
                optionsMenu = null;
                challengeMenu.dispose();
                challengeMenu = null;
                storyMenu.dispose();
                storyMenu = null;
                rootMenu.dispose();
                rootMenu = null;
                effectPlayer.reset();
                effectPlayer = null;
            }
        }

        // Soft keys and pending keys are cleared on every change, so no input carries over into
        // the new state.
        engine.setSoftKeys(0, 0);
        engine.clearKeys();
        this.state = state;

        if (state == 1) {
            return;
        }

        if (state == 2) {
            // The language list starts empty and is filled one entry per loadStep call.
            engine.loadLanguageTable();
            int count = engine.getLanguageCount();
            languageList = new OptionMenu(engine);
            languageList.reset();
            engine.showMessage(count);
            engine.setMessageCallback(this);
            return;
        }

        if (state == 3) {
            soundQuestion = new OptionMenu(engine);
            soundQuestion.reset();
            // The question offers id 0 to enable music and id 1 to disable it, with focus starting
            // on id 1.
            soundQuestion.setTextId(20);
            soundQuestion.addItem(0, 9, 18);
            soundQuestion.addItem(1, 10, 18);
            soundQuestion.focusItemById(1);
            engine.setSoftKeys(1, 0);
            return;
        }

        if (state != 4) {
            return;
        }

        // subState 0 makes loadStep and loadingDone build the menu once message 7 is shown.
        subState = 0;
        engine.showMessage(7);
        engine.setMessageCallback(this);
    }

    private final void applySoftKeys()
    {
        // The root menu gets soft keys (1, 0) and each submenu gets (1, 2); anything else, such as
        // the language page, gets (0, 0).
        if (currentMenu == rootMenu) {
            engine.setSoftKeys(1, 0);
        } else if (currentMenu == optionsMenu) {
            engine.setSoftKeys(1, 2);
        } else if (currentMenu == storyMenu) {
            engine.setSoftKeys(1, 2);
        } else if (currentMenu == challengeMenu) {
            engine.setSoftKeys(1, 2);
        } else {
            engine.setSoftKeys(0, 0);
        }
    }

    private final void openMenu(OptionMenu menu)
    {
        // The current menu is remembered so that goBack can return to it; animation 5 runs, then
        // subState 7 switches menus.
        previousMenu = currentMenu;
        pendingMenu = menu;
        effectPlayer.start(5, 1, -1);
        subState = 7;
    }

    private final void goBack()
    {
        // Animation 6 runs, then subState 8 switches back to previousMenu.
        effectPlayer.start(6, 1, -1);
        subState = 8;
    }

    private final void openDialog(TextPager dialog)
    {
        this.dialog = dialog;
        effectPlayer.start(7, 1, -1);
        // Animation point 6003 supplies x, y, width and height for the pager, in that order.
        int[] pos = effectPlayer.getPoint(6003, false);
        dialog.setPosition(pos[0], pos[1]);
        dialog.setSize(pos[2], pos[3]);
        subState = 9;
    }

    private final void closeDialog()
    {
        // Returns to the idle menu, restarting animation 4; the pager's own text is left as it is.
        subState = 6;
        effectPlayer.start(4, 1, -1);
        dialog = null;
    }

    private final void refreshChallengesItem()
    {
        int found = 0;
        int idx = 0;
        // Scans hint flags 0 to 10 and disables root item 2 when none is set; this method never
        // enables the item again.
        while (idx < 11) {
            if (engine.hintFlags[idx]) {
                found = 1;
            }
            ++idx;
        }
        if (found == 0) {
            rootMenu.disableItem(2);
        }
    }

    private final void populateStoryMenu()
    {
        int idx = 0;
        // Disables and relabels each of ids 0 to 10 whose cleared flag is off. Header 14 is
        // disabled when flags 3 to 5 are all off and header 15 when flags 6 to 8 are all off;
        // header 13 is never disabled.
        while (idx < 11) {
            if (!engine.clearedFlags[idx]) {
                storyMenu.disableItem(idx);
                storyMenu.resetItemLabel(idx);
            }
            idx++;
        }
        if (!engine.clearedFlags[3] && !engine.clearedFlags[4] && !engine.clearedFlags[5]) {
            storyMenu.disableItem(14);
            storyMenu.resetItemLabel(14);
        }
        if (!engine.clearedFlags[6] && !engine.clearedFlags[7] && !engine.clearedFlags[8]) {
            storyMenu.disableItem(15);
            storyMenu.resetItemLabel(15);
        }
        storyMenu.focusItemById(13);
    }

    private final void populateChallengeMenu()
    {
        int idx = 0;
        while (idx < 11) {
            // Disables and relabels each id from 0 to 10 whose hint flag is off; ids the menu does
            // not hold are passed to disableItem as well.
            if (!engine.hintFlags[idx]) {
                challengeMenu.disableItem(idx);
                challengeMenu.resetItemLabel(idx);
            }
            idx++;
        }
    }

    private final void handleOption(int selection)
    {
        if (optionsPage == optionsMenu) {
            switch (selection) {
            case 0:
                // Toggles sound: turning it off stops playback, and turning it on calls
                // playSound(-1). Either way the item's flag is then updated from SoundManager.
                if (SoundManager.isSoundEnabled()) {
                    SoundManager.stopSound();
                    engine.disableMusic();
                } else {
                    engine.enableMusic();
                    engine.getAudio().playSound(-1);
                }
                optionsMenu.setItemRightAligned(0, SoundManager.isSoundEnabled());
                return;
            case 1:
                if (SoundManager.isVibrateEnabled()) {
                    engine.disableVibration();
                } else {
                    engine.enableVibration();
                    SoundManager.vibrate2();
                }
                optionsMenu.setItemRightAligned(1, SoundManager.isVibrateEnabled());
                return;
            case 2:
                // Moves to the language page directly, with no slide and no change of soft keys.
                optionsPage = languageMenu;
                currentMenu = optionsPage;
                return;
            case 3:
                engine.showDialog(15, 0);
                return;
            case 4:
                goBack();
                return;
            default:
                return;
            }
        }

        if (optionsPage == languageMenu) {
            // Applies and saves the chosen language, then shows the options page again.
            optionsPage.clearCursor();
            engine.setLanguage(selection);
            engine.saveProgress();
            optionsPage = optionsMenu;
            currentMenu = optionsPage;
        }
    }

    private final void openHelp()
    {
        // Opens the help pager with whatever text it holds at that moment: string 94, or the
        // decoded text after the key sequence.
        openDialog(helpDialog);
    }
}
