/*
 * Checks that FontText reads lang.csv lines in the language held in settings[10], and that its
 * text layout counts lines. runtime sets up the MIDP runtime through Midp, the screen width and
 * the settings before any load. load resets and re-inits FontText for each language, so the
 * English and Russian reads share no state. done clears both once the class has finished.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** FontText reads lang.csv: a header row, then one 'id';'English';'Russian' row a line. */
public class FontTextTest {

    @BeforeClass
    public static void runtime() {
        Midp.init();
        // Text is wrapped to this width, so the line count asserted below depends on it.
        Screen.screenWidth = 176;
        GameState.settings = new int[19];
        GameState.settings[7] = 1; // one font image
    }

    @AfterClass
    public static void done() {
        FontText.reset();
        GameState.settings = null;
    }

    private static String[] load(int language) {
        GameState.settings[10] = language;
        FontText.reset();
        FontText.init();
        String[] texts = new String[156];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = FontText.getLineText(i).trim();
        }
        return texts;
    }

    @Test
    public void theLanguageChoosesTheColumnWithoutQuotesAndEveryRowIsRead() {
        String[] english = load(0);
        assertEquals("Play", english[12]); // the first row is the header, so row 13 is line 12
        assertEquals("Exit", english[17]);
        assertEquals("Network menu item 3", english[155]); // the last row
        String[] russian = load(1);
        assertEquals("Играть", russian[12]);
        for (int i = 0; i < 156; i++) {
            assertTrue("line " + i, english[i].length() > 0 && english[i].indexOf('\'') < 0);
            assertTrue("line " + i, russian[i].length() > 0 && russian[i].indexOf('\'') < 0);
        }
    }

    @Test
    public void aNewlineBreaksTheLastWordAndTextOfThirtyLinesIsDrawnWhole() {
        load(0);
        // The newline ends the first line after "two", so the text takes exactly two line
        // spacings.
        assertEquals(2 * FontText.getLineSpacing(), FontText.getTextHeight("one two\nthree"));

        StringBuilder words = new StringBuilder("w");
        for (int i = 0; i < 40; i++) {
            words.append(" wwwwwwwwwwwwwwwwwwww"); // a word a line
        }
        // A one-element array, so the anonymous Graphics can count each drawRegion call and the
        // test can check that glyphs were drawn.
        int[] drawn = new int[1];
        int lines = FontText.drawText(new javax.microedition.lcdui.Graphics() {
            public void drawRegion(javax.microedition.lcdui.Image src, int x, int y, int w, int h, int t, int dx, int dy, int a) {
                drawn[0]++;
            }
        }, words.toString(), 0, 0, 2, 0);
        assertEquals(30, lines);
        assertTrue(drawn[0] > 0);
    }
}
