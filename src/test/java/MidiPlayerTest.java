/*
 * Tests MidiPlayer inside the running host. Setup starts the game and destroys it, so that
 * MidiPlayer's static slots and archive state belong to the tests, then writes a third archive,
 * numbered 2. The tests read that archive's entries out of order, through short reads and as typed
 * values; play, pause, stop, unload and release slots loaded from the game's music archive 1; and
 * check sqrt, computeFade and randomInRange against worked values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** MidiPlayer's archives, music slots and maths, as the game runs them inside MicroEmulator. */
public class MidiPlayerTest {
    /**
     * 4096 bytes: 2048 shorts, low byte first.
     */
    static final byte[] TABLE = new byte[4096];
    /**
     * A little-endian int 0x12345678, then 0xBEEF, the byte 0xC8 and three letters, for the typed
     * reads.
     */
    static final byte[] NUMBERS = {0x78, 0x56, 0x34, 0x12, (byte) 0xEF, (byte) 0xBE, (byte) 0xC8, 'x', 'y', 'z'};
    static byte[] png;

    @BeforeClass
    public static void startAndExitGame() throws Exception {
        Host.start();
        Host.access().destroyApp(true); // releases the game's players: the slots are the tests' own

        // archive 2, in a folder added to the host's MIDlet class path: a table, numbers, a 3x2 PNG
        for (int i = 0; i < 2048; i++) {
            // i = 0 gives -20000 = 0xB1E0, stored as E0 then B1; the top value, 2047 × 31 − 20000
            // = 43457, passes 32767 and reads back as a negative short.
            TABLE[i * 2] = (byte) (i * 31 - 20000);
            TABLE[i * 2 + 1] = (byte) ((i * 31 - 20000) >> 8);
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
        png = image.toByteArray();
        byte[][] entries = {TABLE, NUMBERS, png};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is the entry count, then each entry's end offset counted from the start of
        // the data, where each entry is one type byte plus its bytes: here 4097, 4108, then 4109
        // plus the PNG's length.
        int32(out, entries.length);
        int end = 0;
        for (byte[] e : entries) {
            end += 1 + e.length;
            int32(out, end);
        }
        for (int i = 0; i < entries.length; i++) {
            // The types are 3, 4 and 5, so seekEntry(1) must report 4.
            out.write(i + 3); // entry type
            out.write(entries[i], 0, entries[i].length);
        }
        File dir = Files.createTempDirectory("archives").toFile();
        // Files marked for deletion on exit go in reverse order of marking, so the file is deleted
        // before its folder.
        dir.deleteOnExit();
        File archive = new File(dir, "2");
        archive.deleteOnExit();
        try (FileOutputStream file = new FileOutputStream(archive)) {
            out.writeTo(file);
        }
        ((MIDletClassLoader) Host.loader).addURL(dir.toURI().toURL());
    }

    @Test
    public void readsArchiveEntriesInAnyOrderAndTheirNumbers() throws Exception {
        assertEquals(true, midi("openArchive", 2));
        assertEquals(3, midi("getCount"));
        // Reading entry 1 first makes readEntry skip entry 0's 4097 bytes.
        assertArrayEquals(NUMBERS, readEntry(1)); // skips the 4 KB table
        assertArrayEquals(png, readEntry(2));
        assertArrayEquals(TABLE, readEntry(0)); // backwards: the archive is opened again
        assertArrayEquals(NUMBERS, readEntry(1));
        // Ids past the last entry, and negative ones, give null.
        assertNull(readEntry(3));
        assertNull(readEntry(-1));

        // a stream that gives at most 7 bytes a read, as a device's may
        midi("openArchive", 2);
        // Swaps the private stream for one capped at 7 bytes a read, so readEntry has to keep
        // reading until the entry is whole.
        Host.set("MidiPlayer", "stream", new FilterInputStream((InputStream) Host.get("MidiPlayer", "stream")) {
            @Override public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        });
        assertArrayEquals(NUMBERS, readEntry(1));
        assertArrayEquals(png, readEntry(2));

        midi("seekEntry", 1);
        assertEquals(4, Host.get("MidiPlayer", "type"));
        assertEquals(0x12345678, midi("readInt"));
        assertEquals(0xBEEF, midi("readUnsignedShort"));
        assertEquals(0xC8, midi("readUnsignedByte"));
        byte[] bytes = new byte[4];
        // readBytes fills 3 bytes from offset 1 and returns the count; byte 0 keeps its zero.
        assertEquals(3, midi("readBytes", bytes, 1, 3));
        assertArrayEquals(new byte[] {0, 'x', 'y', 'z'}, bytes);

        Image image = (Image) midi("loadImage", 2);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        midi("closeArchive");

        // Called with the archive closed, for archive 2 and entry 0; the decoded shorts are left
        // in the table field.
        midi("loadWithTable", 2, 0);
        short[] table = (short[]) Host.get("MidiPlayer", "table");
        assertEquals(2048, table.length);
        for (int i = 0; i < 2048; i++) {
            // The cast wraps values above 32767 the same way the stored 16 bits do.
            assertEquals("table " + i, (short) (i * 31 - 20000), table[i]);
        }
    }

    @Test
    public void playsPausesAndResumesASlot() throws Exception {
        loadMusic();
        midi("play", 0, 0, 0);
        Player player = player(0);
        assertEquals(Player.STARTED, player.getState());
        assertEquals("audio/midi", player.getContentType()); // from the entry's type, 2
        assertEquals(-1, ((int[]) Host.get("MidiPlayer", "loopCounts"))[0]); // 0: forever
        assertEquals(true, midi("isPlayingSound", 0, 0));

        midi("pauseSlot", 0);
        assertEquals(true, midi("isPaused", 0));
        // A paused Player is stopped but keeps its resources, hence PREFETCHED rather than CLOSED.
        assertEquals(Player.PREFETCHED, player.getState());
        midi("resumeSlot", 0);
        assertEquals(false, midi("isPaused", 0));
        assertSame(player, player(0));
        assertEquals(Player.STARTED, player.getState());

        // a slot that is not paused starts its sound again
        midi("stopSound", 0);
        assertEquals(Player.PREFETCHED, player.getState());
        assertEquals(false, midi("isPaused", 0));
        midi("resumeSlot", 0);
        assertEquals(Player.STARTED, player(0).getState());
        midi("releaseAll");
    }

    @Test
    public void unloadsAndReleasesSlots() throws Exception {
        loadMusic();
        midi("play", 0, 0, 0);
        Player player = player(0);
        // Unloading drops the slot's bytes and closes and clears its Player.
        midi("unloadSound", 0);
        assertNull(((byte[][]) Host.get("MidiPlayer", "data"))[0]);
        assertNull(player(0));
        assertEquals(Player.CLOSED, player.getState());

        midi("openArchive", 1);
        midi("loadSound", 0);
        midi("ensurePlayer", 0, 1); // only slot 0 is prepared ahead
        assertNull(player(1));
        midi("ensurePlayer", 0, 0);
        player = player(0);
        assertEquals(Player.PREFETCHED, player.getState());
        // Releasing closes and clears the Player and sets the slot's state to 0.
        midi("releaseSlot", 0);
        assertNull(player(0));
        assertEquals(0, ((int[]) Host.get("MidiPlayer", "slotStates"))[0]);
        assertEquals(Player.CLOSED, player.getState());

        midi("play", 0, 0, 0);
        player = player(0);
        // releaseAll closes each Player and drops the players array itself.
        midi("releaseAll");
        assertNull(Host.get("MidiPlayer", "players"));
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void playsNothingWhileDisabled() throws Exception {
        loadMusic();
        // The flag is static and shared by every test, so the finally restores it whatever the
        // test order.
        Host.set("MidiPlayer", "enabled", false);
        try {
            midi("play", 0, 0, 0);
            assertNull(player(0));
        } finally {
            Host.set("MidiPlayer", "enabled", true);
        }
    }

    @Test
    public void computesSqrtFadeAndRandomRange() throws Exception {
        for (int k : new int[] {1, 3, 12, 255, 1000, 65535}) {
            // Floor square root: k² − 1 gives k − 1, and k² + k still gives k, because (k + 1)² =
            // k² + 2k + 1 is larger.
            assertEquals(k, midi("sqrt", (long) k * k));
            assertEquals(k - 1, midi("sqrt", (long) k * k - 1));
            assertEquals(k, midi("sqrt", (long) k * k + k));
        }
        assertEquals(0, midi("sqrt", 0L));

        // rises to the value at half the duration, then falls back
        int[] fade = {0, 20, 40, 60, 80, 100, 80, 60, 40, 20, 0};
        for (int p = 0; p <= 10; p++) {
            // computeFade(p, 100, 10) climbs 20 per step to 100 at p = 5 and falls back to 0 at p
            // = 10.
            assertEquals("fade at " + p, fade[p], midi("computeFade", p, 100, 10));
        }

        // The seed makes the 1000 draws repeatable.
        Host.set("MidiPlayer", "random", new Random(7));
        boolean[] seen = new boolean[10];
        for (int i = 0; i < 1000; i++) {
            int r = (Integer) midi("randomInRange", -5, 5);
            // The range is half open: -5 can come up, 5 never does, and all ten values from -5 to
            // 4 appear.
            assertTrue("random " + r, r >= -5 && r < 5);
            seen[r + 5] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, true, true, true, true}, seen);
        // Equal bounds give the bound itself.
        assertEquals(9, midi("randomInRange", 9, 9));
    }

    /** The game's music archive: initSlots for its entries, entry 0 loaded. */
    private static void loadMusic() throws Exception {
        // Set first, because play creates no Player while enabled is false.
        Host.set("MidiPlayer", "enabled", true);
        midi("openArchive", 1);
        midi("initSlots", midi("getCount"));
        midi("loadSound", 0);
        midi("closeArchive");
    }

    private static Object midi(String method, Object... args) throws Exception {
        return Host.call("MidiPlayer", method, args);
    }

    private static byte[] readEntry(int id) throws Exception {
        return (byte[]) midi("readEntry", id);
    }

    private static Player player(int slot) throws Exception {
        return ((Player[]) Host.get("MidiPlayer", "players"))[slot];
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        // Low byte first: 4097 is written as 01 10 00 00.
        for (int i = 0; i < 32; i += 8) out.write(v >> i & 255);
    }
}
