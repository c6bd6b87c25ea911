/*
 * Tests SpriteSheet on data that sprite() builds in the layout load reads. The tests cover palette
 * decoding, the same frame drawn alike from per-frame images, a packed image and raw pixels under
 * each flip, animation times and boxes, and text layout in the game's own font. The game is
 * started once so that the static pixel buffer exists, then destroyed so its loop stops drawing.
 * Sheets are then created and called through Host, and layout results are read from SpriteSheet's
 * static glyph and text fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteSheet as the game loads and draws it, inside MicroEmulator. */
public class SpriteSheetTest {
    static final int[] OPAQUE = {0xFC00, 0x83E0, 0x801F, 0xFFE0, 0xFC1F, 0x83FF}; // ARGB1555, bit 15 set
    /**
     * Each 5-bit channel of OPAQUE is shifted left by 3: 0x83E0 has green 31, which gives
     * 0x00F800.
     */
    static final int[] OPAQUE_RGB = {0xF80000, 0x00F800, 0x0000F8, 0xF8F800, 0xF800F8, 0x00F8F8};

    @BeforeClass
    public static void startAndExitGame() throws Exception {
        Host.start(); // sets SpriteSheet.pixelBuffer, as the game's start does
        Host.access().destroyApp(true); // its loop no longer draws
    }

    @Test
    public void decodesEachPixelFormatThroughThePalette() throws Exception {
        int[] palette = {0x0000, 0xFC00, 0x83E0, 0x801F}; // the first colour lacks bit 15
        // Colour 0 lacks bit 15 and decodes to a fully transparent 0; the others get alpha FF.
        int[] argb = {0x00000000, 0xFFF80000, 0xFF00F800, 0xFF0000F8};
        // Each case holds a format code, one row of pixel bytes and the palette indices expected,
        // and the row is as wide as that list. Traced: 3,2,1,0 is one byte per pixel; 0x12 0x30
        // gives 1,2,3,0, two per byte, high nibble first; 0x1B = 00 01 10 11 gives 0,1,2,3; 0xA1 =
        // 10100001 gives one bit per pixel, highest first.
        Object[][] cases = {
            {10225, new byte[] {(byte) 0x83, 2, 1, 0}, new int[] {2, 2, 2, 1, 0}}, // a run of 3, then two single pixels
            {22018, new byte[] {3, 2, 1, 0}, new int[] {3, 2, 1, 0}},
            {5632, new byte[] {0x12, 0x30}, new int[] {1, 2, 3, 0}},
            {1024, new byte[] {0x1B}, new int[] {0, 1, 2, 3}},
            {512, new byte[] {(byte) 0xA1}, new int[] {1, 0, 1, 0, 0, 0, 0, 1}},
        };
        for (Object[] c : cases) {
            int[] expected = (int[]) c[2];
            Object sheet = load(sprite(new int[] {expected.length, 1}, palette, (Integer) c[0], new byte[][] {(byte[]) c[1]}, new int[0]));
            int[] pixels = (int[]) Host.call(sheet, "decodePixels", 0, 0);
            for (int i = 0; i < expected.length; i++) {
                assertEquals("format " + c[0] + ", pixel " + i, argb[expected[i]], pixels[i]);
            }
            // Each case's palette has a colour without bit 15, so hasAlpha is set; the all-opaque
            // palette below leaves it false.
            assertTrue((Boolean) Host.get(sheet, "hasAlpha"));
        }
        Object opaque = load(sprite(new int[] {1, 1}, OPAQUE, 22018, new byte[][] {{0}}, new int[0]));
        assertFalse((Boolean) Host.get(opaque, "hasAlpha"));
    }

    @Test
    public void drawsTheSameFlippedPixelsFromEachCacheAndFromPixelData() throws Exception {
        // frame 0 fills the packed image's first place, so that frame 1 is drawn from an offset
        byte[] data = sprite(new int[] {2, 2, 3, 2}, OPAQUE, 22018, new byte[][] {{0, 0, 0, 0}, {0, 1, 2, 3, 4, 5}}, new int[0]);
        Object perFrame = load(data);
        Host.call(perFrame, "prepare", 0, false);
        Object packed = load(data);
        Host.call(packed, "prepare", 0, true);
        Object raw = load(data);
        // The packed sheet no longer holds pixel data, while the unprepared one is drawn straight
        // from it.
        assertFalse((Boolean) Host.call(packed, "hasPixelData"));
        assertTrue((Boolean) Host.call(raw, "hasPixelData"));
        for (int flip = 0; flip < 4; flip++) {
            for (Object sheet : new Object[] {perFrame, packed, raw}) {
                Image image = Image.createImage(16, 16);
                Host.call(sheet, "drawAnim", image.getGraphics(), 1, 8, 8, flip, 0, 0);
                // flipped frames are drawn to the left of and above the point
                int[] rgb = new int[6];
                // Bit 1 mirrors x, so the 3-wide frame spans x 5–7 instead of 8–10; bit 2 mirrors
                // y, giving rows 6–7 instead of 8–9.
                image.getRGB(rgb, 0, 3, (flip & 1) != 0 ? 5 : 8, (flip & 2) != 0 ? 6 : 8, 3, 2);
                for (int y = 0; y < 2; y++) {
                    for (int x = 0; x < 3; x++) {
                        // With flip 3, screen pixel (0,0) comes from source (2,1), index 5,
                        // 0x00F8F8.
                        int source = ((flip & 2) != 0 ? 1 - y : y) * 3 + ((flip & 1) != 0 ? 2 - x : x);
                        assertEquals("flip " + flip + ", " + (sheet == raw ? "pixel data" : sheet == packed ? "packed" : "per frame") + " (" + x + "," + y + ")",
                                OPAQUE_RGB[source], rgb[y * 3 + x] & 0xFFFFFF);
                    }
                }
            }
        }
    }

    @Test
    public void animationEntriesGiveTimesFrameCountAndBoxes() throws Exception {
        // entries: part group, time, x, y, flip
        Object sheet = load(sprite(new int[] {2, 2}, OPAQUE, 22018, new byte[][] {{1, 1, 1, 1}}, new int[] {0, 5, 3, -2, 0, 0, 9, 0, 0, 0, 0, 7, 0, 0, 0}));
        assertEquals(5, Host.call(sheet, "getAnimFrameTime", 0, 0));
        assertEquals(9, Host.call(sheet, "getAnimFrameTime", 0, 1));
        assertEquals(7, Host.call(sheet, "getAnimFrameTime", 0, 2));
        assertEquals(3, Host.call(sheet, "getAnimLength", 0));

        // entry 0 is offset by (3, -2): its box (8.8 fixed point) is where drawAnimFrame draws it
        int[] box = new int[4];
        Host.call(sheet, "setCoords", box, 0, 0, 8 << 8, 8 << 8, 32, 0, 0);
        // The point (8,8) plus entry 0's offset (3,-2) gives the top-left (11,6), and the 2×2
        // frame gives the bottom-right (13,8); all values are 8.8 fixed point, hence << 8.
        assertArrayEquals(new int[] {11 << 8, 6 << 8, 13 << 8, 8 << 8}, box);
        Image image = Image.createImage(16, 16);
        Host.call(sheet, "drawAnimFrame", image.getGraphics(), 0, 0, 8, 8, 0, 0, 0);
        int[] rgb = new int[16];
        // Reads the 4×4 block at (10,5): the frame at (11,6) lands in its columns 1–2 and rows
        // 1–2, and the rest keeps the new image's white.
        image.getRGB(rgb, 0, 4, 10, 5, 4, 4);
        for (int i = 0; i < 16; i++) {
            boolean inBox = i % 4 >= 1 && i % 4 <= 2 && i / 4 >= 1 && i / 4 <= 2;
            assertEquals("pixel " + i, inBox ? OPAQUE_RGB[1] : 0xFFFFFF, rgb[i] & 0xFFFFFF);
        }
    }

    @Test
    public void laysOutTextInTheGameFont() throws Exception {
        // the game's own font: glyphs 5 wide and 1 apart, spaces 4 wide, lines 7 high
        Host.call("MidiPlayer", "openArchive", 0);
        Object font = load((byte[]) Host.call("MidiPlayer", "readEntry", 0));
        byte[] charMap = (byte[]) Host.call("MidiPlayer", "readEntry", 1);
        Host.set(font, "charMap", charMap);

        // A sits at 0 and B at 5 + 1 = 6; textWidth counts both 6-pixel advances, 12.
        assertLayout(font, "AB", 0, 0, new int[] {0, 0, 6, 0});
        assertEquals(12, Host.get("SpriteSheet", "textWidth"));
        // Alignment shifts the row by the text's size: HCENTER by -12/2, RIGHT by -12, BOTTOM by
        // the line's 7, and VCENTER by 7/2 rounded down to 3.
        assertLayout(font, "AB", Graphics.HCENTER, 0, new int[] {-6, 0, 0, 0});
        assertLayout(font, "AB", Graphics.RIGHT, 0, new int[] {-12, 0, -6, 0});
        assertLayout(font, "AB", Graphics.BOTTOM, 0, new int[] {0, -7, 6, -7});
        assertLayout(font, "AB", Graphics.VCENTER, 0, new int[] {0, -3, 6, -3});

        // "AB CD" fits in 30 pixels, "AB CD EF" does not: the row breaks at the last space
        Host.call(font, "setLineSpacing", 2);
        // C sits at 12 + 4 = 16 and D at 22, ending at 28; a space plus EF would reach 44, past
        // 30, so E and F start a row at y = 7 + 2 = 9.
        assertLayout(font, "AB CD EF", 0, 30, new int[] {0, 0, 6, 0, 16, 0, 22, 0, 0, 9, 6, 9});
        // Spaces get no glyph, so E is glyph 4.
        assertEquals(charMap['E'], ((byte[]) Host.get("SpriteSheet", "glyphChar"))[4]);
        assertEquals(28, Host.get("SpriteSheet", "textWidth"));
        // Two rows of 7 + 2 give 18; the widest row gives 28.
        assertEquals(18, Host.get("SpriteSheet", "textHeight"));
        Host.call(font, "setLineSpacing", 0);

        // Limits layout to the CD at bytes 3 and 4, laid out from x 0.
        Host.set("SpriteSheet", "textStart", 3);
        Host.set("SpriteSheet", "textEnd", 5);
        assertLayout(font, "AB CD EF", 0, 0, new int[] {0, 0, 6, 0});
        assertEquals(charMap['C'], ((byte[]) Host.get("SpriteSheet", "glyphChar"))[0]);
        // These are static, so they go back to -1 before later layouts.
        Host.set("SpriteSheet", "textStart", -1);
        Host.set("SpriteSheet", "textEnd", -1);

        byte[] label = "ABCDEF".getBytes();
        // Given the very array held in GameCanvas.buttonLabel, layoutText lays out only its first
        // outPos bytes, 3 of 6.
        Host.set("GameCanvas", "buttonLabel", label);
        Host.set("GameCanvas", "outPos", 3);
        Host.call(font, "layoutText", label, 0, 0);
        assertEquals(3, Host.get("SpriteSheet", "glyphCount"));
    }

    /** Lays text out and compares the glyphs' x, y pairs. */
    private static void assertLayout(Object font, String text, int align, int maxWidth, int[] xy) throws Exception {
        Host.call(font, "layoutText", text.getBytes(), align, maxWidth);
        int count = (Integer) Host.get("SpriteSheet", "glyphCount");
        int[] glyphX = (int[]) Host.get("SpriteSheet", "glyphX");
        int[] glyphY = (int[]) Host.get("SpriteSheet", "glyphY");
        int[] actual = new int[count * 2];
        for (int i = 0; i < count; i++) {
            actual[i * 2] = glyphX[i];
            actual[i * 2 + 1] = glyphY[i];
        }
        assertArrayEquals(text + ", align " + align + ", width " + maxWidth, xy, actual);
    }

    private static Object load(byte[] data) throws Exception {
        Object sheet = Host.create("SpriteSheet");
        Host.call(sheet, "load", data, 0);
        return sheet;
    }

    /**
     * A sprite in SpriteSheet.load's layout: frames of the given widths and heights, a part and a part group
     * for each frame, one animation of the given entries (5 numbers each), one palette.
     */
    static byte[] sprite(int[] sizes, int[] palette, int format, byte[][] pixels, int[] entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int frames = sizes.length / 2;
        out.write(new byte[6], 0, 6);
        short16(out, frames);
        // Widths and heights are written as single bytes, so each must be at most 255.
        for (int v : sizes) out.write(v);
        short16(out, frames);
        for (int f = 0; f < frames; f++) out.write(new byte[] {(byte) f, 0, 0, 0}, 0, 4);
        short16(out, frames);
        for (int f = 0; f < frames; f++) {
            // Each part group is the bytes 1 and 0, then the frame number as a short.
            out.write(1);
            out.write(0);
            short16(out, f);
        }
        for (int f = 0; f < frames; f++) out.write(new byte[] {0, 0, (byte) sizes[f * 2], (byte) sizes[f * 2 + 1]}, 0, 4);
        short16(out, entries.length / 5);
        // Entry numbers are also single bytes, so a negative offset goes in as its low byte.
        for (int v : entries) out.write(v);
        short16(out, 1);
        // The single animation's entry count is one byte, so it allows at most 255 entries.
        out.write(entries.length / 5);
        out.write(0);
        short16(out, 0);
        short16(out, 21781);
        out.write(1);
        out.write(palette.length);
        for (int c : palette) short16(out, c);
        short16(out, format);
        // Each frame's pixel bytes follow a 16-bit length, low byte first as short16 writes it.
        for (byte[] p : pixels) {
            short16(out, p.length);
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write(v >> 8 & 255);
    }
}
