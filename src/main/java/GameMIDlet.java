/*
 * Creates the game canvas when constructed, shows it and starts the game, leaving startApp and
 * pauseApp empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

    private PhoenixGameCanvas canvas;

    public GameMIDlet() {
        System.gc();
        canvas = new PhoenixGameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGame();
    }

    public void pauseApp() { }
    public void startApp() { }

    /**
     * Stops the game and clears the display, then destroyApp stops it again and notifies the
     * platform.
     */
    public void exit() {
        canvas.stopGame();
        Display.getDisplay(this).setCurrent(null);
        destroyApp(true);
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopGame();
        notifyDestroyed();
    }
}
