/*
 * MIDlet lifecycle entry point that builds and initializes the Game canvas once, resumes it on
 * every start, and forwards pause and destroy to Game's static handlers.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCOWB extends MIDlet {

    public static GloftCOWB instance;
    public static Game canvas;

    public GloftCOWB() {

        instance = this;
    }

    public final void startApp() {
        // startApp also runs after each pause, so init happens only on the first start.
        if (canvas == null) {
            canvas = new Game(this, Display.getDisplay(this));
            canvas.init();
        }
        canvas.resume();
    }

    public final void pauseApp() {
        Game.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            Game.destroy();
        }
    }
}
