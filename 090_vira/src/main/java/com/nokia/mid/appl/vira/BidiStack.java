/*
 * Fixed-size last-in-first-out store of bidi control characters, read by BidiTextLines through
 * static accessors that return its size and its backing array.
 */
package com.nokia.mid.appl.vira;

/**
 * Stack for BidiTextLines class.
 */
class BidiStack {
    final private char[] chars;
    private int size = 0;

    BidiStack() {
        this.chars = new char[63];
    }

    void push(char c) {
        // Holds at most 62 characters; later pushes are silently dropped.
        if (size + 1 <= chars.length - 1) {
            chars[size++] = c;
        }
    }

    void pop() {
        if (size > 0) {
            size--;
        }
    }


    static int getSize(BidiStack stack) {
        return stack.size;
    }

    /**
     * Returns the backing array itself; only indexes below getSize hold pushed characters.
     */
    static char[] getChars(BidiStack stack) {
        return stack.chars;
    }
}
