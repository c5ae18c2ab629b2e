/*
 * Tests the text and drawing parts that work outside play: the typewriter box, GameText.split, the
 * layout parser and tile drawing onto offscreen images. The typewriter box is loaded from a script
 * and moved to a label. The layout parser reads a file supplied through a subclass. The typewriter
 * and split tests use no emulator, while the layout and tile tests launch it first. The tile test
 * swaps FrameImage's static shared image under the canvas lock, which paint holds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The typewriter's pages and labels, the table splitter, the layout parser and tiling. */
public class TextTest {

    static TypewriterBox box(String label) {
        TypewriterBox box = new TypewriterBox(0, 100, 128, 28, 2, 4, 2);
        // Script 2 is loaded and the box moved to a label, so each test starts at the text it
        // names.
        box.loadScript(2);
        box.jumpToLabel(label);
        return box;
    }

    static void type(TypewriterBox box) {
        // At most 40 frames of typing, so a page that never finishes cannot loop forever.
        for (int i = 0; i < 40 && !box.isFinished(); i++) box.updateTyping();
    }

    @Test
    public void typewriterTypesOneCharacterAFrameAndPagesOnKeyFive() {
        TypewriterBox box = box("31");
        box.updateTyping();
        box.updateTyping();
        assertEquals("刘备", box.lines[0]);
        type(box);
        assertArrayEquals(new String[] {"刘备，吾不想", "与汝战争，"}, box.lines);
        assertFalse(box.hasEnded());
        // Key 5 on a finished page clears it and starts the next; on the last page it ends the
        // text.
        box.onKeyPressed(5);
        assertEquals("", box.lines[0]);
        type(box);
        assertEquals("別逼吾！", box.lines[0]);
        assertFalse(box.hasEnded());
        box.onKeyPressed(5);
        assertTrue(box.hasEnded());
    }

    @Test
    public void typewriterKeyFiveFinishesThePageAndUnknownLabelsStayPut() {
        TypewriterBox box = box("40");
        box.updateTyping();
        // Key 5 mid-page types the rest of the page at once instead of turning it.
        box.onKeyPressed(5);
        assertTrue(box.isFinished());
        assertArrayEquals(new String[] {"今日就是汉室", "复兴日！"}, box.lines);
        box.onKeyPressed(5);
        assertTrue(box.hasEnded());
        // key 5 on a page that the label fills only in part: the rest of the page stays empty
        // and the text ends there
        box.loadScript(4);
        box.jumpToLabel("0");
        box.updateTyping();
        box.onKeyPressed(5);
        assertArrayEquals(new String[] {"请选择自己的形象", ""}, box.lines);
        box.onKeyPressed(5);
        assertTrue(box.hasEnded());
        TypewriterBox none = box("4");
        // An unknown label leaves the box at index 0.
        assertEquals(0, none.scriptIndex);
        box.loadScript(4);
        // A freshly loaded script 4 with no label reports ended, and typing then adds nothing.
        assertTrue(box.hasEnded());
        box.updateTyping();
        assertEquals("", box.lines[0]);
    }

    @Test
    public void splitKeepsEmptyItemsAndDropsTheByteBeforeEachNewline() {
        // Empty items between separators stay and a trailing separator adds none; with a newline
        // separator the '\r' before each '\n' is dropped.
        assertArrayEquals(new String[] {"card", "20", "30"}, GameText.split("card,20,30", ','));
        assertArrayEquals(new String[] {"a", "", "b"}, GameText.split("a,,b,", ','));
        assertArrayEquals(new String[] {"x", "y"}, GameText.split("x\r\ny\r\n", '\n'));
    }

    /** A layout read from the given text instead of /globj.txt. */
    static class Layout extends UiScene {
        /**
         * Read by every Layout; the test sets it before building one.
         */
        static String file;

        Layout(String name) {
            super(name);
        }

        protected void loadFile() {
            // Newlines become \r\n, so dropping the byte before each '\n' leaves the text whole.
            stream = new ByteArrayInputStream(file.replace("\n", "\r\n").getBytes());
        }
    }

    @Test(timeout = 30000)
    public void sceneParsesEachEntryTypeAfterItsHeader() throws Exception {
        Emu.launch(true);
        // A scene starts with %name, then the count of sprite sheet lines (komono, 16 by 16), the
        // entry count 7 and the entries. The scene before it must be skipped first.
        Layout.file = "%other\n0\n1\nwindow,0,w,0,0,s,1,1,0,0\n%demo\n1\nkomono,16,16\n7\n"
                + "a,3,spr,10,20,s,0,2\n"
                + "a,3,none,10,20,s,1,0\n"
                + "ap,4,piece,1,2,h,16,200,9,5\n"
                + "c,5,txt,3,4,s,hello,ff0000,2\n"
                + "num,6,n,5,6,h,42,00ff00,0,1\n"
                + "messwin,7,m,0,0,s\n"
                + "window,8,box,7,8,s,20,10,ffffff,123456";
        UiScene scene = new Layout("demo");
        assertEquals(7, scene.entryCount);
        assertEquals(UiScene.TYPE_SPRITE, scene.types[0]);
        assertArrayEquals(new int[] {0, 2, 0, 0, 0, 0}, scene.params[0]);
        assertSame(scene.sprites[0], scene.images[0]);
        assertEquals(4, scene.sprites[0].frameCount);
        assertNull(scene.images[1]);
        assertEquals(UiScene.TYPE_SPRITE_PLAIN, scene.types[2]);
        // 200 comes back as -56, that is 200 - 256.
        assertArrayEquals(new int[] {-1, 0, 16, -56, 9, 5}, scene.params[2]);
        assertFalse(scene.enabled[2]);
        assertEquals("hello", scene.texts[3]);
        // Colours are read as hex: ff0000 gives 0xff0000.
        assertArrayEquals(new int[] {0xff0000, 2}, scene.params[3]);
        assertArrayEquals(new int[] {42, 0x00ff00, 0, 1}, scene.params[4]);
        assertNull(scene.names[5]);
        assertFalse(scene.enabled[5]);
        assertEquals(UiScene.TYPE_RECT, scene.types[6]);
        assertArrayEquals(new int[] {20, 10, 0xffffff, 0x123456}, scene.params[6]);
        assertEquals(8, scene.ids[6]);
        assertEquals(7, scene.xs[6]);
        assertEquals(6, scene.indexOf("box"));
        // Both 'a' entries carry id 3, so disableById turns off the two of them.
        scene.disableById(3);
        assertFalse(scene.enabled[0] || scene.enabled[1]);
        // a scene that the file lacks ends the scan at the end of the file
        try {
            new Layout("absent");
            fail("no scene");
        } catch (RuntimeException e) {
        }
    }

    static int pixel(Image image, int x) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, 0, 1, 1);
        // The alpha byte is masked off, so the colour compares as plain RGB.
        return rgb[0] & 0xffffff;
    }

    @Test(timeout = 30000)
    public void tilesLieOneTileApart() throws Exception {
        Emu.launch(false);
        // a 16 x 16 tile whose left half is red
        Image tile = Image.createImage(16, 16);
        Graphics g = tile.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 8, 16);
        Image screen = Image.createImage(128, 128);
        g = screen.getGraphics();
        FrameImage frames = new FrameImage(0, 0, tile);
        // Tiling a 64 by 64 area from 0, 0 puts copies 16 apart: x 8 falls in the white right half
        // of the first tile and x 16 in the red left half of the second.
        frames.tileImage(g, 64, 64);
        assertEquals(0xffffff, pixel(screen, 8));
        assertEquals(0xff0000, pixel(screen, 16));
        // an area smaller than the tile takes one tile
        frames.tileImage(g, 8, 8);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 128);
        synchronized (Emu.canvas) {
            // The shared image is static, so it is swapped and restored under the lock that paint
            // holds.
            Image shared = FrameImage.sharedImage;
            FrameImage.sharedImage = tile;
            // The screen was repainted white, so the same two pixels show that tileSharedImage
            // also lays tiles 16 apart.
            FrameImage.tileSharedImage(g, 0, 0, 16, 16);
            FrameImage.sharedImage = shared;
        }
        assertEquals(0xffffff, pixel(screen, 8));
        assertEquals(0xff0000, pixel(screen, 16));
    }
}
