import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The typewriter's pages and labels, the table splitter and the layout parser. */
public class TextTest {

    static TypewriterBox box(String label) {
        TypewriterBox box = new TypewriterBox(0, 100, 128, 28, 2, 4, 2);
        box.loadScript(2);
        box.jumpToLabel(label);
        return box;
    }

    static void type(TypewriterBox box) {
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
        box.onKeyPressed(5);
        assertTrue(box.isFinished());
        assertArrayEquals(new String[] {"今日就是汉室", "复兴日！"}, box.lines);
        box.onKeyPressed(5);
        assertTrue(box.hasEnded());
        TypewriterBox none = box("4");
        assertEquals(0, none.scriptIndex);
        box.loadScript(4);
        assertTrue(box.hasEnded());
        box.updateTyping();
        assertEquals("", box.lines[0]);
    }

    @Test
    public void splitKeepsEmptyItemsAndDropsTheByteBeforeEachNewline() {
        assertArrayEquals(new String[] {"card", "20", "30"}, GameText.split("card,20,30", ','));
        assertArrayEquals(new String[] {"a", "", "b"}, GameText.split("a,,b,", ','));
        assertArrayEquals(new String[] {"x", "y"}, GameText.split("x\r\ny\r\n", '\n'));
    }

    /** A layout read from the given text instead of /globj.txt. */
    static class Layout extends UiScene {
        static String file;

        Layout(String name) {
            super(name);
        }

        protected void loadFile() {
            stream = new ByteArrayInputStream(file.replace("\n", "\r\n").getBytes());
        }
    }

    @Test
    public void sceneParsesEachEntryTypeAfterItsHeader() throws Exception {
        Emu.launch(true);
        Layout.file = "%other\n0\n1\nwindow,0,w,0,0,s,1,1,0,0\n%demo\n1\nkomono,16,16\n7\n"
                + "a,3,spr,10,20,s,0,2\n"
                + "a,3,none,10,20,s,1,0\n"
                + "ap,4,piece,1,2,h,16,200,9,5\n"
                + "c,5,txt,3,4,s,hello,ff0000,2\n"
                + "num,6,n,5,6,h,42,00ff00,0,1\n"
                + "messwin,7,m,0,0,s\n"
                + "window,8,box,7,8,s,20,10,ffffff,123456\n";
        UiScene scene = new Layout("demo");
        assertEquals(7, scene.entryCount);
        assertEquals(UiScene.TYPE_SPRITE, scene.types[0]);
        assertArrayEquals(new int[] {0, 2, 0, 0, 0, 0}, scene.params[0]);
        assertSame(scene.sprites[0], scene.images[0]);
        assertEquals(4, scene.sprites[0].frameCount);
        assertNull(scene.images[1]);
        assertEquals(UiScene.TYPE_SPRITE_PLAIN, scene.types[2]);
        assertArrayEquals(new int[] {-1, 0, 16, -56, 9, 5}, scene.params[2]);
        assertFalse(scene.enabled[2]);
        assertEquals("hello", scene.texts[3]);
        assertArrayEquals(new int[] {0xff0000, 2}, scene.params[3]);
        assertArrayEquals(new int[] {42, 0x00ff00, 0, 1}, scene.params[4]);
        assertNull(scene.names[5]);
        assertFalse(scene.enabled[5]);
        assertEquals(UiScene.TYPE_RECT, scene.types[6]);
        assertArrayEquals(new int[] {20, 10, 0xffffff, 0x123456}, scene.params[6]);
        assertEquals(8, scene.ids[6]);
        assertEquals(7, scene.xs[6]);
        assertEquals(6, scene.indexOf("box"));
        scene.disableById(3);
        assertFalse(scene.enabled[0] || scene.enabled[1]);
    }
}
