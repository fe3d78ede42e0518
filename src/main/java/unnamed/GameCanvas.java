/*
 * Drives the whole user interface of a falling-block game on a 240x320 MIDP canvas. A thread
 * started by the constructor loops about every 50 ms: it hands the latest key to the handler for
 * the current mode, advances timers and animations in updateState, then repaints and waits for the
 * paint to finish. The mode lives in three static integers: state picks the top level (the
 * Settings screen, intro, menu, play, continue prompt, exit dialog), stage picks the page inside
 * the menu state and screen picks the page inside the play state. changeState, setStage and
 * setScreen load or null out the shared image arrays as they switch, so the drawing code for a
 * mode relies on that switch having run first. Keys reach the loop through keyState, which holds
 * one code per press until a handler consumes it, while keyHeld keeps a bit for each key still
 * down; game rules, saving and music are delegated to GameEngine, GameStorage and MusicPlayer,
 * whose score, colour and boost fields this class also edits directly.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import legend.TerrisMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Top-level mode read by run, updateState and paint: 0 hands input and drawing to Settings, 2
     * is the intro animation, 3 the menu with its page in stage, 4 play with its page in screen, 7
     * the continue prompt shown after hideNotify and 8 the exit dialog; 1 and 6 draw nothing.
     */
    private static int state;
    /**
     * Page of the menu state: 0 main menu, 7 the four-row play submenu, 2 volume, 3 help, 4
     * credits, 9 a game played inside the menu state, 11 the level picture gallery, 12 the website
     * prompt, 13 the delete-save prompt. It is assigned only at the end of setStage, after that
     * page's data is prepared.
     */
    private static int stage;
    /**
     * Page of the play state: 0 the running game, 1 the five-button pause menu, 2 the shop, 3 the
     * game-over options, 4 the level-complete picture, 6 volume, 7 the return-to-menu prompt, 8
     * help. It is assigned only through setScreen.
     */
    private static int screen;
    private GameEngine engine;
    private Settings settings;
    static MusicPlayer background;
    private GameStorage storage;
    /**
     * Set by purchases in handleShopInput. speedBoostActive and luckBoostActive both count down
     * the shared engine.boostTimer in drawGame and clear themselves when it runs out;
     * extraBlockActive makes drawGame call engine.drawExtra, and this class never clears it.
     */
    public static boolean speedBoostActive;
    public static boolean luckBoostActive;
    public static boolean extraBlockActive;
    /**
     * Loop flag for run; the exit dialog and the website prompt set it false, which ends the loop,
     * after which run calls the MIDlet's quit.
     */
    private static boolean running;
    private static Font uiFont;
    private static Image[] menuImages;
    private static Image[] introImages;
    private static Image[] buttonImages;
    static Image[] gameImages;
    private static Image[] shopImages;
    /**
     * Code of the most recent key press, written by keyPressed and cleared by isKeyPressed,
     * keyReleased, resetKeys or a handler that reads it directly. It holds one code at a time, so
     * a second press before the loop reads the first replaces it.
     */
    private static int keyState;
    /**
     * One bit per key that is down: keyPressed ORs the code in and keyReleased masks it out, which
     * lets sideways movement repeat while a key is held.
     */
    private static int keyHeld;
    private static int keyCombo;
    /**
     * Highlighted row shared by the six-row main menu and the four-row play submenu; setStage(0)
     * resets it to 0, and the main menu opens the submenu only from row 0, so the submenu also
     * starts on its first row.
     */
    private static int selectedIndex;
    /**
     * Cell of the 3x3 shop grid, 0 to 8 in reading order, so the row is shopIndex / 3 and the
     * column shopIndex % 3, matching the order of shopItemPositions and shopItemDescriptions.
     */
    private static int shopIndex;
    /**
     * Highlighted pause-menu button, 0 to 4; nothing resets it, so the menu reopens on the button
     * last chosen.
     */
    private static int selectedButton;
    /**
     * Help text after wrapText; helpPageCount is its number of 12-line pages, rounded up, and
     * helpPage the page on screen, which is kept when help is opened again.
     */
    private static String[] helpLines;
    private static String[] creditLines;
    private int helpPage;
    private static int helpPageCount;
    /**
     * Frames spent on the level-complete screen, set to 0 by setScreen(4) and capped at 20 by
     * updateState.
     */
    private static int levelCompleteTimer;
    /**
     * Element 0 is the vertical offset of the bottom backdrop image drawn at y = 320 + scrollY[0];
     * it falls by 10 per frame from 0 to a floor (-170 in the intro, -160 on menu pages), sliding
     * the image up into place.
     */
    private int[] scrollY;
    /**
     * Intro timeline cursors: introFrame walks introFrameIndices, whose values pick a row of
     * introPositions; introPhase walks introBlinkFrames, whose values are introImages indices;
     * introBounceIndex and introOffsetIndex loop over introBounceFrames and introOffsets once the
     * intro idles.
     */
    private int introFrame;
    private int[] introFrameIndices;
    private int introPhase;
    private int[] introBlinkFrames;
    private int introBounceIndex;
    private int[] introBounceFrames;
    /**
     * -1 while the side images and centre image move in, 0 while the reveal frames play, 1 for the
     * endless idle loop; run leaves the intro on a key only in state 1.
     */
    private int introState;
    /**
     * Each row holds the y of the two side images in column 0 and of the centre image in column 1;
     * introFrameIndices repeats rows so each position stays on screen for several frames, and its
     * last value, 3, leaves the side images at y 239 and the centre image at y 115.
     */
    private int[][] introPositions;
    private int introOffsetIndex;
    /**
     * Vertical bob of the idle title image, rising from 0 to 5 pixels and back, four or five
     * frames per step.
     */
    private int[] introOffsets;
    /**
     * False for the first exit question and true for the second screen shown after the player
     * confirms; it switches both the text in drawExitDialog and the meaning of the keys in
     * handleExitInput.
     */
    private static boolean exitConfirmed;
    private int cursorFrame;
    /**
     * Alternates the menu highlight bar between menuImages 1 and 2, four paints each.
     */
    private int[] cursorBlinkFrames;
    private int spriteAnimIndex;
    /**
     * Animated figure on the menu pages, in three lookup levels: spriteAnimations lists frame
     * numbers per animation (row 0 for the submenu, row 1 for the main menu), each frame's
     * spriteFrames row gives a spriteRects index in column 1 and x, y offsets in columns 2 and 3,
     * and each spriteRects row is an x, y, width, height region of menuImages[11].
     */
    private int[][] spriteRects;
    private int[][] spriteFrames;
    private int[][] spriteAnimations;
    /**
     * Music volume from 0 to 100, changed in steps of 20 on the volume pages; it scales the width
     * of the volume bar and is passed to MusicPlayer for both indices 0 and 1.
     */
    static int volume;
    private static int helpLinesPerPage;
    private int galleryIndex;
    /**
     * Shown by the gallery when engine.levelCount is 0.
     */
    private String[] noLevelMessages;
    /**
     * Progress marker set between the calls in drawGame and printed with any exception, so the log
     * tells which draw call failed.
     */
    private int drawStep;
    /**
     * Label regions in gameImages[7], each 88 by 21; rows 0 to 4 are the highlighted pause-menu
     * labels and rows 5 to 9 the plain ones, so button i uses row i or row i + 5.
     */
    private int[][] menuRects;
    /**
     * Makes the shop paint its error image for eleven paints after a purchase the score cannot
     * cover; errorFlashTimer counts those paints.
     */
    private boolean shopErrorShown;
    private int errorFlashTimer;
    /**
     * Top-left of each shop cell in reading order, three rows of three; the cursor image is drawn
     * one pixel left of and four pixels below it.
     */
    private int[][] shopItemPositions;
    /**
     * Two text lines per shop cell; the price in each second line is the score that
     * handleShopInput charges for that cell.
     */
    private String[][] shopItemDescriptions;
    /**
     * Source x, y in gameImages[6] of the 89 by 23 game-over labels: rows 0 and 1 are plain, rows
     * 2 and 3 highlighted, so highlighted choice i uses row i + 2.
     */
    private int[][] optionPositions;
    /**
     * Chosen game-over option, 0 to restart and 1 to return to the main menu; optionTimer counts
     * frames up to 20 while the game-over banner shows, and no option key is read until it gets
     * there.
     */
    private int optionIndex;
    private int optionTimer;
    /**
     * State to return to when the continue prompt is dismissed; hideNotify saves it.
     */
    private static int previousState;
    /**
     * Shared blink counter advanced once per paint by the intro idle loop and the help page;
     * blinkVisible wraps it at 6.
     */
    private static int blinkFrame;

    /**
     * Constructs the game canvas: full-screen mode, initial state, and
     * boots the background thread.
     */
    public GameCanvas() {
        // Engine, settings and storage are built before the loop thread starts, since run and
        // paint use them from the first frame; the storage object is handed the engine it saves
        // and loads.
        this.engine = new GameEngine(this);
        this.settings = new Settings();
        this.storage = new GameStorage(this.engine);
        this.scrollY = new int[3];
        this.introFrameIndices = new int[] { 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3 };
        this.introBlinkFrames = new int[] { 5, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10, 11,
                11, 11 };
        this.introBounceFrames = new int[] { 12, 12, 12, 12, 13, 13, 13, 13 };
        this.introState = -1;
        this.introPositions = new int[][] { { -62, -200 }, { 65, -140 }, { 129, 18 }, { 239, 115 } };
        this.introOffsets = new int[] { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4,
                3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1 };
        this.cursorBlinkFrames = new int[] { 1, 1, 1, 1, 2, 2, 2, 2 };
        this.spriteRects = new int[][] { { 0, 0, 38, 38 }, { 38, 0, 36, 38 }, { 74, 0, 38, 37 }, { 79, 37, 28, 37 },
                { 0, 38, 26, 40 }, { 26, 38, 27, 40 }, { 53, 38, 26, 40 } };
        this.spriteFrames = new int[][] { { 0, 4, -13, -40 }, { 0, 5, -13, -40 }, { 0, 6, -13, -40 },
                { 0, 3, -15, -37 }, { 0, 0, -17, -37 }, { 0, 2, -18, -37 }, { 0, 1, -18, -38 } };
        this.spriteAnimations = new int[][] { { 0, 0, 0, 1, 1, 1, 2, 2, 2 }, { 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6 } };
        this.galleryIndex = 0;
        this.noLevelMessages = new String[] { "对不起,你还没有过关,", "暂时不能浏览图片." };
        this.drawStep = 0;
        this.menuRects = new int[][] { { 0, 0, 88, 21 }, { 0, 21, 88, 21 }, { 0, 42, 88, 21 }, { 0, 63, 88, 21 },
                { 0, 84, 88, 21 }, { 0, 104, 88, 21 }, { 0, 125, 88, 21 }, { 0, 146, 88, 21 },
                { 0, 167, 88, 21 }, { 0, 188, 88, 21 } };
        this.shopErrorShown = false;
        this.errorFlashTimer = 0;
        this.shopItemPositions = new int[][] { { 39, 75 }, { 109, 75 }, { 176, 75 }, { 39, 114 }, { 109, 114 },
                { 176, 113 }, { 39, 154 }, { 109, 154 }, { 176, 154 } };
        this.shopItemDescriptions = new String[][] { { "在一定时间内使下落", "方块的速度变慢(800金币)" }, { "增加好运", "(1000金币)" },
                { "炸掉当前最上面的四层方块", "(2000金币)" }, { "在屏幕的下方提示方块", "掉落位置(500金币)" },
                { "使出现方块为购买的方块", "(500金币)" }, { "使出现方块为购买的方块", "(200金币)" }, { "使出现方块为购买的方块", "(50金币)" },
                { "使出现方块为购买的方块", "(50金币)" }, { "使出现方块为购买的方块", "(100金币)" } };
        this.optionPositions = new int[][] { { 0, 47 }, { 0, 70 }, { 0, 0 }, { 0, 24 } };
        this.optionIndex = 0;
        this.optionTimer = 0;
        // Full-screen mode lets the canvas cover the bottom corners where drawNavButtons and the
        // dialog labels draw.
        setFullScreenMode(true);
        // The first state is set before the thread exists, so the first loop pass already has a
        // mode to dispatch.
        changeState(0);
        Thread gameThread = new Thread(this);
        System.out.println("<start thread>");
        // running must be true before start, or run's loop test could fail at once and the MIDlet
        // would quit.
        running = true;
        gameThread.start();
    }

    /**
     * Transitions the game to a new top-level state, performing
     * per-state initialization and resource loading.
     *
     * @param next the target game-state constant
     */
    public static void changeState(int next) {
        try {
            System.out.println("<change state:" + next + ">");
            // state is assigned before loading, so if a load throws, the catch only prints and the
            // new state stays in effect with whatever images are present.
            state = next;
            switch (state) {
                case 2: {
                    // Entering the intro frees the Settings images, then fills every empty intro
                    // slot.
                    Settings.releaseImages();
                    loadIntroImages();
                    break;
                }
                case 3: {
                    // Intro images from slot 2 on are dropped, keeping the tiled backdrop and the
                    // sliding bottom image that every menu page draws; buttons and all menu images
                    // are loaded where missing.
                    releaseIntroImages();
                    loadButtonImages();
                    loadMenuImages();
                    break;
                }
                case 4: {
                    // Menu images go except 12 and 13, which the pause menu draws as button
                    // backgrounds; game and shop images load so every play screen has its art.
                    releaseMenuImages();
                    loadGameImages();
                    loadShopImages();
                    break;
                }
                case 8: {
                    // The exit dialog draws menuImages[0] as its backdrop, and entering play nulls
                    // that slot, so it is reloaded here.
                    menuImages[0] = GameUtil.loadImage("/mainmenu/M0.png");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the current game stage and performs stage-specific initialization
     * such as loading images or wrapping help text.
     *
     * @param newStage the target stage constant
     */
    private void setStage(int newStage) {
        switch (newStage) {
            case 0: {
                // Returning to the main menu puts the cursor on the first row, restarts the figure
                // animation and restarts the backdrop slide from 0.
                selectedIndex = 0;
                this.spriteAnimIndex = 0;
                this.scrollY[0] = 0;
                break;
            }
            case 7: {
                this.scrollY[0] = 0;
                this.spriteAnimIndex = 0;
                break;
            }
            case 3: {
                // Help is wrapped each time the page opens; the page count is the line count
                // divided by 12, rounded up: 30 lines leave a remainder of 6 and give 3 pages,
                // while 24 lines divide exactly and give 2.
                helpLines = wrapText(GameUtil.helpText, uiFont, 220);
                helpLinesPerPage = 12;
                System.out.println("help.len=" + helpLines.length);
                if (helpLines.length % helpLinesPerPage == 0) {
                    helpPageCount = helpLines.length / helpLinesPerPage;
                    break;
                }
                helpPageCount = helpLines.length / helpLinesPerPage + 1;
                break;
            }
            case 9: {
                // The menu-state game needs the board images and a freshly reset engine.
                loadGameImages();
                this.engine.reset();
                break;
            }
            case 11: {
                System.out.println("engine.level = " + this.engine.level);
                // Each unlocked level's picture is loaded, L0.png up to L(levelCount - 1).png;
                // with levelCount 0 nothing loads and the gallery shows noLevelMessages instead.
                for (int i = 0; i < this.engine.levelCount; ++i) {
                    this.engine.levelImages[i] = GameUtil.loadImage("/levelImage/L" + i + ".png");
                }
                break;
            }
        }
        stage = newStage;
    }

    /**
     * Sets the current screen and performs screen-specific initialization.
     *
     * @param newScreen the target screen constant
     */
    private static void setScreen(int newScreen) {
        switch (newScreen) {
            case 2: {
                // Opening the shop always starts the cursor on the first cell.
                shopIndex = 0;
                break;
            }
            case 4: {
                levelCompleteTimer = 0;
                break;
            }
            case 8: {
                // Same wrapping and page count as the menu help page, for help opened from the
                // pause menu.
                helpLines = wrapText(GameUtil.helpText, uiFont, 220);
                helpLinesPerPage = 12;
                System.out.println("help.len=" + helpLines.length);
                if (helpLines.length % helpLinesPerPage == 0) {
                    helpPageCount = helpLines.length / helpLinesPerPage;
                    break;
                }
                helpPageCount = helpLines.length / helpLinesPerPage + 1;
                break;
            }
            case 6: {
                // The volume page art, menuImages 5 to 8, is loaded on entry because entering play
                // nulled it; handleVolumeInput nulls these four again when the page is left.
                for (int i = 5; i < 9; ++i) {
                    menuImages[i] = GameUtil.loadImage("/mainmenu/M" + i + ".png");
                }
                break;
            }
        }
        screen = newScreen;
    }

    /**
     * Advances per-frame animation state for the current game state.
     */
    private void updateState() {
        // Runs once per loop pass after input handling and owns the timers and the game tick; some
        // menu animations advance inside paint instead.
        switch (state) {
            case 0: {
                Settings.update();
                break;
            }
            case 2: {
                // The backdrop rises 10 pixels per frame and reaches the -170 floor after 17
                // frames; only then does introFrame advance, and once it passes the last of
                // introFrameIndices' 12 entries it holds there and introState becomes 0.
                this.scrollY[0] -= 10;
                if (this.scrollY[0] < -170) {
                    this.scrollY[0] = -170;
                }
                if (this.scrollY[0] == -170 && ++this.introFrame > this.introFrameIndices.length - 1) {
                    this.introFrame = this.introFrameIndices.length - 1;
                    this.introState = 0;
                }
                // Because these tests run in sequence, the frame that sets introState to 0 also
                // takes the first reveal step; when introPhase reaches the last entry it holds
                // there and introState becomes 1.
                if (this.introState == 0 && ++this.introPhase >= this.introBlinkFrames.length - 1) {
                    this.introPhase = this.introBlinkFrames.length - 1;
                    this.introState = 1;
                }
                // Idle loop: both cursors wrap back to 0 and keep cycling until run sees a key and
                // switches to the menu state.
                if (this.introState == 1) {
                    if (++this.introBounceIndex >= this.introBounceFrames.length - 1) {
                        this.introBounceIndex = 0;
                    }
                    if (++this.introOffsetIndex >= this.introOffsets.length - 1) {
                        this.introOffsetIndex = 0;
                    }
                    break;
                }
                break;
            }
            case 3: {
                switch (stage) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        break;
                    }
                    case 9: {
                        // After game over or level complete the menu-state game returns to the
                        // main menu page, but engine.update still runs for this frame.
                        if (this.engine.isGameOver()) {
                            this.setStage(0);
                        }
                        if (this.engine.isLevelComplete()) {
                            this.setStage(0);
                        }
                        this.engine.update();
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (screen) {
                    case 0: {
                        // The engine ticks first and its end conditions are checked after; if both
                        // hold in one frame, the level-complete screen wins because it is set
                        // last.
                        this.engine.update();
                        if (this.engine.isGameOver()) {
                            setScreen(3);
                        }
                        if (this.engine.isLevelComplete()) {
                            setScreen(4);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // levelCompleteTimer counts up to 20 frames. Until it reaches 20, the
                        // level-complete screen shows its banner and ignores the confirm key.
                        if (++levelCompleteTimer > 20) {
                            levelCompleteTimer = 20;
                        }
                        break;
                    }
                    case 3: {
                        // Game-over screen: frames are counted up to 20 so the banner stays before
                        // the options appear and accept keys.
                        ++this.optionTimer;
                        if (this.optionTimer >= 20) {
                            this.optionTimer = 20;
                            break;
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        break;
                    }
                }
                break;
            }
            case 6:
            case 7:
            case 8: {
                break;
            }
        }
    }

    /**
     * Renders the current game state to the graphics context.
     *
     * @param g the graphics context to draw on
     */
    protected final void paint(Graphics g) {
        // Drawing follows the same mode values as run; some menu pages also advance their
        // animation counters here, so those animations move once per paint, and repaint calls from
        // keyPressed can add paints.
        switch (state) {
            case 1: {
                break;
            }
            case 8: {
                drawExitDialog(g);
                break;
            }
            case 7: {
                drawContinuePrompt(g);
                break;
            }
            case 4: {
                this.paintScreen(g);
                break;
            }
            case 2: {
                // The backdrop image is tiled twice across the width, at x 0 and at its own width.
                for (int i = 0; i < 2; ++i) {
                    g.drawImage(introImages[0], i * introImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                }
                // The bottom image slides up with scrollY[0], from y 320 down to y 150 at the -170
                // floor.
                g.drawImage(introImages[1], 120, 320 + this.scrollY[0], Graphics.HCENTER | Graphics.TOP);
                g.drawImage(introImages[2], 10, this.introPositions[this.introFrameIndices[this.introFrame]][0], Graphics.TOP | Graphics.LEFT);
                // The same image is drawn mirrored (drawClipped swaps the two mirror transforms) at
                // the right edge, 10 pixels in from the side.
                GameUtil.drawClipped(g, 0, 0, introImages[2].getWidth(), introImages[2].getHeight(), 240 - introImages[2].getWidth() - 10,
                        this.introPositions[this.introFrameIndices[this.introFrame]][0], Sprite.TRANS_MIRROR_ROT180, introImages[2]);
                g.setClip(0, 0, 240, 320);
                // introState picks the centre drawing: during the drop the centre image follows
                // column 1 of the current introPositions row; in the reveal a fixed image at y 115
                // sits under the current blink frame at centre y 60; in the idle loop the bobbing
                // title, the bounce frame and, for three paints out of every six, the prompt image
                // near the bottom.
                if (this.introState == -1) {
                    g.drawImage(introImages[3], 120, this.introPositions[this.introFrameIndices[this.introFrame]][1], Graphics.HCENTER | Graphics.TOP);
                }
                if (this.introState == 0) {
                    g.drawImage(introImages[4], 120, 115, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(introImages[this.introBlinkFrames[this.introPhase]], 120, 60, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                if (this.introState == 1) {
                    g.drawImage(introImages[15], 120, 60 + this.introOffsets[this.introOffsetIndex], Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(introImages[this.introBounceFrames[this.introBounceIndex]], 120, 115, Graphics.HCENTER | Graphics.TOP);
                    if (blinkVisible(3)) {
                        g.drawImage(introImages[14], 120, 300, Graphics.HCENTER | Graphics.TOP);
                    }
                    // blinkFrame advances once per paint, so the prompt's blink rate follows the
                    // paint rate.
                    ++blinkFrame;
                    break;
                }
                break;
            }
            case 0: {
                Settings.draw(g);
                break;
            }
            case 3: {
                switch (stage) {
                    case 1:
                    case 10: {
                        break;
                    }
                    case 2: {
                        this.drawVolumeScreen(g);
                        break;
                    }
                    case 12: {
                        // Website prompt: its left label goes with the 4096 code, which opens the
                        // site and stops the loop in run, and its right label with 8192, which
                        // returns to the main menu.
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(menuImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        g.setColor(-1);
                        g.drawString("是否进入游戏频道", 120, 50, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("并退出游戏？", 120, 75, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("确定", 2, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.drawString("返回", 240 - uiFont.stringWidth("返回") - 8, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 4: {
                        // Credits page: the same backdrop, title image menuImages[10], and
                        // creditLines stacked one font height apart from y 45.
                        for (int i = 0; i < 2; ++i) {
                            g.drawImage(introImages[0], i * introImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(introImages[1], 120, 177, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(menuImages[10], 120, 5, Graphics.HCENTER | Graphics.TOP);
                        g.setFont(uiFont);
                        g.setColor(13943916);
                        for (int j = 0; j < creditLines.length; ++j) {
                            g.drawString(creditLines[j], 120, 45 + j * uiFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
                        }
                        drawNavButtons(g, 2);
                        break;
                    }
                    case 9: {
                        // Menu-state game: the same layer order as drawGame, without the score
                        // digits or boost bars, and with drawExtra called unconditionally.
                        GameCanvas.clearScreen(g);
                        g.drawImage(gameImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                        this.engine.drawBoard(g);
                        this.engine.drawGrid(g);
                        this.engine.drawNext(g);
                        this.engine.drawScore(g);
                        this.engine.drawExtra(g);
                        this.engine.drawCurrent(g);
                        break;
                    }
                    case 11: {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        if (this.engine.levelCount == 0) {
                            g.setFont(uiFont);
                            g.setColor(0xFFFFFF);
                            for (int i = 0; i < this.noLevelMessages.length; ++i) {
                                g.drawString(this.noLevelMessages[i], 120, 50 + i * 20, Graphics.HCENTER | Graphics.TOP);
                            }
                        } else {
                            g.drawImage(this.engine.levelImages[this.galleryIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        drawNavButtons(g, 2);
                        break;
                    }
                    case 0: {
                        for (int i = 0; i < 2; ++i) {
                            g.drawImage(introImages[0], i * introImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(introImages[1], 120, 320 + this.scrollY[0], Graphics.HCENTER | Graphics.TOP);
                        // cursorFrame wraps at length - 1 and picks menuImages 1 or 2 for the
                        // highlight bar, drawn at y 30 + 40 per row.
                        ++this.cursorFrame;
                        if (this.cursorFrame >= this.cursorBlinkFrames.length - 1) {
                            this.cursorFrame = 0;
                        }
                        g.drawImage(menuImages[this.cursorBlinkFrames[this.cursorFrame]], 120, 30 + selectedIndex * 40, Graphics.HCENTER | Graphics.TOP);
                        // menuImages[3] is cut into 12 equal rows: rows 0 to 5 are plain labels
                        // and rows 6 to 11 highlighted ones, so the selected item j reads row j +
                        // 6, half the image height further down. With a 240-pixel image the row
                        // height is 20, item 2 plain starts at y 40 and highlighted at y 160; each
                        // label is centred across the screen at y 35 + 40j.
                        for (int j = 0; j < 6; ++j) {
                            if (selectedIndex == j) {
                                GameUtil.drawClipped(g, 0, menuImages[3].getHeight() / 12 * j + menuImages[3].getHeight() / 2,
                                        menuImages[3].getWidth(), menuImages[3].getHeight() / 12,
                                        (240 - menuImages[3].getWidth()) / 2, 35 + j * 40, Sprite.TRANS_NONE, menuImages[3]);
                            } else {
                                GameUtil.drawClipped(g, 0, menuImages[3].getHeight() / 12 * j, menuImages[3].getWidth(),
                                        menuImages[3].getHeight() / 12, (240 - menuImages[3].getWidth()) / 2, 35 + j * 40, 0,
                                        menuImages[3]);
                            }
                        }
                        // spriteAnimations row 1 gives a frame number. The frame's spriteFrames
                        // entry gives an index into spriteRects, plus an x and y offset from the
                        // anchor point at 167, 290.
                        final int rect = this.spriteFrames[this.spriteAnimations[1][this.spriteAnimIndex]][1];
                        final int offX = this.spriteFrames[this.spriteAnimations[1][this.spriteAnimIndex]][2];
                        final int offY = this.spriteFrames[this.spriteAnimations[1][this.spriteAnimIndex]][3];
                        // The backdrop slides up on each paint from the 0 set by setStage, and the
                        // figure appears only once the slide reaches its -160 floor; for example
                        // frame 3 reads spriteFrames[3] = {0, 3, -15, -37}, so spriteRects[3], a
                        // 28 by 37 region at 79, 37, is drawn with its top-left at 152, 253.
                        this.scrollY[0] -= 10;
                        if (this.scrollY[0] < -160) {
                            this.scrollY[0] = -160;
                            GameUtil.drawClipped(g, this.spriteRects[rect][0], this.spriteRects[rect][1], this.spriteRects[rect][2],
                                    this.spriteRects[rect][3], offX + 167, offY + 290, Sprite.TRANS_NONE, menuImages[11]);
                        }
                        if (++this.spriteAnimIndex >= this.spriteAnimations[1].length - 1) {
                            this.spriteAnimIndex = 0;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        this.drawHelp(g);
                        break;
                    }
                    case 7: {
                        for (int i = 0; i < 2; ++i) {
                            g.drawImage(introImages[0], i * introImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(introImages[1], 120, 320 + this.scrollY[0], Graphics.HCENTER | Graphics.TOP);
                        ++this.cursorFrame;
                        if (this.cursorFrame >= this.cursorBlinkFrames.length - 1) {
                            this.cursorFrame = 0;
                        }
                        g.drawImage(menuImages[this.cursorBlinkFrames[this.cursorFrame]], 120, 30 + selectedIndex * 40, Graphics.HCENTER | Graphics.TOP);
                        // Submenu strip menuImages[4] has 8 rows, four plain labels then four
                        // highlighted ones half the height further down, laid out like the main
                        // menu and animated with spriteAnimations row 0.
                        for (int j = 0; j < 4; ++j) {
                            if (selectedIndex == j) {
                                GameUtil.drawClipped(g, 0, menuImages[4].getHeight() / 8 * j + menuImages[4].getHeight() / 2,
                                        menuImages[4].getWidth(), menuImages[4].getHeight() / 8,
                                        (240 - menuImages[4].getWidth()) / 2, 35 + j * 40, Sprite.TRANS_NONE, menuImages[4]);
                            } else {
                                GameUtil.drawClipped(g, 0, menuImages[4].getHeight() / 8 * j, menuImages[4].getWidth(),
                                        menuImages[4].getHeight() / 8, (240 - menuImages[4].getWidth()) / 2, 35 + j * 40, 0,
                                        menuImages[4]);
                            }
                        }
                        final int rect = this.spriteFrames[this.spriteAnimations[0][this.spriteAnimIndex]][1];
                        final int offX = this.spriteFrames[this.spriteAnimations[0][this.spriteAnimIndex]][2];
                        final int offY = this.spriteFrames[this.spriteAnimations[0][this.spriteAnimIndex]][3];
                        this.scrollY[0] -= 10;
                        if (this.scrollY[0] < -160) {
                            this.scrollY[0] = -160;
                            GameUtil.drawClipped(g, this.spriteRects[rect][0], this.spriteRects[rect][1], this.spriteRects[rect][2],
                                    this.spriteRects[rect][3], offX + 167, offY + 290, Sprite.TRANS_NONE, menuImages[11]);
                        }
                        if (++this.spriteAnimIndex >= this.spriteAnimations[0].length - 1) {
                            this.spriteAnimIndex = 0;
                            break;
                        }
                        break;
                    }
                    case 13: {
                        GameCanvas.drawResetDialog(g);
                        break;
                    }
                }
                break;
            }
            case 6: {
                break;
            }
        }
    }

    /**
     * Loads the soft-key button images.
     */
    private static void loadButtonImages() {
        // Only empty slots are loaded, so calling this again after a state switch does not reload
        // images already held.
        for (int i = 0; i < buttonImages.length; ++i) {
            if (buttonImages[i] == null) {
                buttonImages[i] = GameUtil.loadImage("/button/" + i + ".png");
            }
        }
    }

    /**
     * Loads the intro animation images.
     */
    private static void loadIntroImages() {
        // Fills each empty slot from /intro/0.png on; slots 0 and 1 survive the menu state, so
        // they are not read again.
        for (int i = 0; i < introImages.length; ++i) {
            if (introImages[i] == null) {
                introImages[i] = GameUtil.loadImage("/intro/" + i + ".png");
            }
        }
    }

    /**
     * Releases the secondary intro images to free memory.
     */
    private static void releaseIntroImages() {
        // Slots 0 and 1, the tiled backdrop and the sliding bottom image, are kept because the
        // menu pages still draw them.
        for (int i = 2; i < introImages.length; ++i) {
            introImages[i] = null;
        }
    }

    /**
     * Releases menu images that are no longer needed (except indices 12 and 13,
     * which are still in use).
     */
    private static void releaseMenuImages() {
        // Slot 9, the help title, is cleared too, which is why run and the pause menu reload it
        // before help is shown in play.
        for (int i = 0; i < menuImages.length; ++i) {
            if (i != 12 && i != 13) {
                menuImages[i] = null;
            }
        }
    }

    /**
     * Loads the main-menu images.
     */
    private static void loadMenuImages() {
        // Loads every empty slot, including those reloaded one by one elsewhere, such as slot 0
        // for the exit dialog, 5 to 8 for volume and 9 for help.
        for (int i = 0; i < menuImages.length; ++i) {
            if (menuImages[i] == null) {
                menuImages[i] = GameUtil.loadImage("/mainmenu/M" + i + ".png");
            }
        }
    }

    /**
     * Draws the reset-confirmation dialog.
     *
     * @param g the graphics context
     */
    private static void drawResetDialog(Graphics g) {
        // Labels sit in the bottom corners: the left one goes with the 4096 code, which starts a
        // fresh game after engine.reset, and the right one with 8192, which goes back to the
        // submenu.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        g.drawString("删除存档", 120, 50, Graphics.HCENTER | Graphics.TOP);
        g.drawString("并开始新游戏？", 120, 75, Graphics.HCENTER | Graphics.TOP);
        g.drawString("是", 1, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawString("否", 240 - uiFont.stringWidth("否") - 3, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Opens the game channel website through the platform.
     */
    private static void openWebsite() {
        try {
            // platformRequest asks the device to open the address; a failure is only printed, and
            // both callers stop the loop afterwards either way.
            TerrisMIDlet.midlet.platformRequest("http://d.cn");
        } catch (ConnectionNotFoundException ex) {
            System.out.println("访问网站出错" + ex);
        }
    }

    /**
     * Draws the exit/website dialog overlay.
     *
     * @param g the graphics context
     */
    private static void drawExitDialog(Graphics g) {
        // The first question asks whether to leave; after the 4096 key sets exitConfirmed, three
        // fixed lines replace it, 22 pixels apart from y 80, and the corner labels change with it.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(menuImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(-1);
        if (exitConfirmed) {
            final String[] strs = { "更多精彩游戏", "尽在游戏频道", "wap.d.cn" };
            for (int i = 0; i < strs.length; ++i) {
                g.drawString(strs[i], 120, 80 + i * 22, Graphics.HCENTER | Graphics.TOP);
            }
            g.drawString("确定", 1, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawString("退出", 240 - uiFont.stringWidth("退出") - 8, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("是否退出游戏？", 120, 160, Graphics.HCENTER | Graphics.TOP);
            g.drawString("是", 1, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawString("否", 240 - uiFont.stringWidth("否") - 3, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the sound volume screen with its volume bar.
     *
     * @param g the graphics context
     */
    private void drawVolumeScreen(Graphics g) {
        for (int i = 0; i < 2; ++i) {
            g.drawImage(introImages[0], i * introImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(introImages[1], 120, 177, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(menuImages[5], 120, 5, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(menuImages[6], 27, 105, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuImages[7], 36, 143, Graphics.TOP | Graphics.LEFT);
        drawNavButtons(g, 2);
        // The bar image is cropped to volume percent of its width: with a 150-pixel bar, volume 60
        // shows 60 * 150 / 100 = 90 pixels, and volume 0 gives a zero-width region.
        GameUtil.drawClipped(g, 0, 0, GameCanvas.volume * menuImages[8].getWidth() / 100, menuImages[8].getHeight(),
                51, 143, Sprite.TRANS_NONE, menuImages[8]);
    }

    /**
     * Navigates the help text by page using directional keys.
     */
    private void navigateHelp() {
        // Up stops at page 0 and down at the last page, while the right soft key returns to the
        // game; each branch consumes its key, so one press moves one page.
        if (isKeyPressed(1)) {
            this.helpPage = ((this.helpPage != 0) ? (--this.helpPage) : 0);
        } else if (isKeyPressed(2)) {
            this.helpPage = ((this.helpPage != helpPageCount - 1) ? (++this.helpPage) : (helpPageCount - 1));
        } else if (isKeyPressed(8192)) {
            setScreen(0);
        }
    }

    /**
     * Draws the scrollable help screen with the current page of help text.
     *
     * @param g the graphics context
     */
    private void drawHelp(Graphics g) {
        for (int i = 0; i < 2; ++i) {
            g.drawImage(introImages[0], i * introImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(introImages[1], 120, 177, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(menuImages[9], 120, 5, Graphics.HCENTER | Graphics.TOP);
        g.setFont(uiFont);
        g.setColor(0);
        for (int i = 0; i < helpLinesPerPage; ++i) {
            if (i + this.helpPage * helpLinesPerPage <= helpLines.length - 1) {
                g.drawString(helpLines[i + this.helpPage * helpLinesPerPage], 50, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawNavButtons(g, 2);
        blinkVisible(3);
        ++blinkFrame;
    }

    /**
     * Processes input on the exit dialog overlay.
     *
     * @param input key bitfield from key events
     */
    private void handleExitInput(int input) {
        // The key code comes straight from keyState rather than through isKeyPressed.
        if (exitConfirmed) {
            switch (input) {
                // Confirm opens the site and then falls through into the 8192 case, so both keys
                // on this screen stop the loop.
                case 4096: {
                    openWebsite();
                }
                case 8192: {
                    GameCanvas.running = false;
                    break;
                }
            }
        } else {
            switch (input) {
                case 4096: {
                    exitConfirmed = true;
                    // keyState is cleared so the same press is not read again on the next pass as
                    // a key on the second screen.
                    GameCanvas.keyState = 0;
                    break;
                }
                case 8192: {
                    // Declining saves through storage and returns to the main menu, and
                    // exitConfirmed is reset for the next time the dialog opens.
                    this.storage.saveGame();
                    setStage(0);
                    changeState(3);
                    exitConfirmed = false;
                    break;
                }
            }
        }
    }

    /**
     * Renders the current screen (game board, options bar, shop, etc.).
     *
     * @param g the graphics context
     */
    private void paintScreen(Graphics g) {
        switch (screen) {
            case 0: {
                this.drawGame(g);
                break;
            }
            case 1: {
                this.drawGame(g);
                // The pause menu draws over the game, which does not tick on this screen: five
                // buttons 45 pixels apart, each a background image (menuImages 13 when selected,
                // 12 otherwise) with its label from menuRects centred within 205 pixels, so an
                // 88-wide label goes at x (205 - 88) / 2 = 58.
                for (int i = 0; i < 5; ++i) {
                    g.setClip(0, 0, 240, 320);
                    if (selectedButton == i) {
                        g.drawImage(menuImages[13], 102, 70 + i * 45, Graphics.HCENTER | Graphics.TOP);
                        GameUtil.drawClipped(g, this.menuRects[i][0], this.menuRects[i][1], this.menuRects[i][2],
                                this.menuRects[i][3], (205 - this.menuRects[i][2]) / 2, 75 + i * 45, Sprite.TRANS_NONE, gameImages[7]);
                    } else {
                        g.drawImage(menuImages[12], 102, 70 + i * 45, Graphics.HCENTER | Graphics.TOP);
                        GameUtil.drawClipped(g, this.menuRects[i + 5][0], this.menuRects[i + 5][1], this.menuRects[i + 5][2],
                                this.menuRects[i + 5][3], (205 - this.menuRects[i + 5][2]) / 2, 75 + i * 45, Sprite.TRANS_NONE, gameImages[7]);
                    }
                }
                break;
            }
            case 5: {
                break;
            }
            case 8: {
                this.drawHelp(g);
                break;
            }
            case 2: {
                // Shop art, the cursor on the selected cell, that cell's two description lines,
                // and the score drawn with gameImages[5] split into ten equal widths.
                g.drawImage(shopImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(shopImages[1], this.shopItemPositions[shopIndex][0] - 1, this.shopItemPositions[shopIndex][1] + 4, Graphics.TOP | Graphics.LEFT);
                g.setFont(uiFont);
                g.setColor(0);
                for (int i = 0; i < this.shopItemDescriptions[shopIndex].length; ++i) {
                    g.drawString(this.shopItemDescriptions[shopIndex][i], 20, 209 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
                GameUtil.drawDigits(g, String.valueOf(this.engine.score), gameImages[5].getWidth() / 10,
                        gameImages[5].getHeight(), 189, 49, gameImages[5], false);
                g.setClip(0, 0, 240, 320);
                // The error image shows on top for eleven paints: the timer climbs from 1 to 10
                // while it shows, and on the eleventh paint it passes 10 and clears itself and the
                // flag.
                if (this.shopErrorShown) {
                    ++this.errorFlashTimer;
                    if (this.errorFlashTimer > 10) {
                        this.errorFlashTimer = 0;
                        this.shopErrorShown = false;
                    }
                    g.drawImage(shopImages[2], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                break;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Until optionTimer reaches 20 only the banner gameImages[4] shows; after that
                // both plain labels are drawn, then the highlighted label over the chosen row at y
                // 150 + 30 * optionIndex.
                if (this.optionTimer < 20) {
                    g.drawImage(gameImages[4], 120, 106, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                for (int i = 0; i < 2; ++i) {
                    GameUtil.drawClipped(g, this.optionPositions[i][0], this.optionPositions[i][1], 89, 23,
                            (240 - gameImages[6].getWidth()) / 2, 150 + i * 30, Sprite.TRANS_NONE, gameImages[6]);
                }
                GameUtil.drawClipped(g, this.optionPositions[this.optionIndex + 2][0],
                        this.optionPositions[this.optionIndex + 2][1], 89, 23, (240 - gameImages[6].getWidth()) / 2,
                        150 + this.optionIndex * 30, Sprite.TRANS_NONE, gameImages[6]);
                drawNavButtons(g, 1);
                break;
            }
            case 4: {
                // Banner gameImages[3] shows for the first 20 frames, then the current level's
                // picture with the left button, whose key calls engine.advance in run.
                if (levelCompleteTimer < 20) {
                    g.drawImage(gameImages[3], 120, 106, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.engine.levelImages[this.engine.level], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                drawNavButtons(g, 1);
                break;
            }
            case 6: {
                this.drawVolumeScreen(g);
                break;
            }
            case 7: {
                // Return-to-menu prompt; in run the left key saves and goes to the main menu and
                // the right key resumes play.
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(-1);
                g.drawString("是否回主菜单？", 120, 160, Graphics.HCENTER | Graphics.TOP);
                g.drawString("是", 1, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("否", 240 - uiFont.stringWidth("否") - 3, 320 - uiFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }

    /**
     * Draws the "press any key to continue" prompt.
     *
     * @param g the graphics context
     */
    private static void drawContinuePrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        g.drawString("按任意键继续", 120, 80, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Loads the game-level images.
     */
    private static void loadGameImages() {
        for (int i = 0; i < gameImages.length; ++i) {
            if (gameImages[i] == null) {
                gameImages[i] = GameUtil.loadImage("/game/G" + i + ".png");
            }
        }
    }

    /**
     * Renders the full game scene: board, grid, pieces, score, and active boosts.
     *
     * @param g the graphics context
     */
    private void drawGame(Graphics g) {
        try {
            // Layers are drawn in a fixed order: background, board, grid, next piece, score, the
            // extra layer when bought, then the falling piece and the score digits at 200, 67.
            clearScreen(g);
            this.drawStep = 10;
            g.drawImage(gameImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            this.drawStep = 1;
            this.engine.drawBoard(g);
            this.drawStep = 2;
            this.engine.drawGrid(g);
            this.engine.drawNext(g);
            this.drawStep = 3;
            this.engine.drawScore(g);
            if (extraBlockActive) {
                this.engine.drawExtra(g);
            }
            this.drawStep = 4;
            this.engine.drawCurrent(g);
            GameUtil.drawDigits(g, String.valueOf(this.engine.score), gameImages[5].getWidth() / 10,
                    gameImages[5].getHeight(), 200, 67, gameImages[5], false);
            this.drawStep = 5;
            // The boost bar fills a black 10 by 100 frame at 211, 170 to a height of boostTimer /
            // 5, so 500 shows a full bar and 250 a half bar; the timer drops by one on each paint.
            if (speedBoostActive) {
                // remaining boost time bar
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(211, 170, 10, 100);
                g.setColor(65535);
                g.fillRect(212, 170, 8, this.engine.boostTimer / 5);
                this.engine.boostTimer--;
                // When the timer runs out it is set back to 500 for the next purchase, and the
                // piece colour that handleShopInput saved in colorSlots[1] is put back in both
                // currentColor and colorSlots[0].
                if (this.engine.boostTimer <= 0) {
                    this.engine.boostTimer = 500;
                    this.engine.currentColor = this.engine.colorSlots[0] = this.engine.colorSlots[1];
                    speedBoostActive = false;
                }
            }
            // The luck boost uses the same timer and bar; if both boosts are active, the timer
            // drops twice per paint.
            if (luckBoostActive) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(211, 170, 10, 100);
                g.setColor(65535);
                g.fillRect(212, 170, 8, this.engine.boostTimer / 5);
                this.engine.boostTimer--;
                if (this.engine.boostTimer <= 0) {
                    this.engine.boostTimer = 500;
                    luckBoostActive = false;
                }
            }
            this.drawStep = 6;
        } catch (Exception e) {
            System.out.println("gamedefault draw error  =" + e + "debug =" + this.drawStep);
        }
    }

    /**
     * Handles key input on the volume-control screen.
     */
    private static void handleVolumeInput() {
        // Left lowers and right raises the volume by 20 within 0 to 100; MusicPlayer indices 0 and
        // 1 both get the new level, then play(0, 1) is called.
        if (isKeyPressed(8192)) {
            // Leaving releases the four volume images that setScreen(6) loaded.
            setScreen(0);
            for (int i = 5; i < 9; ++i) {
                menuImages[i] = null;
            }
        } else if (isKeyPressed(4)) {
            if (GameCanvas.volume > 0) {
                GameCanvas.volume -= 20;
            } else {
                GameCanvas.volume = 0;
            }
            GameCanvas.background.setVolume(0, GameCanvas.volume);
            GameCanvas.background.setVolume(1, GameCanvas.volume);
            GameCanvas.background.play(0, 1);
        } else if (isKeyPressed(8)) {
            if (GameCanvas.volume < 100) {
                GameCanvas.volume += 20;
            }
            GameCanvas.background.setVolume(0, GameCanvas.volume);
            GameCanvas.background.setVolume(1, GameCanvas.volume);
            GameCanvas.background.play(0, 1);
        }
    }

    /**
     * Handles navigation and purchase input on the shop screen.
     */
    private void handleShopInput() {
        // Left and right step through all nine cells in reading order and wrap between 0 and 8; up
        // and down move one row and stay put on the top or bottom row, so cell 4 up goes to 1 but
        // cell 1 up stays at 1.
        if (isKeyPressed(4)) {
            shopIndex = ((shopIndex != 0) ? (--shopIndex) : 8);
        } else if (isKeyPressed(8)) {
            shopIndex = ((shopIndex != 8) ? (++shopIndex) : 0);
        } else if (isKeyPressed(1)) {
            if (shopIndex > 2) {
                shopIndex -= 3;
            }
        } else if (isKeyPressed(2)) {
            if (shopIndex < 6) {
                shopIndex += 3;
            }
        } else if (isKeyPressed(8192)) {
            setScreen(0);
        } else if (isKeyPressed(4096)) {
            System.out.println("shopPoint = " + shopIndex + ",engine.score = +" + this.engine.score);
            // Each cell checks the score against its price, deducts it and returns to play; a cell
            // the score cannot cover breaks out of the switch to the flag below, which shows the
            // error image.
            switch (shopIndex) {
                case 0: {
                    if (this.engine.score >= 800) {
                        GameCanvas.speedBoostActive = true;
                        this.engine.score -= 800;
                        // The current colour is saved in colorSlots[1] so drawGame can restore it
                        // when the boost ends, then colorValues[6] becomes both the current colour
                        // and colorSlots[0].
                        this.engine.colorSlots[1] = this.engine.currentColor;
                        this.engine.colorSlots[0] = this.engine.currentColor = this.engine.colorValues[6];
                        setScreen(0);
                        return;
                    }
                    break;
                }
                case 1: {
                    if (this.engine.score >= 1000) {
                        GameCanvas.luckBoostActive = true;
                        this.engine.score -= 1000;
                        setScreen(0);
                        return;
                    }
                    break;
                }
                case 2: {
                    if (this.engine.score >= 2000) {
                        this.engine.score -= 2000;
                        this.engine.explodeTopLayers();
                        setScreen(0);
                        return;
                    }
                    break;
                }
                case 3: {
                    if (this.engine.score >= 500) {
                        GameCanvas.extraBlockActive = true;
                        this.engine.score -= 500;
                        setScreen(0);
                        return;
                    }
                    break;
                }
                case 4: {
                    if (this.engine.score >= 500) {
                        // Cells 4 to 8 set engine.bonusBlocks to their own value, 2, 4, 6, 3 and 1
                        // in order.
                        this.engine.bonusBlocks = 2;
                        this.engine.score -= 500;
                        setScreen(0);
                        return;
                    }
                    break;
                }
                case 5: {
                    if (this.engine.score >= 200) {
                        this.engine.bonusBlocks = 4;
                        this.engine.score -= 200;
                        setScreen(0);
                        return;
                    }
                    break;
                }
                case 6: {
                    if (this.engine.score >= 50) {
                        this.engine.bonusBlocks = 6;
                        this.engine.score -= 50;
                        setScreen(0);
                        return;
                    }
                    break;
                }
                case 7: {
                    if (this.engine.score >= 50) {
                        this.engine.bonusBlocks = 3;
                        this.engine.score -= 50;
                        setScreen(0);
                        return;
                    }
                    break;
                }
                case 8: {
                    if (this.engine.score >= 100) {
                        this.engine.bonusBlocks = 1;
                        this.engine.score -= 100;
                        setScreen(0);
                        return;
                    }
                    break;
                }
                default: {
                    return;
                }
            }
            this.shopErrorShown = true;
        }
    }

    /**
     * Loads the shop-screen images.
     */
    private static void loadShopImages() {
        for (int i = 0; i < shopImages.length; ++i) {
            if (shopImages[i] == null) {
                shopImages[i] = GameUtil.loadImage("/gameShop/G" + i + ".png");
            }
        }
    }

    /**
     * Draws the soft-key buttons at the bottom corners of the screen.
     *
     * @param g the graphics context
     * @param position 0 = both buttons, 1 = left only, 2 = right only
     */
    private static void drawNavButtons(Graphics g, int position) {
        // Buttons are anchored by their bottom corners at the screen edges, so they line up with
        // the corners whatever their size.
        g.setClip(0, 0, 240, 320);
        if (position == 0) {
            g.drawImage(buttonImages[1], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(buttonImages[0], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (position == 1) {
            g.drawImage(buttonImages[1], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        } else if (position == 2) {
            g.drawImage(buttonImages[0], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Called by the system when the canvas is hidden - clears key state and
     * switches to the continue prompt.
     */
    protected final void hideNotify() {
        // Keys are cleared so nothing pressed before the interruption acts after it; previousState
        // is saved only when not already in the prompt, so a second hide cannot replace the real
        // state with 7.
        GameCanvas.resetKeys();
        keyState = 0;
        keyHeld = 0;
        if (state != 7) {
            previousState = state;
            changeState(7);
        }
        System.out.println("<hideNotify>");
    }

    /**
     * Called by the system when the app becomes visible again.
     */
    protected final void showNotify() {
        System.out.println("<showNotify>");
    }

    /**
     * Clears all key state bits (pressed, held, combo).
     */
    private static void resetKeys() {
        keyState = 0;
        keyHeld = 0;
        keyCombo = 0;
    }

    /**
     * Returns true if the given key is currently pressed (one-shot read).
     */
    private static boolean isKeyPressed(int key) {
        // Tests equality rather than a bit, which works because keyState holds one code at a time.
        // A match consumes the press, so in a chain such as isKeyPressed(4096) || isKeyPressed(16)
        // at most one test succeeds, and later handlers in the same pass do not see it.
        if (GameCanvas.keyState == key) {
            GameCanvas.keyState = 0;
            return true;
        }
        return false;
    }

    /**
     * Returns true if the given key is currently held down.
     */
    private static boolean isKeyHeld(int key) {
        // True for as long as the key is down, whether or not its press was consumed.
        return (GameCanvas.keyHeld & key) != 0x0;
    }

    /**
     * Returns true if any key is currently pressed.
     */
    private static boolean hasKeyPressed() {
        // Used by the intro and the continue prompt, where any code counts; an unmapped key maps
        // to 0 and so does not count.
        return GameCanvas.keyState != 0;
    }

    /**
     * Called when a key is pressed. Translates the raw key code to an internal
     * bitfield and forces a repaint.
     *
     * @param keyCode the raw platform key code
     */
    public final void keyPressed(int keyCode) {
        try {
            // The mapped code replaces keyState and is ORed into keyHeld; repaint asks for an
            // extra paint right away.
            GameCanvas.keyState = this.mapKeyCode(keyCode);
            keyCombo |= GameCanvas.keyState;
            keyHeld |= GameCanvas.keyState;
            repaint();
        } catch (Exception ex) {
            System.out.println("ex  = " + ex);
        }
    }

    /**
     * Called when a key is released. Clears the held bit and restores
     * the current color slot.
     *
     * @param keyCode the raw platform key code
     */
    public final void keyReleased(int keyCode) {
        try {
            final int mapped = this.mapKeyCode(keyCode);
            // Releasing clears the key's held bit and also any press the loop has not consumed
            // yet.
            keyHeld &= ~mapped;
            keyState = 0;
            // The piece colour is set back to colorSlots[0] on every key release.
            this.engine.currentColor = this.engine.colorSlots[0];
        } catch (Exception ex) {
        }
    }

    /**
     * Maps a platform-specific key code to an internal key bit.
     * Supports digit keys, soft keys, and standard game-action keys.
     *
     * @param keyCode raw key code from the platform
     * @return the corresponding key bit, or 0 if unmapped
     */
    private int mapKeyCode(int keyCode) {
        // Digit keys are checked before game actions, so a digit with a game action keeps its
        // digit code. Codes: 1 up or 2, 2 down or 8, 4 left or 4, 8 right or 6, 16 fire or 5, 32
        // key 0, 64 key 1, 128 key 3, 256 key 7, 512 key 9, 1024 star, 2048 pound, 4096 for code
        // -6, which the bottom-left labels describe, and 8192 for code -7, which the bottom-right
        // labels describe.
        if (keyCode == KEY_NUM5) {
            return 16;
        }
        if (keyCode == KEY_NUM0) {
            return 32;
        }
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        if (keyCode == KEY_NUM2) {
            return 1;
        }
        if (keyCode == KEY_NUM8) {
            return 2;
        }
        if (keyCode == KEY_NUM4) {
            return 4;
        }
        if (keyCode == KEY_NUM6) {
            return 8;
        }
        if (keyCode == KEY_NUM1) {
            return 64;
        }
        if (keyCode == KEY_NUM3) {
            return 128;
        }
        if (keyCode == KEY_NUM7) {
            return 256;
        }
        if (keyCode == KEY_NUM9) {
            return 512;
        }
        if (keyCode == KEY_STAR) {
            return 1024;
        }
        if (keyCode == KEY_POUND) {
            return 2048;
        }
        switch (this.getGameAction(keyCode)) {
            case DOWN: {
                return 2;
            }
            case UP: {
                return 1;
            }
            case FIRE: {
                return 16;
            }
            case LEFT: {
                return 4;
            }
            case RIGHT: {
                return 8;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Clears the screen with a white background and black foreground color.
     *
     * @param g the graphics context
     */
    private static void clearScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0);
    }

    /**
     * Main game loop - runs on a separate thread, updating game logic and
     * repainting the screen at a fixed frame rate (~20 FPS).
     */
    public final void run() {
        try {
            // Each pass handles the current mode's input, calls updateState, then repaint and
            // serviceRepaints, which waits for the paint, so drawing finishes before the next pass
            // starts.
            while (GameCanvas.running) {
                try {
                    final long startTime = System.currentTimeMillis();
                    switch (state) {
                        case 2: {
                            // The intro accepts a key only once the idle loop (introState 1) runs;
                            // resetKeys clears it so the main menu does not also act on it.
                            if (this.introState == 1 && hasKeyPressed()) {
                                resetKeys();
                                changeState(3);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            switch (screen) {
                                case 0: {
                                    // Play takes one action per pass: the first matching branch
                                    // breaks, so rotate comes before sideways moves, which come
                                    // before moving down and dropping.
                                    if (isKeyPressed(16)) {
                                        this.engine.rotate();
                                        break;
                                    }
                                    // Moving sideways repeats for as long as the key stays in
                                    // keyHeld. Rotate, moving down and drop fire once per press
                                    // because they only test keyState.
                                    if (isKeyPressed(4) || isKeyHeld(4)) {
                                        this.engine.moveLeft();
                                        break;
                                    }
                                    if (isKeyPressed(8) || isKeyHeld(8)) {
                                        this.engine.moveRight();
                                        break;
                                    }
                                    if (isKeyPressed(2)) {
                                        this.engine.moveDown();
                                        break;
                                    }
                                    if (isKeyPressed(1)) {
                                        this.engine.drop();
                                        break;
                                    }
                                    if (isKeyPressed(4096)) {}
                                    // The right soft key opens the pause menu; the engine stops
                                    // ticking there because updateState calls engine.update only
                                    // on screen 0.
                                    if (isKeyPressed(8192)) {
                                        setScreen(1);
                                        break;
                                    }
                                    if (isKeyPressed(64)) {}
                                    break;
                                }
                                case 1: {
                                    // Pause menu: up and down wrap over five buttons; the left
                                    // soft key or fire picks 0 resume, 1 volume, 2 help (its title
                                    // image reloaded, since entering play released it), 3 shop or
                                    // 4 the return-to-menu prompt.
                                    if (isKeyPressed(1)) {
                                        selectedButton = ((selectedButton != 0) ? (--selectedButton) : 4);
                                        break;
                                    }
                                    if (isKeyPressed(2)) {
                                        selectedButton = ((selectedButton != 4) ? (++selectedButton) : 0);
                                        break;
                                    }
                                    if (isKeyPressed(4096) || isKeyPressed(16)) {
                                        switch (selectedButton) {
                                            case 0: {
                                                setScreen(0);
                                                break;
                                            }
                                            case 1: {
                                                setScreen(6);
                                                break;
                                            }
                                            case 2: {
                                                menuImages[9] = GameUtil.loadImage("/mainmenu/M9.png");
                                                setScreen(8);
                                                break;
                                            }
                                            case 3: {
                                                setScreen(2);
                                                break;
                                            }
                                            case 4: {
                                                setScreen(7);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.handleShopInput();
                                    break;
                                }
                                case 4: {
                                    // Confirm works only after the 20-frame banner; engine.advance
                                    // then moves to the next level and play resumes.
                                    if (levelCompleteTimer >= 20 && isKeyPressed(4096)) {
                                        this.engine.advance();
                                        setScreen(0);
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (this.optionTimer >= 20) {
                                        if (isKeyPressed(1)) {
                                            this.optionIndex = ((this.optionIndex != 0) ? (--this.optionIndex) : 1);
                                            break;
                                        }
                                        if (isKeyPressed(2)) {
                                            this.optionIndex = ((this.optionIndex != 1) ? (++this.optionIndex) : 0);
                                            break;
                                        }
                                        if (isKeyPressed(4096)) {
                                            // Confirm resets optionTimer so the banner delay
                                            // applies again on the next game over; option 0
                                            // restarts with a reset engine and option 1 returns to
                                            // the main menu.
                                            this.optionTimer = 0;
                                            switch (this.optionIndex) {
                                                case 0: {
                                                    this.engine.reset();
                                                    setScreen(0);
                                                    break;
                                                }
                                                case 1: {
                                                    setStage(0);
                                                    changeState(3);
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        break;
                                    } else {
                                        break;
                                    }
                                }
                                case 6: {
                                    handleVolumeInput();
                                    break;
                                }
                                case 7: {
                                    // The prompt reads keyState directly: the left soft key saves
                                    // and goes to the main menu, clearing keyState so the menu
                                    // does not act on it, and the right key resumes play.
                                    switch (GameCanvas.keyState) {
                                        case 4096: {
                                            this.storage.saveGame();
                                            setStage(0);
                                            changeState(3);
                                            GameCanvas.keyState = 0;
                                            break;
                                        }
                                        case 8192: {
                                            setScreen(0);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 8: {
                                    this.navigateHelp();
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            switch (stage) {
                                case 9: {
                                    // Same controls as play, except that the right soft key
                                    // returns to the main menu instead of opening a pause menu.
                                    if (isKeyPressed(16)) {
                                        this.engine.rotate();
                                        break;
                                    }
                                    if (isKeyPressed(4) || isKeyHeld(4)) {
                                        this.engine.moveLeft();
                                        break;
                                    }
                                    if (isKeyPressed(8) || isKeyHeld(8)) {
                                        this.engine.moveRight();
                                        break;
                                    }
                                    if (isKeyPressed(2)) {
                                        this.engine.moveDown();
                                        break;
                                    }
                                    if (isKeyPressed(1)) {
                                        this.engine.drop();
                                        break;
                                    }
                                    if (isKeyPressed(8192)) {
                                        this.setStage(0);
                                        break;
                                    }
                                    break;
                                }
                                case 0: {
                                    // Main menu: up and down wrap over six rows; confirm opens the
                                    // play submenu, volume, help, credits, the website prompt or
                                    // the exit dialog in state 8.
                                    if (isKeyPressed(1)) {
                                        selectedIndex = ((selectedIndex != 0) ? (--selectedIndex) : 5);
                                        break;
                                    }
                                    if (isKeyPressed(2)) {
                                        selectedIndex = ((selectedIndex != 5) ? (++selectedIndex) : 0);
                                        break;
                                    }
                                    if (isKeyPressed(4096) || isKeyPressed(16)) {
                                        switch (selectedIndex) {
                                            case 0: {
                                                this.setStage(7);
                                                break;
                                            }
                                            case 1: {
                                                this.setStage(2);
                                                break;
                                            }
                                            case 2: {
                                                this.setStage(3);
                                                break;
                                            }
                                            case 3: {
                                                this.setStage(4);
                                                break;
                                            }
                                            case 4: {
                                                this.setStage(12);
                                                break;
                                            }
                                            case 5: {
                                                changeState(8);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (isKeyPressed(8192)) {
                                        this.setStage(0);
                                        break;
                                    }
                                    // Menu volume page: the same steps as handleVolumeInput,
                                    // except that lowering also calls stop(0) before play.
                                    if (isKeyPressed(4)) {
                                        if (GameCanvas.volume > 0) {
                                            GameCanvas.volume -= 20;
                                        } else {
                                            GameCanvas.volume = 0;
                                        }
                                        GameCanvas.background.setVolume(0, GameCanvas.volume);
                                        GameCanvas.background.setVolume(1, GameCanvas.volume);
                                        GameCanvas.background.stop(0);
                                        GameCanvas.background.play(0, 1);
                                        break;
                                    }
                                    if (isKeyPressed(8)) {
                                        if (GameCanvas.volume < 100) {
                                            GameCanvas.volume += 20;
                                        }
                                        GameCanvas.background.setVolume(0, GameCanvas.volume);
                                        GameCanvas.background.setVolume(1, GameCanvas.volume);
                                        GameCanvas.background.play(0, 1);
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (isKeyPressed(1)) {
                                        this.helpPage = ((this.helpPage != 0) ? (--this.helpPage) : 0);
                                        break;
                                    }
                                    if (isKeyPressed(2)) {
                                        this.helpPage = ((this.helpPage != helpPageCount - 1) ? (++this.helpPage) : (helpPageCount - 1));
                                        break;
                                    }
                                    if (isKeyPressed(8192)) {
                                        this.setStage(0);
                                    }
                                    break;
                                }
                                case 4: {
                                    if (isKeyPressed(8192)) {
                                        this.setStage(0);
                                        break;
                                    }
                                    break;
                                }
                                case 7: {
                                    // Submenu: four rows that wrap at both ends; the right soft
                                    // key goes back to the main menu.
                                    if (isKeyPressed(1)) {
                                        selectedIndex = ((selectedIndex != 0) ? (--selectedIndex) : 3);
                                        break;
                                    }
                                    if (isKeyPressed(2)) {
                                        selectedIndex = ((selectedIndex != 3) ? (++selectedIndex) : 0);
                                        break;
                                    }
                                    if (isKeyPressed(4096) || isKeyPressed(16)) {
                                        switch (selectedIndex) {
                                            case 0: {
                                                // Row 0 starts a new game: when storage.readGame()
                                                // returns true, the delete-save prompt in stage 13
                                                // asks first; otherwise the engine is reset and play
                                                // starts on screen 0.
                                                if (this.storage.readGame()) {
                                                    this.setStage(13);
                                                    break;
                                                }
                                                this.setStage(0);
                                                this.engine.reset();
                                                setScreen(0);
                                                changeState(4);
                                                break;
                                            }
                                            case 1: {
                                                // Row 1 continues: at level 0 the first level is set
                                                // up with colorValues[0] as the piece colour and
                                                // play starts; after that, whether or not that ran,
                                                // a true readGame spawns a block and enters play.
                                                if (this.engine.level == 0) {
                                                    this.engine.initLevel();
                                                    this.engine.colorSlots[0] = this.engine.currentColor = this.engine.colorValues[0];
                                                    this.engine.spawnBlock();
                                                    setScreen(0);
                                                    changeState(4);
                                                }
                                                if (this.storage.readGame()) {
                                                    this.engine.spawnBlock();
                                                    setScreen(0);
                                                    changeState(4);
                                                    break;
                                                }
                                                break;
                                            }
                                            case 2: {
                                                // Row 2 opens the menu-state game and row 3 the
                                                // gallery.
                                                this.setStage(9);
                                                break;
                                            }
                                            case 3: {
                                                this.setStage(11);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    if (isKeyPressed(8192)) {
                                        this.setStage(0);
                                    }
                                    break;
                                }
                                case 11: {
                                    // Down steps back and up steps forward through the levelCount
                                    // pictures, wrapping at both ends; the right key returns to
                                    // the submenu with its cursor still on the gallery row.
                                    if (isKeyPressed(8192)) {
                                        this.setStage(7);
                                        break;
                                    }
                                    if (isKeyPressed(2)) {
                                        this.galleryIndex = ((this.galleryIndex != 0) ? (--this.galleryIndex) : (this.engine.levelCount - 1));
                                        break;
                                    }
                                    if (isKeyPressed(1)) {
                                        this.galleryIndex = ((this.galleryIndex != this.engine.levelCount - 1) ? (++this.galleryIndex) : 0);
                                        break;
                                    }
                                    break;
                                }
                                case 12: {
                                    // Confirm opens the site and stops the loop; back returns to
                                    // the main menu.
                                    if (isKeyPressed(4096)) {
                                        openWebsite();
                                        GameCanvas.running = false;
                                        break;
                                    }
                                    if (isKeyPressed(8192)) {
                                        this.setStage(0);
                                        break;
                                    }
                                    break;
                                }
                                case 13: {
                                    // Confirm starts a fresh game after engine.reset; back returns
                                    // to the submenu.
                                    if (isKeyPressed(4096)) {
                                        this.setStage(0);
                                        this.engine.reset();
                                        setScreen(0);
                                        changeState(4);
                                        break;
                                    }
                                    if (isKeyPressed(8192)) {
                                        this.setStage(7);
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 0: {
                            // Settings gets the raw keyState and is left to deal with it.
                            this.settings.update(GameCanvas.keyState);
                            break;
                        }
                        case 7: {
                            // Any key resumes: previousState is restored through changeState,
                            // which reruns that state's loading; returning to play also reloads
                            // the help title that this loading has just released.
                            if (hasKeyPressed()) {
                                changeState(previousState);
                                GameCanvas.keyState = 0;
                                if (state == 4) {
                                    menuImages[9] = GameUtil.loadImage("/mainmenu/M9.png");
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 8: {
                            this.handleExitInput(GameCanvas.keyState);
                            break;
                        }
                    }
                    this.updateState();
                    this.repaint();
                    this.serviceRepaints();
                    // Frame pacing: the pass's own time is taken from 50 ms, so 12 ms of work
                    // sleeps 38 ms; a pass of 50 ms or more still sleeps 1 ms, aiming at 20 passes
                    // per second.
                    final long t = System.currentTimeMillis() - startTime;
                    Thread.yield();
                    if (t < 50L) {
                        Thread.sleep(50L - t);
                    } else {
                        Thread.sleep(1L);
                    }
                } catch (Exception e) {
                    // A failing pass is printed and the loop carries on with the next pass.
                    e.printStackTrace();
                }
            }
            ((TerrisMIDlet) TerrisMIDlet.midlet).quit();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    /**
     * Splits the given text into lines no wider than 220 pixels in the given
     * font, cutting at newline characters or between characters. The maxWidth
     * argument is not used.
     *
     * @param text the raw text with possible newline characters
     * @param f the font used for measuring string width
     * @param maxWidth unused
     * @return an array of wrapped lines
     */
    private static String[] wrapText(String text, Font f, int maxWidth) {
        // Works on the remaining text, pLine, and cuts one line off its front per pass; startCut
        // keeps the previous line's length as the first guess for the next.
        final Vector lines = new Vector();
        String pLine = text;
        int startCut = 1;
        try {
            while (!pLine.equals("")) {
                int cut = pLine.indexOf("\n");
                // An explicit newline becomes the cut unless the text before it is too wide to
                // fit, in which case the width search below runs instead.
                if (cut > 0 && f.stringWidth(pLine.substring(0, cut - 1)) >= 220) {
                    cut = -1;
                }
                if (cut == -1) {
                    // A first guess longer than the remaining text takes all of the rest as the
                    // last line without measuring it.
                    if (startCut > pLine.length()) {
                        cut = pLine.length();
                    } else {
                        // start from the previous cut and step until the line just fits
                        cut = startCut;
                        // The search steps one character at a time, down when the guess is too
                        // wide and up when it fits, and stops when the prefix fits but one more
                        // character would not, or when the cut reaches the end.
                        final int direction = (f.stringWidth(pLine.substring(0, cut)) > 220) ? -1 : 1;
                        if (cut < pLine.length()) {
                            while ((f.stringWidth(pLine.substring(0, cut)) > 220 || f.stringWidth(pLine.substring(0, cut + 1)) <= 220) && (cut += direction) != pLine.length()) {
                            }
                        }
                    }
                }
                // Worked example, "ab\n\ncd": the first newline gives "ab"; the rest starts with
                // two newlines, one is dropped, and the next sits at index 0 and gives an empty
                // line; the search then grows from 0 to 2 and gives "cd", so the result is "ab",
                // "", "cd".
                startCut = cut;
                lines.addElement(pLine.substring(0, cut));
                if (cut == pLine.length()) {
                    pLine = "";
                } else {
                    pLine = pLine.substring(cut);
                    // Only the one newline that ended the line is dropped, so a blank line in the
                    // text survives as an empty entry.
                    if (pLine.substring(0, 1).equals("\n")) {
                        pLine = pLine.substring(1);
                    }
                }
            }
        } catch (Exception e) {
            // On an exception the lines gathered so far are still returned.
            e.printStackTrace();
        }
        final String[] linelist = new String[lines.size()];
        lines.copyInto(linelist);
        return linelist;
    }

    /**
     * Returns true if the blinking element should be visible: the global blink
     * frame counter runs in a 6-frame cycle, visible for the first 3 frames.
     *
     * @param interval unused
     * @return true if the element should be drawn
     */
    private static boolean blinkVisible(int interval) {
        if (GameCanvas.blinkFrame >= 6) {
            GameCanvas.blinkFrame = 0;
        }
        // blinkFrame 0 to 2 gives true and 3 to 5 false, so callers that advance it once per paint
        // get three paints on and three off.
        return GameCanvas.blinkFrame / 3 % 2 == 0;
    }

    static {
        // Runs at class load, before any constructor, so the music player and image arrays exist
        // before changeState first fills them; the array sizes set how many files each loader
        // reads.
        GameCanvas.background = new MusicPlayer();
        GameCanvas.uiFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.menuImages = new Image[14];
        GameCanvas.introImages = new Image[16];
        GameCanvas.buttonImages = new Image[2];
        GameCanvas.gameImages = new Image[8];
        GameCanvas.shopImages = new Image[3];
        GameCanvas.creditLines = new String[] { "发行商：示例地区", "示例游戏工作室", "客服邮箱: ", "support@publisher.example", "客服电话：", "000-00000000 " };
        GameCanvas.levelCompleteTimer = 0;
        GameCanvas.volume = 0;
        GameCanvas.previousState = 0;
    }
}
