import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu ends the MIDlet; in a JVM of its own, as nothing runs after it. */
public class ExitTest extends GameHost {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        // Index 7 is the menu's Exit entry; -6, the left soft key, selects it.
        start();
        set("menuIndex", 7);
        key(-6);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Game);
    }
}
