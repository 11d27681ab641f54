/**
 * The game's screen: the loading picture, the menus (the first "enable sound?"
 * panel, main menu, options, help, about, pause), the strings of the chosen
 * language, the saved settings (record slot 0) and game progress (slot 1);
 * it starts a LevelController for a game and takes the player back after it.
 */
public final class GameMenu extends AppScreen
{
    /** Demo play time left in ms; LevelController counts it down while demoMode. */
    public static int demoTimeLeft;
    /** There is a game to continue (kept in slot 1). */
    private static boolean hasProgress;
    /** Slot 1 has been read; until then saving it keeps what it holds. */
    private static boolean progressRead;

    // labels in AppScreen.messages[0]; group 1 holds the help (0) and about (1) texts
    private static final int NEW_GAME = 0, CONTINUE = 1, OPTIONS = 2, HELP = 3, ABOUT = 4, EXIT = 5,
            SOUND = 6, BACK = 7, VIBRATION = 8, LANGUAGE = 9, MORE_GAMES = 10, OFF = 15, ON = 16,
            LOW = 17, MEDIUM = 18, HIGH = 19, PAUSED = 21, RESUME = 22, QUIT = 23, COMMUNITY = 24,
            FULL_GAME = 25, LOADING = 37;

    /** A room of the story has started: the game can be continued from here on; saves it. */
    public static void saveProgress()
    {
        hasProgress = true;
        instance.saveScreenData(1);
    }

    /** The game is over or completed: nothing is left to continue; saves that. */
    public static void clearProgress()
    {
        hasProgress = false;
        instance.saveScreenData(1);
    }

    protected void onInit()
    {
        // Reading slot 1 first sets hasProgress, which decides whether the start panel lists
        // Continue. It also marks the slot as read, so later saves write live values.
        loadScreenData(1);
        // The pause panel is made once here and again on every language change.
        pausePanel = createPausePanel();
    }

    protected boolean advanceFrame()
    {
        super.advanceFrame();
        Platform.present();
        return true;
    }

    protected Engine createGame()
    {
        return new LevelController();
    }

    protected ScrollForm createStartPanel()
    {
        ScrollForm panel = createTitlePanel();
        panel.flags |= 0x200000;
        // Continue comes first, and only when slot 1 holds a game.
        if (hasProgress)
            panel.append(new Item(0, CONTINUE));
        panel.append(new Item(0, NEW_GAME));
        panel.append(new Item(0, OPTIONS));
        panel.append(new Item(0, HELP));
        panel.append(new Item(0, ABOUT));
        // The full game link appears only in demo mode with a link for the current language.
        if (demoMode && demoUrls != null && demoUrls[langIndex] != null)
            panel.append(new Item(0, FULL_GAME));
        if (portalUrl != null)
            panel.append(new Item(0, MORE_GAMES));
        if (communityUrl != null)
            panel.append(new Item(0, COMMUNITY));
        panel.append(new Item(0, EXIT));
        panel.layout();
        return panel;
    }

    private ScrollForm createOptionsPanel()
    {
        ScrollForm panel = createTitlePanel();
        addSettings(panel);
        // The language row appears only when there is more than one language.
        if (langCount > 1)
            panel.append(new Item(0, LANGUAGE));
        panel.rightItem = createLinkItem(BACK, rootPanel);
        panel.layout();
        return panel;
    }

    private ScrollForm createPausePanel()
    {
        ScrollForm panel = createTitlePanel();
        panel.append(new Item(0, RESUME));
        addSettings(panel);
        panel.append(new Item(0, QUIT));
        // The soft key is a row of kind 0, so onSelect resumes through the same case as the row.
        panel.rightItem = new Item(0, RESUME);
        panel.layout();
        return panel;
    }

    private static void addSettings(ScrollForm panel)
    {
        String[] text = messages[0];
        // The option order matches the flag values, sound 0..3 and vibration 0..1, because
        // drawItem shows options[flag].
        panel.append(createOptionItem(SOUND, new String[] { text[OFF], text[LOW], text[MEDIUM], text[HIGH] }));
        panel.append(createOptionItem(VIBRATION, new String[] { text[OFF], text[ON] }));
    }

    protected void onSelect(Item item, ScrollForm panel)
    {
        // the "enable sound?" panel: yes (index 1) turns on the kept level, no silences
        if ((panel.flags & 0x1000) != 0)
        {
            // Yes uses savedSoundLevel when it is above zero, else 2 (MEDIUM); no sets the level
            // to 0.
            setFlag(1, item.index == 1 ? (savedSoundLevel > 0 ? savedSoundLevel : 2) : 0);
            saveScreenData(0);
            return;
        }
        if ((panel.flags & 0x800) != 0)
        {
            // its back key (kind 3) only goes back to the options
            if (item.kind == 3)
                return;
            // Any other soft key acts on the focused row.
            if (item.kind != 0)
                item = panel.focusedItem;
            if (item != null)
                chooseLanguage(item.index);
            return;
        }
        // a soft key of kind 3 opens its panel in ScrollForm
        if (item.kind != 0)
            return;
        switch (item.valueIndex)
        {
            case NEW_GAME:
                // The start state is set before startGame; hasProgress stays as it was until the
                // story saves its first room.
                LevelController.resetProgress();
                LevelController.introPending = true;
                LevelController.resumed = false;
                Engine.level = 0;
                GameCore.score = 0;
                startGame();
                break;
            case CONTINUE:
                // Reloads slot 1 so the saved room, lives, score and masks replace whatever an
                // earlier game left in memory.
                loadScreenData(1);
                LevelController.resumed = true;
                startGame();
                break;
            case OPTIONS:
                setCurrentPanel(createOptionsPanel());
                break;
            case HELP:
                setCurrentPanel(createButtonPanelWithBack(null, rootPanel, messages[1][0]));
                break;
            case ABOUT:
                setCurrentPanel(createButtonPanelWithBack(null, rootPanel, messages[1][1]));
                break;
            case EXIT:
                Platform.exit();
                break;
            case SOUND:
                // Cycles the sound level 0, 1, 2, 3, 0; the values index OFF, LOW, MEDIUM, HIGH in
                // addSettings.
                setFlag(1, (flags[1] + 1) % 4);
                saveScreenData(0);
                break;
            case VIBRATION:
                setFlag(0, 1 - flags[0]);
                // A 200 ms buzz confirms that vibration was switched on.
                if (flags[0] == 1)
                    Platform.vibrate(200);
                saveScreenData(0);
                break;
            case LANGUAGE:
                ScrollForm languages = createLanguageMenu();
                // Back returns to the panel the language row was chosen in.
                languages.rightItem = createLinkItem(BACK, panel);
                setCurrentPanel(languages);
                break;
            case MORE_GAMES:
                openUrl(portalUrl);
                break;
            case COMMUNITY:
                openUrl(communityUrl);
                break;
            case FULL_GAME:
                openUrl(demoUrls[langIndex]);
                break;
            case RESUME:
                resumeGame();
                break;
            case QUIT:
                closeGame();
                break;
            default:
                break;
        }
    }

    private void startGame()
    {
        LevelController.levelChangePending = false;
        // The demo clock restarts at every start, Continue too; for example, 30 seconds gives
        // 30000 ms.
        demoTimeLeft = demoSeconds * 1000;
        openGame();
    }

    /** Loads a language's strings and font; on the first start the sound question follows. */
    private void chooseLanguage(int index)
    {
        langIndex = index;
        loadStrings();
        loadLanguageFont();
        saveScreenData(0);
        // Both panels are rebuilt because their layout was measured with the old strings and font.
        rootPanel = createStartPanel();
        pausePanel = createPausePanel();
        // A negative savedSoundLevel means the sound question has not been answered yet, so it is
        // shown before the menu.
        setCurrentPanel(savedSoundLevel < 0 ? createDefaultPanel() : rootPanel);
    }

    /** Codes typed in play as "*", digits, "#" (the digits as hex nibbles). */
    protected boolean onCodeEntered(int code, int digits)
    {
        // Codes reach the game only while one runs; the code always counts as handled.
        if (game != null)
            game.onInput(code);
        return true;
    }

    public void leaveGame()
    {
        Engine.requestStop(0);
    }

    /** Ends the game (its end, the demo clock, or quit from the pause panel) and shows the menus. */
    protected void closeGame()
    {
        LevelController.releaseScenes();
        super.closeGame();
        // This is saved after super.closeGame, so slot 1 holds the state the game ended with,
        // including a clearProgress made during play.
        saveScreenData(1);
        // The start panel is rebuilt so Continue shows only while there is a game to continue.
        rootPanel = createStartPanel();
        // The demo message follows only when the demo clock ran down to exactly zero, and the buy
        // key only when the language has a link.
        if (demoMode && demoTimeLeft == 0 && demoMsgs[langIndex] != null)
        {
            Item buy = demoUrls[langIndex] != null ? new Item(0, FULL_GAME) : null;
            setCurrentPanel(createButtonPanelWithBack(buy, rootPanel, demoMsgs[langIndex]));
        }
        else
        {
            setCurrentPanel(rootPanel);
        }
    }

    /**
     * Reads the text groups of /l18n__xx (or /l18n), after what loadStrings reads:
     * short groupCount, then for each group a FrameRenderer.readStringArray list
     * (short count, then count readUTF strings) that becomes messages[group].
     */
    protected void readStrings(DataReader reader)
    {
        // The group count comes from the file; group 0 holds the labels, group 1 the help and
        // about texts.
        int groups = reader.readShort();
        messages = new String[groups][];
        for (int g = 0; g < groups; ++g)
            messages[g] = FrameRenderer.readStringArray(reader);
    }

    /**
     * Slot 0, settings: flags.length bytes of flags (0 vibration, 1 sound level 0..3),
     * then a byte langIndex. Slot 1, progress: a boolean "game to continue", and if
     * true: byte room, int lives, ghostKills, bonusPoints, mode, unlockedMask,
     * shownEntries, shownHints, clearedMask, score, ghostTarget, ghostCount, then booleans
     * hintsEnabled, itemsFound[0..2], specialVisited, hasKey.
     */
    protected void readScreenData(int slot, DataBuffer buffer)
    {
        if (slot == 0)
        {
            // Without a settings record the defaults stay.
            if (buffer == null)
                return;
            for (int i = 0; i < flags.length; ++i)
                flags[i] = buffer.readByte();
            // The language index is kept in one byte.
            langIndex = buffer.readByte();
            return;
        }
        // This is set even when there is no record, so later saves of slot 1 write the live
        // values.
        progressRead = true;
        // A missing record counts as no game to continue.
        hasProgress = buffer != null && buffer.readBoolean();
        if (!hasProgress)
            return;
        Engine.level = buffer.readByte();
        LevelController.lives = buffer.readInt();
        LevelController.ghostKills = buffer.readInt();
        LevelController.bonusPoints = buffer.readInt();
        LevelController.mode = buffer.readInt();
        LevelController.unlockedMask = buffer.readInt();
        LevelController.shownEntries = buffer.readInt();
        LevelController.shownHints = buffer.readInt();
        LevelController.clearedMask = buffer.readInt();
        GameCore.score = buffer.readInt();
        LevelController.ghostTarget = buffer.readInt();
        LevelController.ghostCount = buffer.readInt();
        LevelController.hintsEnabled = buffer.readBoolean();
        for (int i = 0; i < 3; ++i)
            LevelController.itemsFound[i] = buffer.readBoolean();
        LevelController.specialVisited = buffer.readBoolean();
        LevelController.hasKey = buffer.readBoolean();
        // A continued game skips the intro.
        LevelController.introPending = false;
    }

    protected void writeScreenData(int slot, DataBuffer buffer)
    {
        if (slot == 0)
        {
            for (int i = 0; i < flags.length; ++i)
                buffer.writeByte(flags[i]);
            buffer.writeByte(langIndex);
            return;
        }
        // Slot 1 is being saved before it was read, so the stored record is copied back byte for
        // byte, or a "no game" record is written. This way the defaults in memory never replace
        // saved progress.
        if (!progressRead)
        {
            byte[] kept = Platform.loadRecord(1);
            if (kept != null)
                buffer.writeBytes(kept, 0, kept.length);
            else
                buffer.writeBoolean(false);
            return;
        }
        // The field order must match readScreenData exactly, or stored records are read into the
        // wrong fields.
        buffer.writeBoolean(hasProgress);
        if (!hasProgress)
            return;
        buffer.writeByte(Engine.level);
        buffer.writeInt(LevelController.lives);
        buffer.writeInt(LevelController.ghostKills);
        buffer.writeInt(LevelController.bonusPoints);
        buffer.writeInt(LevelController.mode);
        buffer.writeInt(LevelController.unlockedMask);
        buffer.writeInt(LevelController.shownEntries);
        buffer.writeInt(LevelController.shownHints);
        buffer.writeInt(LevelController.clearedMask);
        buffer.writeInt(GameCore.score);
        buffer.writeInt(LevelController.ghostTarget);
        buffer.writeInt(LevelController.ghostCount);
        buffer.writeBoolean(LevelController.hintsEnabled);
        for (int i = 0; i < 3; ++i)
            buffer.writeBoolean(LevelController.itemsFound[i]);
        buffer.writeBoolean(LevelController.specialVisited);
        buffer.writeBoolean(LevelController.hasKey);
    }

    /** Clears the screen behind a panel and draws the menu picture (images[1]) and title. */
    protected void preRenderPanel(ScrollForm panel)
    {
        Painter painter = Platform.getCanvas();
        painter.setClip(0, 0, canvasWidth, canvasHeight);
        painter.setColor(0);
        painter.fillRect(0, 0, canvasWidth, canvasHeight);
        if (images[1] != null)
            painter.drawImage(images[1], canvasWidth >> 1, 0, 17);
        // The title is drawn on the pause panel only.
        if (panel == pausePanel)
            FontRenderer.drawText(3, messages[0][PAUSED], canvasWidth >> 1, 30, 3);
    }

    /** Draws one row: a bar behind the focused menu row, then the row. */
    protected void drawItem(ScrollForm panel, Item item, int anchor)
    {
        // The option shown is taken from flags at every draw, so a change made in the sound
        // question or in the other settings panel shows here too.
        if (item.valueIndex == SOUND && item.options != null)
            item.option = flags[1];
        else if (item.valueIndex == VIBRATION && item.options != null)
            item.option = flags[0];
        Painter painter = Platform.getCanvas();
        // The bar goes only behind the focused row of kind 0, 2 px wider than the row on each
        // side.
        if (item.kind == 0 && item == panel.focusedItem)
        {
            painter.setColor(0x602080);
            painter.fillRect(item.x - painter.graphics.getTranslateX() - 2, item.y - painter.graphics.getTranslateY(),
                    item.width() + 4, item.height());
        }
        item.draw(painter, anchor);
    }

    /** The loading screen: a bar that grows with the loading steps. */
    protected void onLoading()
    {
        Painter painter = Platform.getCanvas();
        painter.setClip(0, 0, canvasWidth, canvasHeight);
        painter.setColor(0);
        painter.fillRect(0, 0, canvasWidth, canvasHeight);
        // Leaves a 20 px margin on each side.
        int width = canvasWidth - 40;
        // For example, a 240 wide canvas gives a 200 px bar; with 12 images and frameCounter 5,
        // done = 200 * 5 / 20 = 50. The min keeps it within the bar once frameCounter passes
        // images.length + 8.
        int done = Math.min(width, width * frameCounter / (images.length + 8));
        int y = canvasHeight - 40;
        painter.setColor(0x808080);
        painter.fillRect(20, y, width, 6);
        painter.setColor(0xffffff);
        painter.fillRect(20, y, done, 6);
    }

    /** Shown while the game starts: the picture images[5] and the loading text. */
    protected void onLeave()
    {
        Painter painter = Platform.getCanvas();
        painter.setClip(0, 0, canvasWidth, canvasHeight);
        painter.setColor(0);
        painter.fillRect(0, 0, canvasWidth, canvasHeight);
        if (images[5] != null)
            painter.drawImage(images[5], canvasWidth >> 1, canvasHeight >> 1, 3);
        FontRenderer.drawText(2, messages[0][LOADING], canvasWidth >> 1, canvasHeight - 2, 33);
    }
}
