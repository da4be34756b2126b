/*
 * Runs a four-lane arrow rhythm game on a full-screen canvas. A thread calls repaint at a fixed
 * delay, and paint dispatches on the static screenState to the splash, menu, gameplay and result
 * screens. During play, paintGame redraws a back buffer each frame and calls drawLevelBackground
 * first, because it sets the pacing that updateArrows, drawHighlight and drawLevelStatus read in
 * the same frame. Key presses go through keyPressed to a handler for each screen, and a lane key
 * scores only when highlightType matches its lane while highlightActive is set. High scores and
 * one saved game live in a record store, and MIDI players switch by track index as a level's arrow
 * count grows.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Single canvas that owns the whole game. Most state is static, so every method reads and writes
 * the same fields whatever call path got there. The repaint thread and the key callbacks are the
 * only two drivers. The screens run from the splashes (0, 1) to the menu (2), then to settings,
 * help, about, high scores or the no-save notice (3 to 7), gameplay (8), the pause menu (9), level
 * complete (10), game over or win (11) and level failed (12).
 */
public class GameScreen extends FullCanvas implements Runnable,
        CommandListener {
    /**
     * Owning application; used to exit and to switch the display between this canvas and the name
     * entry box.
     */
    private Game midlet = null;
    /**
     * Repaint thread created by startThread; handleError drops this reference when it is asked to
     * exit.
     */
    Thread thread = null;
    /**
     * Loop condition for run; startThread sets it true before the thread starts, so the first loop
     * check passes.
     */
    private boolean running = true;
    /**
     * Drawing context of backBuffer, created together with it on the first paintGame call;
     * gameplay and result screens draw here rather than on the canvas.
     */
    private Graphics bufferGraphics;
    /**
     * Text rows produced by wrapText; drawHelp and drawAbout drop the old array and rewrap on
     * every paint.
     */
    private static String[] lines = null;
    /**
     * Key code that mainMenuKey and continueKey treat as one more select key; in gameKey it is
     * among the keys that do nothing.
     */
    protected final int fireKey = -5;
    /**
     * MIDI players addressed by index in playTrack and stopTrack: 1 is level complete, 2 game
     * over, 3 win, 4 to 12 the nine in-game tracks in field order, 13 level failed, and 0 or any
     * other index the intro.
     */
    private Player introPlayer;
    private Player levelCompletePlayer;
    private Player gameOverPlayer;
    private Player gameWinPlayer;
    private Player ingameTrack11;
    private Player ingameTrack12;
    private Player ingameTrack13;
    private Player ingameTrack21;
    private Player ingameTrack22;
    private Player ingameTrack23;
    private Player ingameTrack31;
    private Player ingameTrack32;
    private Player ingameTrack33;
    private Player levelFailedPlayer;
    /**
     * Shared store handle. Records 1 to 3 hold high-score rows as name*level:score and record 4
     * holds the saved game as level*score#lives. openHighScores assigns it and several callers
     * close it, so readRecord and drawHighScores work only between an open and its matching close.
     */
    private static RecordStore recordStore;
    /**
     * Name entry box and its OK command, rebuilt by showNameEntry; commandAction matches them by
     * identity.
     */
    private static TextBox nameBox;
    private static Command nameCommand;
    /**
     * Level and score text of the last row parsed by drawHighScores.
     */
    private static String levelText;
    private static String scoreText;
    /**
     * Level of high-score row 1, refreshed by drawHighScores together with topScore.
     */
    private static int topLevel = 0;
    /**
     * Full-screen off-screen image for gameplay and result screens; created on first use in
     * paintGame and kept from then on.
     */
    private static Image backBuffer = null;
    /**
     * Shared by both splash screens: paint sets it to null when a splash ends, so loadSplashImage
     * loads the next file on its next call.
     */
    private static Image splashImage = null;
    /**
     * Digit sheet for drawDigits: cells of 12 by 15 pixels, five per row, with '0' at the top
     * left.
     */
    private static Image numberFont = null;
    /**
     * Menu label sheets: menuText holds the plain labels, and menuTextSelected holds the
     * highlighted labels, the selection markers and the soft-key captions; drawImageRegion cuts
     * each one out.
     */
    private static Image menuText = null;
    private static Image menuTextSelected = null;
    private static Image hudImage = null;
    private static Image fontImage = null;
    private static Image menuBackground = null;
    /**
     * Level art slot. loadGameImages and resetLevel fill it with the current level's main image,
     * and resetLevel sets it to null first so that a new level loads its own.
     */
    private static Image background = null;
    private static Image girlDance = null;
    private static Image background6 = null;
    /**
     * Animation layers for levels 3, 4 and 6. Levels 4 and 6 load the same four files as level 3
     * into their own fields, and resetLevel reloads only the fields of the level being started.
     */
    private static Image level3Layer1 = null;
    private static Image level3Layer2 = null;
    private static Image level3Layer3 = null;
    private static Image level3Layer4 = null;
    private static Image level4Overlay = null;
    private static Image level4Layer4 = null;
    private static Image level4Layer3 = null;
    private static Image level4Layer1 = null;
    private static Image level4Layer2 = null;
    private static Image level2Overlay = null;
    private static Image level6Background = null;
    private static Image level6Layer1 = null;
    private static Image level6Layer2 = null;
    private static Image level6Layer3 = null;
    private static Image level6Layer4 = null;
    /**
     * Sheet with the hit effect cells in its top row and the four lane target cells at y 31, drawn
     * on every gameplay frame.
     */
    private static Image explosionImage = null;
    /**
     * Sheet for the result screens: level-up and game-over banners, plus the small soft-key
     * captions along y 158.
     */
    private static Image gameOverLevelUp = null;
    private static Image girlDance1 = null;
    private static Image girlDance2 = null;
    private static Image scrollCursor = null;
    /**
     * Arrow sheet: drawHighlight cuts 20 by 20 lane cells at x 0, 21, 42 and 63, and drawBonusText
     * cuts the three bonus banners lower down.
     */
    public static Image arrowsImage = null;
    public static Image heroImage = null;
    /**
     * Level number from 1 to 6. It selects art, pacing and music, and the level-complete path runs
     * only while it is 5 or less.
     */
    public static byte currentLevel = 1;
    /**
     * Lives left, 5 at a new game; a life goes after 15 misses or on a failed performance check.
     */
    private static byte lives = 5;
    private static int baseY = 0;
    private static int bonusType = 0;
    /**
     * Selected menu row: 0 is Continue, reachable only while paused, then 1 new game, 2 load, 3
     * settings, 4 high scores, 5 help, 6 about and 7 exit.
     */
    private static int menuIndex = 1;
    /**
     * Help page from 1 to 3; the up and down keys move it, and it resets to 1 when help opens.
     */
    private static int helpPage = 1;
    /**
     * Screen the paint and key dispatchers act on; see the class comment for the meaning of 0 to
     * 12.
     */
    private static int screenState = 0;
    /**
     * Lane of the arrow being spawned, drawn fresh from 1 to 4 for each spawn.
     */
    private static int lane = 1;
    /**
     * Misses left before a life is lost. Every wrong key and every unanswered highlight takes one,
     * and drawLevelStatus sets it back to 15 after removing a life.
     */
    private static int missCount = 15;
    /**
     * Frame counter of the hit explosion drawn by drawHighlight.
     */
    private static int hitEffectFrame = 0;
    /**
     * Correct hits in a row; any miss sets it back to 0.
     */
    private static int streak = 0;
    /**
     * Correct hits this level. The performance percentage is hitCount * 100 / arrowsSpawned in
     * integer math.
     */
    private static int hitCount = 0;
    /**
     * Value shown by the rising bonus popup; cleared when the popup finishes.
     */
    private static int bonusScore = 0;
    /**
     * Frame counter of the bonus banner in drawBonusText.
     */
    private static int bonusFrame = 0;
    /**
     * Arrow speed per frame, which drawLevelBackground always sets negative during play. Its
     * magnitude multiplies spawnTimer in updateArrows and divides spawnInterval in drawHighlight,
     * so it must not be zero in those frames.
     */
    private static int scrollSpeed = 0;
    /**
     * Frames counted after the last arrow of a level is gone; the performance check waits until
     * this passes 15.
     */
    private static int levelEndTimer = 0;
    /**
     * Frames the current highlight has been shown; the highlight expires at spawnInterval /
     * -scrollSpeed frames.
     */
    private static int highlightTimer = 0;
    /**
     * Spawn threshold, set every frame by drawLevelBackground and compared against spawnTimer *
     * -scrollSpeed.
     */
    private static int spawnInterval = 0;
    /**
     * Points for hitting a special arrow, set per level from 1000 up to 5000.
     */
    private static int comboBonus = 0;
    /**
     * Frame counter of the life-lost message in drawLevelStatus.
     */
    private static int lifeLossFrame = 0;
    /**
     * Dancer animation: animTick counts paints, and animFrame advances once animTick passes 3, so
     * each frame lasts four paints.
     */
    private static int animTick = 0;
    private static int animFrame = 0;
    /**
     * Background animation counters for each level: levels 1, 3, 4 and 6 step a frame every four
     * paints, levels 2 and 5 every seven.
     */
    private static int level1Tick = 0;
    private static int level1Frame = 0;
    private static int level5Tick = 0;
    private static int level5Frame = 0;
    private static int level2Tick = 0;
    private static int level2Frame = 0;
    private static int level3Tick = 0;
    private static int level3Frame = 0;
    private static int level4Tick = 0;
    private static int level4Frame = 0;
    private static int level6Tick = 0;
    private static int level6Frame = 0;
    /**
     * X of the highlight at the moment of a hit; the explosion is drawn there.
     */
    private static int hitX = 0;
    /**
     * Dancer move set: 1 to 4 are the nine-frame reactions to the four lane keys, and any other
     * value is the 45-frame idle loop.
     */
    private static int animSet = 0;
    /**
     * Position of the rising bonus popup; its y restarts at screenHeight / 2 + 18.
     */
    private static int bonusTextY = 0;
    private static int bonusTextX = 0;
    /**
     * Arrows spawned so far this level. It stops at requiredArrows and is the denominator of the
     * performance percentage.
     */
    private static int arrowsSpawned = 0;
    /**
     * Arrows a level spawns and the percentage of them that must be hit; drawLevelBackground sets
     * both per level.
     */
    private static int requiredArrows = 0;
    private static int requiredPerformance = 0;
    /**
     * Frames since the last spawn; it grows only while arrowsSpawned is below requiredArrows.
     */
    private static int spawnTimer = 0;
    /**
     * Canvas size, read once in the constructor; all layout is derived from these two values.
     */
    protected static int screenWidth = 0;
    protected static int screenHeight = 0;
    /**
     * soundAvailable is cleared when any player fails to load, while soundOn is the user setting.
     * playTrack checks only soundOn, and stopTrack checks only soundAvailable.
     */
    private static boolean soundAvailable = true;
    private static boolean soundOn = true;
    /**
     * Set when the level-6 performance check passes; state 11 then draws the win summary instead
     * of game over.
     */
    private static boolean endGameReached = false;
    /**
     * True while a game is paused. It adds Continue (row 0) to the menu and makes drawMainMenu
     * draw that row.
     */
    private static boolean paused = false;
    /**
     * Set when a level is passed. It enables the save caption and key -6 on the level-complete
     * screen until a save succeeds.
     */
    private static boolean levelPassed = false;
    /**
     * Hit explosion in progress; the level-end check waits for it to finish.
     */
    private static boolean showHitEffect = false;
    /**
     * Set by the first correct key during a highlight, so repeated presses do not score again;
     * cleared when the highlight expires.
     */
    private static boolean hitRecorded = false;
    /**
     * Bonus banner on screen; set on every tenth hit in a row, together with specialArrowPending.
     */
    private static boolean showBonus = false;
    /**
     * Rising popup of the streak bonus in progress.
     */
    private static boolean showScorePopup = false;
    /**
     * Makes the next spawned arrow the special type for its lane; updateArrows clears it after one
     * use.
     */
    private static boolean specialArrowPending = false;
    /**
     * Make the win and game-over tracks start only once, since drawLevelStatus runs every frame.
     */
    private static boolean gameWinPlayed = false;
    private static boolean gameOverPlayed = false;
    /**
     * Set on a wrong key; drawHighlight clears it every frame.
     */
    private static boolean missed = false;
    /**
     * Shared highlight state. This class only clears highlightActive and arrowMissPending and
     * reads highlightType and highlightX; it never sets a highlight itself. If a pending miss is
     * still set when the highlight expires, it costs a miss.
     */
    protected static boolean highlightActive = false;
    protected static boolean arrowMissPending = false;
    /**
     * Splash timing: splashStartTime is taken when a splash image first loads, and nowTime on each
     * paint.
     */
    private static long splashStartTime = 0L;
    private static long nowTime = 0L;
    /**
     * topScore comes from the first high-score row. score is the running total, kept across levels
     * and reset only by a new game.
     */
    private static long topScore = 0L;
    private static long score = 0L;
    /**
     * Shared generator for lanes and bonus types; see randomInt.
     */
    private static Random random = new Random();
    /**
     * arrows holds the falling arrows of the current level, and backgroundSprites the decoration
     * sprites of the menu and result screens; currentArrow and currentSprite are loop variables
     * kept as fields.
     */
    protected Vector arrows;
    protected Vector backgroundSprites;
    protected Hero currentArrow;
    protected Hero currentSprite;
    /**
     * Base length in frames of the hit, bonus and life-lost effects; the hit effect runs
     * effectLength + 2 frames.
     */
    private static int effectLength = 8;
    /**
     * Position and type code of the current highlight: 11 to 14 are the normal arrows of lanes 1
     * to 4, and 15 to 18 the special arrows of the same lanes.
     */
    public static int highlightX = 0;
    public static int highlightType = 0;
    /**
     * Lane offsets subtracted from screenWidth to get each lane's x; on a 240-pixel-wide screen,
     * lanes 1 to 4 sit at x 20, 79, 140 and 200.
     */
    public static int lane1X = 220;
    public static int lane2X = 161;
    public static int lane3X = 100;
    public static int lane4X = 40;

    /**
     * Loads the gameplay images, reads the canvas size, loads the sounds and starts the repaint
     * thread last, so the first paint finds screenWidth, screenHeight and both vectors set.
     * Exceptions other than the sound failure are dropped.
     */
    GameScreen(Game midlet) {
        this.arrows = null;
        this.backgroundSprites = null;
        this.midlet = midlet;
        try {
            loadGameImages();
            screenWidth = getWidth();
            screenHeight = getHeight();
            // loadSounds returns false only when a player could not be created, and the exit flag
            // then ends the application.
            if (!loadSounds()) {
                handleError("Exception in loading the sounds", true);
            }
            // Start position of the bonus popup; resetNewGame, resetLevel and paintGame restore
            // the same value.
            bonusTextY = screenHeight / 2 + 18;
            this.arrows = new Vector();
            this.backgroundSprites = new Vector();
            startThread();
        } catch (Exception e) {
        }
    }

    /**
     * Repaints once per Constants.FRAME_DELAY milliseconds while running is true. All game timing
     * is counted in these paint calls, so the delay sets the game speed. An interrupt or any other
     * exception ends the loop after it is logged.
     */
    @Override
    public void run() {
        try {
            while (this.running) {
                repaint();
                Thread.sleep(Constants.FRAME_DELAY);
            }
        } catch (Exception e) {
            handleError("Exeption in run()" + e, false);
        }
    }

    /**
     * Marks the loop as running and starts a new repaint thread on this canvas; returns false only
     * when creating or starting the thread throws.
     */
    public boolean startThread() {
        boolean executed = false;
        try {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
            executed = true;
        } catch (Exception ex) {
            handleError("Exception in startThread" + ex.toString(), false);
        }
        return executed;
    }

    /**
     * When the canvas is hidden during play, it moves to the pause menu with Continue selected,
     * the same state key -7 gives in play; other screens are left as they are.
     */
    @Override
    protected void hideNotify() {
        try {
            if (screenState == 8) {
                screenState = 9;
                paused = true;
                menuIndex = 0;
            }
        } catch (Exception ex) {
            handleError("Exception in hideNotify : " + ex, false);
            // An exception here falls back to the main menu.
            screenState = 2;
        }
        repaint();
    }

    /**
     * Prints the message. With exit true it also drops the thread reference and asks the
     * application to exit.
     */
    public void handleError(String errorMessage, boolean exit) {
        System.out.println(errorMessage);
        if (exit) {
            this.thread = null;
            this.midlet.exit();
        }
    }

    /**
     * Loads a splash image only when none is held, and starts that splash's timer at that moment,
     * so the timer counts from the first paint of each splash. If loading fails, a 1 by 1 image is
     * stored and false is returned; the next call then finds a non-null image and returns true
     * without loading.
     */
    public boolean loadSplashImage(String splashImageUrl) {
        boolean executed = false;
        try {
            if (splashImage == null) {
                splashStartTime = System.currentTimeMillis();
                splashImage = Image.createImage(splashImageUrl);
            }
            executed = true;
        } catch (Exception ex) {
            splashImage = Image.createImage(1, 1);
            handleError("Error in paintLogoSplash : " + ex.toString(), false);
        }
        return executed;
    }

    /**
     * Loads the menu font, label sheets, background and sprite strips, each only if it is not yet
     * held, so repeat calls do little. An exception stops at the failing image and leaves the rest
     * unloaded until a later call.
     */
    public boolean loadMenuImages() {
        boolean executed = false;
        try {
            if (fontImage == null) {
                // Bitmap font for drawText: 9 by 11 glyph cells, 13 per row, starting at ASCII 32.
                fontImage = Image.createImage("/Font7x9_Green.png");
            }
            if (menuText == null) {
                menuText = Image.createImage("/menuText.png");
            }
            if (menuTextSelected == null) {
                menuTextSelected = Image.createImage("/menuTextSelected.png");
            }
            if (menuBackground == null) {
                menuBackground = Image.createImage("/menu.png");
            }
            if (scrollCursor == null) {
                scrollCursor = Image.createImage("/scrollcursor.png");
            }
            if (heroImage == null) {
                heroImage = Image.createImage("/stars-strip.png");
            }
            executed = true;
        } catch (Exception ex) {
            handleError("Err in loadMenu : " + ex, false);
        }
        return executed;
    }

    /**
     * Loads the HUD and the art for currentLevel, then the shared gameplay sheets, each only when
     * its field is null. The level switch runs only when background is null, so changing level
     * depends on resetLevel clearing background first.
     */
    public boolean loadGameImages() {
        boolean executed = false;
        try {
            if (hudImage == null) {
                hudImage = Image.createImage("/ingame.png");
            }
            if (background == null) {
                // Levels 2 and 5 load the same images, and levels 4 and 6 reuse the level-3 layer
                // files.
                switch (currentLevel) {
                    case 1: {
                        background = Image.createImage("/background1.png");
                        background6 = Image.createImage("/background6.png");
                        break;
                    }
                    case 2: {
                        background = Image.createImage("/background5.png");
                        level2Overlay = Image.createImage("/background5_1.png");
                        break;
                    }
                    case 3: {
                        background = Image.createImage("/background3.png");
                        level3Layer1 = Image.createImage("/background3_1.png");
                        level3Layer2 = Image.createImage("/background3_2.png");
                        level3Layer3 = Image.createImage("/background3_3.png");
                        level3Layer4 = Image.createImage("/background3_4.png");
                        break;
                    }
                    case 4: {
                        background = Image.createImage("/background4.png");
                        level4Overlay = Image.createImage("/background4_1.png");
                        level4Layer1 = Image.createImage("/background3_1.png");
                        level4Layer2 = Image.createImage("/background3_2.png");
                        level4Layer3 = Image.createImage("/background3_3.png");
                        level4Layer4 = Image.createImage("/background3_4.png");
                        break;
                    }
                    case 5: {
                        background = Image.createImage("/background5.png");
                        level2Overlay = Image.createImage("/background5_1.png");
                        break;
                    }
                    case 6: {
                        background = Image.createImage("/background6.png");
                        level6Background = Image.createImage("/background1.png");
                        level6Layer1 = Image.createImage("/background3_1.png");
                        level6Layer2 = Image.createImage("/background3_2.png");
                        level6Layer3 = Image.createImage("/background3_3.png");
                        level6Layer4 = Image.createImage("/background3_4.png");
                        break;
                    }
                    default: {
                        background = Image.createImage("/background1.png");
                        break;
                    }
                }
            }
            if (arrowsImage == null) {
                arrowsImage = Image.createImage("/arrows-mess.png");
            }
            if (girlDance == null) {
                girlDance = Image.createImage("/girlDance.png");
            }
            if (girlDance1 == null) {
                girlDance1 = Image.createImage("/girlDance1.png");
            }
            if (girlDance2 == null) {
                girlDance2 = Image.createImage("/girlDance2.png");
            }
            if (explosionImage == null) {
                explosionImage = Image.createImage("/explosion.png");
            }
            if (gameOverLevelUp == null) {
                gameOverLevelUp = Image.createImage("/GameOver&LevelUp.png");
            }
            if (numberFont == null) {
                numberFont = Image.createImage("/Font_Number.png");
            }
            executed = true;
        } catch (Exception ex) {
            handleError("Error IN LoadImages() : " + ex.toString(), false);
        }
        return executed;
    }

    /**
     * Dispatches on screenState at each repaint. Splashes and menu-style screens draw straight
     * onto the canvas, while gameplay and result screens go through paintGame and its back buffer.
     * The splash timeouts that move the state forward also run here.
     */
    @Override
    public void paint(Graphics g) {
        switch (screenState) {
            case 0: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                boolean loaded = loadSplashImage("/logo.png");
                if (!loaded) {
                    lines = wrapText("Brightstep Studio Presents........", 0, 0);
                } else {
                    g.drawImage(splashImage, screenWidth / 2,
                            screenHeight / 2, Graphics.HCENTER
                            | Graphics.VCENTER);
                }
                // The whole seconds elapsed must exceed 2, so the logo stays at least 3000 ms:
                // 2999 ms gives 2 and waits, and 3000 ms gives 3 and moves on.
                nowTime = System.currentTimeMillis();
                if ((nowTime - splashStartTime) / 1000L > 2L) {
                    screenState = 1;
                    splashImage = null;
                    splashStartTime = 0L;
                    nowTime = 0L;
                    // The intro music starts as the title splash begins and keeps playing through
                    // the menus until a game starts.
                    playTrack(0);
                }
                return;
            }
            case 1: {
                // Title splash, drawn from the top-left corner at full size.
                boolean loaded = loadSplashImage("/splashScreen.png");
                if (!loaded) {
                    lines = wrapText("Game Name........", 0, 0);
                } else {
                    g.drawImage(splashImage, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                }
                nowTime = System.currentTimeMillis();
                // Here 3 whole seconds are enough, so the title also shows for at least 3000 ms.
                if ((nowTime - splashStartTime) / 1000L >= 3L) {
                    screenState = 2;
                    splashStartTime = 0L;
                    nowTime = 0L;
                    splashImage = null;
                    // Menu images are loaded just before state 2, so the first menu paint finds
                    // them.
                    loadMenuImages();
                }
                return;
            }
            case 2:
            // The main menu and the pause menu share the same drawing; drawMainMenu adds the
            // Continue row only while paused.
            case 9: {
                try {
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                    drawMainMenu(g);
                } catch (Exception ex) {
                    handleError("Error  in Main Menu: " + ex.toString(),
                            false);
                }
                return;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            // Settings, help, about, high scores and the no-save notice share the menu background,
            // the sprite layer and a caption at the bottom right.
            case 7: {
                try {
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                    // Prunes and tops up the sprite list before it is drawn.
                    this.refreshSprites();
                    for (int i = 0; i < this.backgroundSprites.size(); i++) {
                        this.currentSprite = (Hero) this.backgroundSprites
                                .elementAt(i);
                        if (!this.currentSprite.removed) {
                            this.currentSprite.paint(g);
                        }
                    }
                    this.drawImageRegion(screenWidth - 41,
                            screenHeight - 12, 39, 10, 52, 158,
                            menuTextSelected, g);
                    if (screenState == 3) {
                        boolean executed = paintSettings(g);
                        if (!executed) {
                            this.handleError(
                                    "Exception in settingScreen", false);
                        }
                    } else if (screenState == 4) {
                        boolean executed = drawHelp(g);
                        if (!executed) {
                            this.handleError("Exception in helpScreen",
                                    false);
                        }
                    } else if (screenState == 5) {
                        boolean executed = drawAbout(g);
                        if (!executed) {
                            this.handleError("Exception in aboutScreen",
                                    false);
                        }
                    } else if (screenState == 6) {
                        // drawHighScores returns true even on failure, so the exit branch below is
                        // not taken through it.
                        boolean executed = drawHighScores(g);
                        if (!executed) {
                            this.handleError("Exception in showHighScore",
                                    true);
                        }
                        // The extra bottom-left caption appears only when row 1 has a positive
                        // score; key -6 on this screen resets the table.
                        if (topScore > 0L) {
                            this.drawImageRegion(2, screenHeight - 12, 48,
                                    10, 92, 158, menuTextSelected, g);
                        }
                    } else if (screenState == 7) {
                        this.paintNoGameAvailable(g);
                    }
                    return;
                } catch (Exception ex) {
                    handleError("Error  in Settings: " + ex.toString(),
                            false);
                }
                // Reached only when drawing states 3 to 7 threw. Like the default branch, it falls
                // through to the switch to gameplay below.
                break;
            }
            case 8:
            case 10:
            case 11:
            case 12: {
                // Gameplay and all level result screens are drawn by paintGame; a false result
                // exits the application.
                boolean executed = paintGame(g);
                if (!executed) {
                    this.handleError("Exception in paintGame", true);
                }
                return;
            }
            default:
                break;
        }
        // An unknown state, or a menu-style screen whose drawing failed, becomes gameplay.
        screenState = 8;
    }

    /**
     * Shows the notice for state 7, which is entered when the saved record still holds level 1.
     */
    public boolean paintNoGameAvailable(Graphics g) {
        boolean executed = false;
        try {
            this.drawCenteredText("NO GAME AVAILABLE", screenHeight / 2 - 10, g);
            this.drawCenteredText("TO LOAD.", screenHeight / 2 + 10, g);
            executed = true;
        } catch (Exception ex) {
            this.handleError("Error in displayNotLoad : " + ex, false);
        }
        return executed;
    }

    /**
     * Draws the current game screen into backBuffer and copies it to the canvas in a single
     * drawImage, which keeps partly drawn frames off the screen. In state 8 the order matters:
     * drawLevelBackground runs first because it sets the pacing the later steps read, and
     * drawLevelStatus runs last because it may move the state away from gameplay.
     */
    public boolean paintGame(Graphics g) {
        boolean executed = false;
        // Created once, at the size of the canvas.
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = backBuffer.getGraphics();
        }
        try {
            switch (screenState) {
                case 8: {
                    try {
                        // Clears to black, then draws the background, the dancer and the four lane
                        // target cells at x 16, 75, 135 and 195.
                        bufferGraphics.setColor(0, 0, 0);
                        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        executed = this.drawLevelBackground(bufferGraphics);
                        executed = this.drawDancer(bufferGraphics);
                        this.drawImageRegion(16, 30, 29, 24, 0, 31,
                                explosionImage, bufferGraphics);
                        this.drawImageRegion(75, 30, 29, 24, 40, 31,
                                explosionImage, bufferGraphics);
                        this.drawImageRegion(135, 30, 29, 24, 79, 31,
                                explosionImage, bufferGraphics);
                        this.drawImageRegion(195, 30, 29, 24, 119, 31,
                                explosionImage, bufferGraphics);
                        // The HUD strip fills the bottom 60 pixels; score and lives are written
                        // into it at the end of the frame.
                        bufferGraphics.drawImage(hudImage, 0,
                                screenHeight - 60, Graphics.TOP
                                | Graphics.LEFT);
                        // The streak popup rises 4 pixels per frame and stops once its y reaches
                        // 0. On a 320-pixel screen it starts at 178 and lasts 45 frames, drawn 30
                        // pixels above that y.
                        if (showScorePopup && bonusTextY > 0) {
                            this.drawDigits(bufferGraphics,
                                    ("" + bonusScore).toCharArray(),
                                    bonusTextX, bonusTextY - 30);
                            bonusTextY -= 4;
                        } else {
                            // Resets the popup for the next streak once it has risen off the top.
                            showScorePopup = false;
                            bonusTextY = screenHeight / 2 + 18;
                            bonusScore = 0;
                        }
                        // Arrows are drawn before the highlight, so the highlight cell lies on top
                        // of them.
                        executed = this.updateArrows();
                        executed = this.drawHighlight(bufferGraphics);
                        executed = this.drawBonusText(bufferGraphics);
                        // Must come after updateArrows, because its level-end test needs this
                        // frame's arrowsSpawned and arrow list.
                        executed = this.drawLevelStatus(bufferGraphics);
                        // Score at x 74 and lives at x 225, both 47 pixels above the bottom,
                        // inside the HUD.
                        this.drawText(bufferGraphics,
                                ("" + score).toCharArray(), 74,
                                screenHeight - 47);
                        this.drawText(bufferGraphics,
                                ("" + lives).toCharArray(), 225,
                                screenHeight - 47);
                    } catch (Exception ex) {
                    }
                    break;
                }
                // Level complete: the summary with performance and the save caption.
                case 10: {
                    try {
                        executed = this.paintLevelScreen(bufferGraphics,
                                currentLevel, (byte) 1);
                        if (!executed) {
                            this.handleError("Exception in levelScreens", false);
                        }
                    } catch (Exception ex) {
                    }
                    break;
                }
                case 11: {
                    try {
                        // State 11 covers both endings: layout 4 when level 6 was passed,
                        // otherwise game-over layout 3.
                        if (endGameReached) {
                            executed = this.paintLevelScreen(bufferGraphics,
                                    currentLevel, (byte) 4);
                        } else {
                            executed = this.paintLevelScreen(bufferGraphics,
                                    currentLevel, (byte) 3);
                        }
                        if (!executed) {
                            this.handleError("Exception in levelScreens", false);
                        }
                    } catch (Exception ex) {
                    }
                    break;
                }
                // Level failed: performance against the requirement, and the lives left.
                case 12: {
                    try {
                        executed = this.paintLevelOverScreen(bufferGraphics);
                        if (!executed) {
                            this.handleError(
                                    "Exception in levelOverScreens", false);
                        }
                    } catch (Exception ex) {
                    }
                    break;
                }
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Error PaintGame : " + ex, false);
        }
        // The buffer is shown even after an exception, so the drawing that was completed still
        // reaches the screen.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        return executed;
    }

    /**
     * Draws a result screen over the menu background and sprites. levelState 1 is the level
     * summary, 3 the game-over banner with the score, and 4 the win summary. Level 1 has no layout
     * 4 because the win path needs currentLevel above 5. Performance uses integer division, so 56
     * hits of 100 arrows shows 56, and 199 of 250 shows 79.
     */
    public boolean paintLevelScreen(Graphics g, int level, byte levelState) {
        boolean executed = false;
        try {
            g.drawImage(menuBackground, 0, 0, Graphics.TOP
                    | Graphics.LEFT);
            this.refreshSprites();
            for (int i = 0; i < this.backgroundSprites.size(); i++) {
                this.currentSprite = (Hero) this.backgroundSprites
                        .elementAt(i);
                if (!this.currentSprite.removed) {
                    this.currentSprite.paint(g);
                }
            }
            switch (level) {
                case 1: {
                    switch (levelState) {
                        case 1: {
                            this.drawImageRegion(32, 60, screenWidth, 43, 0, 76,
                                    gameOverLevelUp, g);
                            this.drawCenteredText("END OF LEVEL "
                                    + currentLevel, screenHeight / 2 - 20, g);
                            this.drawCenteredText("TOTAL SCORE " + score,
                                    screenHeight / 2, g);
                            this.drawCenteredText("YOUR PERFORMANCE",
                                    screenHeight / 2 + 20, g);
                            this.drawCenteredText("IS "
                                    + (hitCount * 100 / arrowsSpawned),
                                    screenHeight / 2 + 40, g);
                            // The percent sign is drawn as its own glyph at a fixed x, 90 pixels
                            // from the right edge.
                            this.drawText(g, "%".toCharArray(), screenWidth - 90,
                                    screenHeight / 2 + 40);
                            break;
                        }
                        case 3: {
                            this.drawImageRegion(32, 65, screenWidth, 76, 0, 0,
                                    gameOverLevelUp, g);
                            this.drawCenteredText("TOTAL SCORE " + score,
                                    screenHeight / 2 + 16, g);
                            break;
                        }
                    }
                    break;
                }
                // Levels 2 to 6 use the same layouts as level 1, plus win layout 4.
                default: {
                    switch (levelState) {
                        case 4: {
                            this.drawImageRegion(32, 70, screenWidth, 37, 0,
                                    120, gameOverLevelUp, g);
                            this.drawCenteredText("TOTAL SCORE " + score,
                                    screenHeight / 2 - 15, g);
                            this.drawCenteredText("YOUR PERFORMANCE",
                                    screenHeight / 2 + 5, g);
                            this.drawCenteredText("IS "
                                    + (hitCount * 100 / arrowsSpawned),
                                    screenHeight / 2 + 25, g);
                            this.drawText(g, "%".toCharArray(), screenWidth - 90,
                                    screenHeight / 2 + 25);
                            break;
                        }
                        case 1: {
                            this.drawImageRegion(32, 60, screenWidth, 43, 0, 76,
                                    gameOverLevelUp, g);
                            this.drawCenteredText("END OF LEVEL "
                                    + currentLevel, screenHeight / 2 - 20, g);
                            this.drawCenteredText("TOTAL SCORE " + score,
                                    screenHeight / 2, g);
                            this.drawCenteredText("YOUR PERFORMANCE",
                                    screenHeight / 2 + 20, g);
                            this.drawCenteredText("IS "
                                    + (hitCount * 100 / arrowsSpawned),
                                    screenHeight / 2 + 40, g);
                            this.drawText(g, "%".toCharArray(), screenWidth - 90,
                                    screenHeight / 2 + 40);
                            break;
                        }
                        case 3: {
                            this.drawImageRegion(32, 65, screenWidth, 76, 0, 0,
                                    gameOverLevelUp, g);
                            this.drawCenteredText("TOTAL SCORE " + score,
                                    screenHeight / 2 + 16, g);
                            break;
                        }
                    }
                    break;
                }
            }
            // The save caption shows only while levelPassed is true; a successful save clears it,
            // so progress is saved once per level end.
            if (screenState == 10 && levelPassed) {
                this.drawImageRegion(2, screenHeight - 12, 38, 10, 21, 158,
                        gameOverLevelUp, g);
            }
            // The right caption always shows: in state 10, key -7 continues, and in state 11 it
            // leads on to the score check.
            this.drawImageRegion(screenWidth - 23, screenHeight - 12, 20, 10, 0,
                    158, gameOverLevelUp, g);
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in levelScreens" + ex.toString(),
                    false);
        }
        return executed;
    }

    /**
     * State 12, reached after a failed performance check; drawLevelStatus has already taken the
     * life, so lives is the count left. With no lives left only the right caption is drawn, and
     * key -7 leads to game over. Otherwise a left caption for -6 (back to the menu) and a right
     * one for -7 (retry) appear.
     */
    public boolean paintLevelOverScreen(Graphics g) {
        boolean executed = false;
        try {
            g.drawImage(menuBackground, 0, 0, Graphics.TOP
                    | Graphics.LEFT);
            this.refreshSprites();
            for (int i = 0; i < this.backgroundSprites.size(); i++) {
                this.currentSprite = (Hero) this.backgroundSprites
                        .elementAt(i);
                if (!this.currentSprite.removed) {
                    this.currentSprite.paint(g);
                }
            }
            // Writes a literal 0 rather than lives, which is at most 0 on this branch.
            if (lives <= 0) {
                this.drawCenteredText("YOUR PERFORMANCE",
                        screenHeight / 2 - 50, g);
                this.drawCenteredText("IS "
                        + (hitCount * 100 / arrowsSpawned), screenHeight / 2 - 30,
                        g);
                this.drawCenteredText("AND REQUIRED WAS "
                        + requiredPerformance, screenHeight / 2 - 10, g);
                this.drawText(g, "%".toCharArray(), screenWidth - 90,
                        screenHeight / 2 - 30);
                // The second percent sign follows the required value near the right edge.
                this.drawText(g, "%".toCharArray(), screenWidth - 24,
                        screenHeight / 2 - 10);
                this.drawCenteredText("YOU LOSE ONE LIFE ",
                        screenHeight / 2 + 10, g);
                this.drawCenteredText("LIFE REMAINING 0",
                        screenHeight / 2 + 30, g);
                this.drawImageRegion(screenWidth - 23, screenHeight - 12, 20,
                        10, 0, 158, gameOverLevelUp, g);
            } else {
                this.drawCenteredText("YOUR PERFORMANCE",
                        screenHeight / 2 - 50, g);
                this.drawCenteredText("IS "
                        + (hitCount * 100 / arrowsSpawned), screenHeight / 2 - 30,
                        g);
                this.drawCenteredText("AND REQUIRED WAS "
                        + requiredPerformance, screenHeight / 2 - 10, g);
                this.drawText(g, "%".toCharArray(), screenWidth - 90,
                        screenHeight / 2 - 30);
                this.drawText(g, "%".toCharArray(), screenWidth - 24,
                        screenHeight / 2 - 10);
                this.drawCenteredText("YOU LOSE ONE LIFE ",
                        screenHeight / 2 + 10, g);
                this.drawCenteredText("LIFE REMAINING " + lives,
                        screenHeight / 2 + 30, g);
                this.drawImageRegion(2, screenHeight - 12, 44, 10, 124, 158,
                        gameOverLevelUp, g);
                this.drawImageRegion(screenWidth - 65, screenHeight - 12, 63, 10,
                        60, 158, gameOverLevelUp, g);
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in levelScreens" + ex.toString(),
                    false);
        }
        return executed;
    }

    /**
     * Moves the main-menu selection with wrap-around and activates it on 5, -6 or the fire key.
     * Unpaused the cycle is 1 to 7, paused it is 0 to 7: up from 1 while unpaused gives 0, which
     * is below 1 and wraps to 7, and down from 7 gives 8, which wraps to 0 when paused or 1
     * otherwise. Returns false only if activation throws.
     */
    public boolean mainMenuKey(int selectedKey) {
        boolean executed = false;
        try {
            switch (selectedKey) {
                case KEY_NUM2:
                case -1: {
                    menuIndex--;
                    if (paused && menuIndex < 0) {
                        menuIndex = 7;
                    } else if (!paused && menuIndex < 1) {
                        menuIndex = 7;
                    }
                    break;
                }
                case KEY_NUM8:
                case -2: {
                    menuIndex++;
                    if (paused && menuIndex >= 8) {
                        menuIndex = 0;
                    } else if (!paused && menuIndex >= 8) {
                        menuIndex = 1;
                    }
                    break;
                }
                case KEY_NUM5:
                case -6: {
                    this.activateMenuItem();
                    break;
                }
            }
            // The fire key also selects.
            if (selectedKey == fireKey) {
                this.activateMenuItem();
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in mainMenuSelect" + ex.toString(),
                    false);
        }
        return executed;
    }

    /**
     * In settings, any up or down key flips soundOn, -7 returns to the main menu, and other keys
     * only log. playTrack checks the flag, so it affects tracks started later; the intro already
     * playing is not stopped here.
     */
    public boolean settingsKey(int selectedKey) {
        boolean executed = false;
        try {
            switch (selectedKey) {
                case -2:
                case -1:
                case KEY_NUM2:
                case KEY_NUM8: {
                    soundOn = !soundOn;
                    break;
                }
                case -7: {
                    screenState = 2;
                    break;
                }
                default: {
                    this.handleError("Improper key pressed", false);
                    break;
                }
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in settingsSelect" + ex.toString(),
                    false);
        }
        return executed;
    }

    /**
     * Pause-menu navigation in state 9. The cycle is always 0 to 7 because Continue is present: up
     * from 0 gives 7, and down from 7 gives 0. 5, -6 and fire activate the row.
     */
    public boolean continueKey(int selectedKey) {
        boolean executed = false;
        try {
            switch (selectedKey) {
                case -2:
                case KEY_NUM8: {
                    if (menuIndex >= 7) {
                        menuIndex = 0;
                    } else {
                        ++menuIndex;
                    }
                    break;
                }
                case -1:
                case KEY_NUM2: {
                    if (menuIndex <= 0) {
                        menuIndex = 7;
                    } else {
                        --menuIndex;
                    }
                    break;
                }
                case -6:
                case KEY_NUM5: {
                    this.activateMenuItem();
                    break;
                }
            }
            if (selectedKey == fireKey) {
                this.activateMenuItem();
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in continueSelect" + ex.toString(),
                    false);
        }
        return executed;
    }

    /**
     * Acts on menuIndex and sets the next screen, and each branch repaints at once instead of
     * waiting for the next thread tick. Row 7, and any index outside 0 to 6, reaches the default
     * and exits the application.
     */
    public boolean activateMenuItem() {
        boolean executed = false;
        try {
            switch (menuIndex) {
                case 0: {
                    // Continue returns to play with all state as it was. The in-game track starts
                    // again on the next frame, because drawLevelBackground calls playTrack every
                    // frame and playTrack starts any player that is not running.
                    screenState = 8;
                    repaint();
                    break;
                }
                case 1: {
                    // New game: stops the intro, resets the counters and the level-1 art, then
                    // starts play.
                    stopTrack(0);
                    executed = this.resetNewGame();
                    screenState = 8;
                    repaint();
                    break;
                }
                case 2: {
                    // loadSavedGame sets the state itself: 7 when no save exists, 8 when one was
                    // loaded.
                    executed = loadSavedGame();
                    repaint();
                    break;
                }
                case 3: {
                    screenState = 3;
                    repaint();
                    break;
                }
                case 4: {
                    // The store is opened before entering state 6 because drawHighScores reads
                    // recordStore directly; leaving with -7 closes it.
                    openHighScores();
                    screenState = 6;
                    repaint();
                    break;
                }
                case 5: {
                    screenState = 4;
                    helpPage = 1;
                    repaint();
                    break;
                }
                case 6: {
                    screenState = 5;
                    repaint();
                    break;
                }
                default: {
                    midlet.exit();
                    break;
                }
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in menuOptions" + ex.toString(),
                    false);
        }
        return executed;
    }

    /**
     * Routes each key to the handler for the current screen and repaints. The handlers return
     * false only on an exception, and the state is then set back to the one being handled.
     */
    @Override
    protected void keyPressed(int selectedKey) {
        try {
            switch (screenState) {
                case 8:
                case 10:
                case 11:
                case 12: {
                    if (!gameKey(selectedKey)) {
                        screenState = 8;
                    }
                    repaint();
                    break;
                }
                case 2: {
                    if (!mainMenuKey(selectedKey)) {
                        screenState = 2;
                    }
                    repaint();
                    break;
                }
                case 3: {
                    if (!settingsKey(selectedKey)) {
                        screenState = 3;
                    }
                    repaint();
                    break;
                }
                // Pause menu; there is no repaint here, and the next thread tick draws the new
                // selection.
                case 9: {
                    if (!continueKey(selectedKey)) {
                        screenState = 9;
                    }
                    break;
                }
                case 6: {
                    // Closes the store opened by activateMenuItem or commandAction before going
                    // back to the menu.
                    if (selectedKey == -7) {
                        recordStore.closeRecordStore();
                        screenState = 2;
                    }
                    if (selectedKey == -6) {
                        // Resets rows 1 to 3 and leaves the store open for the next draw of this
                        // screen.
                        resetHighScores();
                    }
                    repaint();
                    break;
                }
                case 4: {
                    // Help paging stops at both ends: down goes 1 to 2 to 3, up goes 3 to 2 to 1,
                    // and any other page stays as it is.
                    switch (selectedKey) {
                        case -2:
                        case KEY_NUM8: {
                            if (helpPage == 1) {
                                helpPage = 2;
                                break;
                            }
                            if (helpPage != 2) break;
                            helpPage = 3;
                            break;
                        }
                        case -1:
                        case KEY_NUM2: {
                            if (helpPage == 2) {
                                helpPage = 1;
                                break;
                            }
                            if (helpPage != 3) break;
                            helpPage = 2;
                            break;
                        }
                    }
                    if (selectedKey == -7) {
                        screenState = 2;
                    }
                    repaint();
                    break;
                }
                case 5: {
                    if (selectedKey == -7) {
                        screenState = 2;
                    }
                    repaint();
                    break;
                }
                case 7: {
                    // The no-save notice responds only to -7.
                    if (selectedKey != -7) break;
                    screenState = 2;
                    break;
                }
                default: {
                    repaint();
                    break;
                }
            }
        } catch (Exception ex) {
            this.handleError("Exception in keyPressed" + ex.toString(),
                    false);
        }
    }

    /**
     * Handles keys in gameplay and the three result states. -7 and -6 drive screen changes, lane
     * keys score only in state 8, and several number keys are ignored without logging. Each lane
     * key compares highlightType with its lane's normal and special codes and, on a match during
     * an active highlight, scores once per highlight.
     */
    public boolean gameKey(int selectedKey) {
        boolean executed = false;
        try {
            switch (selectedKey) {
                case -7: {
                    switch (screenState) {
                        case 8: {
                            try {
                                // Pausing stops every in-game track (indices 4 to 12) before
                                // opening the pause menu.
                                stopTrack(4);
                                stopTrack(5);
                                stopTrack(6);
                                stopTrack(7);
                                stopTrack(8);
                                stopTrack(9);
                                stopTrack(10);
                                stopTrack(11);
                                stopTrack(12);
                                // State 9 reuses the main menu; paused makes drawMainMenu show
                                // Continue, and menuIndex 0 selects it.
                                screenState = 9;
                                paused = true;
                                menuIndex = 0;
                            } catch (Exception ex) {
                            }
                            break;
                        }
                        case 10: {
                            // Level complete: advances the level and restarts the level state;
                            // score and lives carry over.
                            if (currentLevel <= 5) {
                                currentLevel++;
                                stopTrack(1);
                                executed = this.resetLevel();
                                screenState = 8;
                                break;
                            }
                            screenState = 2;
                            // Back to the main menu with New Game selected and Continue hidden.
                            paused = false;
                            menuIndex = 1;
                            break;
                        }
                        case 11: {
                            try {
                                // After game over or a win, the score goes to name entry only if
                                // it beats a stored row. The store opened here stays open for
                                // updateHighScores, or is closed when no entry is made.
                                stopTrack(2);
                                stopTrack(3);
                                if (openHighScores()) {
                                    if (isHighScore()) {
                                        showNameEntry();
                                    } else {
                                        recordStore.closeRecordStore();
                                        loadMenuImages();
                                        screenState = 2;
                                        paused = false;
                                        menuIndex = 1;
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        }
                        case 12: {
                            try {
                                stopTrack(13);
                                // Level failed with no lives left: plays the game-over track and
                                // shows state 11.
                                if (lives <= 0) {
                                    playTrack(2);
                                    screenState = 11;
                                    break;
                                }
                                // Retries the same level with the lives and score left.
                                loadGameImages();
                                executed = this.resetLevel();
                                screenState = 8;
                            } catch (Exception ex) {
                            }
                            break;
                        }
                    }
                    break;
                }
                case -6: {
                    switch (screenState) {
                        case 10: {
                            // Saves progress as the next level, so a later load starts there.
                            // levelPassed becomes false when the save worked, which hides the
                            // caption.
                            if (levelPassed) {
                                levelPassed = !saveHighScore(currentLevel + 1, score, lives);
                                repaint();
                            }
                            break;
                        }
                        case 12: {
                            // With no lives left, -6 does nothing here, and -7 is the way on.
                            if (lives <= 0) {
                                break;
                            }
                            stopTrack(13);
                            screenState = 2;
                            paused = false;
                            menuIndex = 1;
                            break;
                        }
                    }
                    break;
                }
                // Keys with no action in play; listing them keeps them out of the default branch's
                // error log.
                case fireKey:
                case KEY_NUM1:
                case KEY_NUM3:
                case KEY_NUM5:
                case KEY_NUM7:
                case KEY_NUM9: {
                    break;
                }
                case -4:
                case KEY_NUM6: {
                    if (screenState != 8) break;
                    // Any lane press answers the current highlight, so the pending miss is cleared
                    // before the match test; a wrong key costs a miss just below instead.
                    arrowMissPending = false;
                    // Key 6 or -4 (right in the help text) matches the lane-3 codes 13 and 17. No
                    // match, or no active highlight, counts a miss and breaks the streak without
                    // taking points.
                    if (highlightType != 13 && highlightType != 17
                            || !highlightActive) {
                        missed = true;
                        --missCount;
                        streak = 0;
                        break;
                    }
                    // Scores once per highlight: special code 17 gives comboBonus and the normal
                    // code 100. hitRecorded blocks further presses until drawHighlight lets the
                    // highlight expire.
                    if (!hitRecorded) {
                        if (highlightType == 17) {
                            score += comboBonus;
                        } else {
                            score += 100L;
                        }
                        hitRecorded = true;
                        hitX = highlightX;
                        showHitEffect = true;
                        ++hitCount;
                        ++streak;
                        // Every fifth hit in a row adds the cube of the streak, 125 at 5, 1000 at
                        // 10 and 3375 at 15, shown by the popup above lane 3.
                        if (streak % 5 == 0) {
                            score += streak * streak * streak;
                            bonusScore = streak * streak * streak;
                            showScorePopup = true;
                            bonusTextX = screenWidth - lane3X - 13;
                            bonusTextY = screenHeight / 2 + 18;
                        }
                        // Every tenth hit in a row also shows a random bonus banner and makes the
                        // next spawned arrow special.
                        if (streak % 10 == 0) {
                            showBonus = true;
                            specialArrowPending = true;
                            bonusType = GameScreen.randomInt(1, 3);
                        }
                    }
                    // Restarts the dancer's matching move from its first frame on every matching
                    // press, whether it scored or not.
                    animSet = 3;
                    animFrame = 1;
                    break;
                }
                case -3:
                case KEY_NUM4: {
                    if (screenState != 8) break;
                    arrowMissPending = false;
                    // Key 4 or -3 matches the lane-2 codes 12 and 16, under the same rules as the
                    // other lanes.
                    if (highlightType != 12 && highlightType != 16
                            || !highlightActive) {
                        missed = true;
                        --missCount;
                        streak = 0;
                        break;
                    }
                    if (!hitRecorded) {
                        if (highlightType == 16) {
                            score += comboBonus;
                        } else {
                            score += 100L;
                        }
                        hitRecorded = true;
                        hitX = highlightX;
                        showHitEffect = true;
                        ++hitCount;
                        ++streak;
                        if (streak % 5 == 0) {
                            score += streak * streak * streak;
                            bonusScore = streak * streak * streak;
                            showScorePopup = true;
                            // Popup x is set for each lane; here it follows the lane-2 position.
                            bonusTextX = screenWidth - lane2X;
                            bonusTextY = screenHeight / 2 + 18;
                        }
                        if (streak % 10 == 0) {
                            showBonus = true;
                            specialArrowPending = true;
                            bonusType = GameScreen.randomInt(1, 3);
                        }
                    }
                    animSet = 2;
                    animFrame = 1;
                    break;
                }
                case -2:
                case KEY_NUM8: {
                    if (screenState != 8) break;
                    arrowMissPending = false;
                    // Key 8 or -2 matches the lane-4 codes 14 and 18.
                    if (highlightType != 14 && highlightType != 18
                            || !highlightActive) {
                        missed = true;
                        --missCount;
                        streak = 0;
                        break;
                    }
                    if (!hitRecorded) {
                        if (highlightType == 18) {
                            score += comboBonus;
                        } else {
                            score += 100L;
                        }
                        hitRecorded = true;
                        hitX = highlightX;
                        showHitEffect = true;
                        ++hitCount;
                        ++streak;
                        if (streak % 5 == 0) {
                            score += streak * streak * streak;
                            bonusScore = streak * streak * streak;
                            showScorePopup = true;
                            bonusTextX = screenWidth - lane4X - 30;
                            bonusTextY = screenHeight / 2 + 18;
                        }
                        if (streak % 10 == 0) {
                            showBonus = true;
                            specialArrowPending = true;
                            bonusType = GameScreen.randomInt(1, 3);
                        }
                    }
                    animSet = 4;
                    animFrame = 1;
                    break;
                }
                case -1:
                case KEY_NUM2: {
                    if (screenState != 8) break;
                    arrowMissPending = false;
                    // Key 2 or -1 matches the lane-1 codes 11 and 15.
                    if (highlightType != 11 && highlightType != 15
                            || !highlightActive) {
                        missed = true;
                        --missCount;
                        streak = 0;
                        break;
                    }
                    if (!hitRecorded) {
                        if (highlightType == 15) {
                            score += comboBonus;
                        } else {
                            score += 100L;
                        }
                        hitRecorded = true;
                        hitX = highlightX;
                        showHitEffect = true;
                        ++streak;
                        ++hitCount;
                        if (streak % 5 == 0) {
                            score += streak * streak * streak;
                            bonusScore = streak * streak * streak;
                            showScorePopup = true;
                            bonusTextX = screenWidth - lane1X;
                            bonusTextY = screenHeight / 2 + 18;
                        }
                        if (streak % 10 == 0) {
                            showBonus = true;
                            specialArrowPending = true;
                            bonusType = GameScreen.randomInt(1, 3);
                        }
                    }
                    animSet = 1;
                    animFrame = 1;
                    break;
                }
                // Keys not listed only log.
                default: {
                    this.handleError("Error in game key", false);
                    break;
                }
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in gameKey" + ex.toString(), false);
        }
        return executed;
    }

    /**
     * Held keys do nothing; only separate presses count.
     */
    @Override
    public void keyRepeated(int selectedKey) {
    }

    /**
     * A key release triggers a repaint.
     */
    @Override
    public void keyReleased(int selectedKey) {
        this.repaint();
    }

    // Splits text into lines at spaces; '*' forces a line break.
    protected String[] wrapText(String text, int beginIndex, int currentLength) {
        // Estimates word width at 7 pixels per character, and flushes words only at a space or
        // '*', so the text must end with one of them or its last word is dropped. A word that
        // would reach screenWidth opens a new row, and '*' also opens one without being copied. On
        // a 240-pixel screen a row holds words totalling at most 34 characters.
        StringBuffer buffer = new StringBuffer();
        byte line = 0;
        // Guesses the row count as one row per screenWidth of estimated width, plus 4. For 200
        // characters on a 240-pixel screen this is 1400 / 240 + 4 = 9 rows. A text that needs more
        // rows overflows, and the catch returns the rows filled so far.
        String[] message = new String[text.length() * 7 / screenWidth + 4];
        try {
            for (int i = beginIndex; i < text.length(); ++i) {
                if (text.charAt(i) != '*') {
                    buffer.append(text.charAt(i));
                }
                // Characters inside a word are only collected.
                if (text.charAt(i) != ' ' && text.charAt(i) != '*') continue;
                // The word fits: append it to the current row and add its width.
                if (currentLength + buffer.toString().length() * 7 < screenWidth
                        && text.charAt(i) != '*') {
                    currentLength += buffer.toString().length() * 7;
                    // A row that already holds words gets the new word appended; otherwise the
                    // word starts it.
                    if (message[line] != null && buffer != null) {
                        message[line] = message[line] + buffer;
                    } else {
                        message[line] = buffer.toString();
                    }
                } else {
                    // New row: the buffered word starts it and sets its width. Before a '*' that
                    // word is usually empty, because the texts put a space before '*'.
                    currentLength = buffer.toString().length() * 7;
                    ++line;
                    if (message[line] != null && buffer != null) {
                        message[line] = message[line] + buffer;
                    } else {
                        message[line] = buffer.toString();
                    }
                }
                // Empties the buffer for the next word.
                buffer.delete(0, buffer.length());
            }
        } catch (Exception ex) {
        }
        return message;
    }

    /**
     * Centres by the 9-pixel glyph width: "TOTAL SCORE 500" is 15 characters, or 135 pixels, so on
     * a 240-pixel screen it starts at x 52.
     */
    public boolean drawCenteredText(String text, int yCoordinate, Graphics g) {
        boolean executed = false;
        try {
            this.drawText(g, text.toCharArray(), (screenWidth - text.length()
                    * 9) / 2, yCoordinate);
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    // Bitmap font: 9x11 glyphs, 13 per row, starting at ASCII 32.
    public boolean drawText(Graphics g, char[] message, int xCoordinate,
                            int yCoordinate) {
        // Draws each character by clipping to its 9 by 11 target cell and drawing the whole font
        // sheet shifted so that the glyph lands inside the clip. For 'A' (65) the index is 33,
        // which is column 7 and row 2, so the sheet is shifted by 63 and 22 pixels.
        boolean executed = false;
        try {
            int index = 0;
            while (index++ < message.length) {
                int messageIndex = message[index - 1] - 32;
                int xValue = messageIndex % 13 * 9;
                int yValue = messageIndex / 13 * 11;
                try {
                    g.setClip(xCoordinate, yCoordinate, 9, 11);
                    g.drawImage(fontImage, xCoordinate - xValue, yCoordinate
                            - yValue, Graphics.TOP | Graphics.LEFT);
                    // Restores a full-screen clip, so later drawing is not confined to the last
                    // glyph.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    executed = true;
                } catch (Exception ex) {
                }
                // Advances one cell even when drawing the glyph threw.
                xCoordinate += 9;
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    public boolean drawDigits(Graphics g, char[] message, int xCoordinate,
                              int yCoordinate) {
        // Uses the same clip-and-shift method as drawText, on the digit sheet, where only '0' to
        // '9' map to cells. For '7' the index is 7, which is column 2 and row 1, so the sheet
        // shifts by 24 and 15 pixels.
        boolean executed = false;
        int xValue = 0;
        int yValue = 0;
        int messageIndex = 0;
        int cellWidth = 12;
        int cellHeight = 15;
        int numCols = 5;
        try {
            int index = 0;
            while (index++ < message.length) {
                messageIndex = message[index - 1] - '0';
                xValue = messageIndex % numCols * cellWidth;
                yValue = messageIndex / numCols * cellHeight;
                try {
                    g.setClip(xCoordinate, yCoordinate, cellWidth, cellHeight);
                    g.drawImage(numberFont, xCoordinate - xValue, yCoordinate
                            - yValue, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    executed = true;
                } catch (Exception ex) {
                }
                xCoordinate += cellWidth;
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Draws every unselected row from menuText, and the selected row from menuTextSelected with a
     * marker on each side. Rows are 30 pixels apart from an anchor measured off the bottom-right
     * corner: on a 240 by 320 screen the anchor is x 69, y 45, so row 4 sits at y 165.
     */
    private boolean drawMainMenu(Graphics g) {
        boolean executed = false;
        try {
            int xCoordinate = screenWidth - 171;
            int yCoordinate = screenHeight - 275;
            int verticalOffset = 30;
            // The Continue row shows only while paused; when it is selected, the branch below
            // draws it.
            if (paused && menuIndex != 0) {
                this.drawImageRegion(xCoordinate + 5, yCoordinate, 90, 15, 5, 0,
                        menuText, g);
            }
            if (menuIndex != 1) {
                this.drawImageRegion(xCoordinate + 2, yCoordinate
                        + verticalOffset, 95, 14, 2, 20, menuText, g);
            }
            if (menuIndex != 2) {
                this.drawImageRegion(xCoordinate, yCoordinate + 2
                        * verticalOffset, 100, 14, 0, 40, menuText, g);
            }
            if (menuIndex != 3) {
                this.drawImageRegion(xCoordinate + 5, yCoordinate + 3
                        * verticalOffset, 91, 14, 5, 60, menuText, g);
            }
            if (menuIndex != 4) {
                this.drawImageRegion(xCoordinate + 1, yCoordinate + 4
                        * verticalOffset, 96, 17, 2, 80, menuText, g);
            }
            if (menuIndex != 5) {
                this.drawImageRegion(xCoordinate + 28, yCoordinate + 5
                        * verticalOffset, 48, 14, 26, 100, menuText, g);
            }
            if (menuIndex != 6) {
                this.drawImageRegion(xCoordinate + 8, yCoordinate + 6
                        * verticalOffset, 89, 14, 6, 119, menuText, g);
            }
            if (menuIndex != 7) {
                this.drawImageRegion(xCoordinate + 29, yCoordinate + 7
                        * verticalOffset, 46, 14, 27, 140, menuText, g);
            }
            // The markers (cells at x 77 and 93 of the selected sheet) sit left and right of each
            // highlighted label, at offsets fitted to that label's width.
            if (menuIndex == 0) {
                this.drawImageRegion(xCoordinate - 28, yCoordinate, 15, 15, 77,
                        142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 114, yCoordinate, 15, 15,
                        93, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate - 11, yCoordinate, 123, 17, 8,
                        0, menuTextSelected, g);
            } else if (menuIndex == 1) {
                this.drawImageRegion(xCoordinate - 32, yCoordinate
                        + verticalOffset, 15, 15, 77, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 118, yCoordinate
                        + verticalOffset, 15, 15, 93, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate - 14, yCoordinate
                        + verticalOffset, 131, 17, 4, 20, menuTextSelected, g);
            } else if (menuIndex == 2) {
                this.drawImageRegion(xCoordinate - 36, yCoordinate + 2
                        * verticalOffset, 15, 15, 77, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 121, yCoordinate + 2
                        * verticalOffset, 15, 15, 93, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate - 19, yCoordinate + 2
                        * verticalOffset, 138, 17, 0, 40, menuTextSelected, g);
            } else if (menuIndex == 3) {
                this.drawImageRegion(xCoordinate - 29, yCoordinate + 3
                        * verticalOffset, 15, 15, 77, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 115, yCoordinate + 3
                        * verticalOffset, 15, 15, 93, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate - 12, yCoordinate + 3
                        * verticalOffset, 125, 18, 7, 60, menuTextSelected, g);
            } else if (menuIndex == 4) {
                this.drawImageRegion(xCoordinate - 33, yCoordinate + 4
                        * verticalOffset, 15, 15, 77, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 118, yCoordinate + 4
                        * verticalOffset, 15, 15, 93, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate - 15, yCoordinate + 4
                        * verticalOffset, 132, 20, 3, 80, menuTextSelected, g);
            } else if (menuIndex == 5) {
                this.drawImageRegion(xCoordinate + 1, yCoordinate + 5
                        * verticalOffset, 15, 15, 77, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 84, yCoordinate + 5
                        * verticalOffset, 15, 15, 93, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 19, yCoordinate + 5
                        * verticalOffset, 64, 17, 37, 100, menuTextSelected, g);
            } else if (menuIndex == 6) {
                this.drawImageRegion(xCoordinate - 28, yCoordinate + 6
                        * verticalOffset, 15, 15, 77, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 113, yCoordinate + 6
                        * verticalOffset, 15, 15, 93, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate - 10, yCoordinate + 6
                        * verticalOffset, 122, 17, 8, 120, menuTextSelected, g);
            } else if (menuIndex == 7) {
                this.drawImageRegion(xCoordinate + 2, yCoordinate + 7
                        * verticalOffset, 15, 15, 77, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 82, yCoordinate + 7
                        * verticalOffset, 15, 15, 93, 142, menuTextSelected, g);
                this.drawImageRegion(xCoordinate + 20, yCoordinate + 7
                        * verticalOffset, 61, 17, 13, 140, menuTextSelected, g);
            }
            // Bottom-left caption, drawn on every menu frame.
            this.drawImageRegion(2, screenHeight - 12, 51, 10, 0, 158,
                    menuTextSelected, g);
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    public boolean paintSettings(Graphics g) {
        boolean executed = false;
        try {
            this.drawImageRegion(screenWidth - 171 - 12, screenHeight / 6 - 15,
                    125, 18, 7, 60, menuTextSelected, g);
            int xCoordinate = screenWidth / 2 - 8;
            int yCoordinate = 110;
            int verticalOffset = 26;
            // The '>>' marker sits on ON only when soundOn and soundAvailable are both true, so
            // with sound unavailable the screen shows OFF whatever the setting.
            if (soundOn && soundAvailable) {
                this.drawText(g, ">>".toCharArray(), xCoordinate - 18,
                        yCoordinate);
                this.drawText(g, "ON".toCharArray(), xCoordinate, yCoordinate);
                this.drawText(g, "OFF".toCharArray(), xCoordinate,
                        yCoordinate + verticalOffset);
                this.drawText(g, "SOUND ON".toCharArray(), xCoordinate - 27,
                        yCoordinate + verticalOffset * 3);
            } else {
                this.drawText(g, ">>".toCharArray(), xCoordinate - 18,
                        yCoordinate + verticalOffset);
                this.drawText(g, "ON".toCharArray(), xCoordinate, yCoordinate);
                this.drawText(g, "OFF".toCharArray(), xCoordinate,
                        yCoordinate + verticalOffset);
                this.drawText(g, "SOUND OFF".toCharArray(), xCoordinate - 27,
                        yCoordinate + verticalOffset * 3);
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in settingScreen" + ex.toString(),
                    false);
        }
        return executed;
    }

    /**
     * Rewraps the current help page's text on every paint, draws the non-null rows 24 pixels apart
     * from y 75, then draws a scroll cursor. The old rows are dropped, and collection is
     * requested, before each rewrap.
     */
    public boolean drawHelp(Graphics g) {
        boolean executed = false;
        try {
            this.drawImageRegion(screenWidth - 171 + 19, screenHeight / 6 - 15,
                    64, 17, 37, 100, menuTextSelected, g);
            int xCoordinate = 11;
            int yCoordinate = 75;
            int verticalOffset = 24;
            g.setColor(143, 249, 43);
            if (lines != null) {
                lines = null;
            }
            System.gc();
            Runtime.getRuntime().gc();
            switch (helpPage) {
                case 1: {
                    // Runs of spaces are measured like words, at 7 pixels each, so they fill out
                    // the current row and push the key name onto a later row; each '*' then starts
                    // the next instruction.
                    lines = this
                            .wrapText(
                                    "LEFT ARROW : PRESS 4 OR                        LEFTARROW *RIGHT ARROW: PRESS 6 OR                        RIGHTARROW *TOP ARROW  : PRESS 2 OR                        UPARROW *DOWN ARROW : PRESS 8 OR                        DOWNARROW ",
                                    0, 0);
                    for (int i = 0; i < lines.length; ++i) {
                        if (lines[i] != null) {
                            this.drawText(g, lines[i].toCharArray(),
                                    xCoordinate, yCoordinate);
                            yCoordinate += verticalOffset;
                        }
                    }
                    // Pages 1 and 3 draw one 11-pixel half of the cursor strip, and page 2 draws
                    // the full 22-pixel strip.
                    this.drawImageRegion(screenWidth / 2, screenHeight - 42, 11,
                            9, 11, 0, scrollCursor, g);
                    break;
                }
                case 2: {
                    lines = this
                            .wrapText(
                                    "YOU NEED TO HIT THE *ARROW WHEN IT IS *HIGHLIGHTED AT THE TOP *OF THE SCREEN. *HIT ON ARROWS : *             100 POINTS. *CONTINUOUS HIT ON *ARROWS : BONUS POINTS. ",
                                    0, 0);
                    for (int i = 0; i < lines.length; ++i) {
                        if (lines[i] != null) {
                            this.drawText(g, lines[i].toCharArray(),
                                    xCoordinate, yCoordinate);
                            yCoordinate += verticalOffset;
                        }
                    }
                    this.drawImageRegion(screenWidth / 2 - 11, screenHeight - 42,
                            22, 9, 0, 0, scrollCursor, g);
                    break;
                }
                case 3: {
                    lines = this
                            .wrapText(
                                    "HIT ON BLUE ARROWS : *BONUS POINTS OTHERWISE *100 POINTS REDUCED. *HITS THE WRONG ARROW 15 *TIMES OR NOT HIT THE *KEY : LOSES ONE LIFE. *TO COMPLETE THE LEVEL, *YOU NEED TO KEEP YOUR *PERFORMANCE RATE GOOD. ",
                                    0, 0);
                    for (int i = 0; i < lines.length; ++i) {
                        if (lines[i] != null) {
                            this.drawText(g, lines[i].toCharArray(),
                                    xCoordinate, yCoordinate);
                            yCoordinate += verticalOffset;
                        }
                    }
                    this.drawImageRegion(screenWidth / 2, screenHeight - 42, 11,
                            9, 0, 0, scrollCursor, g);
                    break;
                }
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in helpScreen" + ex.toString(), false);
        }
        return executed;
    }

    /**
     * Rewraps on every paint in the same way as drawHelp, but centres each row and spaces rows 28
     * pixels apart.
     */
    public boolean drawAbout(Graphics g) {
        boolean executed = false;
        try {
            this.drawImageRegion(screenWidth - 171 - 10, screenHeight / 6 - 15,
                    122, 17, 8, 120, menuTextSelected, g);
            int xCoordinate = screenWidth / 2 - 8;
            int yCoordinate = 75;
            int verticalOffset = 28;
            g.setColor(255, 255, 255);
            if (lines != null) {
                lines = null;
            }
            System.gc();
            Runtime.getRuntime().gc();
            lines = this
                    .wrapText(
                            "BRIGHTSTEP STUDIO IS A *COMPANY DEDICATED *TO MAKING FUN GAMES. *FOR MORE DETAILS *LOG ON TO * WWW.BRIGHTSTEP.EXAMPLE. ",
                            0, 0);
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i] == null) continue;
                this.drawCenteredText(lines[i], yCoordinate, g);
                yCoordinate += verticalOffset;
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception in aboutScreen" + ex.toString(), false);
        }
        return executed;
    }

    /**
     * Resets everything a new game needs: level 1, five lives, zero score, a fresh arrow list, all
     * counters and flags, and misses back to 15. It frees and reloads only the level-1 images; the
     * other gameplay sheets stay loaded.
     */
    public boolean resetNewGame() {
        boolean executed = false;
        try {
            currentLevel = 1;
            showHitEffect = false;
            missed = false;
            showBonus = false;
            specialArrowPending = false;
            showScorePopup = false;
            highlightActive = false;
            arrowMissPending = false;
            hitRecorded = false;
            gameWinPlayed = false;
            gameOverPlayed = false;
            bonusType = 0;
            lifeLossFrame = 0;
            hitEffectFrame = 0;
            streak = 0;
            bonusFrame = 0;
            levelEndTimer = 0;
            spawnTimer = 0;
            highlightTimer = 0;
            scrollSpeed = 0;
            missCount = 15;
            lives = 5;
            score = 0L;
            arrowsSpawned = 0;
            hitCount = 0;
            bonusTextY = screenHeight / 2 + 18;
            this.arrows = null;
            this.arrows = new Vector();
            endGameReached = false;
            // Both references are dropped before System.gc, so the old art can be reclaimed before
            // the new images are created.
            if (background != null) {
                background = null;
            }
            if (background6 != null) {
                background6 = null;
            }
            System.gc();
            if (background == null) {
                background = Image.createImage("/background1.png");
            }
            if (background6 == null) {
                background6 = Image.createImage("/background6.png");
            }
            baseY = screenHeight - 20;
            executed = true;
        } catch (Exception ex) {
            this.handleError("Error in setNewGame : " + ex, false);
        }
        return executed;
    }

    /**
     * Restarts the current level, or the next one after gameKey raises currentLevel. It clears the
     * arrows and every counter and flag of the level, but keeps score, lives and the level number.
     * It drops background and the current level's layers, asks for collection, then reloads that
     * level's files.
     */
    public boolean resetLevel() {
        boolean executed = false;
        try {
            this.arrows = null;
            this.arrows = new Vector();
            showHitEffect = false;
            missed = false;
            showBonus = false;
            specialArrowPending = false;
            showScorePopup = false;
            highlightActive = false;
            arrowMissPending = false;
            hitRecorded = false;
            gameWinPlayed = false;
            gameOverPlayed = false;
            endGameReached = false;
            bonusFrame = 0;
            levelEndTimer = 0;
            bonusType = 0;
            lifeLossFrame = 0;
            spawnTimer = 0;
            scrollSpeed = 0;
            highlightTimer = 0;
            hitEffectFrame = 0;
            streak = 0;
            arrowsSpawned = 0;
            hitCount = 0;
            missCount = 15;
            bonusTextY = screenHeight / 2 + 18;
            if (background != null) {
                background = null;
            }
            System.gc();
            // Layers belonging to other levels are not touched here.
            switch (currentLevel) {
                case 1: {
                    if (background6 != null) {
                        background6 = null;
                    }
                    System.gc();
                    if (background == null) {
                        background = Image.createImage("/background1.png");
                    }
                    if (background6 == null) {
                        background6 = Image.createImage("/background6.png");
                    }
                    executed = true;
                    break;
                }
                case 2: {
                    if (level2Overlay != null) {
                        level2Overlay = null;
                    }
                    System.gc();
                    if (background == null) {
                        background = Image.createImage("/background5.png");
                    }
                    if (level2Overlay == null) {
                        level2Overlay = Image.createImage("/background5_1.png");
                    }
                    executed = true;
                    break;
                }
                case 3: {
                    if (level3Layer1 != null) {
                        level3Layer1 = null;
                    }
                    if (level3Layer2 != null) {
                        level3Layer2 = null;
                    }
                    if (level3Layer3 != null) {
                        level3Layer3 = null;
                    }
                    if (level3Layer4 != null) {
                        level3Layer4 = null;
                    }
                    System.gc();
                    if (background == null) {
                        background = Image.createImage("/background3.png");
                    }
                    if (level3Layer1 == null) {
                        level3Layer1 = Image.createImage("/background3_1.png");
                    }
                    if (level3Layer2 == null) {
                        level3Layer2 = Image.createImage("/background3_2.png");
                    }
                    if (level3Layer3 == null) {
                        level3Layer3 = Image.createImage("/background3_3.png");
                    }
                    if (level3Layer4 == null) {
                        level3Layer4 = Image.createImage("/background3_4.png");
                    }
                    executed = true;
                    break;
                }
                case 4: {
                    if (level4Overlay != null) {
                        level4Overlay = null;
                    }
                    if (level4Layer4 != null) {
                        level4Layer4 = null;
                    }
                    if (level4Layer3 != null) {
                        level4Layer3 = null;
                    }
                    if (level4Layer1 != null) {
                        level4Layer1 = null;
                    }
                    if (level4Layer2 != null) {
                        level4Layer2 = null;
                    }
                    System.gc();
                    if (background == null) {
                        background = Image.createImage("/background4.png");
                    }
                    if (level4Overlay == null) {
                        level4Overlay = Image.createImage("/background4_1.png");
                    }
                    if (level4Layer4 == null) {
                        level4Layer4 = Image.createImage("/background3_4.png");
                    }
                    if (level4Layer1 == null) {
                        level4Layer1 = Image.createImage("/background3_1.png");
                    }
                    if (level4Layer2 == null) {
                        level4Layer2 = Image.createImage("/background3_2.png");
                    }
                    if (level4Layer3 == null) {
                        level4Layer3 = Image.createImage("/background3_3.png");
                    }
                    executed = true;
                    break;
                }
                case 5: {
                    if (level2Overlay != null) {
                        level2Overlay = null;
                    }
                    System.gc();
                    if (background == null) {
                        background = Image.createImage("/background5.png");
                    }
                    if (level2Overlay == null) {
                        level2Overlay = Image.createImage("/background5_1.png");
                    }
                    executed = true;
                    break;
                }
                case 6: {
                    if (level6Background != null) {
                        level6Background = null;
                    }
                    if (level6Layer1 != null) {
                        level6Layer1 = null;
                    }
                    if (level6Layer2 != null) {
                        level6Layer2 = null;
                    }
                    if (level6Layer4 != null) {
                        level6Layer4 = null;
                    }
                    if (level6Layer3 != null) {
                        level6Layer3 = null;
                    }
                    System.gc();
                    if (background == null) {
                        background = Image.createImage("/background6.png");
                    }
                    if (level6Background == null) {
                        level6Background = Image.createImage("/background1.png");
                    }
                    if (level6Layer1 == null) {
                        level6Layer1 = Image.createImage("/background3_1.png");
                    }
                    if (level6Layer2 == null) {
                        level6Layer2 = Image.createImage("/background3_2.png");
                    }
                    if (level6Layer3 == null) {
                        level6Layer3 = Image.createImage("/background3_3.png");
                    }
                    if (level6Layer4 == null) {
                        level6Layer4 = Image.createImage("/background3_4.png");
                    }
                    executed = true;
                    break;
                }
                // Levels above 6 reload only background1.
                default: {
                    if (background == null) {
                        background = Image.createImage("/background1.png");
                    }
                    executed = true;
                }
            }
        } catch (Exception ex) {
            this.handleError("Error in resetLevel : " + ex, false);
        }
        return executed;
    }

    /**
     * Returns a value in the inclusive range. nextInt() >>> 1 is never negative, and the remainder
     * modulo the range size gives 0 to size - 1, so randomInt(1, 4) gives 1 + r % 4, which is 1,
     * 2, 3 or 4.
     */
    public static int randomInt(int rangeStart, int rangeEnd) {
        return rangeStart
                + Math.abs(random.nextInt() >>> 1)
                % (rangeEnd - rangeStart + 1);
    }

    // Draws the (imageX, imageY) region of a sprite sheet at the given position.
    public boolean drawImageRegion(int xCoordinate, int yCoordinate,
                                   int regionWidth, int regionHeight, int imageX, int imageY,
                                   Image sourceImage, Graphics g) {
        // Clips to the target rectangle and draws the whole sheet shifted by (imageX, imageY), so
        // only that region shows; a target of 16, 30 with region 0, 31 draws the sheet at 16, -1.
        // A null sheet draws nothing, and the clip is then reset to the full screen.
        boolean executed = false;
        try {
            g.setClip(xCoordinate, yCoordinate, regionWidth, regionHeight);
            if (sourceImage != null) {
                g.drawImage(sourceImage, xCoordinate - imageX, yCoordinate
                        - imageY, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Draws one dancer frame per paint. Each lane move steps through frames 1 to 9, one every four
     * paints, mirrored so that frame 9 repeats frame 1 and frame 8 repeats frame 2, then returns
     * to the idle set. The idle set steps through 1 to 45 the same way and then starts over. A
     * lane move therefore lasts about 36 paints and the idle loop 180.
     */
    public boolean drawDancer(Graphics g) {
        boolean executed = false;
        try {
            switch (animSet) {
                // Set 1 follows the up key (lane 1) and is cut from girlDance2; sets 2 to 4 follow
                // the left, right and down keys.
                case 1: {
                    ++animTick;
                    // A key press does not reset animTick, so the first frame of a new move can
                    // last fewer than four paints.
                    if (animTick > 3) {
                        if (animFrame < 9) {
                            ++animFrame;
                        } else {
                            animSet = 0;
                            animFrame = 1;
                        }
                        animTick = 0;
                    }
                    switch (animFrame) {

                        case 1:
                        case 9: {
                            this.drawImageRegion(screenWidth - 124, screenHeight - 144, 37, 84,
                                    70, 0, girlDance2, g);
                            break;
                        }
                        case 2:
                        case 8: {
                            this.drawImageRegion(screenWidth - 139, screenHeight - 144, 48, 84,
                                    108, 0, girlDance2, g);
                            break;
                        }
                        case 3:
                        case 7: {
                            this.drawImageRegion(screenWidth - 139, screenHeight - 144, 44, 85,
                                    0, 84, girlDance2, g);
                            break;
                        }
                        case 4:
                        case 6: {
                            this.drawImageRegion(screenWidth - 128, screenHeight - 144, 32, 85,
                                    45, 84, girlDance2, g);
                            break;
                        }
                        case 5: {
                            this.drawImageRegion(screenWidth - 114, screenHeight - 144, 31, 84,
                                    78, 85, girlDance2, g);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    ++animTick;
                    if (animTick > 3) {
                        if (animFrame < 9) {
                            ++animFrame;
                        } else {
                            animSet = 0;
                            animFrame = 1;
                        }
                        animTick = 0;
                    }
                    switch (animFrame) {
                        case 1:
                        case 9: {
                            this.drawImageRegion(screenWidth - 114, screenHeight - 144, 36, 84,
                                    0, 0, girlDance, g);
                            break;
                        }
                        case 2:
                        case 8: {
                            this.drawImageRegion(screenWidth - 107, screenHeight - 144, 43, 84,
                                    37, 0, girlDance, g);
                            break;
                        }
                        case 3:
                        case 7: {
                            this.drawImageRegion(screenWidth - 100, screenHeight - 144, 36, 84,
                                    81, 0, girlDance, g);
                            break;
                        }
                        case 4:
                        case 6: {
                            this.drawImageRegion(screenWidth - 96, screenHeight - 144, 26, 84,
                                    118, 0, girlDance, g);
                            break;
                        }
                        case 5: {
                            this.drawImageRegion(screenWidth - 125, screenHeight - 144, 37, 83,
                                    0, 84, girlDance, g);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    ++animTick;
                    if (animTick > 3) {
                        if (animFrame < 9) {
                            ++animFrame;
                        } else {
                            animSet = 0;
                            animFrame = 1;
                        }
                        animTick = 0;
                    }
                    switch (animFrame) {
                        case 1:
                        case 9: {
                            this.drawImageRegion(screenWidth - 125, screenHeight - 144, 37, 83,
                                    0, 84, girlDance, g);
                            break;
                        }
                        case 2:
                        case 8: {
                            this.drawImageRegion(screenWidth - 134, screenHeight - 144, 30, 83,
                                    39, 84, girlDance, g);
                            break;
                        }
                        case 3:
                        case 7: {
                            this.drawImageRegion(screenWidth - 151, screenHeight - 144, 32, 83,
                                    70, 84, girlDance, g);
                            break;
                        }
                        case 4:
                        case 6: {
                            this.drawImageRegion(screenWidth - 157, screenHeight - 144, 33, 83,
                                    103, 84, girlDance, g);
                            break;
                        }
                        case 5: {
                            this.drawImageRegion(screenWidth - 154, screenHeight - 144, 29, 85,
                                    0, 0, girlDance1, g);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    ++animTick;
                    if (animTick > 3) {
                        if (animFrame < 9) {
                            ++animFrame;
                        } else {
                            animSet = 0;
                            animFrame = 1;
                        }
                        animTick = 0;
                    }
                    switch (animFrame) {
                        case 1:
                        case 9: {
                            this.drawImageRegion(screenWidth - 137, screenHeight - 144, 33, 85,
                                    59, 0, girlDance1, g);
                            break;
                        }
                        case 2:
                        case 8: {
                            this.drawImageRegion(screenWidth - 127, screenHeight - 144, 35, 85,
                                    93, 0, girlDance1, g);
                            break;
                        }
                        case 3:
                        case 7: {
                            this.drawImageRegion(screenWidth - 105, screenHeight - 144, 28, 83,
                                    0, 85, girlDance1, g);
                            break;
                        }
                        case 4:
                        case 6: {
                            this.drawImageRegion(screenWidth - 98, screenHeight - 144, 50, 83,
                                    29, 85, girlDance1, g);
                            break;
                        }
                        case 5: {
                            this.drawImageRegion(screenWidth - 96, screenHeight - 144, 48, 83,
                                    80, 85, girlDance1, g);
                            break;
                        }
                    }
                    break;
                }
                // Idle loop: frames 1 to 22 and 24 to 45 mirror each other around frame 23, and
                // after 45 the loop restarts at 1.
                default: {
                    ++animTick;
                    if (animTick > 3) {
                        if (animFrame < 45) {
                            ++animFrame;
                        } else {
                            animSet = 0;
                            animFrame = 1;
                        }
                        animTick = 0;
                    }
                    switch (animFrame) {
                        case 1:
                        case 45: {
                            this.drawImageRegion(screenWidth - 114, screenHeight - 144, 36, 84,
                                    0, 0, girlDance, g);
                            break;
                        }
                        case 2:
                        case 44: {
                            this.drawImageRegion(screenWidth - 107, screenHeight - 144, 43, 84,
                                    37, 0, girlDance, g);
                            break;
                        }
                        case 3:
                        case 43: {
                            this.drawImageRegion(screenWidth - 100, screenHeight - 144, 36, 84,
                                    81, 0, girlDance, g);
                            break;
                        }
                        case 4:
                        case 42: {
                            this.drawImageRegion(screenWidth - 96, screenHeight - 144, 26, 84,
                                    118, 0, girlDance, g);
                            break;
                        }
                        case 5:
                        case 41: {
                            this.drawImageRegion(screenWidth - 125, screenHeight - 144, 37, 83,
                                    0, 84, girlDance, g);
                            break;
                        }
                        case 6:
                        case 40: {
                            this.drawImageRegion(screenWidth - 134, screenHeight - 144, 30, 83,
                                    39, 84, girlDance, g);
                            break;
                        }
                        case 7:
                        case 39: {
                            this.drawImageRegion(screenWidth - 151, screenHeight - 144, 32, 83,
                                    70, 84, girlDance, g);
                            break;
                        }
                        case 8:
                        case 38: {
                            this.drawImageRegion(screenWidth - 157, screenHeight - 144, 33, 83,
                                    103, 84, girlDance, g);
                            break;
                        }
                        case 9:
                        case 37: {
                            this.drawImageRegion(screenWidth - 154, screenHeight - 144, 29, 85,
                                    0, 0, girlDance1, g);
                            break;
                        }
                        case 10:
                        case 36: {
                            this.drawImageRegion(screenWidth - 140, screenHeight - 144, 28, 85,
                                    30, 0, girlDance1, g);
                            break;
                        }
                        case 11:
                        case 35: {
                            this.drawImageRegion(screenWidth - 137, screenHeight - 144, 33, 85,
                                    59, 0, girlDance1, g);
                            break;
                        }
                        case 12:
                        case 34: {
                            this.drawImageRegion(screenWidth - 127, screenHeight - 144, 35, 85,
                                    93, 0, girlDance1, g);
                            break;
                        }
                        case 13:
                        case 33: {
                            this.drawImageRegion(screenWidth - 105, screenHeight - 144, 28, 83,
                                    0, 85, girlDance1, g);
                            break;
                        }
                        case 14:
                        case 32: {
                            this.drawImageRegion(screenWidth - 98, screenHeight - 144, 50, 83,
                                    29, 85, girlDance1, g);
                            break;
                        }
                        case 15:
                        case 31: {
                            this.drawImageRegion(screenWidth - 96, screenHeight - 144, 48, 83,
                                    80, 85, girlDance1, g);
                            break;
                        }
                        case 16:
                        case 30: {
                            this.drawImageRegion(screenWidth - 100, screenHeight - 144, 40, 84,
                                    0, 0, girlDance2, g);
                            break;
                        }
                        case 17:
                        case 29: {
                            this.drawImageRegion(screenWidth - 112, screenHeight - 144, 28, 84,
                                    41, 0, girlDance2, g);
                            break;
                        }
                        case 18:
                        case 28: {
                            this.drawImageRegion(screenWidth - 124, screenHeight - 144, 37, 84,
                                    70, 0, girlDance2, g);
                            break;
                        }
                        case 19:
                        case 27: {
                            this.drawImageRegion(screenWidth - 139, screenHeight - 144, 48, 84,
                                    108, 0, girlDance2, g);
                            break;
                        }
                        case 20:
                        case 26: {
                            this.drawImageRegion(screenWidth - 139, screenHeight - 144, 44, 85,
                                    0, 84, girlDance2, g);
                            break;
                        }
                        case 21:
                        case 25: {
                            this.drawImageRegion(screenWidth - 128, screenHeight - 144, 32, 85,
                                    45, 84, girlDance2, g);
                            break;
                        }
                        case 22:
                        case 24: {
                            this.drawImageRegion(screenWidth - 114, screenHeight - 144, 31, 84,
                                    78, 85, girlDance2, g);
                            break;
                        }
                        case 23: {
                            this.drawImageRegion(screenWidth - 108, screenHeight - 144, 46, 85,
                                    110, 84, girlDance2, g);
                            break;
                        }
                        // Frames outside 1 to 45, such as 0, fall back to the first idle pose.
                        default: {
                            this.drawImageRegion(screenWidth - 114, screenHeight - 144, 36, 84,
                                    0, 0, girlDance, g);
                        }
                    }
                }
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Prunes removed decoration sprites, then adds a fixed batch of seven when fewer than four
     * remain, so the list refills as sprites finish. Positions are measured from the bottom-right
     * corner, and the byte argument is 1, 2 or 3 across the batch.
     */
    public boolean refreshSprites() {
        boolean executed = false;
        try {
            for (int i = 0; i < this.backgroundSprites.size(); ++i) {
                this.currentSprite = (Hero) this.backgroundSprites
                        .elementAt(i);
                if (this.currentSprite.removed) {
                    this.backgroundSprites
                            .removeElement(this.currentSprite);
                }
            }
            // The batch goes in only when the list has dropped below four, so after a refill it
            // holds seven to ten sprites.
            if (this.backgroundSprites.size() < 4) {
                this.backgroundSprites.addElement(new Hero(screenWidth - 220,
                        screenHeight - 240, 9, 9, 0, false, screenWidth,
                        screenHeight, 0, 0, (byte) 2, this));
                this.backgroundSprites.addElement(new Hero(screenWidth - 225,
                        screenHeight - 105, 9, 9, 0, false, screenWidth,
                        screenHeight, 0, 0, (byte) 2, this));
                this.backgroundSprites.addElement(new Hero(screenWidth - 130,
                        screenHeight - 205, 9, 9, 0, false, screenWidth,
                        screenHeight, 0, 0, (byte) 1, this));
                this.backgroundSprites.addElement(new Hero(screenWidth - 125,
                        screenHeight - 310, 9, 9, 0, false, screenWidth,
                        screenHeight, 0, 0, (byte) 2, this));
                this.backgroundSprites.addElement(new Hero(screenWidth - 37,
                        screenHeight - 280, 9, 9, 0, false, screenWidth,
                        screenHeight, 0, 0, (byte) 3, this));
                this.backgroundSprites.addElement(new Hero(screenWidth - 49,
                        screenHeight - 90, 9, 9, 0, false, screenWidth,
                        screenHeight, 0, 0, (byte) 3, this));
                this.backgroundSprites.addElement(new Hero(screenWidth - 36,
                        screenHeight - 200, 9, 9, 0, false, screenWidth,
                        screenHeight, 0, 0, (byte) 1, this));
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Sets the level's pacing (spawnInterval, scrollSpeed, comboBonus, requiredArrows,
     * requiredPerformance), keeps the music for the current section playing, and draws the
     * animated background. A level has five equal sections of its arrow count. The speed steps up
     * in sections 2 and 3, drops back in 4 and rises again in 5. The interval grows for the first
     * arrow of each later section, which leaves a longer gap there.
     */
    public boolean drawLevelBackground(Graphics g) {
        boolean executed = false;
        try {
            switch (currentLevel) {
                case 1: {
                    // Level 1: 100 arrows, 55 % needed, special hits worth 1000.
                    spawnInterval = 60;
                    comboBonus = 1000;
                    scrollSpeed = -2;
                    requiredArrows = 100;
                    requiredPerformance = 55;
                    // At spawn 21 the section-2 speed of 3 meets the interval of 120, so the gap
                    // is 41 frames (3 x 41 = 123 > 120), against 21 frames with the usual interval
                    // of 60.
                    spawnInterval = arrowsSpawned == 21 || arrowsSpawned == 41
                            || arrowsSpawned == 61 || arrowsSpawned == 81 ? 120
                            : 60;
                    // playTrack runs every frame but starts a player only when it is not running,
                    // and stopTrack stops the previous section's track, so each section change
                    // switches tracks once. Speeds here are 2, 3, 4, 2 and 3 pixels a frame.
                    if (arrowsSpawned <= 20) {
                        playTrack(4);
                        scrollSpeed += 0;
                    } else if (arrowsSpawned <= 40) {
                        stopTrack(4);
                        playTrack(5);
                        --scrollSpeed;
                    } else if (arrowsSpawned <= 60) {
                        stopTrack(5);
                        playTrack(6);
                        scrollSpeed -= 2;
                    } else if (arrowsSpawned <= 80) {
                        stopTrack(6);
                        playTrack(4);
                        scrollSpeed += 0;
                    } else {
                        stopTrack(4);
                        playTrack(5);
                        --scrollSpeed;
                    }
                    // Draws the background6 image as the base, then a four-frame animation from
                    // background; frames 1 and 3 also redraw the strip from y 254 of the sheet
                    // near the bottom.
                    g.drawImage(background6, 0, 20, Graphics.TOP
                            | Graphics.LEFT);
                    ++level1Tick;
                    if (level1Tick > 3) {
                        level1Tick = 0;
                        // The frame runs 1, 2, 3, 4 and back to 1, one step every four paints.
                        level1Frame = level1Frame < 4 ? level1Frame + 1 : 1;
                    }
                    switch (level1Frame) {
                        case 1: {
                            this.drawImageRegion(0, screenHeight - 129, screenWidth, 69, 0, 254,
                                    background, g);
                            this.drawImageRegion(36, 44, 168, 126, 0, 0, background, g);
                            break;
                        }
                        case 2: {
                            this.drawImageRegion(36, 44, 168, 126, 169, 0, background, g);
                            break;
                        }
                        case 3: {
                            this.drawImageRegion(0, screenHeight - 129, screenWidth, 69, 0, 254,
                                    background, g);
                            this.drawImageRegion(36, 44, 168, 126, 0, 127, background, g);
                            break;
                        }
                        case 4: {
                            this.drawImageRegion(36, 44, 168, 126, 169, 127, background, g);
                            break;
                        }
                        default: {
                            this.drawImageRegion(36, 44, 168, 126, 0, 0, background, g);
                        }
                    }
                    break;
                }
                case 2: {
                    // Level 2: 150 arrows, 60 % needed, special hits worth 1500; speeds 3, 4, 5,
                    // 3, 4 on tracks 7, 8, 9, 7, 8.
                    spawnInterval = 60;
                    comboBonus = 1500;
                    scrollSpeed = -3;
                    requiredArrows = 150;
                    requiredPerformance = 60;
                    spawnInterval = arrowsSpawned == 31
                            || arrowsSpawned == 61
                            || arrowsSpawned == 91
                            || arrowsSpawned == 121 ? 120 : 60;
                    if (arrowsSpawned <= 30) {
                        playTrack(7);
                        scrollSpeed += 0;
                    } else if (arrowsSpawned <= 60) {
                        stopTrack(7);
                        playTrack(8);
                        --scrollSpeed;
                    } else if (arrowsSpawned <= 90) {
                        stopTrack(8);
                        playTrack(9);
                        scrollSpeed -= 2;
                    } else if (arrowsSpawned <= 120) {
                        stopTrack(9);
                        playTrack(7);
                        scrollSpeed += 0;
                    } else {
                        stopTrack(7);
                        playTrack(8);
                        --scrollSpeed;
                    }
                    ++level2Tick;
                    if (level2Tick > 6) {
                        level2Tick = 0;
                        // Swaps between background and the overlay every seven paints.
                        level2Frame = level2Frame < 2 ? level2Frame + 1 : 1;
                    }
                    switch (level2Frame) {
                        case 1: {
                            g.drawImage(background, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        case 2: {
                            g.drawImage(level2Overlay, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        default: {
                            g.drawImage(background, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    break;
                }
                case 3: {
                    // Level 3: 150 arrows, 65 % needed, special hits worth 2000; speeds 2, 3, 4,
                    // 2, 3 on tracks 10 to 12, with the longer interval of 140 at spawns 31, 61,
                    // 91 and 121.
                    spawnInterval = 40;
                    comboBonus = 2000;
                    scrollSpeed = -1;
                    requiredArrows = 150;
                    requiredPerformance = 65;
                    g.drawImage(background, 0, 20, Graphics.TOP
                            | Graphics.LEFT);
                    spawnInterval = arrowsSpawned == 31
                            || arrowsSpawned == 61
                            || arrowsSpawned == 91
                            || arrowsSpawned == 121 ? 140 : 40;
                    if (arrowsSpawned <= 30) {
                        playTrack(10);
                        --scrollSpeed;
                    } else if (arrowsSpawned <= 60) {
                        stopTrack(10);
                        playTrack(11);
                        scrollSpeed -= 2;
                    } else if (arrowsSpawned <= 90) {
                        stopTrack(11);
                        playTrack(12);
                        scrollSpeed -= 3;
                    } else if (arrowsSpawned <= 120) {
                        stopTrack(12);
                        playTrack(10);
                        --scrollSpeed;
                    } else {
                        stopTrack(10);
                        playTrack(11);
                        scrollSpeed -= 2;
                    }
                    ++level3Tick;
                    if (level3Tick > 3) {
                        level3Tick = 0;
                        level3Frame = level3Frame < 4 ? level3Frame + 1 : 1;
                    }
                    switch (level3Frame) {
                        case 1: {
                            g.drawImage(level3Layer1, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        case 2: {
                            g.drawImage(level3Layer2, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        case 3: {
                            g.drawImage(level3Layer3, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        case 4: {
                            g.drawImage(level3Layer4, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        default: {
                            g.drawImage(background, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    break;
                }
                case 4: {
                    // Level 4: 200 arrows, 70 % needed, special hits worth 2500; sections of 40
                    // arrows with speeds 2, 3, 4, 2, 3 on tracks 4, 5, 6, 4, 5.
                    spawnInterval = 40;
                    comboBonus = 2500;
                    scrollSpeed = -2;
                    requiredArrows = 200;
                    requiredPerformance = 70;
                    spawnInterval = arrowsSpawned == 41
                            || arrowsSpawned == 81
                            || arrowsSpawned == 121
                            || arrowsSpawned == 161 ? 140 : 40;
                    if (arrowsSpawned <= 40) {
                        playTrack(4);
                        scrollSpeed += 0;
                    } else if (arrowsSpawned <= 80) {
                        stopTrack(4);
                        playTrack(5);
                        --scrollSpeed;
                    } else if (arrowsSpawned <= 120) {
                        stopTrack(5);
                        playTrack(6);
                        scrollSpeed -= 2;
                    } else if (arrowsSpawned <= 160) {
                        stopTrack(6);
                        playTrack(4);
                        scrollSpeed += 0;
                    } else {
                        stopTrack(4);
                        playTrack(5);
                        --scrollSpeed;
                    }
                    ++level4Tick;
                    if (level4Tick > 3) {
                        level4Tick = 0;
                        level4Frame = level4Frame < 4 ? level4Frame + 1 : 1;
                    }
                    // Each frame layers a full-screen layer, a 126-pixel square cut from
                    // background, and a 48-pixel strip from the overlay near the bottom.
                    switch (level4Frame) {
                        case 1: {
                            g.drawImage(level4Layer1, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            this.drawImageRegion(56, 40, 126, 126, 0, 0,
                                    background, g);
                            this.drawImageRegion(0, screenHeight - 108, screenWidth,
                                    48, 0, 0, level4Overlay, g);
                            break;
                        }
                        case 2: {
                            g.drawImage(level4Layer2, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            this.drawImageRegion(56, 40, 126, 126, 127, 0,
                                    background, g);
                            this.drawImageRegion(0, screenHeight - 108, screenWidth,
                                    48, 0, 99, level4Overlay, g);
                            break;
                        }
                        case 3: {
                            g.drawImage(level4Layer3, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            this.drawImageRegion(56, 40, 126, 126, 0, 127,
                                    background, g);
                            this.drawImageRegion(0, screenHeight - 108, screenWidth,
                                    48, 0, 99, level4Overlay, g);
                            break;
                        }
                        case 4: {
                            g.drawImage(level4Layer4, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            this.drawImageRegion(56, 40, 126, 126, 127, 127,
                                    background, g);
                            this.drawImageRegion(0, screenHeight - 108, screenWidth,
                                    48, 0, 50, level4Overlay, g);
                            break;
                        }
                        default: {
                            g.drawImage(level4Layer1, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            this.drawImageRegion(56, 40, 126, 126, 0, 0,
                                    background, g);
                            this.drawImageRegion(0, screenHeight - 59, screenWidth,
                                    35, 0, 0, level4Overlay, g);
                        }
                    }
                    break;
                }
                case 5: {
                    // Level 5: 200 arrows, 75 % needed, special hits worth 3000; speeds 3, 4, 5,
                    // 3, 4 on tracks 7, 8, 9, 7, 8, with the level-2 art.
                    spawnInterval = 40;
                    comboBonus = 3000;
                    scrollSpeed = -3;
                    requiredArrows = 200;
                    requiredPerformance = 75;
                    spawnInterval = arrowsSpawned == 41
                            || arrowsSpawned == 81
                            || arrowsSpawned == 121
                            || arrowsSpawned == 161 ? 140 : 40;
                    if (arrowsSpawned <= 40) {
                        playTrack(7);
                        scrollSpeed += 0;
                    } else if (arrowsSpawned <= 80) {
                        stopTrack(7);
                        playTrack(8);
                        --scrollSpeed;
                    } else if (arrowsSpawned <= 120) {
                        stopTrack(8);
                        playTrack(9);
                        scrollSpeed -= 2;
                    } else if (arrowsSpawned <= 160) {
                        stopTrack(9);
                        playTrack(7);
                        scrollSpeed += 0;
                    } else {
                        stopTrack(7);
                        playTrack(8);
                        --scrollSpeed;
                    }
                    ++level5Tick;
                    if (level5Tick > 6) {
                        level5Tick = 0;
                        level5Frame = level5Frame < 2 ? level5Frame + 1 : 1;
                    }
                    switch (level5Frame) {
                        case 1: {
                            g.drawImage(background, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        case 2: {
                            g.drawImage(level2Overlay, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        default: {
                            g.drawImage(background, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    break;
                }
                case 6: {
                    // Level 6: 250 arrows, 80 % needed, special hits worth 5000; sections of 50
                    // with speeds 1, 2, 3, 1, 2 and an interval of 180 at spawns 51, 101, 151 and
                    // 201. At speed 1 and interval 20, an arrow spawns every 21 frames and a
                    // highlight lasts 20.
                    spawnInterval = 20;
                    comboBonus = 5000;
                    scrollSpeed = -1;
                    requiredArrows = 250;
                    requiredPerformance = 80;
                    g.drawImage(background, 0, 20, Graphics.TOP | Graphics.LEFT);
                    spawnInterval = arrowsSpawned == 51
                            || arrowsSpawned == 101
                            || arrowsSpawned == 151
                            || arrowsSpawned == 201 ? 180 : 20;
                    if (arrowsSpawned <= 50) {
                        playTrack(10);
                        scrollSpeed += 0;
                    } else if (arrowsSpawned <= 100) {
                        stopTrack(10);
                        playTrack(11);
                        --scrollSpeed;
                    } else if (arrowsSpawned <= 150) {
                        stopTrack(11);
                        playTrack(12);
                        scrollSpeed -= 2;
                    } else if (arrowsSpawned <= 200) {
                        stopTrack(12);
                        playTrack(10);
                        scrollSpeed += 0;
                    } else {
                        stopTrack(10);
                        playTrack(11);
                        --scrollSpeed;
                    }
                    ++level6Tick;
                    if (level6Tick > 3) {
                        level6Tick = 0;
                        level6Frame = level6Frame < 4 ? level6Frame + 1 : 1;
                    }
                    // Combines the level-1 style animation from level6Background with one of four
                    // layers drawn over it.
                    switch (level6Frame) {
                        case 1: {
                            this.drawImageRegion(0, screenHeight - 129, screenWidth, 69, 0, 254,
                                    level6Background, g);
                            this.drawImageRegion(36, 44, 168, 126, 0, 0, level6Background, g);
                            g.drawImage(level6Layer1, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        case 2: {
                            this.drawImageRegion(36, 44, 168, 126, 169, 0, level6Background, g);
                            g.drawImage(level6Layer2, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        case 3: {
                            this.drawImageRegion(0, screenHeight - 129, screenWidth, 69, 0, 254,
                                    level6Background, g);
                            this.drawImageRegion(36, 44, 168, 126, 0, 127, level6Background, g);
                            g.drawImage(level6Layer3, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        case 4: {
                            this.drawImageRegion(36, 44, 168, 126, 169, 127, level6Background, g);
                            g.drawImage(level6Layer4, 0, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            break;
                        }
                        default: {
                            this.drawImageRegion(36, 44, 168, 126, 0, 0, level6Background, g);
                        }
                    }
                    break;
                }
                default: {
                    // Any other level sets only a default pace; requiredArrows and
                    // requiredPerformance keep their previous values.
                    spawnInterval = 40;
                    scrollSpeed = -2;
                    g.drawImage(background, 0, 20, Graphics.TOP | Graphics.LEFT);
                }
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Paints every live arrow into the back buffer, drops removed ones and spawns at most one
     * arrow per frame. spawnTimer counts frames only while fewer than requiredArrows have spawned,
     * and a spawn happens once spawnTimer * -scrollSpeed exceeds spawnInterval: at speed 2 and
     * interval 60 that is frame 31. After the last spawn the timer stays at 0, so no more arrows
     * appear.
     */
    public boolean updateArrows() {
        boolean executed = false;
        try {
            // New arrows start 82 pixels above the bottom, just over the 60-pixel HUD.
            int spawnY = screenHeight - 82;
            for (int i = 0; i < this.arrows.size(); ++i) {
                this.currentArrow = (Hero) this.arrows.elementAt(i);
                if (this.currentArrow.removed) continue;
                this.currentArrow.paint(bufferGraphics);
            }
            for (int i = 0; i < this.arrows.size(); ++i) {
                this.currentArrow = (Hero) this.arrows.elementAt(i);
                if (!this.currentArrow.removed) continue;
                this.arrows.removeElement(this.currentArrow);
            }
            if (arrowsSpawned < requiredArrows) {
                ++spawnTimer;
            }
            if (spawnTimer * -scrollSpeed > spawnInterval) {
                // The lane is random each time. Its number picks x from the lane offsets, and the
                // type code 11 to 14, or 15 to 18 when a special arrow is pending.
                lane = GameScreen.randomInt(1, 4);
                spawnTimer = 0;
                ++arrowsSpawned;
                switch (lane) {
                    case 1: {
                        // A pending special arrow goes to whichever lane comes next and is then
                        // cleared.
                        if (specialArrowPending) {
                            this.arrows.addElement(new Hero(screenWidth - lane1X,
                                    spawnY, 20, 20, 0, false, screenWidth,
                                    screenHeight, 0, scrollSpeed, (byte) 15,
                                    this));
                            specialArrowPending = false;
                            break;
                        }
                        this.arrows.addElement(new Hero(screenWidth - lane1X,
                                spawnY, 20, 20, 0, false, screenWidth,
                                screenHeight, 0, scrollSpeed, (byte) 11, this));
                        break;
                    }
                    case 2: {
                        if (specialArrowPending) {
                            this.arrows.addElement(new Hero(screenWidth - lane2X,
                                    spawnY, 20, 20, 0, false, screenWidth,
                                    screenHeight, 0, scrollSpeed, (byte) 16,
                                    this));
                            specialArrowPending = false;
                            break;
                        }
                        this.arrows.addElement(new Hero(screenWidth - lane2X,
                                spawnY, 20, 20, 0, false, screenWidth,
                                screenHeight, 0, scrollSpeed, (byte) 12, this));
                        break;
                    }
                    case 3: {
                        if (specialArrowPending) {
                            this.arrows.addElement(new Hero(screenWidth - lane3X,
                                    spawnY, 20, 20, 0, false, screenWidth,
                                    screenHeight, 0, scrollSpeed, (byte) 17,
                                    this));
                            specialArrowPending = false;
                            break;
                        }
                        this.arrows.addElement(new Hero(screenWidth - lane3X,
                                spawnY, 20, 20, 0, false, screenWidth,
                                screenHeight, 0, scrollSpeed, (byte) 13, this));
                        break;
                    }
                    case 4: {
                        if (specialArrowPending) {
                            this.arrows.addElement(new Hero(screenWidth - lane4X,
                                    spawnY, 20, 20, 0, false, screenWidth,
                                    screenHeight, 0, scrollSpeed, (byte) 18,
                                    this));
                            specialArrowPending = false;
                            break;
                        }
                        this.arrows.addElement(new Hero(screenWidth - lane4X,
                                spawnY, 20, 20, 0, false, screenWidth,
                                screenHeight, 0, scrollSpeed, (byte) 14, this));
                        break;
                    }
                    default: {
                        this.arrows.addElement(new Hero(screenWidth - lane2X,
                                spawnY, 20, 20, 0, false, screenWidth,
                                screenHeight, 0, scrollSpeed, (byte) 12, this));
                    }
                }
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Ages the current highlight and draws its arrow cell at y 32, then plays the hit explosion. A
     * highlight lasts spawnInterval / -scrollSpeed frames in integer math, for example 60 / 3 = 20
     * in section 2 of level 1. When it expires, hitRecorded is cleared for the next one.
     */
    public boolean drawHighlight(Graphics g) {
        boolean executed = false;
        try {
            if (highlightActive) {
                ++highlightTimer;
                if (highlightTimer >= spawnInterval / -scrollSpeed) {
                    hitRecorded = false;
                    highlightActive = false;
                    highlightTimer = 0;
                    // Lane keys clear arrowMissPending, so only a highlight left unanswered
                    // reaches this branch; it costs a miss and breaks the streak.
                    if (arrowMissPending) {
                        --missCount;
                        streak = 0;
                        if (highlightType == 15 || highlightType == 16
                                || highlightType == 17 || highlightType == 18) {
                            // Special arrows (15 to 18) also cost 100 points when missed, as the
                            // help text states.
                            score -= 100L;
                        }
                    }
                }
                // The normal and special codes of a lane share the same cell.
                switch (highlightType) {
                    case 15:
                    case 11: {
                        this.drawImageRegion(highlightX, 32, 20, 20, 0, 0, arrowsImage, g);
                        break;
                    }
                    case 16:
                    case 12: {
                        this.drawImageRegion(highlightX, 32, 20, 20, 21, 0, arrowsImage, g);
                        break;
                    }
                    case 17:
                    case 13: {
                        this.drawImageRegion(highlightX, 32, 20, 20, 42, 0, arrowsImage, g);
                        break;
                    }
                    case 18:
                    case 14: {
                        this.drawImageRegion(highlightX, 32, 20, 20, 63, 0, arrowsImage, g);
                    }
                }
            }
            // With effectLength 8, the explosion shows the small cell on frames 1 to 3, the
            // 31-pixel cell on frames 4 to 6, and the small cell again on 7 to 9. Frame 10 draws
            // nothing, and frame 11 ends the effect.
            if (showHitEffect) {
                ++hitEffectFrame;
                if (hitEffectFrame > effectLength + 2) {
                    hitEffectFrame = 0;
                    showHitEffect = false;
                } else {
                    int explosionX = 0;
                    int explosionWidth = 0;
                    int explosionHeight = 0;
                    int screenX = 0;
                    int screenY = 0;
                    if (hitEffectFrame <= effectLength / 4 + 1) {
                        explosionX = 0;
                        explosionWidth = 15;
                        explosionHeight = 15;
                        screenX = hitX + 3;
                        screenY = 34;
                    } else if (hitEffectFrame < effectLength / 2 + 3) {
                        explosionX = 16;
                        explosionWidth = 31;
                        explosionHeight = 31;
                        screenX = hitX - 4;
                        screenY = 28;
                    } else if (hitEffectFrame <= effectLength + 2) {
                        explosionX = 0;
                        explosionWidth = 15;
                        explosionHeight = 15;
                        screenX = hitX + 3;
                        screenY = 34;
                    }
                    if (hitEffectFrame < effectLength + 2) {
                        this.drawImageRegion(screenX, screenY, explosionWidth, explosionHeight,
                                explosionX, 0, explosionImage, g);
                    }
                }
            }
            // The wrong-key flag lasts a single frame.
            if (missed) {
                missed = false;
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Shows the banner chosen by bonusType for effectLength frames: frames 1 to 8 draw, and frame
     * 9 clears showBonus and the counter. Only the branch for the current bonusType runs.
     */
    public boolean drawBonusText(Graphics g) {
        boolean executed = false;
        try {
            if (showBonus && bonusType == 1) {
                ++bonusFrame;
                if (bonusFrame > effectLength) {
                    bonusFrame = 0;
                    showBonus = false;
                } else {
                    this.drawImageRegion(screenWidth / 2 - 26, 80, 53, 16, 0, 41,
                            arrowsImage, g);
                }
            }
            if (showBonus && bonusType == 2) {
                ++bonusFrame;
                if (bonusFrame > effectLength) {
                    bonusFrame = 0;
                    showBonus = false;
                } else {
                    this.drawImageRegion(screenWidth / 2 - 32, 80, 62, 37, 0, 58,
                            arrowsImage, g);
                }
            }
            if (showBonus && bonusType == 3) {
                ++bonusFrame;
                if (bonusFrame > effectLength) {
                    bonusFrame = 0;
                    showBonus = false;
                } else {
                    this.drawImageRegion(screenWidth / 2 - 19, 80, 68, 16, 0, 96,
                            arrowsImage, g);
                }
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Last step of a gameplay frame. It decides life loss, game over and the end of a level, and
     * may move screenState to 10, 11 or 12, after which these checks no longer run.
     */
    public boolean drawLevelStatus(Graphics g) {
        boolean executed = false;
        try {
            // After 15 misses, the life-lost message shows for effectLength frames, then one life
            // goes and misses reset to 15; extra misses during those frames do not cost a second
            // life.
            if (missCount <= 0) {
                ++lifeLossFrame;
                if (lifeLossFrame > effectLength) {
                    missCount = 15;
                    --lives;
                    lifeLossFrame = 0;
                } else {
                    g.setColor(0);
                    g.fillRect(0, screenHeight / 2 - 24, screenWidth, 11);
                    this.drawCenteredText("YOU LOSE ONE LIFE", screenHeight / 2 - 24,
                            g);
                }
                // At zero lives every in-game track stops and state 11 shows game over;
                // gameOverPlayed keeps the track from starting again each frame.
                if (lives <= 0) {
                    stopTrack(4);
                    stopTrack(5);
                    stopTrack(6);
                    stopTrack(7);
                    stopTrack(8);
                    stopTrack(9);
                    stopTrack(10);
                    stopTrack(11);
                    stopTrack(12);
                    screenState = 11;
                    if (!gameOverPlayed) {
                        playTrack(2);
                        gameOverPlayed = true;
                    }
                }
            }
            // A level ends only after all its arrows have spawned, the list is empty and no
            // explosion is playing; it then waits 16 more frames before judging.
            if (arrowsSpawned >= requiredArrows && !showHitEffect
                    && this.arrows.size() == 0) {
                ++levelEndTimer;
                // For level 1, 56 hits of 100 gives 56 >= 55 and passes, while 54 gives 54 and
                // fails.
                if (hitCount * 100 / arrowsSpawned >= requiredPerformance
                        && levelEndTimer > 15) {
                    if (currentLevel <= 5) {
                        // Only tracks 5, 8 and 11 need stopping, because the final section of
                        // every level plays one of them.
                        stopTrack(5);
                        stopTrack(8);
                        stopTrack(11);
                        screenState = 10;
                        playTrack(1);
                        levelPassed = true;
                    } else {
                        stopTrack(4);
                        stopTrack(5);
                        stopTrack(6);
                        stopTrack(7);
                        stopTrack(8);
                        stopTrack(9);
                        stopTrack(10);
                        stopTrack(11);
                        stopTrack(12);
                        if (!gameWinPlayed) {
                            playTrack(3);
                            gameWinPlayed = true;
                        }
                        screenState = 11;
                        endGameReached = true;
                    }
                } else if (levelEndTimer > 15) {
                    stopTrack(5);
                    stopTrack(8);
                    stopTrack(11);
                    --lives;
                    playTrack(13);
                    screenState = 12;
                }
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Writes progress to record 4 as level*score#lives, opening and closing the store around the
     * write; level 3, score 12500 and 4 lives become 3*12500#4. Returns true only when setRecord
     * succeeded. The parameters hide the static fields of the same names.
     */
    public boolean saveHighScore(int level, long score, int lives) {
        boolean executed = false;
        try {
            openHighScores();
            String record = "" + level + "*" + score + '#' + lives;
            byte[] temp = record.getBytes();
            try {
                recordStore.setRecord(4, temp, 0, temp.length);
                executed = true;
            } catch (Exception ex) {
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Reads record 4, closes the store and splits the record at '*' and '#'. Level 1 is what
     * openHighScores seeds, and saves always store the next level, from 2 up, so level 1 means no
     * save and shows state 7. Any other level restores level, score and lives and starts that
     * level.
     */
    public boolean loadSavedGame() {
        boolean executed = false;
        try {
            openHighScores();
            String loadedRecord = readRecord(4);
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            // Positions of the two separators. A record without them makes substring throw, and
            // the load is abandoned with the menu unchanged.
            int levelIndex = loadedRecord.indexOf('*');
            int scoreIndex = loadedRecord.indexOf('#');
            String level = loadedRecord.substring(0, levelIndex);
            String score = loadedRecord.substring(levelIndex + 1, scoreIndex);
            String lives = loadedRecord.substring(scoreIndex + 1);
            byte loadedLevel = Byte.parseByte(level);
            long loadedScore = Integer.parseInt(score);
            byte loadedLives = Byte.parseByte(lives);
            if (loadedLevel == 1) {
                screenState = 7;
                executed = true;
            } else {
                currentLevel = loadedLevel;
                GameScreen.score = loadedScore;
                GameScreen.lives = loadedLives;
                // Stops the intro before the level's own music starts on the first gameplay frame.
                stopTrack(0);
                executed = this.resetLevel();
                screenState = 8;
            }
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        boolean executed;
        if (command == nameCommand && displayable == nameBox) {
            executed = this.updateHighScores(nameBox.getString());
            if (executed) {
                try {
                    // Drops the closed handle before reopening.
                    recordStore = null;
                    System.gc();
                    this.openHighScores();
                    paused = false;
                } catch (Exception ex) {
                }
                screenState = 6;
                menuIndex = 1;
                midlet.display.setCurrent(this);
                this.repaint();
            }
        }
    }

    /**
     * Opens the store, creating it if needed, and seeds an empty one with three default high-score
     * rows and a level-1 save. Record IDs are assigned in order from 1, so the rows land in
     * records 1 to 3 and the save in 4, which the other methods rely on. Every call opens the
     * store once more, so callers close it when they are done.
     */
    public boolean openHighScores() {
        boolean executed;
        int i = 0;
        String record = "Player*0:0";
        try {
            recordStore = RecordStore.openRecordStore(
                    Constants.RECORD_STORE_NAME, true);
            if (recordStore.getNumRecords() == 0) {
                for (i = 1; i <= 3; ++i) {
                    // Default row in the name*level:score format: a placeholder name, level 0 and
                    // score 0.
                    recordStore.addRecord(record.getBytes(), 0,
                            record.length());
                }
                // Default save: level 1, score 1000 and 5 lives; loadSavedGame treats it as no
                // save because of its level.
                record = "1*1000#5";
                recordStore.addRecord(record.getBytes(), 0, record.length());
            }
            executed = true;
        } catch (Exception ex) {
            this.handleError("Exception   in openHS" + ex.toString(), false);
            executed = false;
        }
        return executed;
    }

    /**
     * Merges the new result into the three stored rows and writes back the best three, ordered by
     * level and then by score within a level, both descending. For rows (3, 5000), (2, 9000), (1,
     * 100) and a new (2, 12000), the first pass gives levels 3, 2, 2, 1, the second puts 12000
     * ahead of 9000, and (1, 100) is dropped. The store must be open, and this method closes it.
     */
    public boolean updateHighScores(String name) {
        boolean executed = false;
        int i = 0;
        int tempL = 0;
        int[] tempLevels = new int[10];
        long[] tempScores = new long[10];
        String[] tempRecords = new String[10];
        String scoreStr = "";
        String levelStr = "";
        String record = "";
        byte[] temp = null;
        // Blank names are stored as Player; the name box limits names to six characters.
        if (name.trim().length() == 0) {
            name = "Player";
        }
        String newRecord = name + "*" + currentLevel + ":" + score;
        try {
            for (i = 0; i < 3; ++i) {
                record = this.readRecord(i + 1);
                // Splitting at the last ':' and the last '*' lets a name contain either character.
                int colonIndex = record.lastIndexOf(':');
                int starIndex = record.lastIndexOf('*');
                scoreStr = record.substring(colonIndex + 1);
                levelStr = record.substring(starIndex + 1, colonIndex);
                tempScores[i] = Integer.parseInt(scoreStr);
                tempLevels[i] = Integer.parseInt(levelStr);
                tempRecords[i] = record;
            }
            // After the loop, i is 3, so the new entry fills the fourth slot.
            tempScores[i] = score;
            tempLevels[i] = currentLevel;
            tempRecords[i] = newRecord;
            // Exchange sort on level, swapping on ties too; the next pass settles the order of
            // tied levels.
            for (i = 0; i < 4; ++i) {
                for (int j = i + 1; j < 4; ++j) {
                    if (tempLevels[i] <= tempLevels[j]) {
                        tempL = tempLevels[i];
                        tempLevels[i] = tempLevels[j];
                        tempLevels[j] = tempL;
                        long tempS = tempScores[i];
                        tempScores[i] = tempScores[j];
                        tempScores[j] = tempS;
                        String tempR = tempRecords[i];
                        tempRecords[i] = tempRecords[j];
                        tempRecords[j] = tempR;
                    }
                }
            }
            // The second pass swaps only within the same level, putting the higher score first.
            for (i = 0; i < 4; ++i) {
                for (int j = i + 1; j < 4; ++j) {
                    if (tempScores[i] > tempScores[j]
                            || tempLevels[i] != tempLevels[j]) continue;
                    tempL = tempLevels[i];
                    tempLevels[i] = tempLevels[j];
                    tempLevels[j] = tempL;
                    long tempS = tempScores[i];
                    tempScores[i] = tempScores[j];
                    tempScores[j] = tempS;
                    String tempR = tempRecords[i];
                    tempRecords[i] = tempRecords[j];
                    tempRecords[j] = tempR;
                }
            }
            // Only the first three are written, so the lowest of the four is discarded.
            for (i = 0; i < 3; ++i) {
                temp = tempRecords[i].getBytes();
                recordStore.setRecord(i + 1, temp, 0, temp.length);
            }
            recordStore.closeRecordStore();
            executed = true;
        } catch (Exception ex) {
            this.handleError(
                    "Exception in Adding The record" + ex.toString(), false);
        }
        return executed;
    }

    /**
     * Returns the bytes of one record as a string; the store must already be open. If getRecord
     * throws, the exception is dropped and the initial 20-byte buffer is converted instead.
     */
    public static String readRecord(int recordId) {
        String value = "";
        byte[] tempRec = new byte[20];
        try {
            tempRec = recordStore.getRecord(recordId);
        } catch (Exception ex) {
        }
        value = new String(tempRec);
        return value;
    }

    /**
     * Closes the store opened for the high-score screen, reopens it and overwrites rows 1 to 3
     * with the default row, keeping the save in record 4. The store stays open for drawHighScores
     * until -7 closes it.
     */
    public boolean resetHighScores() {
        boolean executed;
        int i = 0;
        String record = "Player*0:0";
        try {
            recordStore.closeRecordStore();
            recordStore = RecordStore.openRecordStore(
                    Constants.RECORD_STORE_NAME, true);
            for (i = 1; i <= 3; ++i) {
                recordStore.setRecord(i, record.getBytes(), 0, record.length());
            }
            executed = true;
        } catch (Exception ex) {
            executed = false;
            this.handleError("Exception   in ResetHS" + ex.toString(), false);
        }
        return executed;
    }

    /**
     * Returns true when the current score is strictly greater than at least one of the three
     * stored scores, which is the same as beating the lowest. With rows of 5000, 3000 and 0, a
     * score of 0 gives false and 1 gives true. The store must be open.
     */
    public boolean isHighScore() {
        boolean executed = false;
        int i = 0;
        int starIndex = 0;
        String record = "";
        String level = "";
        String recordScore = "";
        try {
            for (i = 1; i <= 3; ++i) {
                record = readRecord(i);
                starIndex = record.lastIndexOf('*');
                int colonIndex = record.lastIndexOf(':');
                level = record.substring(starIndex + 1, colonIndex);
                recordScore = record.substring(colonIndex + 1);
                int tempLevel = Integer.parseInt(level);
                long tempScore = Integer.parseInt(recordScore);
                if (score <= tempScore) continue;
                executed = true;
            }
        } catch (Exception ex) {
            executed = false;
            this.handleError(
                    "Exception   in checkHighScore" + ex.toString(), false);
        }
        return executed;
    }

    /**
     * Builds a fresh six-character text box with its OK command, makes this canvas the listener
     * and shows the box; commandAction takes over from there while the store stays open.
     */
    public boolean showNameEntry() {
        boolean executed = false;
        try {
            // The command and box are recreated on every call, and commandAction compares against
            // the newest pair.
            nameCommand = new Command(Constants.NAME_COMMAND, Command.OK, 1);
            nameBox = new TextBox(Constants.NAME_BOX_TITLE,
                    Constants.NAME_BOX_TEXT, 6, TextField.ANY);
            nameBox.addCommand(nameCommand);
            nameBox.setCommandListener(this);
            midlet.display.setCurrent(nameBox);
            executed = true;
        } catch (Exception ex) {
        }
        return executed;
    }

    /**
     * Draws the title, the column headings and the three stored rows, reading recordStore
     * directly, so the store must be open. Columns come from screenWidth / 7 - 2: on 240 by 320
     * this gives name at x 32, level at 90 (values at 107) and score at 150 (values at 152), with
     * rows from y 138, 37 pixels apart. Row 1 also refreshes topLevel and topScore.
     */
    public boolean drawHighScores(Graphics g) {
        int i = 0;
        String record = "";
        int colonIndex = 0;
        int starIndex = 0;
        byte[] tempRec = new byte[20];
        int xCoordinate = screenWidth / 7 - 2;
        int yCoordinate = screenHeight / 6 + 5;
        boolean executed = false;
        this.drawImageRegion(screenWidth - 171 - 15, screenHeight / 6 - 15,
                132, 20, 3, 80, menuTextSelected, g);
        this.drawText(g, "NAME".toCharArray(), xCoordinate, yCoordinate
                + screenHeight / 8);
        this.drawText(g, "LEVEL".toCharArray(), xCoordinate / 3 * 9,
                yCoordinate + screenHeight / 8);
        this.drawText(g, "SCORE".toCharArray(), xCoordinate * 9 / 2 + 6,
                yCoordinate + screenHeight / 8);
        try {
            for (i = 1; i <= 3; ++i) {
                tempRec = recordStore.getRecord(i);
                record = new String(tempRec);
                starIndex = record.lastIndexOf('*');
                colonIndex = record.lastIndexOf(':');
                String name = record.substring(0, starIndex);
                levelText = record.substring(starIndex + 1, colonIndex);
                scoreText = record.substring(colonIndex + 1);
                if (i == 1) {
                    topLevel = Integer.parseInt(levelText);
                    topScore = Integer.parseInt(scoreText);
                }
                this.drawText(g, name.toCharArray(), xCoordinate, yCoordinate
                        + screenHeight / 4);
                this.drawText(g, levelText.toCharArray(), xCoordinate / 3 * 9
                        + 17, yCoordinate + screenHeight / 4);
                this.drawText(g, scoreText.toCharArray(),
                        xCoordinate * 9 / 2 + 8, yCoordinate + screenHeight / 4);
                yCoordinate += screenHeight / 8 - 3;
            }
            executed = true;
        } catch (Exception ex) {
            // A failure still reports success, so paint does not take its exit branch for this
            // screen.
            executed = true;
        }
        return executed;
    }

    /**
     * Creates the fourteen MIDI players from bundled resources. Any failure clears both sound
     * flags and returns false, which the constructor treats as fatal; players created before the
     * failure stay assigned.
     */
    public boolean loadSounds() {
        boolean executed = false;
        soundAvailable = true;
        try {
            // All tracks use the MIDI MIME type.
            String mimeType = "audio/midi";
            introPlayer = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/Intro.mid"), mimeType);
            levelCompletePlayer = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/LevelComplete.mid"), mimeType);
            gameOverPlayer = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/GameOver.mid"), mimeType);
            gameWinPlayer = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/GameWin.mid"), mimeType);
            ingameTrack11 = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/ingame11.mid"), mimeType);
            ingameTrack12 = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/ingame12.mid"), mimeType);
            ingameTrack13 = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/ingame13.mid"), mimeType);
            ingameTrack21 = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/ingame21.mid"), mimeType);
            ingameTrack22 = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/ingame22.mid"), mimeType);
            ingameTrack23 = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/ingame23.mid"), mimeType);
            ingameTrack31 = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/ingame31.mid"), mimeType);
            ingameTrack32 = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/ingame32.mid"), mimeType);
            ingameTrack33 = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/ingame33.mid"), mimeType);
            levelFailedPlayer = Manager.createPlayer(this.getClass()
                    .getResourceAsStream("/LevelFailed.mid"), mimeType);
            executed = true;
        } catch (Exception ex) {
            soundAvailable = false;
            soundOn = false;
        }
        return executed;
    }

    /**
     * Starts the player for trackIndex unless it is already STARTED, so calling it every frame
     * keeps one track going without restarting it. With soundOn false it starts nothing and still
     * returns true.
     */
    public boolean playTrack(int trackIndex) {
        boolean executed = false;
        if (soundOn) {
            try {
                switch (trackIndex) {
                    case 1: {
                        if (levelCompletePlayer.getState() != Player.STARTED) {
                            levelCompletePlayer.start();
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (gameOverPlayer.getState() != Player.STARTED) {
                            gameOverPlayer.start();
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (gameWinPlayer.getState() != Player.STARTED) {
                            gameWinPlayer.start();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (ingameTrack11.getState() != Player.STARTED) {
                            ingameTrack11.start();
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (ingameTrack12.getState() != Player.STARTED) {
                            ingameTrack12.start();
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (ingameTrack13.getState() != Player.STARTED) {
                            ingameTrack13.start();
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (ingameTrack21.getState() != Player.STARTED) {
                            ingameTrack21.start();
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (ingameTrack22.getState() != Player.STARTED) {
                            ingameTrack22.start();
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (ingameTrack23.getState() != Player.STARTED) {
                            ingameTrack23.start();
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (ingameTrack31.getState() != Player.STARTED) {
                            ingameTrack31.start();
                            break;
                        }
                        break;
                    }
                    case 11: {
                        if (ingameTrack32.getState() != Player.STARTED) {
                            ingameTrack32.start();
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (ingameTrack33.getState() != Player.STARTED) {
                            ingameTrack33.start();
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (levelFailedPlayer.getState() != Player.STARTED) {
                            levelFailedPlayer.start();
                            break;
                        }
                        break;
                    }
                    default: {
                        if (introPlayer.getState() != Player.STARTED) {
                            introPlayer.start();
                        }
                    }
                }
                executed = true;
            } catch (Exception ex) {
                // On any failure, every player is stopped.
                this.stopAllTracks();
            }
        } else {
            executed = true;
        }
        return executed;
    }

    /**
     * Stops the player for trackIndex only if it is STARTED. It checks soundAvailable rather than
     * soundOn, so tracks still stop after sound is switched off in settings; it returns false when
     * sound is unavailable.
     */
    public boolean stopTrack(int trackIndex) {
        boolean executed = false;
        if (soundAvailable) {
            try {
                switch (trackIndex) {
                    case 1: {
                        if (levelCompletePlayer.getState() == Player.STARTED) {
                            levelCompletePlayer.stop();
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (gameOverPlayer.getState() == Player.STARTED) {
                            gameOverPlayer.stop();
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (gameWinPlayer.getState() == Player.STARTED) {
                            gameWinPlayer.stop();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (ingameTrack11.getState() == Player.STARTED) {
                            ingameTrack11.stop();
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (ingameTrack12.getState() == Player.STARTED) {
                            ingameTrack12.stop();
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (ingameTrack13.getState() == Player.STARTED) {
                            ingameTrack13.stop();
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (ingameTrack21.getState() == Player.STARTED) {
                            ingameTrack21.stop();
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (ingameTrack22.getState() == Player.STARTED) {
                            ingameTrack22.stop();
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (ingameTrack23.getState() == Player.STARTED) {
                            ingameTrack23.stop();
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (ingameTrack31.getState() == Player.STARTED) {
                            ingameTrack31.stop();
                            break;
                        }
                        break;
                    }
                    case 11: {
                        if (ingameTrack32.getState() == Player.STARTED) {
                            ingameTrack32.stop();
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (ingameTrack33.getState() == Player.STARTED) {
                            ingameTrack33.stop();
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (levelFailedPlayer.getState() == Player.STARTED) {
                            levelFailedPlayer.stop();
                            break;
                        }
                        break;
                    }
                    default: {
                        if (introPlayer.getState() == Player.STARTED) {
                            introPlayer.stop();
                        }
                    }
                }
                executed = true;
            } catch (Exception ex) {
            }
        }
        return executed;
    }

    /**
     * Stops all fourteen players in order. If any stop throws, every player reference is set to
     * null, and later playTrack and stopTrack calls then fail inside their own try blocks.
     */
    public boolean stopAllTracks() {
        boolean executed = false;
        try {
            introPlayer.stop();
            levelCompletePlayer.stop();
            gameOverPlayer.stop();
            gameWinPlayer.stop();
            ingameTrack11.stop();
            ingameTrack12.stop();
            ingameTrack13.stop();
            ingameTrack21.stop();
            ingameTrack22.stop();
            ingameTrack23.stop();
            ingameTrack31.stop();
            ingameTrack32.stop();
            ingameTrack33.stop();
            levelFailedPlayer.stop();
            executed = true;
        } catch (Exception ex) {
            introPlayer = null;
            levelCompletePlayer = null;
            gameOverPlayer = null;
            gameWinPlayer = null;
            ingameTrack11 = null;
            ingameTrack12 = null;
            ingameTrack13 = null;
            ingameTrack21 = null;
            ingameTrack22 = null;
            ingameTrack23 = null;
            ingameTrack31 = null;
            ingameTrack32 = null;
            ingameTrack33 = null;
            levelFailedPlayer = null;
        }
        return executed;
    }
}
