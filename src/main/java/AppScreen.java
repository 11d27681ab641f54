/**
 * Drives an application's lifecycle as a state machine advanced by step(): state 0 checks whether
 * record 0 exists, state 1 loads languages, images, music, sprites, fonts and strings, state 2
 * runs the menu panels, and state 3 runs an Engine game until it ends or pauses. paint() draws
 * according to the static mode, which usually follows state but can briefly differ, such as mode 4
 * inside openGame. Key presses are stored in lastKey for the current panel or passed to the game,
 * apart from two digit-entry sequences started with key 11. Subclasses fill hook methods for
 * panels, saved data, strings and game creation.
 */
public abstract class AppScreen extends CanvasHandler
{
    /**
     * Set by the constructor to the newest instance; tickAll, createTitlePanel and the saved-game
     * flow rely on it being set.
     */
    public static AppScreen instance = null;
    /**
     * False until the loading state completes; while false, key 13 exits the application.
     */
    private boolean ready = false;
    public static boolean soundEnabled = true;
    public static String[][] messages;
    static final int[] softKeyCodes = new int[] {
            29,  28
    };
    /**
     * Lifecycle state read by step(): 0 start, 1 loading, 2 menus, 3 game.
     */
    protected int state = 0;
    /**
     * Drawing mode read by paint(): 1 loading screen, 2 current panel, 3 game frame, 4 onLeave; it
     * is static, so it is shared by every instance.
     */
    protected static int mode = 0;
    public static Engine game;
    public static int canvasWidth = 0;
    public static int canvasHeight = 0;
    /**
     * Last key pressed outside the game; the menu step consumes it once, and it is cleared after
     * loading and when a pause ends.
     */
    private static int lastKey = 0;
    /**
     * True when no record existed in slot 0 at startup.
     */
    public static boolean firstStart;

    /**
     * Stays -1 until loading reads the language list; 0 when the /lang resource is missing.
     */
    public static int langCount = -1;
    /**
     * Index into langs of the selected language; any value outside 0..langCount-1 makes loading
     * detect the language from the platform locale.
     */
    public static int langIndex = -1;
    public static String[] langs;

    public static String portalUrl;
    public static String publisherUrl;
    public static String communityUrl;
    public static boolean demoMode;
    public static String[] demoMsgs;
    public static String[] demoUrls;
    private static int startValue = 200;
    public static int demoSeconds = 200;
    /**
     * Entered code digits, one per 4-bit nibble, with the newest in the low nibble; keyCount holds
     * how many there are, at most 4.
     */
    private int keyBuffer;
    private int keyCount;
    private static boolean cheatOpen = false;
    /**
     * True between key 11 and key 12 while a menu panel with flag 0x200000 is shown.
     */
    private boolean collectingCode;
    /**
     * Set when a finished code is not the toggle code and cheatOpen is already true; step() clears
     * it.
     */
    private boolean pendingToggle;
    /**
     * True while digits for onCodeEntered are gathered during a game; valueDigits stops at 8, so
     * valueBuffer's 32 bits hold all of them.
     */
    private boolean collectingValue;
    private byte valueDigits;
    private int valueBuffer;
    protected ScrollForm currentPanel;
    protected ScrollForm rootPanel;
    protected ScrollForm pausePanel;
    /**
     * Set by pause() and resume(); step() acts only once both are set, and then clears both.
     */
    private boolean resumeRequested;
    private boolean pauseRequested;
    /**
     * Counts loading frames; advanceFrame increments it, and loading keeps drawing frames until it
     * reaches 20.
     */
    static int frameCounter = 0;
    static boolean timeInitialised;
    static long startTime;
    static int seedTime;
    static int seedValue;
    public static OffscreenImage[] images;
    /**
     * Per-slot span counts read with each image; the loading loop uses them to skip slots.
     */
    private static byte[] imageSpans;
    private static OffscreenImage[] imageCache;
    private static byte[] imageCacheFlags;
    /**
     * Sound level saved by createSoundPanel before it mutes sound; -1 until then.
     */
    protected static byte savedSoundLevel = -1;
    /**
     * Settings bytes accessed through setFlag and getFlag; index 1 is the sound level, and index 2
     * also affects music while sound is on.
     */
    protected static byte[] flags = new byte[] {
            1

            , 0, 0, 0,
    };

    /**
     * Registers itself as instance and records the start time; the image arrays have 0x24 slots,
     * which caps the slot indices the /l resource can fill.
     */
    public AppScreen()
    {
        instance = this;
        startTime = Platform.currentTimeMillis();
        images = new OffscreenImage[0x24];
        imageSpans = new byte[0x24];
    }

    /**
     * Stops music and suspends any running game at once; the pause itself is finished by step(),
     * which waits until resume() has also been called.
     */
    public final void pause()
    {
        pauseRequested = true;
        MusicPlayer.stop();
        if (game != null)
            game.suspend();
    }

    /**
     * Only raises a flag; the next step() clears both flags and then either resumes the menus or
     * moves a running game to the pause panel.
     */
    public final void resume()
    {
        resumeRequested = true;
    }

    /**
     * Routes a key through these checks in order: exit before loading ends, code entry, value
     * entry, the game, and finally lastKey for the menu step. Keys 1 to 10 count as digits 0 to 9,
     * key 11 starts an entry and key 12 ends it.
     */
    public final void keyPressed(int key)
    {
        if (key == 13 && ready == false)
        {
            Platform.exit();
            return;
        }
        // The first key press fixes seedTime and seedValue from the clock and from random bits.
        if (seedTime == 0)
        {
            timeInitialised = true;
            seedTime = (int)Platform.currentTimeMillis();
            seedValue = FrameRenderer.randomBits(32);
        }
        if (collectingCode)
        {
            // Example: keys 11, 1, 1, 1, 12 leave keyBuffer 0 with keyCount 3 and flip cheatOpen;
            // any other finished code only sets pendingToggle, and only when cheatOpen is already
            // true.
            if (key == 12)
            {
                if (keyBuffer == 0 && keyCount == 3)
                    cheatOpen = !cheatOpen;
                else
                    pendingToggle = cheatOpen;
                collectingCode = false;
                return;
            }
            // A fifth digit or any non-digit key abandons the entry without effect.
            if (keyCount == 4 || key < 1 || key > 10)
            {
                collectingCode = false;
                return;
            }
            // Example: keys 2, 5, 1 build 0x140, that is, the nibbles 1, 4, 0.
            keyBuffer = keyBuffer << 4 | key - 1;
            ++keyCount;
            return;
        }
        // Code entry can start only from the menus and only on a panel whose flags include
        // 0x200000; in every other case with no game running, key 11 is swallowed.
        if (key == 11 && !collectingValue && game == null)
        {
            if ((cheatOpen || !cheatOpen && game == null) && currentPanel != null && (currentPanel.flags & 0x200000) != 0)
            {
                keyCount = keyBuffer = 0;
                collectingCode = true;
            }
            return;
        }
        if (collectingValue)
        {
            if (key == 12)
            {
                // The finished value and its digit count go to the onCodeEntered hook; its return
                // value is ignored here.
                onCodeEntered(valueBuffer, valueDigits);
                collectingValue = false;
                return;
            }
            if (valueDigits == 8 || key < 1 || key > 10)
            {
                collectingValue = false;
                return;
            }
            valueBuffer = valueBuffer << 4 | key - 1;
            ++valueDigits;
            return;
        }
        // With cheatOpen set, key 11 during a game starts value entry instead of reaching the
        // game.
        if (key == 11 && cheatOpen && game != null)
        {
            valueDigits = (byte)(valueBuffer = 0);
            collectingValue = true;
            return;
        }
        // In game mode, keys go straight to the engine and are never stored in lastKey.
        if (mode == 3)
        {
            game.pressKey(key);
            return;
        }
        lastKey = key;
    }

    /**
     * Only the game sees key releases; menu panels act on presses alone.
     */
    public final void keyReleased(int key)
    {
        if (mode == 3)
            game.releaseKey(key);
    }

    /**
     * Each call does the work of the current state and may move to the next one; state 1 does all
     * of its loading within a single call.
     */
    public final void step()
    {
        switch (state)
        {
            case 0:
                // No record in slot 0 means a first start: saved data is not read now, and it is
                // written at the end of loading.
                firstStart = Platform.loadRecord(0) == null;
                state = 1;
                mode = 1;
                return;
            case 1:
            {
                if (!firstStart)
                {
                    // Saved data is read before the language list, so a langIndex that is already
                    // in range at that point is kept without asking the player.
                    loadScreenData(0);
                }
                DataReader langReader;
                int askLanguage;
                if ((langReader = Platform.openResource("/lang")) == null)
                {
                    langCount = 0;
                    langs = null;
                    askLanguage = 0;
                }
                else
                {
                    langs = FrameRenderer.readStringArray(langReader);
                    langCount = 0;
                    // Languages whose /l18n__ resource is missing are dropped and the rest are
                    // packed to the front; langCount ends as the number kept, and all later loops
                    // stop at langCount.
                    for (int i = 0; i < langs.length; ++i)
                    {
                        DataReader testStream;
                        if ((testStream = Platform.openResource("/l18n__".concat(langs[i]))) == null)
                        {
                            langs[i] = null;
                        }
                        else
                        {
                            langs[langCount] = langs[i];
                            testStream.close();
                            ++langCount;
                        }
                    }
                    // The demo arrays use the same indices as the packed langs.
                    demoUrls = new String[langCount];
                    demoMsgs = new String[langCount];
                    // The rest of /lang is UTF key/value pairs read until the reader reports an
                    // error; the key "demo" has no value and only turns on demoMode.
                    while (!langReader.hasError())
                    {
                        String key = langReader.readUTF();
                        if ("demo".equals(key))
                        {
                            demoMode = true;
                            continue;
                        }
                        String value = langReader.readUTF();
                        int length = key.length();
                        if ("portalURL".equals(key))
                            portalUrl = resolveUrl(value);
                        if ("disneyURL".equals(key))
                            publisherUrl = resolveUrl(value);
                        if ("bonusURL".equals(key))
                            resolveUrl(value);
                        if ("communityURL".equals(key))
                            communityUrl = resolveUrl(value);
                        // A per-language demo key ends in exactly two characters that must match a
                        // language code; for example, demoMsg__ followed by langs[i] stores the
                        // value in demoMsgs[i].
                        if (key.startsWith("demoURL__") && length == "demoURL__".length() + 2)
                            for (int i = 0; i < langCount; ++i)
                                if (key.startsWith(langs[i], length - 2))
                                    demoUrls[i] = resolveUrl(value);
                        if (key.startsWith("demoMsg__") && length == "demoMsg__".length() + 2)
                            for (int i = 0; i < langCount; ++i)
                                if (key.startsWith(langs[i], length - 2))
                                    demoMsgs[i] = value;
                    }
                    langReader.close();
                    // Picks the first language whose code is a prefix of the platform locale, or
                    // language 0 if none matches; the player is asked only when this detection ran
                    // and there is more than one language.
                    if (langIndex < 0 || langIndex >= langCount)
                    {
                        String locale;
                        if ((locale = Platform.getLocale()) == null)
                        {
                            langIndex = 0;
                        }
                        else
                        {
                            langIndex = 0;
                            while (langIndex < langCount && !locale.startsWith(langs[langIndex]))
                                ++langIndex;
                            if (langIndex >= langCount)
                                langIndex = 0;
                        }
                        askLanguage = langCount > 1 ? 1 : 0;
                    }
                    else
                    {
                        askLanguage = 0;
                    }
                }
                advanceFrame();
                DataReader imageStream = Platform.openResource("/l");
                // /l starts with an unsigned image count, followed by the images, then the music
                // data, then the subclass extras, in that order.
                int imageCount = imageStream.readByte() & 0xff;
                int idx = 0;
                while (idx < imageCount)
                {
                    FrameRenderer.readImage(imageStream, images, imageSpans, idx, -1);
                    // A span above 1 covers that many slots: idx skips past them, and the span's
                    // remaining repeat-1 entries are read into slot 0. Example: span 3 at idx 4
                    // reads two more entries and moves idx to 7.
                    int repeat = imageSpans[idx];
                    idx += Math.max(1, repeat);
                    while (repeat > 1)
                    {
                        FrameRenderer.readImage(imageStream, images, imageSpans, 0, -1);
                        --repeat;
                    }
                    advanceFrame();
                }
                MusicPlayer.load(imageStream);
                loadExtra(imageStream);
                imageStream.close();
                advanceFrame();
                DataReader spriteStream;
                short spriteCount;
                Sprite empty = null;
                // /spr holds a frame count, the sprite data, a sprite count and then each sprite
                // in turn.
                Sprite.allocFrames((spriteStream = Platform.openResource("/spr")).readShort());
                Sprite.loadSpriteData(spriteStream);
                Sprite.allocSprites(spriteCount = spriteStream.readShort());
                for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex)
                {
                    Sprite sprite;
                    (sprite = new Sprite()).id = spriteIndex;
                    sprite.read(spriteStream);
                    // all empty sprites share the first empty instance
                    if (sprite.typeId() == 0)
                    {
                        if (empty == null)
                            empty = sprite;
                        else
                            sprite = empty;
                    }
                    Sprite.spriteTable[spriteIndex] = sprite;
                }
                spriteStream.close();
                loadLanguageFont();
                advanceFrame();
                loadStrings();
                advanceFrame();
                // Waits in 200 ms steps until the subclass's advanceFrame returns true, then draws
                // loading frames every 10 ms until frameCounter reaches 20.
                while (!advanceFrame())
                    Platform.sleepMs(200);
                while (++frameCounter < 20)
                {
                    advanceFrame();
                    Platform.sleepMs(10);
                }
                onInit();
                rootPanel = createStartPanel();
                // On a first start the language menu is shown when a choice is needed; in every
                // other case the default panel is shown.
                if (firstStart)
                {
                    if (askLanguage != 0)
                        setCurrentPanel(createLanguageMenu());
                    else
                        setCurrentPanel(createDefaultPanel());
                }
                else
                {
                    setCurrentPanel(createDefaultPanel());
                }
                onLoaded();
                if (firstStart)
                    saveScreenData(0);
                // Loading is finished: key 13 no longer exits, and any key pressed during loading
                // is discarded.
                ready = true;
                state = 2;
                mode = 2;
                lastKey = 0;
                return;
            }
            case 2:
            {
                // While paused, nothing runs until resume() has been called; afterwards the title
                // music restarts only when no game exists.
                if (pauseRequested)
                {
                    if (!resumeRequested)
                        return;
                    lastKey = 0;
                    pauseRequested = false;
                    resumeRequested = false;
                    if (game == null)
                        MusicPlayer.play(0);
                }
                if (pendingToggle)
                    pendingToggle = false;
                // The key is cleared before dispatch, so one press acts once; a panel action that
                // changes state, such as openGame, ends this step early.
                int key = lastKey;
                lastKey = 0;
                if (key != 0)
                {
                    sendPanelKey(currentPanel, key);
                    if (state != 2)
                        return;
                }
                int start = (int)Platform.currentTimeMillis();
                Platform.present();
                // keep a frame time of about 71 ms
                int remaining;
                // Example: if present takes 30 ms, the step sleeps 41 ms; if it takes 65 ms, the 6
                // ms left is below the threshold of 11 and there is no sleep.
                if ((remaining = 71 - ((int)Platform.currentTimeMillis() - start)) > 10)
                {
                    int wait = Math.min(100, remaining);
                    Platform.sleepMs(wait);
                }
                return;
            }
            case 3:
            {
                // The game returns to the menus on the pause panel when a pause has just ended or
                // the engine reports itself suspended; otherwise one frame is updated, and the
                // game is closed when updateFrame returns true.
                int resumed = 0;
                if (pauseRequested)
                {
                    if (!resumeRequested)
                        return;
                    resumed = 1;
                    pauseRequested = false;
                    resumeRequested = false;
                }
                boolean suspended = Engine.suspended;
                if (resumed == 0 && !suspended)
                {
                    if (pendingToggle)
                        pendingToggle = false;
                    if (game.updateFrame())
                        closeGame();
                    return;
                }
                if (suspended)
                    game.suspend();
                state = 2;
                pausePanel.layout();
                setCurrentPanel(pausePanel);
                // Music is stopped here only for a suspend from the engine side; after pause() it
                // has already been stopped.
                if (resumed == 0)
                    MusicPlayer.stop();
                return;
            }
            default:
        }
    }

    protected void onLoaded()
    {
    }

    protected void onLoading()
    {
    }

    protected void onInit()
    {
    }

    /**
     * Loading hook called between stages; returning false makes the final loading wait retry every
     * 200 ms.
     */
    protected boolean advanceFrame()
    {
        ++frameCounter;
        return true;
    }

    /**
     * Lets other code drive advanceFrame while loading runs, and only in state 1.
     */
    public static void tickAll()
    {
        if (instance != null)
            if (instance.state == 1)
                instance.advanceFrame();
    }

    /**
     * Loads a font only when FontRenderer.switchLocale() reports a change.
     */
    protected static void loadLanguageFont()
    {
        if (!FontRenderer.switchLocale())
            return;
        DataReader reader;
        FontRenderer.loadFont(reader = Platform.openResource(FontRenderer.fontPath));
        reader.close();
    }

    protected void loadExtra(DataReader reader)
    {
    }

    /**
     * One frame is presented in mode 4, so paint() calls onLeave, and then the mode is put back.
     * The engine comes from the createGame hook, which must return a non-null Engine here.
     */
    protected final void openGame()
    {
        setCurrentPanel(null);
        int savedMode = mode;
        mode = 4;
        Platform.present();
        mode = savedMode;
        MusicPlayer.stop();
        (game = createGame()).cancelStop();
        game.resume();
        state = 3;
        mode = 3;
    }

    protected Engine createGame()
    {
        return null;
    }

    /**
     * Returns to the menu state and restarts the title music; currentPanel is left unchanged.
     */
    protected void closeGame()
    {
        MusicPlayer.stop();
        state = 2;
        mode = 2;
        game = null;
        MusicPlayer.play(0);
    }

    /**
     * Restarts a paused game; the current panel is cleared and the mode is set to 3, so drawing
     * and keys go back to the engine.
     */
    protected final void resumeGame()
    {
        setCurrentPanel(null);
        game.resume();
        state = 3;
        mode = 3;
    }

    /**
     * Resets any translation left by earlier drawing, then draws according to mode; mode 1 also
     * reads the canvas size on every paint.
     */
    public final void paint()
    {
        Painter painter;
        (painter = Platform.getCanvas()).translate(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY());
        switch (mode)
        {
            case 1:
                canvasWidth = Platform.getScreenWidth();
                canvasHeight = Platform.getScreenHeight();
                onLoading();
                break;
            case 2:
                renderPanel(currentPanel);
                break;
            case 3:
                game.renderFrame();
                break;
            case 4:
                onLeave();
                break;
            default:
                break;
        }
        // debug overlay showing the code being entered
        if (cheatOpen)
        {
            // The overlay text is 'C', then (char)11 and the entered digits while a code is being
            // collected. Example: keyBuffer 0x140 with keyCount 3 starts with shift 8 and prints
            // 1, 4, 0.
            int len = 0;
            char[] buffer = FrameRenderer.textBuffer;
            buffer[len++] = 'C';
            if (collectingCode)
            {
                buffer[len++] = (char)11;
                int shift = keyCount * 4 - 4;
                for (int i = 0; i < keyCount; ++i)
                {
                    int nibble = keyBuffer >> shift & 15;
                    buffer[len++] = (char)(nibble + 48);
                    shift -= 4;
                }
            }
            painter.setClip(0, 0, canvasWidth, canvasHeight);
            // 65280 is 0x00FF00, pure green.
            painter.setColor(65280);
            painter.graphics.setFont(Platform.fonts[0]);
            painter.graphics.drawChars(buffer, 0, len, 0, 12, 0);
        }
    }

    /**
     * Switching to the panel already shown does nothing; null leaves no panel, and showing a panel
     * in game mode moves drawing to mode 2 without changing state.
     */
    public void setCurrentPanel(ScrollForm panel)
    {
        if (currentPanel == panel)
            return;
        currentPanel = null;
        if (panel != null)
        {
            currentPanel = panel;
            if (mode == 3)
                mode = 2;
            currentPanel.updateLabels();
        }
    }

    /**
     * Title panels use the static instance as their listener, so an AppScreen must have been
     * constructed first.
     */
    public static ScrollForm createTitlePanel()
    {
        int height = FrameRenderer.panelHeight(93, 65);
        ScrollForm panel;
        (panel = new ScrollForm(canvasWidth - 40, height)).offsetX = 88;
        panel.offsetY = 93;
        panel.maxHeight = panel.height;
        panel.anchor = 20;
        panel.flags = 32;
        panel.listener = instance;
        return panel;
    }

    public static Item createOptionItem(int labelIndex, String[] options)
    {
        Item item;
        (item = new Item(0, labelIndex)).spacing = 5;
        item.padding = 4;
        item.options = options;
        return item;
    }

    public static Item createLabelItem(String label)
    {
        Item item;
        (item = new Item(0, label)).spacing = 5;
        item.padding = 4;
        return item;
    }

    public static Item createLinkItem(int labelIndex, ScrollForm submenu)
    {
        Item item;
        (item = new Item(3, labelIndex)).value = submenu;
        return item;
    }

    /**
     * Mutes sound by setting flag 1 to 0 after saving its level in savedSoundLevel; the left item
     * links back to parent with index 1, and panel flag 0x1000 is added.
     */
    protected ScrollForm createSoundPanel(ScrollForm parent)
    {
        savedSoundLevel = flags[1];
        setFlag(1, 0);
        Item item;
        (item = createLinkItem(11, parent)).index = 1;
        ScrollForm panel = createButtonPanel(item, parent, messages[0][20]);
        panel.flags |= 0x1000;
        return panel;
    }

    /**
     * Text panels are centred horizontally, with offsetX at half the canvas width, and are laid
     * out right after the text and soft-key items are set.
     */
    protected ScrollForm createTextPanel(String text, Item leftItem, Item rightItem)
    {
        int height = FrameRenderer.panelHeight(95, 65);
        ScrollForm panel = new ScrollForm(canvasWidth - 46, height);
        panel.flags |= 0x10;
        panel.offsetX = canvasWidth >> 1;
        panel.offsetY = 95;
        panel.anchor = 17;
        panel.appendText(text);
        panel.leftItem = leftItem;
        panel.rightItem = rightItem;
        panel.layout();
        panel.listener = this;
        return panel;
    }

    /**
     * The right item uses label 14, while the WithBack variant uses label 7; in both, it links to
     * parent and is left out when parent is null.
     */
    protected ScrollForm createButtonPanel(Item leftItem, ScrollForm parent, String text)
    {
        Item rightItem = null;
        if (parent != null)
            rightItem = createLinkItem(14, parent);
        ScrollForm panel = createTextPanel(text, leftItem, rightItem);
        return panel;
    }

    protected final ScrollForm createButtonPanelWithBack(Item leftItem, ScrollForm parent, String text)
    {
        Item rightItem = null;
        if (parent != null)
            rightItem = createLinkItem(7, parent);
        ScrollForm panel = createTextPanel(text, leftItem, rightItem);
        return panel;
    }

    public static final int getImageWidth(int index)
    {
        return images[index].image.getWidth();
    }

    public static final int getImageHeight(int index)
    {
        return images[index].image.getHeight();
    }

    protected static ScrollForm createFooterPanel()
    {
        int height = FrameRenderer.panelHeight(95, 67);
        ScrollForm panel;
        (panel = new ScrollForm(canvasWidth - 40, height)).flags = 264;
        panel.anchor = 20;
        panel.offsetX = 20;
        panel.offsetY = 95;
        return panel;
    }

    protected static void setPanelText(ScrollForm panel, String text)
    {
        panel.appendText(text);
    }

    /**
     * Each language item's index records its position in langs; the confirm soft key is a type-4
     * item showing the /lpok image.
     */
    protected ScrollForm createLanguageMenu()
    {
        int height = FrameRenderer.panelHeight(93, 65);
        ScrollForm panel = new ScrollForm(canvasWidth - 46, height);
        panel.flags |= 0xa20;
        panel.anchor = 20;
        panel.offsetX = canvasWidth / 8;
        panel.offsetY = 93;
        for (int i = 0; i < langCount; ++i)
        {
            OffscreenImage img;
            Item item;
            // use the language's flag image if there is one, else its code
            if ((img = Platform.loadImage("/lp__".concat(langs[i]))) != null)
            {
                item = panel.append(new Item(0, img));
            }
            else
            {
                item = panel.append(new Item(0, langs[i]));
            }
            item.index = (byte)i;
        }
        OffscreenImage ok = Platform.loadImage("/lpok");
        panel.leftItem = new Item(4, ok);
        panel.listener = this;
        panel.layout();
        return panel;
    }

    /**
     * A negative maxHeight marks a panel that has not been sized: it takes its current height and
     * is laid out once before drawing. Translation is reset after painting.
     */
    protected void renderPanel(ScrollForm panel)
    {
        if (panel == null)
            return;
        if (panel.maxHeight < 0)
        {
            panel.maxHeight = panel.height;
            panel.layout();
        }
        preRenderPanel(panel);
        Painter painter;
        (painter = Platform.getCanvas()).setClip(0, 0, canvasWidth, canvasHeight);
        panel.paint(painter);
        painter.translate(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY());
    }

    protected void preRenderPanel(ScrollForm panel)
    {
    }

    public void setPanelState(ScrollForm panel, boolean first, boolean second, boolean third, boolean fourth)
    {
    }

    /**
     * readScreenData receives null when the slot has no record, so overrides must handle that
     * case.
     */
    public final void loadScreenData(int slot)
    {
        byte[] data = Platform.loadRecord(slot);
        DataBuffer buffer = null;
        if (data != null)
        {
            buffer = new DataBuffer();
            buffer.setBuffer(data, 0, data.length);
        }
        readScreenData(slot, buffer);
    }

    /**
     * Saved data must fit the 1024-byte buffer; only the bytes written, up to getPos(), are
     * stored.
     */
    public final void saveScreenData(int slot)
    {
        DataBuffer buffer = new DataBuffer();
        byte[] data = new byte[1024];
        buffer.setBuffer(data, 0, data.length);
        writeScreenData(slot, buffer);
        Platform.saveRecord(slot, data, buffer.getPos());
    }

    protected void readScreenData(int slot, DataBuffer buffer)
    {
    }

    protected void writeScreenData(int slot, DataBuffer buffer)
    {
    }

    /**
     * Reads the selected language's resource, or /l18n when there is no language list. Its layout
     * is a short, an image count, the image table, another short, then the subclass strings. The
     * cache arrays are sized by the count of the first load and only cleared on later loads; panel
     * labels are refreshed afterwards.
     */
    protected final void loadStrings()
    {
        String path = "/l18n";
        if (langs != null)
            path = "/l18n__".concat(langs[langIndex]);
        DataReader reader;
        reader = Platform.openResource(path);
        reader.readShort();
        int count = reader.readUnsignedShort();
        if (imageCache == null)
        {
            imageCache = new OffscreenImage[count];
            imageCacheFlags = new byte[count];
        }
        for (int i = 0; i < count; ++i)
        {
            imageCache[i] = null;
            imageCacheFlags[i] = 0;
        }
        FrameRenderer.readImageTable(reader, imageCache, imageCacheFlags, count);
        reader.readShort();
        readStrings(reader);
        reader.close();
        ScrollForm panel;
        if ((panel = currentPanel) != null)
            panel.updateLabels();
    }

    protected void readStrings(DataReader reader)
    {
    }

    /**
     * With a null target, the new array is returned as it is; otherwise its entries overwrite the
     * first entries of target, so target must be at least as long.
     */
    public static String[] mergeMessages(String[] target, DataReader reader)
    {
        String[] source = FrameRenderer.readStringArray(reader);
        if (target == null)
        {
            target = source;
        }
        else
        {
            for (int i = 0; i < source.length; ++i)
                target[i] = source[i];
        }
        return target;
    }

    protected void sendPanelKey(ScrollForm panel, int key)
    {
        if (panel == null)
            return;
        panel.handleKey(key);
    }

    protected void onLeave()
    {
    }

    protected boolean onCodeEntered(int code, int digits)
    {
        return true;
    }

    /**
     * The default first panel is the sound panel, which leads back to rootPanel.
     */
    protected ScrollForm createDefaultPanel()
    {
        return createSoundPanel(rootPanel);
    }

    protected abstract ScrollForm createStartPanel();

    protected abstract void onSelect(Item item, ScrollForm panel);

    /** The game has ended (game over, completed): back to the menus. */
    public abstract void leaveGame();

    protected void drawItem(ScrollForm panel, Item item, int value)
    {
    }

    /**
     * After the URL is launched, the menus return to the root panel.
     */
    protected final void openUrl(String url)
    {
        Platform.launchUrl(url);
        setCurrentPanel(rootPanel);
    }

    // "jad:" values name an application property, optionally followed by "|" and a prefix
    private static String resolveUrl(String url)
    {
        // Values without the prefix pass through unchanged. For "jad:name|prefix" with a non-blank
        // prefix, the property value is URL-encoded and returned as prefix + "&url=" + value, or
        // as the bare value when that exceeds 128 characters, and a missing property gives null.
        // With no bar or a blank prefix, only the property lookup is returned, e.g. "jad:X|" looks
        // up X.
        if (!url.startsWith("jad:"))
            return url;
        String body;
        int bar;
        // 124 is the character '|'; lastIndexOf lets the property name itself contain bars.
        if ((bar = (body = url.substring("jad:".length())).lastIndexOf(124)) != -1 && body.substring(bar + 1).trim().length() != 0)
        {
            String property = body.substring(0, bar);
            String prefix = body.substring(bar + 1);
            String resolved;
            if ((resolved = Platform.getAppProperty(property)) == null)
                return null;
            String combined;
            if ((combined = prefix + "&url=" + urlEncode(resolved)).length() > 128)
                return resolved;
            return combined;
        }
        return Platform.getAppProperty(bar == -1 ? body : body.substring(0, bar));
    }

    /**
     * Spaces become '+', ASCII letters, digits, '-', '_' and '.' are kept, and every other char
     * becomes '%' followed by FrameRenderer.toHex(c, 16).
     */
    private static String urlEncode(String text)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); ++i)
        {
            char c;
            if ((c = text.charAt(i)) == ' ')
                buffer.append("+");
            else if ((c < 48 || c > 57) && (c < 65 || c > 90) && (c < 97 || c > 122))
            {
                if (c == 45 || c == 95 || c == 46)
                    buffer.append(c);
                else
                    buffer.append("%").append(FrameRenderer.toHex(c, 16));
            }
            else
            {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Flag 1 is the sound level: 0 stops music, and raising it from 0 outside a game starts the
     * title track. Flag 2 matters only while sound is on: going from 1 to 0 or 2 outside a game
     * starts music, and going to 1 from 0 or 2 stops it.
     */
    public static void setFlag(int index, int value)
    {
        byte old = flags[index];
        flags[index] = (byte)value;
        if (index == 1)
        {
            if (value == 0)
            {
                MusicPlayer.stop();
            }
            else
            {
                MusicPlayer.setSoundLevel(value);
                if (game == null && old == 0)
                    MusicPlayer.play(0);
            }
        }
        if (index == 2 && flags[1] > 0)
        {
            if (old == 1 && (value == 0 || value == 2) && game == null)
                MusicPlayer.play(0);
            if (value == 1 && (old == 0 || old == 2))
                MusicPlayer.stop();
        }
    }

    public static final byte getFlag(int index)
    {
        return flags[index];
    }
}
