package com.nokia.mid.appl.vira;

final class BidiStack {

    private final char[] stack;
    private int depth = 0;
    
    BidiStack() {
	// At most 62 entries are stored. A push beyond that is dropped, and pop stops at 0.
	stack = new char[63];
    }

    final void push(char symbol) {
	if (depth + 1 <= stack.length - 1) {
	    stack[depth++] = symbol;
	}
    }

    final void pop() {
	if (depth > 0) {
	    depth--;
	}
    }

    final int getDepth() {
	return depth;
    }

    final char[] getStack() {
	return stack;
    }
}
