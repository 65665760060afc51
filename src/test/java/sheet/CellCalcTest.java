/*
 * Checks CellCalc with the shared Table as its Calculator, both on bare expressions and through
 * cells whose formulas begin with "=". The emulated phone is started first, as SheetTest does, and
 * then one Table is built for the whole class, so cells written in one test keep their values for
 * later ones. calc turns any RuntimeException into its message, so results and error texts are
 * compared the same way, as raw strings.
 */
package sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that formulas rest on: CellCalc with Table as its Calculator, as the sheet joins them.
 */
public class CellCalcTest {
    static Table table;

    @BeforeClass
    public static void newTable() throws Exception {
        // startPhone returns at once if the phone is already running, so both test classes can
        // share one emulator in a single run.
        SheetTest.startPhone();
        table = new Table((short) 10, (short) 9, (short) 50, (short) 30);
    }

    static String calc(String expression) {
        try {
            // A new CellCalc is made on each call, but all of them read cells from the one shared
            // table.
            return new CellCalc(table).calculate(expression).getRaw();
        } catch (RuntimeException ex) {
            return ex.getMessage();
        }
    }

    static String cell(String name, String formula) {
        // Setting the value recalculates the cell, and the raw text of its result is read back at
        // once.
        table.getCell(name).setValue(formula);
        return table.getCell(name).getResult().getRaw();
    }

    @Test
    public void selfTestPrintsItsRunAndNoWrongResult() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured with autoflush on, so main's printed run ends up in the
        // buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            CellCalc.main(new String[0]);
        } finally {
            // Restored in finally, so a throw from main cannot leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("Op: '*'(13, 2)"));
        assertTrue(text.contains("Exception java.lang.ArithmeticException: / by zero"));
        // The whole captured text is the failure message, so a failed check shows the full run.
        assertFalse(text, text.contains("!!!"));
    }

    @Test
    public void precedenceAndBrackets() {
        assertEquals("28", calc("2+13*2"));
        // Minus groups to the left: (8-3)-2 = 3, whereas 8-(3-2) would give 7.
        assertEquals("3", calc("8-3-2"));
        assertEquals("-132", calc(" - 11 * 12 "));
        assertEquals("-14", calc("(-2) * (3 + 4)"));
        assertEquals("5", calc("((5))"));
    }

    @Test
    public void textJoinsAndPostfixQuote() {
        assertEquals("ab", calc("\"a\" + \"b\""));
        // The postfix quote turns 1 into text, so + joins "1" and "2" into "12" rather than adding
        // them.
        assertEquals("12", calc("1' + 2"));
        assertEquals("a5", calc("\"a\" + 5"));
        // Operators and brackets inside quotes stay literal text.
        assertEquals("t+()t", calc("\"t+()t\""));
    }

    @Test
    public void functionArguments() {
        // abs(1-(2)) = abs(-1) = 1, and 1+2+3+4 = 10.
        assertEquals("10", calc("sum(abs(1-(2)), 2, 3, 4)"));
        // A call with the wrong arguments, and an unknown function, fail with the function's name
        // as the message.
        assertEquals("abs", calc("abs(1, 2)"));
        assertEquals("sum", calc("sum()"));
        assertEquals("nofunc", calc("nofunc(1)"));
        // A call's closing bracket runs the call alone: the '(' and the '-' below it wait.
        assertEquals("8", calc("2 * (abs(1) + 3)"));
        // * binds before -, so this is 2 - (1*3) = -1.
        assertEquals("-1", calc("2 - abs(1) * 3"));
    }

    @Test
    public void errorMessages() {
        assertEquals("'(' left", calc("1 + (2 + 3"));
        assertEquals("'/' ops", calc("1 /"));
        assertEquals("bad *", calc("-*"));
        assertEquals("\" inside", calc("12\"c"));
        assertEquals("no end \"", calc("\"text"));
        // Six nested brackets are rejected with "complex".
        assertEquals("complex", calc("1 + (2 + (3 + (4 + (5 + (6 + (7))))))"));
        assertEquals("/ by zero", calc("1/0"));
        assertEquals("NaN abc", calc("abc * 2"));
        // Unquoted abc is neither a number nor text, so it cannot be joined with "x" either.
        assertEquals("NaT abc", calc("abc + \"x\""));
    }

    @Test
    public void operandKinds() {
        assertTrue(new Operand("12").isNumber());
        assertEquals("ab", new Operand("\"ab\"").getText());
        // A cell-like name keeps its raw text as data.
        assertEquals("a5", new Operand("a5").getData());
        assertEquals("\"", new Operand("\"").getData());
        // A digit run this long is kept as the text it was given.
        assertEquals("99999999999", new Operand("99999999999").getData());
        // An empty operand reads as the number 0.
        assertEquals(0, new Operand("").getNumber());
        // With true, the operand is text, and asking it for a number throws NumberFormatException.
        assertEquals("12x", new Operand("12x", true).getText());
        try {
            new Operand("12x", true).getNumber();
            fail();
        } catch (NumberFormatException ex) {
            assertEquals("NaN 12x", ex.getMessage());
        }
    }

    @Test
    public void cellNamesAndCellsInError() {
        cell("A1", "5");
        assertEquals("10", cell("B1", "=A1 * 2"));
        // The table has rows 1 to 9, so A10 is no cell and reads as a non-number.
        assertEquals("NaN A10", calc("A10 * 1"));
        assertEquals("6", cell("C1", "=sum(A1, 1)"));
        table.getCell("D1").setValue("=1/0");
        // A cell whose formula throws has a null result.
        assertNull(table.getCell("D1").getResult());
        // A formula that refers to a cell in error gives an empty result.
        assertEquals("", cell("E1", "=D1 + 1"));
        // A2 waits on B2, which waits on C2: the passes go on while they calculate more cells.
        cell("C2", "x");
        table.getCell("B2").setValue("=C2 * 1");
        table.getCell("A2").setValue("=8 / (B2 * 1)");
        assertNull(table.getCell("A2").getResult());
        // Setting C2 to 4 makes B2 = 4 and then A2 = 8/4 = 2.
        cell("C2", "4");
        assertEquals("2", table.getCell("A2").getResult().getRaw());
    }
}
