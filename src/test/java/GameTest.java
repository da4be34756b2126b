/*
 * Plays the Game MIDlet end to end in the headless host, one scenario per test, driving GameScreen
 * through GameHost's reflection, key presses and painted frames. Startup runs once for the class,
 * so all tests share one screen and one record store, and each test begins again from the main
 * menu with the table and saved game reset. Keys -1 to -4 are the arrows, -6 and -7 the soft keys,
 * -5 the key the messages call fire, and 50, 53 and 56 the number keys 2, 5 and 8. Screen states
 * are checked as numbers: 2 is the main menu, 8 play, 9 pause, 10 end of level and 11 the end of
 * the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's jobs, played through the Game MIDlet in MicroEmulator's headless host. */
public class GameTest extends GameHost {
    /**
     * Three placeholder table entries, each name*level:score, then the saved game as
     * level*score#lives; with this record 4, loading finds no game to load.
     */
    private static final String[] NOTHING_SAVED = {"Player*0:0", "Player*0:0", "Player*0:0", "1*1000#5"};

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /**
     * Shows the blank displayable first so that the game thread paints nothing while fields are
     * set, then restores records and menu state, since the shared screen keeps whatever the
     * previous test left.
     */
    @Before
    public void atTheMainMenu() throws Exception {
        show(blank);
        records(NOTHING_SAVED);
        set("screenState", 2);
        set("paused", false);
        set("menuIndex", 1);
        set("soundOn", true);
    }

    /**
     * Menu entry 1 is the new game, chosen with key 5, which puts the screen in play state 8.
     */
    private static void newGame() {
        set("menuIndex", 1);
        key(53);
    }

    /**
     * Reads a Player field of the screen by name and tells whether MMAPI reports it as started.
     */
    private static boolean started(String player) {
        return ((Player) get(player)).getState() == Player.STARTED;
    }

    /**
     * getRGB over a 1x1 region copies that one ARGB pixel into the array.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void startShowsTheLogoThenTheTitleThenTheMainMenu() {
        // start() records each distinct state until the menu appears, so this proves logo (0),
        // title (1) and menu (2) came in that order; the size is the large device's full screen.
        assertEquals("[0, 1, 2]", startStates.toString());
        assertEquals(240, screen.getWidth());
        assertEquals(320, screen.getHeight());
    }

    @Test
    public void mainMenuMovesWrapsAndSelects() {
        // Down moves entry 1 to 2; key 2 then up moves back to 1 and wraps to 7, and key 8 wraps 7
        // back to 1.
        key(-2);
        assertEquals(2, intOf("menuIndex"));
        key(50);
        key(-1);
        assertEquals(7, intOf("menuIndex"));
        key(56);
        assertEquals(1, intOf("menuIndex"));
        // From entry 3 fire opens settings (3); back at the menu, two downs reach entry 5 and key
        // 5 opens help (4); one more down and the left soft key open about (5).
        key(56);
        key(-2);
        key(-5);
        assertEquals(3, intOf("screenState"));
        key(-7);
        key(-2);
        key(-2);
        key(53);
        assertEquals(4, intOf("screenState"));
        key(-7);
        key(-2);
        key(-6);
        assertEquals(5, intOf("screenState"));
        key(-7);
        // unclosed counts opens minus closes, so an equal count after opening the table at entry 4
        // and leaving it means each open was matched by a close.
        int before = unclosed;
        set("menuIndex", 4);
        key(-5);
        key(-7);
        assertEquals("fire opens the table once, leaving closes it", before, unclosed);
    }

    @Test
    public void aLitArrowHitWithItsKeyScores100AndMovesTheDancer() {
        newGame();
        assertEquals(8, intOf("screenState"));
        // untilLit returns once the lit arrow can be hit, and its lane key then scores 100 for the
        // first hit.
        assertTrue(untilLit());
        int laneKey = laneKey();
        key(laneKey);
        assertEquals(100L, get("score"));
        assertEquals(1, intOf("hitCount"));
        assertTrue(flag("showHitEffect"));
        // Indexed by the negated key: up (-1) gives animation set 1, down (-2) 4, left (-3) 2 and
        // right (-4) 3.
        int[] dance = {0, 1, 4, 2, 3};
        assertEquals(dance[-laneKey], intOf("animSet"));
        // One frame draws the HUD into backBuffer; a pixel inside the score's third digit and one
        // inside the lives figure must match the font image's top-left pixel.
        frames(1);
        Image hud = (Image) get("backBuffer");
        int font = pixel((Image) get("fontImage"), 0, 0);
        assertEquals("third digit of the score", font, pixel(hud, 74 + 18 + 4, 320 - 47 + 5));
        assertEquals("lives", font, pixel(hud, 225 + 4, 320 - 47 + 5));
    }

    @Test
    public void everyFifthHitInARowAddsTheStreakCubedAndEveryTenthSendsABlueArrow() {
        newGame();
        // Ten hits in a row: the fifth adds 5 cubed, 125, to 500, and the tenth adds 10 cubed,
        // 1000, giving 1000 + 125 + 1000.
        for (int hit = 1; hit <= 10; hit++) {
            assertTrue(untilLit());
            key(laneKey());
            if (hit == 5) {
                assertEquals(500L + 125, get("score"));
                assertEquals(125, intOf("bonusScore"));
                assertTrue(flag("showScorePopup"));
            }
        }
        assertEquals(1000L + 125 + 1000, get("score"));
        assertTrue(flag("showBonus"));
        // Hits on until highlightType reaches 15, which the message calls a blue arrow; laneKey
        // still maps it to a lane through the modulo, 15 giving up.
        while (untilLit() && intOf("highlightType") < 15) {
            key(laneKey());
        }
        assertTrue("a blue arrow lights", intOf("highlightType") >= 15);
        // The blue hit is worth 1000 plus the cube bonus when it makes the streak a multiple of
        // five, e.g. a streak of 14 becoming 15 adds 3375.
        long before = ((Long) get("score")).longValue();
        int streak = intOf("streak") + 1;
        key(laneKey());
        long streakBonus = streak % 5 == 0 ? streak * streak * streak : 0;
        assertEquals("level 1's combo bonus", before + 1000 + streakBonus, get("score"));
    }

    @Test
    public void fifteenMissesLoseALifeAndNoLivesLeftIsGameOver() {
        newGame();
        // With no arrow lit, each arrow key is a miss counting missCount down from 15; the
        // fifteenth reaches 0, and the next frames take a life and refill it to 15.
        for (int miss = 0; miss < 15; miss++) {
            key(-3);
        }
        assertEquals(0, intOf("missCount"));
        frames(10);
        assertEquals((byte) 4, get("lives"));
        assertEquals(15, intOf("missCount"));
        set("lives", (byte) 1);
        for (int miss = 0; miss < 15; miss++) {
            key(-4);
        }
        frames(10);
        assertEquals(11, intOf("screenState"));
        assertFalse(flag("endGameReached"));
        assertTrue(started("gameOverPlayer"));
    }

    @Test
    public void aLevelEndsPassedAtItsRequiredPerformanceAndFailedBelowIt() {
        newGame();
        set("arrowsSpawned", 100);
        set("hitCount", 55);
        frames(20);
        assertEquals("END OF LEVEL", 10, intOf("screenState"));
        assertTrue(flag("levelPassed"));
        assertTrue(started("levelCompletePlayer"));

        set("screenState", 2);
        newGame();
        set("arrowsSpawned", 100);
        set("hitCount", 54);
        frames(20);
        assertEquals("level failed", 12, intOf("screenState"));
        assertEquals((byte) 4, get("lives"));
        assertTrue(started("levelFailedPlayer"));
        key(-7);
        assertEquals("retry", 8, intOf("screenState"));
        assertEquals((byte) 1, get("currentLevel"));
        assertEquals(0, intOf("arrowsSpawned"));
        set("screenState", 12);
        key(-6);
        assertEquals("menu", 2, intOf("screenState"));
    }

    @Test
    public void sixLevelsPlayedThroughEndInTheGameWonScreen() {
        // Arrows per level and hits required, levels 1 to 6; hitting every lit arrow passes each
        // level, and the right soft key moves from one level's end to the next.
        int[] arrows = {100, 150, 150, 200, 200, 250};
        int[] required = {55, 60, 65, 70, 75, 80};
        newGame();
        for (int level = 1; level <= 6; level++) {
            assertEquals((byte) level, get("currentLevel"));
            // Integer.MAX_VALUE as hitLimit leaves no lit arrow unhit.
            playLevel(Integer.MAX_VALUE);
            assertEquals(arrows[level - 1], intOf("arrowsSpawned"));
            assertEquals(required[level - 1], intOf("requiredPerformance"));
            if (level < 6) {
                assertEquals("END OF LEVEL " + level, 10, intOf("screenState"));
                key(-7);
            }
        }
        // After level 6 the end state 11 has endGameReached set and plays the win music.
        assertEquals(11, intOf("screenState"));
        assertTrue(flag("endGameReached"));
        assertTrue(started("gameWinPlayer"));
    }

    @Test
    public void endOfLevelSavesTheNextLevelAndLoadGameResumesThere() throws Exception {
        set("currentLevel", (byte) 3);
        set("score", 4321L);
        set("lives", (byte) 2);
        set("screenState", 10);
        set("levelPassed", true);
        // At a passed end of level the left soft key saves the next level, 3 + 1 = 4, with score
        // and lives into record 4 as 4*4321#2, closing the store again.
        int before = unclosed;
        key(-6);
        assertEquals("saving closes the store", before, unclosed);
        assertEquals("4*4321#2", record(4));

        set("currentLevel", (byte) 1);
        set("score", 0L);
        set("lives", (byte) 5);
        set("screenState", 2);
        set("menuIndex", 2);
        // Starts the intro so the test can see loading stop it; entry 2 with key 5 loads record 4.
        screen.playTrack(0);
        key(53);
        assertEquals(8, intOf("screenState"));
        assertFalse("the intro stops", started("introPlayer"));
        assertEquals((byte) 4, get("currentLevel"));
        assertEquals(4321L, get("score"));
        assertEquals((byte) 2, get("lives"));

        // With record 4 back at 1*1000#5, loading shows state 7, which the right soft key leaves
        // for the menu.
        records(NOTHING_SAVED);
        set("screenState", 2);
        key(53);
        assertEquals("NO GAME AVAILABLE TO LOAD", 7, intOf("screenState"));
        key(-7);
        assertEquals(2, intOf("screenState"));
    }

    @Test
    public void aWinningScoreAsksForANameAndLandsInTheTableByLevelThenScore() throws Exception {
        // Sorted by level first: A at level 3 stays on top, a level 2 score of 1000 goes above B's
        // 900 at the same level, and C drops off.
        records(new String[] {"A*3:500", "B*2:900", "C*1:100", "1*1000#5"});
        set("currentLevel", (byte) 2);
        set("score", 1000L);
        set("endGameReached", false);
        set("screenState", 11);
        // In state 11 without a win the right soft key checks the score and shows the name
        // TextBox; the test then fires its OK command as the host would.
        key(-7);
        TextBox nameBox = (TextBox) get("nameBox");
        assertTrue(becomes(nameBox));
        nameBox.setString("ANNA");
        screen.commandAction((Command) get("nameCommand"), nameBox);
        // Once the screen is back the test hides it again, so only the test paints.
        assertTrue(becomes(screen));
        show(blank);
        assertEquals(6, intOf("screenState"));
        assertEquals("A*3:500", record(1));
        assertEquals("ANNA*2:1000", record(2));
        assertEquals("B*2:900", record(3));

        set("screenState", 2);
        set("menuIndex", 4);
        // Entry 4 with key 5 opens the table; one frame reads its top entry, level 3 with 500.
        key(53);
        frames(1);
        assertEquals(6, intOf("screenState"));
        assertEquals(3, intOf("topLevel"));
        assertEquals(500L, get("topScore"));
        int before = unclosed;
        // The left soft key resets every entry to Player*0:0 with the store the table already
        // opened.
        key(-6);
        assertEquals("the reset opens no second time", before, unclosed);
        assertEquals("Player*0:0", record(1));
        key(-7);
        assertEquals(2, intOf("screenState"));
    }

    @Test
    public void settingsToggleSoundHelpTurnsPagesAboutShowsTheStudio() {
        set("screenState", 3);
        // The intro is started and the level-failed track stopped before sound goes off, so each
        // track's later state comes from calls made with sound off.
        screen.stopTrack(13);
        screen.playTrack(0);
        key(-1);
        assertFalse(flag("soundOn"));
        // With sound off playTrack starts nothing, while stopTrack still stops a track that was
        // playing.
        screen.playTrack(13);
        assertFalse(started("levelFailedPlayer"));
        screen.stopTrack(0);
        assertFalse("a track playing when sound went off stops", started("introPlayer"));
        key(56);
        assertTrue(flag("soundOn"));
        key(-7);
        assertEquals(2, intOf("screenState"));

        set("screenState", 4);
        set("helpPage", 1);
        // Down and key 8 turn to the next help page, up and key 2 to the previous, and paging
        // stops at pages 1 and 3, as the repeated keys show.
        int[] keys = {-2, 56, -2, -1, 50, -1};
        int[] pages = {2, 3, 3, 2, 1, 1};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            frames(1);
            assertEquals(pages[i], intOf("helpPage"));
        }
        key(-7);
        assertEquals(2, intOf("screenState"));

        set("screenState", 5);
        frames(1);
        assertEquals("BRIGHTSTEP STUDIO IS A ", ((String[]) get("lines"))[0]);
        key(-7);
        assertEquals(2, intOf("screenState"));
    }

    @Test
    public void pauseByRightSoftOrByTheHostHidingTheScreenAndContinue() throws Exception {
        newGame();
        assertTrue(untilLit());
        int spawned = intOf("arrowsSpawned");
        // The right soft key pauses into state 9 at menu entry 0; 40 frames spawn no arrows until
        // key 5 continues.
        key(-7);
        assertEquals(9, intOf("screenState"));
        assertEquals(0, intOf("menuIndex"));
        frames(40);
        assertEquals(spawned, intOf("arrowsSpawned"));
        key(53);
        assertEquals("Continue", 8, intOf("screenState"));
        frames(40);
        assertTrue(intOf("arrowsSpawned") > spawned);

        // Showing the screen and then hiding it also leaves it paused in state 9.
        show(screen);
        show(blank);
        assertEquals(9, intOf("screenState"));
        int before = unclosed;
        set("menuIndex", 4);
        key(-5);
        key(-7);
        assertEquals("fire opens the table once, leaving closes it", before, unclosed);
    }

    @Test
    public void musicPlayersLoadFromTheMidiFilesAndStart() {
        // loadSounds builds the players from the MIDI files; the first frame of play starts level
        // 1's first in-game track.
        assertTrue(screen.loadSounds());
        screen.playTrack(0);
        assertTrue(started("introPlayer"));
        newGame();
        assertFalse(started("introPlayer"));
        frames(1);
        assertTrue(started("ingameTrack11"));
        set("currentLevel", (byte) 3);
        set("arrowsSpawned", 70);
        // At 70 spawned arrows level 3 plays ingameTrack33, and at 100 that track has stopped.
        frames(1);
        assertTrue(started("ingameTrack33"));
        set("arrowsSpawned", 100);
        frames(1);
        assertFalse("level 3's fourth part stops its third track", started("ingameTrack33"));
    }

    @Test
    public void aWrongKeyOrAnArrowLetPassIsAMissThatBreaksTheStreakAndABlueOneCosts100() {
        newGame();
        assertTrue(untilLit());
        key(laneKey());
        assertTrue(untilLit());
        // Another lane's key while an arrow is lit is a miss: streak back to 0, missCount from 15
        // to 14, score kept at the first hit's 100.
        key(laneKey() == -1 ? -2 : -1);
        assertEquals(0, intOf("streak"));
        assertEquals(14, intOf("missCount"));
        assertEquals(100L, get("score"));

        set("specialArrowPending", true);
        while (untilLit() && intOf("highlightType") < 15) {
            key(laneKey());
        }
        long before = ((Long) get("score")).longValue();
        // Painting until the blue arrow goes out lets it pass unhit, costing 100 points and one
        // more miss, 14 to 13.
        while (flag("highlightActive")) {
            frames(1);
        }
        assertEquals(before - 100, get("score"));
        assertEquals(13, intOf("missCount"));
        assertEquals(0, intOf("streak"));
    }

    @Test
    public void aBlankNameIsPlayerSeparatorsInANameKeepTheTableAndAScoreThatBeatsNoEntryAsksForNoName()
            throws Exception {
        set("currentLevel", (byte) 1);
        set("score", 700L);
        // openHighScores loads the table that updateHighScores writes to; a name of spaces is
        // stored as Player.
        screen.openHighScores();
        screen.updateHighScores("  ");
        assertEquals("Player*1:700", record(1));

        set("score", 800L);
        screen.openHighScores();
        // The name A*:B keeps its separators in the record, A*:B*1:800, and the table still reads
        // back with top score 800.
        screen.updateHighScores("A*:B");
        screen.openHighScores();
        set("screenState", 6);
        frames(1);
        assertEquals(800L, get("topScore"));
        set("score", 900L);
        assertTrue(screen.isHighScore());
        screen.updateHighScores("C");
        assertEquals("C*1:900", record(1));
        assertEquals("A*:B*1:800", record(2));

        // A table of level 6 entries beats a level 1 score of 700, so the right soft key in state
        // 11 goes straight to the menu without the name box, closing the store it opened for the
        // check.
        records(new String[] {"A*6:900", "B*6:800", "C*6:700", "1*1000#5"});
        set("score", 700L);
        set("endGameReached", false);
        set("screenState", 11);
        int before = unclosed;
        key(-7);
        assertEquals(2, intOf("screenState"));
        assertNotSame(get("nameBox"), display.getCurrent());
        assertEquals("the check closes the store", before, unclosed);
    }

    @Test
    public void wrapTextBreaksAtAStarAndWrapsWordsAtTheScreenWidth() {
        // A star ends the line without being kept, and the text after it starts the next line.
        String[] lines = screen.wrapText("AB *CD ", 0, 0);
        assertEquals("AB ", lines[0]);
        assertEquals("CD ", lines[1]);
        // Three ten-letter words fit one line at the screen width; the fourth wraps to the next.
        lines = screen.wrapText("ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ", 0, 0);
        assertEquals("ABCDEFGHI ABCDEFGHI ABCDEFGHI ", lines[0]);
        assertEquals("ABCDEFGHI ", lines[1]);
    }
}
