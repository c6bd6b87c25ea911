/*
 * Platform lifecycle entry point: the first start shows a new game canvas and runs it on its own
 * thread; pause, resume and destroy are forwarded to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRKRT extends MIDlet {
    static GloftRKRT instance;
    static GameCanvas canvas = null;
    static Display display = null;

    public GloftRKRT() {
        instance = this;
    }

    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (canvas == null) {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            // A later start, as after pauseApp, reuses the running canvas instead of creating
            // another thread.
            display.setCurrent(canvas);
            canvas.resume();
        }
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.quit();
        }
        notifyDestroyed();
    }
}
