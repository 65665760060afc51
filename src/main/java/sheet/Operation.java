package sheet;

/**
 * A class representing an operation such as + in a spreadsheet.
 */
final class Operation {
    // Recognized operations
    static final short OP_UNPLUS     = 0;   // +1
    static final short OP_UNMINUS    = 1;   // -1
    static final short OP_PLUS       = 2;   // 1+1
    static final short OP_MINUS      = 3;   // 2-1
    static final short OP_MULT       = 4;   // 2*2
    static final short OP_DIV        = 5;   // 1/2
    static final short OP_TOSTR      = 6;   // a'
    static final short OP_FUNC       = 7;   // a(), sum(a') or a(b, c)
    /**
     * The bracket codes only name stack entries and messages. CellCalc's OPS table covers codes 0
     * to 7, in this order.
     */
    static final short OP_OPEN_BR	 = 8;
    static final short OP_CLOSE_BR	 = 9;
    // Names of the recognized operations
    static final String[] OPNAME	 = {
        "'+'", "'-'", "'+'", "'-'", "'*'", "'/'", "'", "func", "'('", "')'"
    };
    // Operation types
    static final short OT_PREFIX     = 0;
    static final short OT_POSTFIX    = 1;
    static final short OT_INFIX      = 2;
    static final short OT_FCALL      = 3;
    // Operation data
    short oper;      // One of the OP_* constants
    short type;      // One of the OT_* constants
    short priority;  // Higher values indicate higher priority
    char  symbol;    // Character symbolizing the operation

    Operation(short newOper, short newType, int newPriority, char newSymbol) {
        this.oper     = newOper;
        this.type     = newType;
        this.priority = (short) newPriority;
        this.symbol   = newSymbol;
    }

    /**
     * Find the operation on the list.
     * 
     * @param ops List of operations.
     * @param opc Operation character.
     * @param prefix Look for a prefix operation if true, otherwise for a
     * 			non-prefix one.
     * @return Index of the operation in ops, or -1 if there is none.
     */
    static short find(Operation[] ops, char opc, boolean prefix) {
        Operation op;
        short i, size = (short)ops.length;

        for (i = 0; i < size; i++) {
            op = ops[i];
            // Matches a prefix operation when prefix is true and a non-prefix one otherwise. For
            // '-', that is OP_UNMINUS's index as prefix and OP_MINUS's otherwise. The first match
            // wins.
            if (op.symbol == opc && prefix ^ (op.type != OT_PREFIX))
                return i;
        }
        return -1;
    }
}
