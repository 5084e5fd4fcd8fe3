public final class MenuController implements Screen, Callback
{
    private GameController             engine;
    private int                        state;
    private OptionMenu                 mainMenu;
    private OptionMenu                 optionsMenu;
    private AnimationPlayer            effectPlayer;
    private OptionMenu                 currentMenu;
    private OptionMenu                 previousMenu;
    private OptionMenu                 pendingMenu;
    private TextPager                  dialog;
    private int                        subState;
    private boolean                    exitRequested;

    private int                        codeIndex = 0;
    private static final int []        codeLengths = { 4, 4, 3, 3, 3, 6 };
    private boolean []                 codeMatched = new boolean[codeLengths.length];

    private OptionMenu                 rootMenu;
    private OptionMenu                 controlsMenu;
    private OptionMenu                 soundMenu;
    private OptionMenu                 focusedMenu;
    private OptionMenu                 listMenu;
    private OptionMenu                 itemsMenu;
    private TextPager                  infoDialog;
    private TextPager                  helpDialog;

    public MenuController(GameController engine)
    {
        this.engine = engine;
    }



    public final void start()
    {
        state = 0;
        setState(1);
    }




    public final void clearState()
    {
        state = 0;
    }

    public final void requestExit()
    {
        exitRequested = true;
        setState(4);
    }

    public final void release()
    {
        setState(0);
    }

    public final void paint(GraphicsContext gc)
    {
        gc.fillScreen(0x00FFFFFF);

        if (state == 1) {
            gc.fillScreen(0);
            return;
        }

        if (state == 2) {
            GraphicsContext gc1 = gc;
            MenuController self = this;
            gc1.fillScreen(0);
            self.mainMenu.paint(gc1, self.engine.getHalfWidth(), self.engine.getHalfHeight(), 3);
            return;
        }

        if (state == 3) {
            GraphicsContext gc1 = gc;
            MenuController self = this;
            gc1.fillScreen(0);
            self.optionsMenu.paint(gc1, self.engine.getHalfWidth(), self.engine.getHalfHeight(), 3);
            return;
        }

        if (state != 4) {
            return;
        }
        GraphicsContext gc1 = gc;
        MenuController self = this;
        self.effectPlayer.draw(gc1);
        int[] pos;

        if (self.subState == 4) {
            pos = self.effectPlayer.getPoint(5025, false);
            self.engine.font.drawString(gc1, self.engine.getString(84), pos[0],
                                    pos[1], 3);
            return;
        }

        if (self.subState == 5) {
            if ((pos = self.effectPlayer.getPoint(5026, false)) != null) {
                self.currentMenu.paint(gc1, pos[0], pos[1], 17);
                return;
            }
            return;
        }

        if (self.subState == 6) {
            pos = self.effectPlayer.getPoint(5026, false);
            self.currentMenu.paint(gc1, pos[0], pos[1], 17);
            return;
        }

        int[] pos1;

        if (self.subState == 8) {
            pos = self.effectPlayer.getPoint(5026, false);
            self.currentMenu.paint(gc1, pos[0], pos[1], 17);
            if ((pos1 = self.effectPlayer.getPoint(5028, false)) != null) {
                self.previousMenu.paint(gc1, pos1[0], pos1[1], 17);
                return;
            }
            return;
        }

        if (self.subState == 7) {
            pos = self.effectPlayer.getPoint(5026, false);
            self.currentMenu.paint(gc1, pos[0], pos[1], 17);
            if ((pos1 = self.effectPlayer.getPoint(5027, false)) != null) {
                self.pendingMenu.paint(gc1, pos1[0], pos1[1], 17);
                return;
            }
            return;
        }

        if (self.subState != 9) {
            return;
        }
        self.dialog.draw(gc1);
    }

    public final void update(int delta)
    {
        int index;

        if (state == 1) {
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
            MenuController self = this;
            mainMenu.handleKeys();
            if ((index = self.mainMenu.getCursorIndex()) != -1) {
                self.mainMenu.clearCursor();
                self.engine.setLanguage(index);
                self.engine.saveProgress();
                self.setState(3);
                return;
            }
            return;
        }

        if (state == 3)
        {
            MenuController self = this;
            this.optionsMenu.handleKeys();
            if ((index = self.optionsMenu.getCursorIndex()) != -1) {
                self.optionsMenu.clearCursor();
                if (index == 0) {
                    self.engine.enableMusic();
                } else if (index == 1) {
                    self.engine.disableMusic();
                }
                self.setState(4);
            }
            return;
        }

        if (state != 4) {
            return;
        }
        int key2 = delta;
        MenuController self = this;
        self.effectPlayer.update(key2);

        if (self.subState == 2) {
            if ((!self.effectPlayer.playing ? 1 : 0) != 0) {
                self.engine.clearKeys();
                self.engine.getAudio().playSound(501);
                self.effectPlayer.start(1, 1, -1);
                self.subState = 3;
            }
            return;
        }

        if (self.subState == 3) {
            boolean pressed = self.engine.isPressed(16);
            int done = !self.effectPlayer.playing ? 1 : 0;
            if (pressed || done != 0) {
                self.engine.clearKeys();
                self.effectPlayer.start(2, 1, -1);
                self.subState = 4;
            }
            return;
        }

        if (self.subState == 4) {
            boolean pressed = self.engine.isPressed(16);
            int done = !self.effectPlayer.playing ? 1 : 0;
            if (pressed || done != 0) {
                self.engine.clearKeys();
                self.currentMenu = self.rootMenu;
                self.effectPlayer.start(3, 1, -1);
                self.subState = 5;
            }
            return;
        }

        if (self.subState == 5) {
            boolean pressed = self.engine.isPressed(16);
            int done = !self.effectPlayer.playing ? 1 : 0;
            if (pressed || done != 0) {
                self.engine.clearKeys();
                self.effectPlayer.start(4, 1, -1);
                self.engine.setViewport(1, 0);
                self.subState = 6;
            }
            return;
        }

        if (self.subState == 6) {
            if (!SoundManager.isPlaying()) {
                self.engine.getAudio().playSound(501);
            }

            if (self.engine.advanceStage()) {
                self.engine.clearKeys();
                self.engine.showHud(120, 1);
            }

            MenuController self1 = self;
            if (self.engine.hasKeyEvent()) {
                self1.engine.clearKeyEvent();
                if (self1.engine.isPressed(16384)) {
                    self1.engine.clearKeys();
                    for (int idx = 0; idx < self1.codeMatched.length; idx++) {
                        self1.codeMatched[idx] = false;
                    }
                    self1.codeIndex = 0;
                }
                if (self1.engine.isTapped(codeLengths[self1.codeIndex])) {
                    self1.codeMatched[self1.codeIndex++] = true;
                    if (self1.codeIndex == codeLengths.length) {
                        self1.codeIndex = 0;
                        for (int idx = 0; idx < self1.codeMatched.length; idx++) {
                            self1.codeMatched[idx] = false;
                        }
                        self1.codeIndex = 0;
                        self1.engine.clearKeys();

                        String text = "$BDLvoh!Gv!Qboeb!3]oK3NF!Wfstjpo!Dsfejut]o]oHbnf!Eftjho;]oMbfsuf!D/!Epobup]oSbgbfm!H/!Epobup]o]oBsu!'!Eftjho;]oMbfsuf!D/!Epobup]o]oQsphsbnnjoh;]oSbgbfm!H/!Epobup]oSfobup!D/!Tpfjsp]o]oTvqfswjtps;]oXjmmjbn!Xppet]o]oNbslfujoh;]oBvhvtuvt!Dmbsl]o]oNvtjd!boe!TGY;]oGfmjqf!C/!B/!Gpsbup]o]oTqfdjbm!uibolt!Up;]oTufgbo!Nblipvm]o";
                        // every character is stored shifted up by one
                        String decoded = "";
                        int idx = 0;
                        for (; idx < text.length(); idx++) {
                            decoded = new StringBuffer().append(decoded).append((char) (text.charAt(idx) - 1)).toString();
                        }

                        self1.helpDialog.setTextArea(self1.engine.fonts, decoded, 0, 0,
                                                     self1.engine.getHalfWidth(), self1.engine.getHalfHeight());
                        self1.helpDialog.setAutoScroll(true);
                        self1.openHelp();
                    }
                } else {
                    for (int idx = 0; idx < self1.codeMatched.length; idx++) {
                        self1.codeMatched[idx] = false;
                    }
                    self1.codeIndex = 0;
                }
            }

            if (self.engine.isPressed(64)) {
                if (self.currentMenu == self.listMenu) {
                    self.openSubmenu();
                } else if (self.currentMenu == self.itemsMenu) {
                    self.focusedMenu = self.listMenu;
                    self.currentMenu = self.focusedMenu;
                } else if (self.currentMenu == self.soundMenu) {
                    self.openSubmenu();
                } else if (self.currentMenu == self.controlsMenu) {
                    self.openSubmenu();
                }
            }

            self.currentMenu.handleKeys();
            if ((index = self.currentMenu.getCursorIndex()) != -1) {
                self.currentMenu.clearCursor();
                self.engine.clearKeys();

                if (self.currentMenu == self.rootMenu) {
                    switch (index) {
                    case 0:
                        return;
                    case 1:
                        self.openMenu(self.controlsMenu);
                        return;
                    case 2:
                        self.openMenu(self.soundMenu);
                        return;
                    case 3:
                        self.openMenu(self.focusedMenu);
                        return;
                    case 4:
                        self.openDialog(self.infoDialog);
                        return;
                    case 5:
                        self.openHelp();
                        return;
                    case 6:
                        return;
                    case 7:
                        self.engine.showHud(19, 0);
                        break;
                    default:
                        break;
                    }
                    return;
                }

                if (self.currentMenu == self.listMenu) {
                    self.handleSelection(index);
                    return;
                }

                if (self.currentMenu == self.controlsMenu) {
                    int choice = index;
                    MenuController self2 = self;
                    int mapped = -1;
                    switch (choice) {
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
                            int group = choice;
                            MenuController self3 = self2;
                            self2.controlsMenu.hideItem(0);
                            self3.controlsMenu.hideItem(1);
                            self3.controlsMenu.hideItem(2);
                            self3.controlsMenu.hideItem(3);
                            self3.controlsMenu.hideItem(4);
                            self3.controlsMenu.hideItem(5);
                            self3.controlsMenu.hideItem(6);
                            self3.controlsMenu.hideItem(7);
                            self3.controlsMenu.hideItem(8);
                            if (group == 13) {
                                self3.controlsMenu.showItem(0);
                                self3.controlsMenu.showItem(1);
                                self3.controlsMenu.showItem(2);
                            } else if (group == 14) {
                                self3.controlsMenu.showItem(3);
                                self3.controlsMenu.showItem(4);
                                self3.controlsMenu.showItem(5);
                            } else if (group == 15) {
                                self3.controlsMenu.showItem(6);
                                self3.controlsMenu.showItem(7);
                                self3.controlsMenu.showItem(8);
                            }
                        }
                    default:
                        break;
                    }
                    if (mapped != -1) {
                        self2.engine.showOptions(mapped, false);
                    }
                    return;
                }

                if (self.currentMenu == self.soundMenu) {
                    int choice = index;
                    MenuController self2 = self;
                    int mapped = -1;
                    switch (choice) {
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
                        self2.engine.showOptions(mapped, true);
                    }
                    return;
                }

                if (self.currentMenu == self.itemsMenu) {
                    self.handleSelection(index);
                }
            }
            return;
        }

        if (self.subState == 9) {
            self.dialog.update(key2);
            if (self.engine.isPressed(4)) {
                self.dialog.scrollUp();
            } else if (self.engine.isPressed(8)) {
                self.dialog.scrollDown();
            } else if (self.dialog == self.helpDialog) {
                MenuController self1 = self;
                if (self.engine.isPressed(16) || self1.engine.isPressed(32)) {
                    MenuController self2 = self1;
                    self1.closeDialog();
                    self2.helpDialog.setTextArea(self2.engine.fonts, self2.engine.getString(94), 0, 0,
                                                 self2.engine.getHalfWidth(), self2.engine.getHalfHeight());
                }
            } else if (self.dialog == self.infoDialog) {
                MenuController self1 = self;
                if ((self.engine.isPressed(16) || self1.engine.isPressed(32))) {
                    self1.closeDialog();
                }
            }
            self.engine.clearKeys();
            return;
        }

        if (self.subState == 7) {
            if ((!self.effectPlayer.playing ? 1 : 0) != 0) {
                self.engine.clearKeys();
                self.effectPlayer.start(4, 1, -1);
                self.currentMenu = self.pendingMenu;
                self.applyFocus();
                self.subState = 6;
            }
            return;
        }

        if (self.subState == 8) {
            if ((!self.effectPlayer.playing ? 1 : 0) != 0) {
                self.engine.clearKeys();
                self.effectPlayer.start(4, 1, -1);
                self.currentMenu = self.previousMenu;
                self.applyFocus();
                self.subState = 6;
            }
        }
    }

    public final void handleAnswer(int answer)
    {
        if (state == 1 || state == 2 || state == 3) {
            return;
        }

        if (state != 4) {
            return;
        }

        int action2 = answer;
        MenuController self = this;
        switch (self.subState)
        {
        case 6:
            if (self.engine.advanceStage()) {
                self.engine.stage = 2;
                return;
            }

            if (self.currentMenu == self.rootMenu) {
                if (self.currentMenu.getCursorBase() != 0 && self.currentMenu.getCursorBase() != 6) {
                    if (self.currentMenu.getCursorBase() == 7 && action2 == 1) {
                        self.engine.exit();
                    }
                }
            } else if (self.currentMenu == self.listMenu && self.currentMenu.getCursorBase() == 3 && action2 == 1) {
                self.engine.resetSave();
                MenuController self1 = self;
                self.refreshStatus();
                self1.populateControls();
                self1.populateSound();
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
            mainMenu.addItem(step, step + 5000, 18);
            return;
        }

        if (state == 3) {
            return;
        }

        if (state != 4) {
            return;
        }

        int key2 = step;
        MenuController self = this;
        if (self.subState != 0) {
            return;
        }

        if (key2 == 0) {
            return;
        }

        if (key2 == 1) {
            self.effectPlayer = self.engine.resources.loadAnimation(9);
            self.effectPlayer.offsetX = self.engine.getHalfWidth();
            self.effectPlayer.offsetY = self.engine.getHalfHeight();
            self.effectPlayer.start(0, 1, -1);
            return;
        }

        if (key2 == 2) {
            MenuController self1 = self;
            self.rootMenu = new OptionMenu(self1.engine);
            self1.rootMenu.reset();
            self1.rootMenu.addItem(1, 2, 18);
            self1.rootMenu.addItem(2, 3, 18);
            self1.rootMenu.addItem(3, 4, 130);
            self1.rootMenu.addItem(4, 5, 18);
            self1.rootMenu.addItem(5, 6, 18);
            self1.rootMenu.addItem(7, 18, 8258);
            self1.refreshStatus();
            return;
        }

        if (key2 == 3) {
            MenuController self1 = self;
            self.controlsMenu = new OptionMenu(self1.engine);
            self1.controlsMenu.reset();
            self1.controlsMenu.addItem(13, 31, 1042);
            self1.controlsMenu.addItem(0, 21, 530);
            self1.controlsMenu.addItem(2, 23, 530);
            self1.controlsMenu.addItem(14, 32, 9234);
            self1.controlsMenu.addItem(3, 24, 530);
            self1.controlsMenu.addItem(5, 25, 530);
            self1.controlsMenu.addItem(15, 33, 9234);
            self1.controlsMenu.addItem(6, 29, 530);
            self1.controlsMenu.addItem(8, 27, 530);
            self1.populateControls();
            MenuController self2 = self;
            self.soundMenu = new OptionMenu(self2.engine);
            self2.soundMenu.reset();
            self2.soundMenu.addItem(1, 22, 18);
            self2.soundMenu.addItem(2, 23, 18);
            self2.soundMenu.addItem(3, 24, 18);
            self2.soundMenu.addItem(5, 25, 18);
            self2.soundMenu.addItem(8, 27, 18);
            self2.soundMenu.addItem(9, 30, 12306);
            self2.populateSound();
            return;
        }

        if (key2 == 4) {
            MenuController self1 = self;
            self.listMenu = new OptionMenu(self1.engine);
            self1.listMenu.reset();
            self1.listMenu.addItem(0, 11, 34);
            self1.listMenu.setItemRightAligned(0, SoundManager.isSoundEnabled());
            self1.listMenu.addItem(1, 82, 34);
            self1.listMenu.setItemRightAligned(1, SoundManager.isVibrateEnabled());
            self1.listMenu.addItem(2, 14, 18);
            self1.listMenu.addItem(3, 16, 18);
            self1.listMenu.addItem(4, 17, 18);
            self1.itemsMenu = new OptionMenu(self1.engine);
            self1.itemsMenu.reset();
            int count = self1.engine.getLanguageCount();
            int idx = 0;
            while (idx < count) {
                self1.itemsMenu.addItem(idx, idx + 5000, 18);
                ++idx;
            }
            self1.itemsMenu.focusItemById(self1.engine.getLanguage());
            self1.focusedMenu = self1.listMenu;
            return;
        }

        if (key2 == 5) {
            MenuController self1 = self;
            self.infoDialog = new TextPager(self1.engine);
            self1.infoDialog.initialize();
            self1.infoDialog.setTextArea(self1.engine.fonts, self1.engine.getString(95), 0, 0,
                                         self1.engine.getHalfWidth(), self1.engine.getHalfHeight());
            return;
        }

        if (key2 == 6) {
            MenuController self1 = self;
            self.helpDialog = new TextPager(self1.engine);
            self1.helpDialog.initialize();
            self1.helpDialog.setTextArea(self1.engine.fonts, self1.engine.getString(94), 0, 0,
                                         self1.engine.getHalfWidth(), self1.engine.getHalfHeight());
        }
    }

    public final void loadingDone()
    {
        if (state == 1) {
            return;
        }
        if (state == 2) {
            engine.setViewport(1, 0);
            return;
        }
        if (state == 3) {
            return;
        }
        if (state != 4) {
            return;
        }

        MenuController self = this;
        if (self.subState != 0) {
            return;
        }

        if (self.exitRequested) {
            self.engine.clearKeys();
            self.engine.getAudio().playSound(501);
            self.effectPlayer.start(2, 1, -1);
            self.subState = 4;
            return;
        }
        self.subState = 2;
    }

    private final void setState(int state)
    {
        MenuController self = this;
        if (this.state != 1) {
            if (self.state == 2) {
                MenuController self1 = self;
                self.mainMenu.dispose();
                self1.mainMenu = null;
            } else if (self.state == 3) {
                MenuController self1 = self;
                self.optionsMenu.dispose();
                self1.optionsMenu = null;
            } else if (self.state == 4) {
                MenuController self1 = self;
                self.subState = 1;
                self1.helpDialog.release();
                MenuController self2 = self1;
                self2.helpDialog = null;
                self1.infoDialog.release();
                MenuController self3 = self1;
                self3.infoDialog = null;
                MenuController self4 = self1;
                self4.focusedMenu = null;
                self4.itemsMenu.dispose();
                MenuController self5 = self4;
                self5.itemsMenu = null;
                self5.listMenu.dispose();
                MenuController self6 = self5;
                self6.listMenu = null;
                self6.soundMenu.dispose();
                MenuController self7 = self6;
                self7.soundMenu = null;
                self7.controlsMenu.dispose();
                MenuController self8 = self7;
                self8.controlsMenu = null;
                self8.rootMenu.dispose();
                MenuController self9 = self8;
                self9.rootMenu = null;
                self9.effectPlayer.reset();
                self9.effectPlayer = null;
            }
        }

        engine.setViewport(0, 0);
        engine.clearKeys();
        MenuController self1 = this;
        this.state = state;

        if (state == 1) {
            return;
        }

        if (state == 2) {
            MenuController self2 = self1;
            self1.engine.loadLanguageTable();
            int count = self2.engine.getLanguageCount();
            self2.mainMenu = new OptionMenu(self2.engine);
            self2.mainMenu.reset();
            self2.engine.showMessage(count);
            self2.engine.setMessageCallback(self2);
            return;
        }

        if (state == 3) {
            MenuController self2 = self1;
            self1.optionsMenu = new OptionMenu(self2.engine);
            self2.optionsMenu.reset();
            self2.optionsMenu.setTextId(20);
            self2.optionsMenu.addItem(0, 9, 18);
            self2.optionsMenu.addItem(1, 10, 18);
            self2.optionsMenu.focusItemById(1);
            self2.engine.setViewport(1, 0);
            return;
        }

        if (state != 4) {
            return;
        }

        MenuController self2 = self1;
        self1.subState = 0;
        self2.engine.showMessage(7);
        self2.engine.setMessageCallback(self2);
    }

    private final void applyFocus()
    {
        if (currentMenu == rootMenu) {
            engine.setViewport(1, 0);
        } else if (currentMenu == listMenu) {
            engine.setViewport(1, 2);
        } else if (currentMenu == controlsMenu) {
            engine.setViewport(1, 2);
        } else if (currentMenu == soundMenu) {
            engine.setViewport(1, 2);
        } else {
            engine.setViewport(0, 0);
        }
    }

    private final void openMenu(OptionMenu menu)
    {
        previousMenu = currentMenu;
        pendingMenu = menu;
        effectPlayer.start(5, 1, -1);
        subState = 7;
    }

    private final void openSubmenu()
    {
        effectPlayer.start(6, 1, -1);
        subState = 8;
    }

    private final void openDialog(TextPager dialog)
    {
        this.dialog = dialog;
        effectPlayer.start(7, 1, -1);
        int[] pos = effectPlayer.getPoint(6003, false);
        dialog.setPosition(pos[0], pos[1]);
        dialog.setSize(pos[2], pos[3]);
        subState = 9;
    }

    private final void closeDialog()
    {
        subState = 6;
        effectPlayer.start(4, 1, -1);
        dialog = null;
    }

    private final void refreshStatus()
    {
        GameController engine = this.engine;
        int found = 0;
        int idx = 0;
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

    private final void populateControls()
    {
        int idx = 0;
        while (idx < 11) {
            if (!engine.clearedFlags[idx]) {
                int i = idx;
                controlsMenu.disableItem(i);
                controlsMenu.resetItemLabel(idx);
            }
            idx++;
        }
        if (!engine.clearedFlags[3] && !engine.clearedFlags[4] && !engine.clearedFlags[5]) {
            controlsMenu.disableItem(14);
            controlsMenu.resetItemLabel(14);
        }
        if (!engine.clearedFlags[6] && !engine.clearedFlags[7] && !engine.clearedFlags[8]) {
            controlsMenu.disableItem(15);
            controlsMenu.resetItemLabel(15);
        }
        controlsMenu.focusItemById(13);
    }

    private final void populateSound()
    {
        int idx = 0;
        while (idx < 11) {
            if (!engine.hintFlags[idx]) {
                int i = idx;
                soundMenu.disableItem(i);
                soundMenu.resetItemLabel(idx);
            }
            idx++;
        }
    }

    private final void handleSelection(int selection)
    {
        if (focusedMenu == listMenu) {
            switch (selection) {
            case 0:
                if (SoundManager.isSoundEnabled()) {
                    SoundManager.stopSound();
                    engine.disableMusic();
                } else {
                    engine.enableMusic();
                    engine.getAudio().playSound(-1);
                }
                listMenu.setItemRightAligned(0, SoundManager.isSoundEnabled());
                return;
            case 1:
                if (SoundManager.isVibrateEnabled()) {
                    engine.disableVibration();
                } else {
                    engine.enableVibration();
                    SoundManager.vibrate2();
                }
                listMenu.setItemRightAligned(1, SoundManager.isVibrateEnabled());
                return;
            case 2:
                focusedMenu = itemsMenu;
                currentMenu = focusedMenu;
                return;
            case 3:
                engine.showHud(15, 0);
                return;
            case 4:
                openSubmenu();
                return;
            default:
                return;
            }
        }

        if (focusedMenu == itemsMenu) {
            focusedMenu.clearCursor();
            engine.setLanguage(selection);
            engine.saveProgress();
            focusedMenu = listMenu;
            currentMenu = focusedMenu;
        }
    }

    private final void openHelp()
    {
        openDialog(helpDialog);
    }
}
