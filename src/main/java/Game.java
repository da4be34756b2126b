/*
 * Boots the game: the first startApp takes the MIDlet's Display and builds one GameScreen, which
 * later starts reuse and show again. exit() ends the MIDlet through destroyApp, then
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    public Display display = null;
    private GameScreen gameScreen = null;

    @Override
    protected void startApp() {
        if (gameScreen == null) {
            display = Display.getDisplay(this);
            gameScreen = new GameScreen(this);
        }
        display.setCurrent(gameScreen);
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
