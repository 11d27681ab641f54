/**
 * Runs the game's rooms and story pages. It loads each room from a resource into one of three
 * scene objects chosen by the room's kind (screenMode 0, 1 or 2), and passes input, updates,
 * sprite events and painting to the scene matching Engine.screenMode; modes 3 to 6 instead page
 * through story texts with a picture sprite. Each update turns raw key presses into keyMask,
 * applies a pending room change, steps the active scene or page sequence, handles keys for an open
 * message box, and leaves the game once a requested exit has no message left on screen. Helpers
 * such as enterStage, fallBack, jumpToLevel and queueLevel only set nextLevel and
 * levelChangePending, and the load runs at the next update. Progress (lives, unlock and cleared
 * bit masks, shown hints) and the message box state (lines, scroll, geometry, blocking) are static
 * fields shared by the show methods, update and drawDialog.
 */
public final class LevelController extends Engine {

    /**
     * Direction and action bits passed to the scenes: bit 1 follows held key 8, bit 2 key 16, bit
     * 4 key 32, bit 8 key 64 and bit 16 key 2; update sets a bit on a press and clears it after a
     * release.
     */
    public static int keyMask;
    public static int input;
    public static int scoreBonus;
    private static Painter graphics;
    private static GameLevel playScene;
    private static PlayLevel cannonScene;
    private static LevelScreen labyrinthScene;
    public static boolean optionFlag;
    /**
     * Set by queueLevel when there is no play scene; update leaves the game once no message is
     * shown.
     */
    private static boolean exitRequested;
    public static boolean extraFlag;
    /**
     * While true, update loads nextLevel as soon as no dialog blocks, and render draws the loading
     * screen instead of the scene.
     */
    public static boolean levelChangePending;
    public static int nextLevel;
    /**
     * When true, loadRoom keeps the scene of the mode being left instead of disposing it.
     */
    public static boolean keepScenes;
    public static int returnLevel;
    /**
     * One-shot flag: the next loadRoom builds no scene and resets it.
     */
    private static boolean skipLoad;
    public static int extraValue;
    // balls at the start of a new game (the scenes announce 3, 2 and 1 left)
    public static int startLives = 3;
    public static boolean framed = false;
    /**
     * Darkens the scene behind a message; hideMessage turns it back on, so showHint and
     * showMessage switch it off for one message only.
     */
    private static boolean shadeBackground;
    // levels that show a hint, indexed by level type
    private static int[][] hintLevels = {{6}, {5}, {4, 14}};
    public static int lives;
    public static int ghostKills;
    public static boolean hintsEnabled;
    public static int bonusPoints;
    public static int mode;
    public static boolean[] itemsFound = new boolean[3];
    public static boolean specialVisited;
    /**
     * One bit per room id (1 << room), so room ids must stay below 32: Java uses only the low five
     * bits of an int shift distance, so room 32 would share bit 0.
     */
    public static int unlockedMask;
    /**
     * Bit per announce entry already shown, cleared by resetProgress.
     */
    public static int shownEntries;
    /**
     * Bit per group 5 text index already shown by openDialog.
     */
    public static int shownHints;
    public static boolean hasKey;
    public static int ghostTarget;
    public static int ghostCount;
    public static boolean gameCompleted = false;
    public static int lastExitKind;
    public static String[] lines;
    private static String header;
    /**
     * Index of the first wrapped line drawn, kept between 0 and lines.length - visibleLines.
     */
    private static int scrollOffset;
    private static int visibleLines;
    private static int boxX;
    private static int boxY;
    private static int width;
    private static int height;
    private static int textAlign;
    /**
     * Updates left before the message closes itself; -1 means no timer, since decrementing from -1
     * moves away from zero.
     */
    private static int autoCloseTimer;
    private static boolean centered;
    private static int fontId;
    /**
     * Current page of the story sequence in modes 3 to 6; update advances it each time a page is
     * closed.
     */
    public static int pageIndex;
    /**
     * While true, scene modes 0 to 2 get no input or updates and pending room changes wait.
     */
    public static boolean dialogBlocking;
    /**
     * Entry whose icon drawDialog animates under the header; -1 draws no icon.
     */
    private static int selectedIndex = -1;
    public static boolean hasIcon;
    /**
     * Set when a story sequence ends the game; it stops all updates, and the game is left once the
     * message is gone.
     */
    private static boolean quitAfterDialog;
    public static boolean introPending;
    /**
     * Reserves 120 pixels above the text for the page picture drawn by render.
     */
    private static boolean showPanel;
    /**
     * Keys newly pressed in this update, copied from Engine.pressedKeys, which is then cleared so
     * each press is handled once.
     */
    private int pendingKeyPress = 0;
    private static Sprite hud;
    public static int hudSpriteId;
    public static int previousLevel;
    /**
     * Points added to bonusPoints by input code 68.
     */
    private static int codePoints = 500;
    public static int cheatStep = 50;
    // bit per room id: the room's bar has been filled
    public static int clearedMask;
    // the scene draws through the tilted Viewport projection
    public static boolean tilted;
    // the game was continued from a save: keep the free-world key and ghost target of the room
    public static boolean resumed;
    // the cannon room starts without showing the room's name
    public static boolean skipRoomName;

    public LevelController() {
        // The halves are taken by shift, e.g. a 240 by 320 canvas gives 120 and 160.
        Engine.screenWidth = AppScreen.canvasWidth;
        Engine.screenHeight = AppScreen.canvasHeight;
        Engine.halfWidth = Engine.screenWidth >> 1;
        Engine.halfHeight = Engine.screenHeight >> 1;
        // the text pages show the page picture sprite
        hudSpriteId = 9;
        // Puts the message fields in their default state: no text, shaded background, centered
        // sizing, no icon.
        hideMessage();
    }

    public final void cancelStop() {
        super.cancelStop();
        // Reloads from Engine.level through loadRoom, which uses it as a group index into
        // GameConfig.roomGroups and restarts the music.
        loadRoom(Engine.level);
    }

    protected final void resume() {
        super.resume();
        // Restarts the track for the current mode after the engine resumes.
        playRoomMusic();
    }

    /**
     * Picks a track from screenMode and level after stopping the current one. In play mode, level
     * 20 gets track 2 while it is not unlocked, level 10 gets track 3 only while the play scene's
     * lockTimer runs (otherwise silence), and any other level gets track 0. The labyrinth mode
     * gets track 1, and all other modes stay silent.
     */
    private static void playRoomMusic() {
        MusicPlayer.stop();
        switch (Engine.screenMode) {
            case 0:
                if (Engine.level == 20 && !isUnlocked(Engine.level)) {
                    startMusic(2);
                    return;
                }
                if (Engine.level == 10) {
                    if (playScene.lockTimer > 0) {
                        startMusic(3);
                    }
                    return;
                }
                startMusic(0);
                break;
            case 2:
                startMusic(1);
                return;
            default:
                break;
        }
    }

    protected final void suspend() {
        super.suspend();
    }

    /**
     * Loads a room picked from group, or starts the intro pages when introPending is set. The
     * order matters: the old scene is disposed while screenMode still names the mode being left,
     * and only then is screenMode switched to the new room's kind.
     */
    private void loadRoom(int group) {
        MusicPlayer.stop();
        if (introPending) {
            Engine.screenMode = 3;
            pageIndex = 0;
            // Fades in on the first intro page; the pages then run in mode 3 until update requests
            // level 0.
            GameCore.fade(0, true);
            openHud(7, 0);
        } else {
            int variant = 0;
            int variantCount;
            // Picks one room of the group at random through Engine.nextRandom.
            if ((variantCount = GameConfig.roomGroups[group].length) > 0) variant = Engine.nextRandom(variantCount);
            int room = GameConfig.roomGroups[group][variant];
            // Room data comes from the resource named /l followed by the room id, e.g. /l12 for
            // room 12; it is opened even when skipLoad prevents building a scene, and it is closed
            // at the end.
            DataReader dataReader = Platform.openResource(new StringBuffer().append("/l").append(room).toString());
            Engine.level = room;
            // A room change drops any open message and its timer, so the new scene runs at once.
            lines = null;
            autoCloseTimer = -1;
            dialogBlocking = false;
            if (!keepScenes) {
                switch (Engine.screenMode) {
                    case 0:
                        if (playScene != null) {
                            playScene.dispose();
                            playScene = null;
                        }
                        break;
                    case 1:
                        if (cannonScene != null) {
                            cannonScene.dispose();
                            cannonScene = null;
                        }
                        break;
                    case 2:
                        if (labyrinthScene != null) {
                            labyrinthScene.dispose();
                            labyrinthScene = null;
                        }
                        break;
                }
                // Asks the collector to reclaim the disposed scene before the next one is built.
                System.gc();
            }
            Engine.screenMode = GameConfig.levelKinds[Engine.level];
            // With skipLoad the new mode runs on the scene reference it already holds; queueLevel
            // relies on this to return to the play scene it prepared, which survives only if the
            // mode being left is not 0.
            if (!skipLoad) {
                switch (Engine.screenMode) {
                    case 0:
                        playScene = new GameLevel(this);
                        playScene.load(dataReader);
                        // Play and labyrinth rooms save progress right after loading; cannon rooms
                        // do not.
                        GameMenu.saveProgress();
                        break;
                    case 1:
                        cannonScene = new PlayLevel(this);
                        cannonScene.loadLevel(dataReader);
                        break;
                    case 2:
                        labyrinthScene = new LevelScreen();
                        labyrinthScene.loadLevel(dataReader);
                        GameMenu.saveProgress();
                        break;
                }
            } else {
                skipLoad = false;
            }
            dataReader.close();
        }
        playRoomMusic();
    }

    /**
     * Schedules a return to returnLevel in the existing play scene: its returnAction and state 7
     * are set here, and no new scene is loaded. Without a play scene, the game is left instead
     * once no message shows.
     */
    public static void queueLevel(int returnAction) {
        if (playScene != null) {
            levelChangePending = true;
            keepScenes = false;
            skipLoad = true;
            nextLevel = returnLevel;
            playScene.returnAction = returnAction;
            playScene.state = 7;
        } else {
            exitRequested = true;
        }
    }

    /**
     * Disposes all three scenes whatever the screenMode; a scene must be loaded again before any
     * update or render in modes 0 to 2.
     */
    public static void releaseScenes() {
        if (playScene != null) {
            playScene.dispose();
            playScene = null;
        }
        if (cannonScene != null) {
            cannonScene.dispose();
            cannonScene = null;
        }
        if (labyrinthScene != null) {
            labyrinthScene.dispose();
            labyrinthScene = null;
        }
        System.gc();
    }

    public final void update() {
        pendingKeyPress = Engine.pressedKeys;
        Engine.pressedKeys = 0;
        // On a new press, every held key sets its bit; in an update without a press, bits are
        // cleared only after the engine reports a release.
        if (pendingKeyPress != 0) {
            if ((Engine.heldKeys & 8) != 0) keyMask |= 1;
            if ((Engine.heldKeys & 16) != 0) keyMask |= 2;
            if ((Engine.heldKeys & 64) != 0) keyMask |= 8;
            if ((Engine.heldKeys & 32) != 0) keyMask |= 4;
            if ((Engine.heldKeys & 2) != 0) keyMask |= 16;
            // In the labyrinth the last key also sets two direction bits at once, for diagonals:
            // key 2 sets 1 and 4, key 4 sets 2 and 4, key 8 sets 1 and 8, key 10 sets 2 and 8.
            if (labyrinthScene != null) {
                switch (Engine.lastKey) {
                    case 2:
                        keyMask |= 5;
                        break;
                    case 4:
                        keyMask |= 6;
                        break;
                    case 8:
                        keyMask |= 9;
                        break;
                    case 10:
                        keyMask |= 10;
                        break;
                }
            }
        } else {
            if (Engine.releaseDetected) {
                // -2, -3, -17, -5 and -9 are the complements of bits 1, 2, 16, 4 and 8.
                if ((Engine.heldKeys & 8) == 0) keyMask &= -2;
                if ((Engine.heldKeys & 16) == 0) keyMask &= -3;
                if ((Engine.heldKeys & 2) == 0) keyMask &= -17;
                if ((Engine.heldKeys & 32) == 0) keyMask &= -5;
                if ((Engine.heldKeys & 64) == 0) keyMask &= -9;
            }
            Engine.releaseDetected = false;
        }
        // Runs before the scene step, so the scene stepped in this update is the new room's.
        if (!dialogBlocking && levelChangePending) {
            loadRoom(nextLevel);
            levelChangePending = false;
        }
        // Story pages (mode 3 and up) keep animating under their own text box; scene modes stop
        // while a blocking message is open, and nothing runs once the game is about to be left.
        if ((!dialogBlocking || Engine.screenMode >= 3) && !quitAfterDialog) {
            switch (Engine.screenMode) {
                case 0:
                    playScene.handleInput(keyMask);
                    break;
                case 1:
                    cannonScene.handleInput(keyMask);
                    break;
                case 2:
                    labyrinthScene.applyInput(keyMask);
                    break;
            }
            // The demo clock runs only in scene modes and stops the engine with code 3 at zero;
            // Math.max keeps it from going negative.
            if (AppScreen.demoMode && Engine.screenMode <= 2) {
                GameMenu.demoTimeLeft = Math.max(0, GameMenu.demoTimeLeft - Engine.lastFrameTime);
                if (GameMenu.demoTimeLeft == 0) Engine.requestStop(3);
            }
            switch (Engine.screenMode) {
                case 0:
                    playScene.update();
                    break;
                case 1:
                    cannonScene.update();
                    break;
                case 2:
                    labyrinthScene.updateGame();
                    break;
                case 3:
                    if (GameCore.fading) GameCore.updateFade();
                    else hud.animate();
                    // Mode 3 ends after 7 pages and the fade-out: the page sprite is released and
                    // level 0 is requested, and the new room loads at the start of the next
                    // update, before hud.animate could run on the released sprite.
                    if (pageIndex >= 7 && !GameCore.fading) {
                        closeHud();
                        jumpToLevel(0);
                    }
                    break;
                case 4:
                    if (GameCore.fading) GameCore.updateFade();
                    else hud.animate();
                    // Mode 4 ends after 2 pages and switches straight to mode 0 without loading a
                    // room, so it continues with the current play scene.
                    if (pageIndex >= 2 && !GameCore.fading) {
                        closeHud();
                        Engine.screenMode = 0;
                    }
                    break;
                case 5:
                    if (GameCore.fading) GameCore.updateFade();
                    else hud.animate();
                    // Mode 5 ends after 2 pages: it marks the game completed, clears saved
                    // progress, and leaves once no message is shown.
                    if (pageIndex >= 2 && !GameCore.fading) {
                        closeHud();
                        quitAfterDialog = true;
                        gameCompleted = true;
                        GameMenu.clearProgress();
                    }
                    break;
                case 6:
                    if (GameCore.fading) GameCore.updateFade();
                    else hud.animate();
                    // Mode 6 ends after one page and also clears saved progress, but does not mark
                    // the game completed.
                    if (pageIndex >= 1 && !GameCore.fading) {
                        closeHud();
                        quitAfterDialog = true;
                        GameMenu.clearProgress();
                    }
                    break;
            }
        }
        if (lines != null) {
            switch (pendingKeyPress) {
                case 2:
                // Key 2 pages forward and closes only from the last page; key 128 closes at once.
                // E.g. with 10 lines and 4 visible, offset 0 goes to 4, then 8 is clamped to 6,
                // and from 6 (6 + 4 > 9) the message closes.
                case 128: {
                    boolean closeDialog = true;
                    if (pendingKeyPress == 2) {
                        if (scrollOffset + visibleLines > lines.length - 1) {
                            closeDialog = true;
                        } else {
                            if ((scrollOffset += visibleLines) > lines.length - visibleLines) {
                                scrollOffset = lines.length - visibleLines;
                            }
                            if (scrollOffset < 0) scrollOffset = 0;
                            closeDialog = false;
                        }
                    }
                    if (!closeDialog) {
                        // Returning here also skips the auto-close countdown and the exit checks
                        // for this update.
                        return;
                    }
                    hideMessage();
                    // Closing a story page opens the next one or, after the last, starts the
                    // fade-out that update waits for; the next entry is a fixed start plus
                    // pageIndex, e.g. in mode 4 closing page 0 opens group 8 entry 3.
                    if (Engine.screenMode == 3) {
                        if (++pageIndex < 7) openHud(7, pageIndex);
                        else GameCore.fade(0, false);
                    } else if (Engine.screenMode == 4) {
                        if (++pageIndex < 2) openHud(8, 2 + pageIndex);
                        else GameCore.fade(0, false);
                    } else if (Engine.screenMode == 5) {
                        if (++pageIndex < 2) openHud(8, 7 + pageIndex);
                        else GameCore.fade(0, false);
                    } else if (Engine.screenMode == 6) {
                        if (++pageIndex < 1) openHud(8, 9 + pageIndex);
                        else GameCore.fade(0, false);
                    }
                    break;
                }
                case 32:
                    // Keys 32 and 64 scroll one line up or down, kept between 0 and lines.length -
                    // visibleLines.
                    if (--scrollOffset < 0) scrollOffset = 0;
                    break;
                case 64:
                    if (++scrollOffset > lines.length - visibleLines) scrollOffset = lines.length - visibleLines;
                    if (scrollOffset < 0) scrollOffset = 0;
                    break;
            }
            // Counts down once per update while a message is open, so a timer of 50 closes it
            // after 50 updates.
            if (--autoCloseTimer == 0) hideMessage();
        }
        // Leaving is deferred while a message is still open.
        if (exitRequested && lines == null) {
            exitRequested = false;
            AppScreen.instance.leaveGame();
        }
        if (quitAfterDialog && lines == null) {
            quitAfterDialog = false;
            AppScreen.instance.leaveGame();
        }
    }

    /**
     * Clears the message and restores the defaults that the show methods only override: shading
     * on, centered sizing, no header or icon, no blocking.
     */
    public static void hideMessage() {
        lines = null;
        header = null;
        shadeBackground = true;
        dialogBlocking = false;
        hasIcon = false;
        centered = true;
        selectedIndex = -1;
    }

    protected final void render() {
        graphics = Platform.getCanvas();
        Painter g = graphics;
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        // While a room change is pending, only a black loading screen is drawn: image 5 centered
        // if loaded, and text 37 of group 0 near the bottom edge.
        if (levelChangePending) {
            g.setColor(0);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            String text = AppScreen.messages[0][37];
            int textX = Engine.halfWidth;
            int textY = AppScreen.canvasHeight - 2;
            if (AppScreen.images[5] != null) {
                g.drawImage(AppScreen.images[5], Engine.halfWidth, Engine.screenHeight >> 1, 3);
            }
            FontRenderer.drawText(2, text, textX, textY, 33);
        } else {
            switch (Engine.screenMode) {
                case 0:
                    playScene.paint(g);
                    break;
                case 1:
                    cannonScene.paint(g);
                    break;
                case 2:
                    labyrinthScene.render(g);
                    break;
                // Story pages draw the text box first, then the page sprite centered at y 79
                // inside the space showPanel reserves, then a cell of image 18 near the lower left
                // corner, and the fade on top.
                case 3:
                case 4:
                case 5:
                case 6:
                    drawDialog();
                    if (hud != null) {
                        hud.render(Engine.halfWidth, 79);
                    }
                    FrameRenderer.drawCell(AppScreen.images[18], 25 - AppScreen.images[18].image.getWidth() / 6, Engine.screenHeight - 15, 6, 1, 1, 0);
                    if (GameCore.fading) {
                        GameCore.drawFade(graphics);
                    }
                    break;
            }
            // When suspended, the scene is covered by the shade and text 21 of group 0, and no
            // message box or corner cell is drawn.
            if (Engine.suspended) {
                if (Engine.screenMode < 3) {
                    GameCore.drawHud(g, GameCore.score);
                }
                GameCore.drawShade(g);
                FontRenderer.drawText(3, AppScreen.messages[0][21], Engine.screenWidth >> 1, 30, 3);
            } else {
                if (Engine.screenMode < 3) {
                    GameCore.drawHud(g, GameCore.score);
                    // Message boxes over scenes are drawn after the HUD so they cover it.
                    if (lines != null) {
                        if (shadeBackground) GameCore.drawShade(g);
                        drawDialog();
                    }
                }
                FrameRenderer.drawCell(AppScreen.images[18], Engine.screenWidth - 25, Engine.screenHeight - 15, 6, 1, 5, 0);
            }
        }
        // Demo clock 30 pixels from the right edge: e.g. 125000 ms left gives minutes 2 and
        // seconds 5, padded to DEMO 2:05.
        if (AppScreen.demoMode && Engine.screenMode <= 2) {
            String minutes = new StringBuffer().append("").append(GameMenu.demoTimeLeft / 60000).toString();
            int seconds;
            String secondsText = (seconds = GameMenu.demoTimeLeft % 60000 / 1000) < 10 ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append("").append(seconds).toString();
            g.setColor(16776960);
            int clockX = Engine.screenWidth - 30;
            int clockY = 30;
            FontRenderer.drawText(2, new StringBuffer().append("DEMO ").append(minutes).append(":").append(secondsText).toString(), clockX, clockY, 24);
        }
    }

    /**
     * Draws the open message from the layout showDialog left. Text starts 19 pixels below boxY and
     * moves down past the header block, and past 120 more pixels when showPanel is on. Only lines
     * scrollOffset to scrollOffset + visibleLines - 1 are drawn, each one line height plus 3 below
     * the last.
     */
    private static void drawDialog() {
        if (lines == null) return;
        if (framed) {
            Engine.drawFrame(boxX, boxY, width, height, 24);
        }
        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        int textY = boxY + 3 + 16;
        if (header != null) {
            // Mirrors the extra space showDialog reserves for hasIcon, so the visible line count
            // still fits the box.
            int headerHeight = ((hasIcon ? FontRenderer.getLineHeight(2) + 6 : 0) + GameCore.icon.getSize());
            FontRenderer.drawText(2, header, boxX + 15, textY, 20);
            if (selectedIndex != -1) {
                int iconSize = GameCore.icon.getSize();
                GameCore.icon.animate();
                GameCore.icon.render(boxX + 15 + (iconSize >> 1), (textY + (iconSize >> 1)) + FontRenderer.getLineHeight(2) + 3);
            }
            textY += headerHeight;
        }
        if (showPanel) {
            textY += 120;
        }
        for (int i = scrollOffset; i < lines.length && i < scrollOffset + visibleLines; i++) {
            // Align 0 draws left-aligned 15 pixels inside the box; align 1 centers on the box
            // middle.
            if (textAlign == 0) FontRenderer.drawText(fontId, lines[i], boxX + 15, textY, 20);
            else if (textAlign == 1) FontRenderer.drawText(fontId, lines[i], boxX + (width >> 1), textY, 17);
            textY += FontRenderer.getLineHeight(fontId) + 3;
        }
        FrameRenderer.drawCell(AppScreen.images[18], 25 - AppScreen.images[18].image.getWidth() / 6, Engine.screenHeight - 15, 6, 1, 1, 0);
        // scroll arrows above and below the text
        int canScrollUp = scrollOffset > 0 ? 1 : 0;
        int canScrollDown = scrollOffset + visibleLines < lines.length ? 1 : 0;
        int arrowHalfW = AppScreen.images[0].image.getWidth() >> 1;
        int arrowHalfH = AppScreen.images[0].image.getHeight() >> 1;
        // The two arrow draws differ only in the last argument: 0 at the top of the box and 1 at
        // its bottom edge.
        if (canScrollUp != 0) {
            FrameRenderer.drawCell(AppScreen.images[0], Engine.halfWidth - arrowHalfW, boxY, 1, 2, 0, 0);
        }
        if (canScrollDown != 0) {
            FrameRenderer.drawCell(AppScreen.images[0], Engine.halfWidth - arrowHalfW, boxY + height - arrowHalfH, 1, 2, 0, 1);
        }
    }

    /**
     * Passes sprite events to the active scene; the cannon scene's handler is static. On intro
     * pages, event 10 moves the sprite to its next animation and stops at the last one.
     */
    public final void onAnimationEnd(Sprite sprite, int animation, int event) {
        switch (Engine.screenMode) {
            case 0:
                playScene.onSpriteEvent(sprite, event);
                break;
            case 1:
                PlayLevel.handleSpriteEvent(sprite, event);
                break;
            case 2:
                labyrinthScene.onObjectEvent(sprite, event);
                break;
            case 3:
                if (event == 10 && animation + 1 < sprite.animationCount()) {
                    sprite.setAnimation(animation + 1);
                }
                break;
        }
    }

    /**
     * Wraps the text and lays out the box. visibleLines takes 35 pixels of margins and the extra
     * header and panel space from h, then divides by the line pitch: with h 135, no extras and a
     * 12 pixel font, (135 - 35) / 15 = 6 lines. A centered box shrinks to its content: 3 such
     * lines give 32 + 45 + 30 = 107, under the 135 cap. Any close timer other than -1 makes the
     * message block the scene.
     */
    private static void showDialog(int font, int textGroup, int textIndex, int x, int y, int w, int h, int closeTimer) {
        fontId = font;
        String text = AppScreen.messages[textGroup][textIndex];
        int textWidth = w;
        // Framed boxes lose 15 pixels of margin on each side, matching the x offset drawDialog
        // uses.
        if (framed) textWidth -= 30;
        lines = ScrollForm.wrapText(text, textWidth, font);
        scrollOffset = 0;
        int extraHeight = hasIcon ? FontRenderer.getLineHeight(2) + 6 : 0;
        if (hasIcon && GameCore.icon != null) extraHeight += GameCore.icon.getSize();
        if (showPanel) extraHeight += 120;
        visibleLines = (h - 3 - 16 - 16 - extraHeight) / (FontRenderer.getLineHeight(font) + 3);
        boxX = x;
        boxY = y;
        width = w;
        height = centered ? Math.min(h, 16 + 16 + lines.length * (FontRenderer.getLineHeight(font) + 3) + extraHeight + 30) : h;
        autoCloseTimer = closeTimer;
        if (closeTimer != -1) {
            dialogBlocking = true;
        }
    }

    /**
     * Hint texts of group 5 show at most once per index and only while hints are enabled; other
     * groups always show. The box is framed, left-aligned in font 1 at (5, 65), at most 135 high,
     * and blocks the scene until it is closed.
     */
    public static void openDialog(int textGroup, int textIndex) {
        if (textGroup == 5) {
            if ((shownHints & 1 << textIndex) != 0 || !hintsEnabled) {
                return;
            }
            shownHints |= 1 << textIndex;
        }
        framed = true;
        centered = true;
        textAlign = 0;
        showDialog(1, textGroup, textIndex, 5, 65, Engine.screenWidth - 10, 135, -1);
        dialogBlocking = true;
    }

    /**
     * Loads the page sprite on first use (preload and loadPending run before the Sprite is built),
     * then shows a full-screen page with centered font 5 text and the picture panel; the box keeps
     * its full height.
     */
    public static void openHud(int textGroup, int textIndex) {
        if (hud == null) {
            Sprite.preload(hudSpriteId);
            Sprite.loadPending();
            hud = new Sprite(hudSpriteId);
            hud.setAnimation(0);
        }
        framed = true;
        centered = false;
        showPanel = true;
        textAlign = 1;
        showDialog(5, textGroup, textIndex, 0, 0, Engine.screenWidth, Engine.screenHeight, -1);
    }

    /**
     * Shows an entry once per game while hints are on, recorded in shownEntries. The header comes
     * from group 4 and the body from group 3, and the icon animation is set to the entry.
     */
    public static void announce(int textGroup, int entry) {
        if (!hintsEnabled) return;
        if ((shownEntries & 1 << entry) != 0) return;
        shownEntries |= 1 << entry;
        framed = true;
        textAlign = 0;
        centered = true;
        // a header starting with '*' means the entry has no header line
        if ((header = AppScreen.messages[4][entry]).charAt(0) != '*') hasIcon = true;
        else {
            hasIcon = false;
            header = null;
        }
        selectedIndex = entry;
        showDialog(1, 3, entry, 5, 65, Engine.screenWidth - 10, 135, -1);
        dialogBlocking = true;
        GameCore.icon.setAnimation(selectedIndex);
    }

    /**
     * Always reads group 2 at textIndex, unframed, centered in font 3 and without shading; its
     * 50-update timer also makes it block the scene until it closes.
     */
    public static void showHint(int textGroup, int textIndex) {
        framed = false;
        shadeBackground = false;
        textAlign = 1;
        showDialog(3, 2, textIndex, 10, 50, Engine.screenWidth - 20, 90, 50);
    }

    /**
     * Like showHint but from any group; without the timer it does not set blocking itself and
     * stays until a key closes it.
     */
    public static void showMessage(int textGroup, int textIndex, boolean withTimer) {
        framed = false;
        shadeBackground = false;
        textAlign = 1;
        showDialog(3, textGroup, textIndex, 10, 50, Engine.screenWidth - 20, 90, withTimer ? 50 : -1);
    }

    /**
     * Ends the story pages: frees the page sprite and drops images 34 and 35, so the next openHud
     * loads the sprite again; clearing introPending lets the next loadRoom load a room.
     */
    private static void closeHud() {
        introPending = false;
        showPanel = false;
        Sprite.free(hud.handle);
        hud = null;
        AppScreen.images[35] = null;
        AppScreen.images[34] = null;
    }

    /**
     * Requests the room linked as next (roomLinks entry 1); an unlocked labyrinth there is skipped
     * by following its own next link once. Leaving any room listed in lastLabyrinths sets
     * specialVisited, and lastExitKind 0 records a forward exit.
     */
    public static void enterStage() {
        nextLevel = GameConfig.roomLinks[Engine.level][1];
        previousLevel = Engine.level;
        levelChangePending = true;
        if (GameConfig.levelKinds[nextLevel] == 2 && (unlockedMask & 1 << nextLevel) != 0) {
            nextLevel = GameConfig.roomLinks[nextLevel][1];
        }
        for (int i = 0; i < GameConfig.lastLabyrinths.length; i++) {
            if (Engine.level == GameConfig.lastLabyrinths[i]) {
                specialVisited = true;
                break;
            }
        }
        lastExitKind = 0;
        MusicPlayer.stop();
    }

    /**
     * Sets the unlock bit of every labyrinth room (kind 2), e.g. labyrinths at rooms 3 and 7 add 8
     * and 128 to the mask.
     */
    public static void markUnlocked() {
        for (int room = 0; room < Engine.roomCount; room++) {
            if (GameConfig.levelKinds[room] == 2) {
                unlockedMask |= 1 << room;
            }
        }
    }

    /**
     * A room has a branch when its link entry 2 is not -1.
     */
    public static boolean hasBranch(int room) {
        if (GameConfig.roomLinks[room][2] != -1) return true;
        return false;
    }

    /**
     * Requests the room in link entry 3 and records a backward exit as lastExitKind 1.
     */
    public static void fallBack() {
        previousLevel = Engine.level;
        nextLevel = GameConfig.roomLinks[Engine.level][3];
        levelChangePending = true;
        lastExitKind = 1;
        MusicPlayer.stop();
    }

    /**
     * Only requests the change; the load runs at the next update that has no blocking message.
     */
    public static void jumpToLevel(int level) {
        nextLevel = level;
        levelChangePending = true;
        MusicPlayer.stop();
    }

    /**
     * Restores a new game's progress; hasKey, ghostTarget, ghostCount, the score and the message
     * state are not touched here.
     */
    public static void resetProgress() {
        lives = startLives;
        ghostKills = 0;
        hintsEnabled = true;
        bonusPoints = 0;
        mode = 0;
        itemsFound[0] = false;
        itemsFound[1] = false;
        itemsFound[2] = false;
        specialVisited = false;
        unlockedMask = 0;
        clearedMask = 0;
        shownEntries = 0;
        shownHints = 0;
    }

    /**
     * Vibrates for 200 ms only when flag 0 is 1 and more than 2000 ms have passed since the last
     * vibration, e.g. a call 1500 ms after the previous one is ignored.
     */
    public static void vibrate() {
        if (AppScreen.getFlag(0) == 1 && Engine.lastVibration + 2000L < Platform.currentTimeMillis()) {
            Platform.vibrate(200);
            Engine.lastVibration = Platform.currentTimeMillis();
        }
    }

    /**
     * Looks for the current level in the hintLevels row for the current mode and opens group 5
     * hint number screenMode; the shown-hint bit limits it to one showing per mode. Only modes 0
     * to 2 have rows. E.g. level 14 in mode 2 opens hint 2.
     */
    public static void showRoomHint() {
        for (int i = 0; i < hintLevels[Engine.screenMode].length; i++) {
            if (Engine.level == hintLevels[Engine.screenMode][i]) {
                openDialog(5, Engine.screenMode);
            }
        }
    }

    /**
     * Tests the unlock bit of the room linked as next from room.
     */
    public static boolean isNextUnlocked(int room) {
        if ((unlockedMask & 1 << GameConfig.roomLinks[room][1]) != 0) return true;
        return false;
    }

    public static boolean nextIsLabyrinth(int room) {
        if (GameConfig.levelKinds[GameConfig.roomLinks[room][1]] == 2) return true;
        return false;
    }

    /**
     * Tests the room's bit in clearedMask.
     */
    public static boolean isCleared(int room) {
        return (clearedMask & 1 << room) != 0;
    }

    public static boolean isUnlocked(int room) {
        if ((unlockedMask & 1 << room) != 0) return true;
        return false;
    }

    /**
     * Handles special input codes: 68 adds codePoints to bonusPoints, 85 adds a life, 102 moves to
     * level 21 with every item, every room unlocked and score 100000, 136 advances to the next
     * room, 153 moves to level 21, and 17 does nothing. Other codes go to the play scene's
     * applyCheat or, if there is none, the labyrinth's.
     */
    public final void onInput(int code) {
        switch (code) {
            case 17:
                break;
            case 68:
                bonusPoints += codePoints;
                break;
            case 85:
                lives++;
                break;
            case 102:
                jumpToLevel(21);
                mode = 1;
                itemsFound[0] = true;
                itemsFound[1] = true;
                itemsFound[2] = true;
                specialVisited = true;
                // Sets bits for rooms 0 to roomCount - 1.
                for (int room = 0; room < Engine.roomCount; room++) {
                    unlockedMask |= 1 << room;
                }
                GameCore.score = 100000;
                break;
            case 136:
                // the bonus rooms have no next room: they lead back to their table
                if (GameConfig.roomLinks[Engine.level][1] != -1)
                    enterStage();
                break;
            case 153:
                jumpToLevel(21);
                break;
            default:
                if (playScene != null) {
                    playScene.applyCheat(code);
                    break;
                } else if (labyrinthScene != null) {
                    labyrinthScene.applyCheat(code);
                }
                break;
        }
    }

    /**
     * Records the track in Engine.pendingSoundId before playing it.
     */
    public static void startMusic(int code) {
        Engine.pendingSoundId = code;
        MusicPlayer.play(code);
    }
}
