package com.nokia.mid.appl.vira;

/**
 * Stack of the bidi embedding marks that are still open
 * at the end of a line.
 */
final class BidiStack {

    /**
     * Charater stack
     */
    private final char[] chars;

    /**
     * Top pointer
     */
    private int top = 0;

    /**
     * Constructs a new stack  object
     */
    BidiStack() {
        super();
        // With 63 slots and the bound in push(), the stack holds at most 62 entries. Further
        // pushes are silently ignored.
        chars = new char[63];
    }

    /**
     * Add char to stack
     * @param chr to push
     */
    final void push(char chr) {
        if (top + 1 <= (chars.length - 1)) {
            chars[top++] = chr;
        }
    }

    /**
     * Drops one level
     */
    final void pop() {
        top--;
    }

    /**
     * Returns the top pointer
     * @param s object
     * @return top
     */
    static final int depth(BidiStack s) {
        return s.top;
    }

    /**
     * Returns character array
     * @param s object
     * @return reference
     */
    static final char[] chars(BidiStack s) {
        // This returns the backing array itself. Only the first depth() entries are current.
        return s.chars;
    }
}
