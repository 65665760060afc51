/*
 * Runs the Sheet MIDlet headless in MicroEmulator and drives it the way a user would. The helpers
 * fire commands and list selections, press keys, and wait for the display thread, either by
 * polling for a new screen or with callSerially. Paper turns drawing calls into a text log, and
 * table() reads the SheetShow's private table through reflection. Before each test, Menu and its
 * item 0 reset the sheet to empty with A1 selected. The tests run in name order.
 */
package sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The sheet as a user runs it: MicroEmulator starts the MIDlet, and the tests press its keys and
 * commands. Exit ends the MIDlet, so its test is named to sort last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SheetTest {
    /**
     * These are static and shared with CellCalcTest, which calls startPhone too.
     */
    static DisplayAccess phone;
    static SheetShow sheet;

    @BeforeClass
    public static void startPhone() throws Exception {
        if (phone != null)
            return;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "sheet.Sheet"});
        phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // next(null) waits for the first screen that is not null, and that screen is the sheet.
        sheet = (SheetShow) next(null);
    }

    @Before
    public void newSheet() throws Exception {
        // Menu item 0 empties the sheet and selects A1, as menuNewSheetEmptiesTheSheet checks.
        command("Menu");
        choose(0);
    }

    /** The display changes screens on its own thread: waits for one other than from. */
    static Displayable next(Displayable from) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s. When time runs out it returns the unchanged
        // screen, so the wait itself never fails and a later assertion does.
        for (int i = 0; i < 250 && (phone.getCurrent() == from || phone.getCurrent() == null); i++)
            Thread.sleep(20);
        return phone.getCurrent();
    }

    static Displayable command(String label) throws InterruptedException {
        Displayable from = phone.getCurrent();
        Vector commands = phone.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                phone.commandAction(c, from);
                // Cancel keeps the same screen, so waiting for a change would always run the full
                // 5 s.
                return label.equals("Cancel") ? from : next(from);
            }
        }
        throw new AssertionError("no command " + label + " on " + from);
    }

    /** Selects an item of the list on the screen, as its select key does. */
    static Displayable choose(int item) throws InterruptedException {
        List list = (List) phone.getCurrent();
        list.setSelectedIndex(item, true);
        // Selecting the index and then sending SELECT_COMMAND acts like the list's select key.
        phone.commandAction(List.SELECT_COMMAND, list);
        return next(list);
    }

    /** Waits until the phone's event thread has handled what is queued so far, keys among it. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens once the key has
        // been handled.
        phone.getDisplay().callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Presses an arrow, then paints the sheet, as a phone with a screen does after each key. */
    static void move(int gameAction) throws InterruptedException {
        // getKeyCode gives the canvas's own key code for the game action.
        phone.keyPressed(sheet.getKeyCode(gameAction));
        settle();
        // Painting also sets the drawing limits and visible edges, which the next move and the
        // scroll check depend on.
        paintedSheet();
    }

    static TextBox type(char key) throws InterruptedException {
        phone.keyPressed(key);
        // A typed key opens a TextBox editor, so the wait is for any screen other than the sheet.
        return (TextBox) next(sheet);
    }

    static void ok(String text) throws InterruptedException {
        ((TextBox) phone.getCurrent()).setString(text);
        // ok must lead back to the sheet, or the test fails here.
        assertSame(sheet, command("ok"));
    }

    static Table table() throws Exception {
        // The table is the private field data, read through reflection.
        Field data = SheetShow.class.getDeclaredField("data");
        data.setAccessible(true);
        return (Table) data.get(sheet);
    }

    static String value(String cell) throws Exception {
        return table().getCell(cell).getResult().getRaw();
    }

    /** What the whole sheet paints; this also sets the drawing limits and the visible edges. */
    static String paintedSheet() {
        Paper paper = new Paper();
        sheet.paint(paper);
        return paper.log.toString();
    }

    /** What one cell paints at (0, 0), after the sheet has set the drawing limits. */
    static String painted(String cell) throws Exception {
        paintedSheet();
        Paper paper = new Paper();
        // The cell paints at (0, 0), so the logged x values are offsets inside the cell.
        table().getCell(cell).paint(paper, 0, 0);
        return paper.log.toString();
    }

    /** Records strings with their x and colour, fills, and the dots and crosses among lines. */
    static final class Paper extends Graphics {
        final StringBuffer log = new StringBuffer();
        /**
         * The last colour set is kept, so each logged string carries the colour it was drawn in.
         */
        private int color;

        public void setColor(int rgb) {
            color = rgb;
        }

        public void setFont(Font font) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            log.append(s + " at " + x + " in " + Integer.toHexString(color) + "\n");
        }

        public void fillRect(int x, int y, int width, int height) {
            log.append("fill\n");
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            // A zero-length line logs "dot" and a diagonal logs "cross". Straight horizontal and
            // vertical lines are not logged.
            if (x1 == x2 && y1 == y2)
                log.append("dot\n");
            else if (x1 != x2 && y1 != y2)
                log.append("cross\n");
        }
    }

    @Test
    public void startShowsTheSheetAndItsCommands() throws Exception {
        assertSame(sheet, phone.getCurrent());
        String labels = "";
        Vector commands = phone.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
            labels += ((CommandUI) commands.elementAt(i)).getCommand().getLabel() + ";";
        // Each label ends in ";", so contains matches whole labels only.
        for (String label : new String[] {"Cell Data;", "Cell Format;", "Cancel;", "Menu;"})
            assertTrue(labels, labels.contains(label));
        assertEquals("A1", table().getCellName());
        // J9 exists while K1 and A0 do not, so columns run A to J and rows 1 to 9.
        assertNotNull(table().getCell("J9"));
        assertNull(table().getCell("K1"));
        assertNull(table().getCell("A0"));
        assertTrue(paintedSheet().startsWith("fill\nA at "));
    }

    @Test
    public void arrowsMoveScrollAndSoundAtTheEdge() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream tones = new ByteArrayOutputStream();
        // Sound reports its tones on standard error, so error output is captured while moving past
        // the edge.
        System.setErr(new PrintStream(tones, true));
        try {
            move(Canvas.UP);
            move(Canvas.LEFT);
        } finally {
            System.setErr(err);
        }
        assertEquals("A1", table().getCellName());
        // Up and Left from A1 leave the cell as it is and play a tone that names 1500.
        assertTrue(tones.toString(), tones.toString().contains("1500"));
        move(Canvas.DOWN);
        move(Canvas.RIGHT);
        assertEquals("B2", table().getCellName());
        assertSame(table().getCell("B2"), table().getCell());
        // The screen shows columns A to C, C only in part: reaching it scrolls the view.
        move(Canvas.RIGHT);
        // After the scroll, the first column header painted is B.
        assertTrue(paintedSheet().startsWith("fill\nB at "));
    }

    @Test
    public void typingOpensTheEditorAndOkStoresTheCell() throws Exception {
        // The key that opened the editor is already in its text. The selection moves on to A2, but
        // the title keeps the edited cell, A1.
        TextBox box = type('5');
        assertEquals("A1", box.getTitle());
        assertEquals("5", box.getString());
        assertEquals(TextField.NUMERIC, box.getConstraints());
        assertEquals("A2", table().getCellName());
        ok("57");
        assertEquals("57", value("A1"));
        // * opens an editor that takes any text, starting with "=".
        box = type('*');
        assertEquals("A2", box.getTitle());
        assertEquals("=", box.getString());
        assertEquals(TextField.ANY, box.getConstraints());
        ok("=A1+1");
        assertEquals("58", value("A2"));
    }

    @Test
    public void cellDataEditsAndClearsTheCell() throws Exception {
        type('7');
        ok("7");
        type('*');
        ok("=A1*2");
        // Two entries left the selection at A3, so two Ups bring it back to A1.
        move(Canvas.UP);
        move(Canvas.UP);
        command("Cell Data");
        TextBox box = (TextBox) choose(0);
        assertEquals("A1", box.getTitle());
        assertEquals("7", box.getString());
        ok("8");
        assertEquals("16", value("A2"));
        command("Cell Data");
        assertSame(sheet, choose(1));
        assertEquals("", table().getCell("A1").getValue());
        // A cleared A1 counts as 0 in A2's formula A1*2.
        assertEquals("0", value("A2"));
        command("Cell Data");
        assertSame(sheet, choose(4));
    }

    @Test
    public void cellFormatColoursAndAlignsTheCell() throws Exception {
        type('5');
        ok("5");
        move(Canvas.UP);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Numbers are right-aligned: the cell's width, less 2, less the text's width.
        int right = table().getCell().getWidth() - 2 - font.stringWidth("5");
        assertEquals("5 at " + right + " in 0\n", painted("A1"));
        command("Cell Format");
        choose(2);
        assertSame(sheet, choose(2));
        // After Format item 2 and then item 2, the cell paints a fill with white text.
        assertEquals("fill\n5 at " + right + " in ffffff\n", painted("A1"));
        command("Cell Format");
        choose(2);
        choose(1);
        // Item 2 and then item 1 bring back black text, followed by dots.
        assertTrue(painted("A1").startsWith("5 at " + right + " in 0\ndot\n"));
        command("Cell Format");
        choose(3);
        assertSame(sheet, choose(2));
        // Format item 3 and then item 2 centre the text, at half the right-aligned x.
        assertTrue(painted("A1").startsWith("5 at " + right / 2 + " in 0\n"));
        command("Cell Format");
        assertSame(sheet, choose(4));
    }

    @Test
    public void cancelRepaintsTheSheet() throws Exception {
        command("Cancel");
        settle();
        assertSame(sheet, phone.getCurrent());
    }

    @Test
    public void menuNewSheetEmptiesTheSheet() throws Exception {
        type('5');
        ok("5");
        command("Menu");
        assertSame(sheet, choose(0));
        assertEquals("A1", table().getCellName());
        assertEquals("", value("A1"));
        command("Menu");
        // Menu item 2 returns to the sheet without changing it.
        assertSame(sheet, choose(2));
    }

    @Test
    public void formulasShowValuesAndErrors() throws Exception {
        type('*');
        ok("=1/0");
        // The error message is painted as the cell's text, starting at x 1.
        assertEquals("/ by zero at 1 in 0\n", painted("A1"));
        assertTrue(paintedSheet().contains("cross"));
        type('*');
        // abs(3 - 2*5) = 7 and sum(1, 2) = 3, so A2 holds 10.
        ok("=abs(3 - 2 * (4 + 1)) + sum(1, 2)");
        type('a');
        ok("abc");
        type('*');
        // A2' turns 10 into text, so A4 joins "abc" and "10" into "abc10".
        ok("=A3 + A2'");
        assertEquals("10", value("A2"));
        assertEquals("abc at 1 in 0\n", painted("A3"));
        assertEquals("abc10", value("A4"));
    }

    @Test
    public void zLastMenuExitEndsTheMidlet() throws Exception {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Sheet);
        command("Menu");
        // Menu item 1 is Exit. It ends the MIDlet, which is why this test is named to run last.
        choose(1);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Sheet);
    }
}
