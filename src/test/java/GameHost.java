import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.ExtendedRecordListener;

/** Runs the Game MIDlet in MicroEmulator's headless host and drives its GameScreen as the host does. */
class GameHost {
    static GameScreen screen;
    static Display display;
    /** The screen states GameScreen went through from its start to the main menu. */
    static Vector startStates = new Vector();
    /** Shown instead of the game, so that the game's own thread paints nothing while a test drives it. */
    static Displayable blank;
    private static Graphics g;
    /** Opens of the record store that no close has matched yet, as the host reports them. */
    static int unclosed;

    static void start() throws Exception {
        // The system class loader gives the game and the test one GameScreen class, so the cast
        // and the reflective field access work.
        Headless.main(new String[] {"--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", "Game"});
        MIDletBridge.getRecordStoreManager().setRecordListener(new ExtendedRecordListener() {
            public void recordEvent(int type, long time, RecordStore store, int recordId) {
            }

            public void recordAdded(RecordStore store, int recordId) {
            }

            public void recordChanged(RecordStore store, int recordId) {
            }

            public void recordDeleted(RecordStore store, int recordId) {
            }

            public void recordStoreEvent(int type, long time, String name) {
                // An open adds one and a close takes one away; other events leave the count.
                unclosed += type == RECORDSTORE_OPEN ? 1 : type == RECORDSTORE_CLOSE ? -1 : 0;
            }
        });
        // Polls every 20 ms for up to 30 s until state 2, the main menu. A state shorter than a
        // poll can be missed in startStates.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (screen == null && MIDletBridge.getCurrentMIDlet() instanceof Game) {
                display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
                if (display.getCurrent() instanceof GameScreen) {
                    screen = (GameScreen) display.getCurrent();
                }
            }
            if (screen != null) {
                Object state = get("screenState");
                if (!startStates.contains(state)) {
                    startStates.addElement(state);
                }
                if (state.equals(Integer.valueOf(2))) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        // With a blank form shown, the game's own thread paints nothing. Tests paint frames
        // themselves into a 240x320 image, the device's screen size.
        blank = new Form("");
        g = Image.createImage(240, 320).getGraphics();
        show(blank);
    }

    static void show(Displayable displayable) throws InterruptedException {
        display.setCurrent(displayable);
        becomes(displayable);
    }

    /** Whether the host shows the displayable within a second. */
    static boolean becomes(Displayable displayable) throws InterruptedException {
        // 100 polls of 10 ms make the one-second limit.
        for (int i = 0; i < 100 && display.getCurrent() != displayable; i++) {
            Thread.sleep(10);
        }
        return display.getCurrent() == displayable;
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Reads private fields by name, so names must match GameScreen's declared fields; get and
        // set wrap any failure in IllegalArgumentException naming the field.
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) {
        try {
            return field(name).get(screen);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(screen, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static int intOf(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void key(int code) {
        screen.keyPressed(code);
    }

    /**
     * Paints back to back, with no FRAME_DELAY wait between frames.
     */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.paint(g);
        }
    }

    /** The key of the lit arrow's lane: up, left, right, down. */
    static int laneKey() {
        int[] keys = {-1, -3, -4, -2};
        // Types from 11 repeat lanes in fours: 11 up, 12 left, 13 right, 14 down, 15 up again.
        return keys[(intOf("highlightType") - 11) % 4];
    }

    /** Paints frames until the lit arrow is open to a hit (two frames after it lights), or the level ends. */
    static boolean untilLit() {
        int lit = 0;
        // At most 2000 frames, and only while state is 8, the level in play.
        for (int i = 0; i < 2000 && intOf("screenState") == 8; i++) {
            frames(1);
            // Counts frames in a row where the arrow is lit and not yet hit. The third such frame
            // is the second after it lit.
            lit = flag("highlightActive") && !flag("hitRecorded") ? lit + 1 : 0;
            if (lit == 3) {
                return true;
            }
        }
        return false;
    }

    /** Plays the level to its end, hitting lit arrows while fewer than hitLimit have been hit. */
    static void playLevel(int hitLimit) {
        while (untilLit()) {
            if (intOf("hitCount") < hitLimit) {
                key(laneKey());
            }
        }
    }

    // The host's record store is one object for all who open it, and is closed by one close:
    // the test leaves it open, so as not to close it under the game.

    /** Sets the high-score table (records 1-3) and the saved game (record 4). */
    static void records(String[] records) throws Exception {
        RecordStore store = RecordStore.openRecordStore(Constants.RECORD_STORE_NAME, true);
        // Overwrites records by id or appends them, so ids 1..n follow the array; records past its
        // length stay.
        for (int i = 0; i < records.length; i++) {
            byte[] data = records[i].getBytes();
            if (i < store.getNumRecords()) {
                store.setRecord(i + 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        }
    }

    static String record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(Constants.RECORD_STORE_NAME, true);
        return new String(store.getRecord(id));
    }
}
