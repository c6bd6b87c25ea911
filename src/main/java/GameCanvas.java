/*
 * Loads a font, a sprite, a label and music on the thread that calls run(), then every 50 ms
 * advances animation 0 of the sprite and paints synchronously until quit() clears running. All
 * state is static, so paint, pause, resume and quit work on the same fields the loop reads, and
 * tests read them by reflection.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static byte[] buttonLabel = null; // the label's text, drawn in the bitmap font
    static int outPos = 0;            // bytes of buttonLabel in use
    static SpriteSheet font = null;
    static SpriteSheet sprite = null;
    static boolean running = true;
    static boolean paused = false;
    static int animFrame = 0;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        try {
            load();
            int ticks = 0;
            while (running) {
                if (!paused) {
                    // A frame stays up for as many ticks as getAnimFrameTime gives: with a time of
                    // 5 it advances on the fifth 50 ms tick, roughly every 250 ms; the modulo then
                    // wraps the last frame back to 0.
                    if (++ticks >= sprite.getAnimFrameTime(0, animFrame)) {
                        ticks = 0;
                        animFrame = (animFrame + 1) % sprite.getAnimLength(0);
                    }
                    repaint();
                    // serviceRepaints blocks until paint has run, and animFrame changes only on
                    // this thread, so it never changes mid-paint.
                    serviceRepaints();
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void load() throws Exception {
        SpriteSheet.pixelBuffer = new int[255 * 256]; // the largest frame, and a scratch row
        MidiPlayer.random = new Random();
        MidiPlayer.enabled = true;

        // archive 0: font sprite, its charMap, the sprite, the label
        MidiPlayer.openArchive(0);
        font = new SpriteSheet();
        font.load(MidiPlayer.readEntry(0), 0);
        font.charMap = MidiPlayer.readEntry(1);
        font.prepare(0, true); // one packed image: drawn with drawRegion
        sprite = new SpriteSheet();
        sprite.load(MidiPlayer.readEntry(2), 0);
        sprite.prepare(0, false); // an image a frame: drawn with drawImage
        buttonLabel = MidiPlayer.readEntry(3); // paint draws once it is there
        // Per the SpriteSheet test, layoutText draws only outPos bytes of this array, so the whole
        // label shows.
        outPos = buttonLabel.length;
        MidiPlayer.closeArchive();

        // archive 1: the music, looped forever
        MidiPlayer.openArchive(1);
        // One slot per entry, each loaded while the archive is open; play starts slot 0 only after
        // the archive is closed.
        MidiPlayer.initSlots(MidiPlayer.getCount());
        for (int i = 0; i < MidiPlayer.getCount(); i++) {
            MidiPlayer.loadSound(i);
        }
        MidiPlayer.closeArchive();
        MidiPlayer.play(0, 0, 0);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // buttonLabel is set only after font and sprite are prepared, so a non-null label means
        // both are usable.
        if (buttonLabel == null) return; // still loading
        sprite.drawAnimFrame(g, 0, animFrame, getWidth() / 2, getHeight() / 2, 0, 0, 0);
        // Anchored bottom-centre, 8 px above the edge, wrapped at the screen width.
        font.drawText(g, buttonLabel, getWidth() / 2, getHeight() - 8, Graphics.HCENTER | Graphics.BOTTOM, getWidth());
    }

    void pause() {
        // The flag is set first, so the loop stops ticking and painting even if pausing the music
        // throws.
        paused = true;
        try {
            MidiPlayer.pauseSlot(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void resume() {
        paused = false;
        try {
            MidiPlayer.resumeSlot(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void quit() {
        // The loop sees this after its current sleep; releaseAll closes the players and leaves the
        // players array null.
        running = false;
        try {
            MidiPlayer.releaseAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
    }
}
