package sheet;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Evaluates formulas to get values from them.
 */
public final class CellCalc {
    // The operation stack is pre-allocated with this many entries. An expression
    // cannot have any more pending operations than this.

    private static final short STACK_DEPTH	= 10;
    // Recognized symbol types
    private static final short SYM_DATA		= 1;  // Regular letter/number symbols
    private static final short SYM_OPEN_BR	= 2;  // (
    private static final short SYM_CLOSE_BR	= 3;  // )
    private static final short SYM_DELIMITER	= 4;  // White space
    private static final short SYM_OPERATION	= 5;  // Arithmetic operation
    private static final short SYM_STRING	= 6;  // Quoted strings
    private static final short SYM_COMMA	= 7;  // Comma
    // What was last pushed onto the stack
    private static final short PUSH_NO		= 0;  // Nothing has been pushed yet
    private static final short PUSH_OPERATION	= 1;  // An operation was pushed onto the operations stack
    private static final short PUSH_DATA	= 2;  // An operand was pushed onto the operands stack
    private static final short PUSH_FUNCTION	= 3;  // Inside a function call's argument list
    // Use these to find which operation is in the operations list.
    private static final Operation[] OPS = {
        new Operation(Operation.OP_UNPLUS, Operation.OT_PREFIX,   4, '+'),
        new Operation(Operation.OP_UNMINUS, Operation.OT_PREFIX,   4, '-'),
        new Operation(Operation.OP_PLUS, Operation.OT_INFIX, 2, '+'),
        new Operation(Operation.OP_MINUS, Operation.OT_INFIX, 2, '-'),
        new Operation(Operation.OP_MULT, Operation.OT_INFIX, 3, '*'),
        new Operation(Operation.OP_DIV, Operation.OT_INFIX, 3, '/'),
        new Operation(Operation.OP_TOSTR, Operation.OT_POSTFIX,  4, '\''),
        new Operation(Operation.OP_FUNC, Operation.OT_FCALL,  5, (char)0)
    };
    // Calculator interface
    private Calculator callBack;
    // A stack of recognized arithmetic operations.
    private IntegerStack operations = new IntegerStack();
    // A stack of recognized operands (strings and numbers).
    private Stack operands = new Stack();
    // Source expression
    private String expression;
    // Just what was pushed last
    private short last_push;
    // Number of arguments in current function call
    private short fargs;

    /**
     * Fixed-size stack of operation codes. Pushing past STACK_DEPTH throws
     * IllegalArgumentException("complex"), which calculate passes on. For example, "1 + (2 + (3 +
     * (4 + (5 + (6 + (7))))))" needs twelve entries, six '+' and six '(', so it fails.
     */
    private static class IntegerStack {
        private short[] data = new short[STACK_DEPTH];
        private short top    = 0;

        public void clear() {
            top	 = 0;
        }

        public boolean isEmpty() {
            return top == 0;
        }

        public void push(short newData) throws IllegalArgumentException {
            if (top < data.length) {
                data[top++]	= newData;
            } else {
                throw new IllegalArgumentException("complex");
            }
        }

        /**
         * Throws when empty, which execute reads as nothing left to run.
         */
        public short pop() throws java.util.EmptyStackException {
            if (top > 0) {
                return data[--top];
            } else {
                throw new java.util.EmptyStackException();
            }
        }
    }

    /**
     * Constructor.
     * 
     * @param callBack Performs the operations and function calls.
     */
    public CellCalc(Calculator callBack) {
        this.callBack = callBack;
    }

    /**
     * @param chr The character whose type we need.
     * @return The numeric type of the character specified by the parameter.
     */
    private static short symbolType(char chr) {
        // The apostrophe is the postfix to-string operator. Every character not listed belongs to
        // a data word, letters, digits and other punctuation alike.
        switch (chr) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
                return SYM_DELIMITER;
            case '\'':
                return SYM_OPERATION;
            case '"':
                return SYM_STRING;
            case '(':
                return SYM_OPEN_BR;
            case ')':
                return SYM_CLOSE_BR;
            case '+':
            case '-':
            case '*':
            case '/':
                return SYM_OPERATION;
            case ',':
                return SYM_COMMA;
        }
        return SYM_DATA;
    }

    /**
     * Execute the operation on top of the operation stack if its priority
     * is not below the given one.
     * 
     * @param isIn	If true, an opening bracket found on top of the stack
     * 			is kept there; otherwise it is removed.
     * @param pri	Minimum priority of the operation to execute.
     * @return  		True if an operation was executed; otherwise, false.
     * @exception RuntimeException Errors from the operands or the callback.
     */
    private boolean execute(boolean isIn, int pri) throws RuntimeException {
        // The operation stack holds OP_* codes, and OPS is indexed by them, so OPS must stay in
        // OP_* order. OP_OPEN_BR has no OPS entry and is handled before any lookup.
        short op;

        try {
            op = operations.pop();
        } catch (EmptyStackException ex) {
            return false;
        }
        if (op == Operation.OP_OPEN_BR) {
            // An opening bracket always stops execution. Inside an expression it stays as a
            // barrier; at a closing bracket it is consumed.
            if (isIn)
                operations.push(op);
            return false;
        }
        // Equal priority runs and lower priority stays, which makes operators left-associative. In
        // 8-3-2 the first '-' runs when the second arrives, giving 3.
        if (pri > OPS[op].priority) {
            operations.push(op);
            return false;
        }
        switch (OPS[op].type) {
            case Operation.OT_INFIX: {
                Operand right;
                Operand left;
                try {
                    right = (Operand)operands.pop();
                    left = (Operand)operands.pop();
                } catch (RuntimeException ex) {
                    // Too few operands, as in "1 /", surface as an error naming the operation.
                    throw new IllegalArgumentException(Operation.OPNAME[op] + " ops");
                }
                operands.push(callBack.oper(op, left, right));
                break;
            }
            case Operation.OT_FCALL: {
                // Arguments lie above the function name on the operand stack
                Operand[] args = new Operand[fargs];
                // Arguments were pushed in order, so they are popped back to front; the function
                // name operand lies below them.
                for (int i = 0; i < fargs; i++)
                    args[fargs - i - 1] = (Operand)operands.pop();
                // One counter per instance is enough, because nested calls sit inside argument
                // text that a separate CellCalc evaluates.
                fargs = 0;
                operands.push(callBack.call(((Operand)operands.pop()).getRaw(), args));
                break;
            }
            default:
                operands.push(callBack.oper(op, (Operand)operands.pop(), null));
                break;
        }
        return true;
    }

    /**
     * Push operand onto the operand stack.
     * 
     * @param from From this start index in the calculator's internal
     * 		expression field.
     * @param to To this index in the expression field.
     * @return The index following 'to'.
     * @throws IllegalArgumentException 
     */
    private short pushOperand(short from, short to) throws IllegalArgumentException {
        // An empty range pushes nothing, yet the returned index still skips the character at 'to'.
        if (from != to) {
            String chunk = expression.substring(from, to);
            // Inside a call's argument list the chunk is a whole argument. It is evaluated by a
            // new calculator sharing the callback, and last_push stays PUSH_FUNCTION.
            if (last_push == PUSH_FUNCTION) {
                operands.push(new CellCalc(callBack).calculate(chunk));
                fargs++;
            } else {
                operands.push(new Operand(chunk));
                last_push = PUSH_DATA;
            }
        }
        return (short)(to+1);
    }

    /**
     * Calculate the value of an expression.
     * 
     * @param expression Expression to calculate.
     * @exception IllegalArgumentException
     */
    public Operand calculate(String expression)
    throws IllegalArgumentException {
        short pos, wstart, length, brackets;
        char chr;

        pos = wstart = brackets = 0;
        length	= (short)expression.length();
        // Reset the output stack
        while (!operands.empty())
            operands.pop();
        // Reset the operation stack.
        // clear() sets the top of the stack to 0.
        operations.clear();
        // Both stacks are reset on every call, so one instance can be reused even after an
        // exception left them half full.
        last_push	= PUSH_NO;
        this.expression	= expression;
        while (pos < length) {
            chr = expression.charAt(pos);
            switch (symbolType(chr)) {
                case SYM_DELIMITER:
                    // Outside a function's argument list white space ends
                    // the current operand.
                    if (last_push != PUSH_FUNCTION)
                        wstart = pushOperand(wstart, pos);
                    break;
                case SYM_DATA:
                    break;
                case SYM_OPEN_BR:
                    // Inside an argument list brackets are only counted; the argument text is
                    // parsed later by the nested calculator.
                    if (last_push == PUSH_FUNCTION) {
                        brackets++;
                        break;
                    }
                    wstart = pushOperand(wstart, pos);
                    // A bracket directly after a data word opens a function call: "sum(" pushes
                    // "sum" as data and then OP_FUNC.
                    if (last_push == PUSH_DATA) {
                        operations.push(Operation.OP_FUNC);
                        last_push = PUSH_FUNCTION;
                        fargs	= 0;
                        brackets = 1;
                    } else {
                        // Plain opening bracket
                        operations.push(Operation.OP_OPEN_BR);
                        last_push = PUSH_OPERATION;
                    }
                    break;
                case SYM_CLOSE_BR:
                    // Outside a call, brackets stays 0, so every closing bracket ends the current
                    // word and runs pending operations down to the nearest '(', which is consumed.
                    // Inside a call, only the bracket that brings the count to 0 ends the last
                    // argument, and it executes OP_FUNC alone, leaving the operations below it.
                    boolean call = last_push == PUSH_FUNCTION;
                    if (call)
                        brackets--;
                    if (brackets == 0) {
                        wstart = pushOperand(wstart, pos);
                        while (execute(call, call ? OPS[Operation.OP_FUNC].priority : 0))
                            last_push = PUSH_DATA;
                    }
                    break;
                case SYM_STRING:
                    // The quote mark must be at the start of the substring
                    // between the quote marks
                    if (pos != wstart)
                        throw new IllegalArgumentException("\" inside");
                    // Find the next quote mark, if there is one, and push that
                    // onto the operand stack.
                    pos++;
                    while (pos < length && symbolType((chr = expression.charAt(pos))) != SYM_STRING)
                        pos++;
                    if (pos < length) {
                        // pos is moved past the closing quote so the quotes stay in the chunk and
                        // Operand marks it as text. The decrement offsets the loop's own
                        // increment.
                        pos++;
                        pushOperand(wstart, pos);
                        wstart = pos;
                        pos--;
                    } else {
                        throw new IllegalArgumentException("no end \"");
                    }
                    break;
                case SYM_OPERATION:
                    // Operators inside an argument list are left for the nested calculator.
                    if (last_push == PUSH_FUNCTION)
                        break;
                    wstart = pushOperand(wstart, pos);
                    short index;
                    // Find the operation for the current character, execute
                    // pending operations of the same or higher priority and
                    // then push the new one.
                    try {
                        // An operator is prefix unless it follows data. In " - 11 * 12" the '-' is
                        // unary minus, priority 4, so it runs before '*' and gives -132. A symbol
                        // with no entry of the wanted kind gives -1, which ends as "bad" plus the
                        // character, as with "-*".
                        index = Operation.find(OPS, chr, last_push != PUSH_DATA);
                        while (execute(true, OPS[index].priority))
                            last_push = PUSH_DATA;
                        operations.push(index);
                        last_push = PUSH_OPERATION;
                        if (OPS[index].type == Operation.OT_POSTFIX) {
                            // Postfix operations apply to the operand
                            // already on the stack, so execute them now
                            while (execute(true, OPS[index].priority))
                                last_push = PUSH_DATA;
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        throw new IllegalArgumentException("bad " + chr);
                    }
                    break;
                // Only commas at depth 1 split arguments. Commas of nested calls stay in the
                // argument text, as in "sum(abs(1, 2), 3)".
                case SYM_COMMA:
                    // A comma separates the arguments of the current function
                    if (brackets == 1)
                        wstart = pushOperand(wstart, pos);
                    break;
            }
            pos++;
        }
        // The trailing word is pushed after the loop. execute(true, 0) leaves an unclosed '(' on
        // the stack, which is then reported: "1 + (2 + 3" fails with "'(' left".
        pushOperand(wstart, pos);
        while (execute(true, 0))
            ;	// execute the remaining operations
        if (!operations.isEmpty())
            throw new IllegalArgumentException(Operation.OPNAME[operations.pop()] + " left");
        // The result passes once through unary plus, giving the callback a last say on it. An
        // empty expression leaves no operand, so the pop throws EmptyStackException.
        return callBack.oper(Operation.OP_UNPLUS, (Operand)operands.pop(), null);
    }

    /**
     * Test helper: calculates an expression and reports a result that
     * differs from the expected one.
     */
    private static void show(CellCalc calc, String expression, String result) {
        try {
            Operand val = calc.calculate(expression);
            if (!val.getRaw().equals(result))
                System.out.println("!!! " + expression + ": " +
                        val.getRaw() + " != " + result);
        } catch (RuntimeException ex) {
            System.out.println("Exception " + ex.getClass().getName() + ": " + ex.getMessage());
        } finally {
            System.out.println();
        }
    }

    /**
     * Runs the calculator tests.
     */
    public static void main(String[] args) {
        // Test callback: numbers add, and anything else concatenates through getText, which
        // rejects unquoted names. Unary plus returns its operand unchanged, and division by zero
        // surfaces as ArithmeticException.
        class TestOper implements Calculator {
            // Testing: show the input and the output
            public Operand oper(short opt, Operand left, Operand right) {
                System.out.print("Op: " + Operation.OPNAME[opt] + "(" + left.getRaw());

                if (right != null) {
                    System.out.print(", " + right.getRaw());
                }
                System.out.println(")");
                switch (opt) {
                    case Operation.OP_PLUS:
                        if (left.isNumber() && right.isNumber()) {
                            return new Operand(left.getNumber() + right.getNumber());
                        } else {
                            return new Operand(left.getText() + right.getText(), false);
                        }
                    case Operation.OP_MINUS:
                        return new Operand(left.getNumber() - right.getNumber());
                    case Operation.OP_MULT:
                        return new Operand(left.getNumber() * right.getNumber());
                    case Operation.OP_DIV:
                        return new Operand(left.getNumber() / right.getNumber());
                    case Operation.OP_UNMINUS:
                        return new Operand(-left.getNumber());
                    case Operation.OP_TOSTR:
                        return new Operand(left.getRaw(), false);
                }
                return left;
            }

            // Testing: show the input and the output
            public Operand call(String name, Operand[] args)
            throws IllegalArgumentException {
                System.out.print("Call: " + name + "(");
                for (int i = 0; i < args.length; i++) {
                    if (i > 0)
                        System.out.print(", ");
                    System.out.print(args[i].getRaw());
                }
                System.out.println(")");

                // Only abs checks its argument count. Unknown names throw, as the "nofunc()" test
                // expects.
                if (name.equals("abs") && args.length == 1)
                    return new Operand(Math.abs(args[0].getNumber()));
                if (name.equals("sqr")) {
                    int i = args[0].getNumber();
                    return new Operand(i * i);
                }
                if (name.equals("sum")) {
                    int sum = 0;
                    for (int i = 0; i < args.length; i++)
                        sum += args[i].getNumber();
                    return new Operand(sum);
                }
                throw new IllegalArgumentException(name + "()");
            }
        }

        CellCalc calc = new CellCalc(new TestOper());

        // Positive and negative tests
        show(calc, "10", "10");
        show(calc, "(((a5)))", "a5");
        show(calc, "\"a\" + \"b\"", "ab");
        show(calc, "(((\"a5\")))", "a5");
        show(calc, "2+13*2", "28");
        show(calc, " - 11 * 12 ", "-132");
        show(calc, "(-2) * (3 + 4)", "-14");
        show(calc, "sum()", "0");
        show(calc, "sqr(10) + \"t+()t\" ", "100t+()t");
        show(calc, "sum(abs(1-(2)), 2, 3, 4)", "10");
        show(calc, "1 + (2 + 3)", "6");
        show(calc, "1' + 2", "12");
        show(calc, "1 + (2 + (3 + (4 + (5 + (6 + (7))))))", "");
        // Negative tests
        show(calc, "sum(abs(1-(2), 2)", "");
        show(calc, "1 + (2 + 3", "");
        show(calc, "1 / 0", "");
        show(calc, "1 /", "");
        show(calc, "12\"c", "");
        show(calc, "-*", "");
        show(calc, "*", "");
        show(calc, "nofunc()", "");
        show(calc, "-\"a\"", "");
        show(calc, "\"text", "");
    }    
}
