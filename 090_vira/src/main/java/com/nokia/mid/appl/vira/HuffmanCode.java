/*
 * Holds one Huffman table entry for the inflater: its symbol, code length and assigned code, plus
 * the extra-bit count and base that length and distance symbols use.
 */
package com.nokia.mid.appl.vira;

class HuffmanCode {
    protected int codeLength;
    protected int code;
    protected int symbol;
    protected int extraBits;
    protected int base;
    private final GzipInputStream owner;

    public HuffmanCode(GzipInputStream gzipinputstream, int sym, int codeLen) {
        this.owner = gzipinputstream;
        this.code = 0;
        this.extraBits = 0;
        this.base = 0;
        this.symbol = sym;
        this.codeLength = codeLen;
    }
}
