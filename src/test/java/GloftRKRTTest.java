/*
 * Checks the game as MicroEmulator runs it, with one game for the whole class: NAME_ASCENDING
 * keeps step1 to step3 in order, and each step starts from the state the one before left. The
 * steps read the game's static fields through Host, paint the canvas into an offscreen image to
 * count coloured pixels, and poll animFrame to see whether the loop is ticking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet's life cycle as MicroEmulator drives it: start, pause and resume, exit, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftRKRTTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
    }

    @Test
    public void step1StartShowsAnimatedSpriteAndLabelAndLoopsMusic() throws Exception {
        Canvas canvas = (Canvas) Host.get("GloftRKRT", "canvas");
        assertSame(canvas, Display.getDisplay(Host.midlet).getCurrent());

        Player player = player();
        assertEquals(Player.STARTED, player.getState());
        assertEquals("audio/midi", player.getContentType());
        // play's loop count 0 is kept as -1, which a Player takes as looping without end.
        assertEquals(-1, ((int[]) Host.get("MidiPlayer", "loopCounts"))[0]);

        // the red ball above the middle, the yellow label along the bottom
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Image screen = Image.createImage(w, h);
        // paint is called on an image's Graphics, so the pixels come from paint alone.
        Host.call(canvas, "paint", screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        int red = 0;
        int yellow = 0;
        for (int i = 0; i < rgb.length; i++) {
            // i < w*h/2 keeps the top half of the rows: on a 240×320 canvas, rows 0 to 159.
            // 0xF80000 is full red widened from 5 bits.
            if ((rgb[i] & 0xFFFFFF) == 0xF80000 && i < w * h / 2) red++;
            // i > w*(h-24) keeps the last 24 rows, where the label, drawn 8 px above the bottom,
            // falls.
            if ((rgb[i] & 0xFFFFFF) == 0xF8F800 && i > w * (h - 24)) yellow++;
        }
        assertTrue("sprite pixels: " + red, red > 100);
        assertTrue("label pixels: " + yellow, yellow > 100);

        assertTrue("the animation advances", animationAdvances());
    }

    @Test
    public void step2PauseStopsMusicAndAnimationAndResumeGoesOn() throws Exception {
        Player player = player();
        Host.access().pauseApp();
        assertTrue((Boolean) Host.call("MidiPlayer", "isPaused", 0));
        assertEquals(Player.PREFETCHED, player.getState());
        // Paused, the loop skips its ticks, so animFrame stays put for the whole half second.
        assertFalse("the animation stands still", animationAdvances());

        Host.access().startApp();
        assertFalse((Boolean) Host.call("MidiPlayer", "isPaused", 0));
        // Resuming restarts the same Player instead of building a new one.
        assertSame(player, player());
        assertEquals(Player.STARTED, player.getState());
        assertTrue("the animation goes on", animationAdvances());
    }

    @Test
    public void step3ExitEndsLoopAndReleasesPlayers() throws Exception {
        Player player = player();
        Host.access().destroyApp(true);
        assertNull(Host.get("MidiPlayer", "players"));
        assertEquals(Player.CLOSED, player.getState());
        // Passes only if no thread still has a GameCanvas method on its stack, that is, once run()
        // has returned.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                assertNotEquals("the game loop ended", "GameCanvas", e.getClassName());
            }
        }
        // the host's own destroyApp cleans up either way; only notifyDestroyed() marks the MIDlet destroyed
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("the MIDlet said it is destroyed", destroyed.getBoolean(Host.midlet));
    }

    private static Player player() throws Exception {
        return ((Player[]) Host.get("MidiPlayer", "players"))[0];
    }

    /** Whether the sprite's animation frame changes within half a second. */
    private static boolean animationAdvances() throws Exception {
        // Fields come back boxed, so equals compares the frame values; 20 polls of 25 ms make up
        // the half second.
        Object frame = Host.get("GameCanvas", "animFrame");
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            if (!frame.equals(Host.get("GameCanvas", "animFrame"))) return true;
        }
        return false;
    }
}
