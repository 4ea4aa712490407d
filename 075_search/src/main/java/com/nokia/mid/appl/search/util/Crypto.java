package com.nokia.mid.appl.search.util;

/**
 * This class is to be used to build digest information.
 * This class uses the MD5 Algorithm. Due to the nature of this
 * algorithm it is useless to also offer the decrypt facility from 
 * this class.
 */
public class Crypto{
  
  /**
   * After finalization, this buffer holds the digest hash
   */
  private byte[] digestBuffer;
  
  // The state of this instance
  private int[] state;
  
  // number of bits read since init or latest reset
  private long bitCount;
  
  // Buffer for input that does not fill a whole 64 byte block
  private byte[] block;
  
  // A working set
  private int[] words;
  
  // lookup table used to convert the digest to a hex representation
  private final static byte HEX_CHARS[] = "0123456789ABCDEF".getBytes();
  
  /**
   * Constructor
   */
  public Crypto(){
    init();
  }
  
  
  /**
   * Basic round function for the first round of the cycle
   */
  private static int roundF(int a, int b, int c, int d, int x, int s, int t){
    // F picks each bit from c or d depending on b. The sum wraps modulo 2^32 through int overflow,
    // is rotated left by s, and b is added.
    a += (((b & c) | (~b & d)) +x +t);
    return ((a << s) | (a >>> (32 - s))) + b;
  }
  
  /**
   * Function for the second round of the digest algorithm
   */
  private static int roundG(int a, int b, int c, int d, int x, int s, int t){
    // G picks each bit from b or c depending on d.
    a += (((b & d) | (c & ~d)) + x + t);
    return ((a << s) | (a >>> (32 - s))) + b;
  }
  
  /**
   * Function for the third round of the digest algorithm
   */
  private static int roundH(int a, int b, int c, int d, int x, int s, int t){
    // H is the bitwise parity of the three words.
    a += ((b ^ c ^ d) + x + t);
    return ((a << s) | (a >>> (32 - s))) + b;
  }
  
  /**
   * Function for the fourth round of the digest algorithm
   */
  private static int roundI(int a, int b, int c, int d, int x, int s, int t){
    a += ((c ^ (b | ~d)) + x + t);
    return ((a << s) | (a >>> (32 - s))) + b;
  }
  
  /**
   * This internal function transforms one 64 byte block of the
   * input array, starting at offset, into the state.
   */
  private void transformBlock(byte[] input, int offset){
    // Reads 64 bytes from offset, so offset + 64 must lie within input.
    int a,b,c,d,x[],i;
    
    for (x = words, a = state[0], b = state[1], c = state[2], d = state [3], 
         i = 0; i < 16; i++) {
      // Words are assembled little-endian: bytes 01 02 03 04 give 0x04030201.
      x[i] = (input[(i * 4) + 0 + offset] & 0xFF)
      + ((input[(i * 4) + 1 + offset] & 0xFF) << 8)
      + ((input[(i * 4) + 2  + offset] & 0xFF) << 16)
      + ((input[(i * 4) + 3  + offset] & 0xFF) << 24);
    }
    
    // These are the standard MD5 shifts and constants. Changing any value changes every digest.
    a = roundF(a, b, c, d, x[0], 7, -680876936);
    d = roundF(d, a, b, c, x[1], 12, -389564586);
    c = roundF(c, d, a, b, x[2], 17, 606105819);
    b = roundF(b, c, d, a, x[3], 22, -1044525330);
    a = roundF(a, b, c, d, x[4], 7, -176418897);
    d = roundF(d, a, b, c, x[5], 12, 1200080426);
    c = roundF(c, d, a, b, x[6], 17, -1473231341);
    b = roundF(b, c, d, a, x[7], 22, -45705983);
    a = roundF(a, b, c, d, x[8], 7, 1770035416);
    d = roundF(d, a, b, c, x[9], 12, -1958414417);
    c = roundF(c, d, a, b, x[10], 17, -42063);
    b = roundF(b, c, d, a, x[11], 22, -1990404162);
    a = roundF(a, b, c, d, x[12], 7, 1804603682);
    d = roundF(d, a, b, c, x[13], 12, -40341101);
    c = roundF(c, d, a, b, x[14], 17, -1502002290);
    b = roundF(b, c, d, a, x[15], 22, 1236535329);
    a = roundG(a, b, c, d, x[1], 5, -165796510);
    d = roundG(d, a, b, c, x[6], 9, -1069501632);
    c = roundG(c, d, a, b, x[11], 14, 643717713);
    b = roundG(b, c, d, a, x[0], 20, -373897302);
    a = roundG(a, b, c, d, x[5], 5, -701558691);
    d = roundG(d, a, b, c, x[10], 9, 38016083);
    c = roundG(c, d, a, b, x[15], 14, -660478335);
    b = roundG(b, c, d, a, x[4], 20, -405537848);
    a = roundG(a, b, c, d, x[9], 5, 568446438);
    d = roundG(d, a, b, c, x[14], 9, -1019803690);
    c = roundG(c, d, a, b, x[3], 14, -187363961);
    b = roundG(b, c, d, a, x[8], 20, 1163531501);
    a = roundG(a, b, c, d, x[13], 5, -1444681467);
    d = roundG(d, a, b, c, x[2], 9, -51403784);
    c = roundG(c, d, a, b, x[7], 14, 1735328473);
    b = roundG(b, c, d, a, x[12], 20, -1926607734);
    a = roundH(a, b, c, d, x[5], 4, -378558);
    d = roundH(d, a, b, c, x[8], 11, -2022574463);
    c = roundH(c, d, a, b, x[11], 16, 1839030562);
    b = roundH(b, c, d, a, x[14], 23, -35309556);
    a = roundH(a, b, c, d, x[1], 4, -1530992060);
    d = roundH(d, a, b, c, x[4], 11, 1272893353);
    c = roundH(c, d, a, b, x[7], 16, -155497632);
    b = roundH(b, c, d, a, x[10], 23, -1094730640);
    a = roundH(a, b, c, d, x[13], 4, 681279174);
    d = roundH(d, a, b, c, x[0], 11, -358537222);
    c = roundH(c, d, a, b, x[3], 16, -722521979);
    b = roundH(b, c, d, a, x[6], 23, 76029189);
    a = roundH(a, b, c, d, x[9], 4, -640364487);
    d = roundH(d, a, b, c, x[12], 11, -421815835);
    c = roundH(c, d, a, b, x[15], 16, 530742520);
    b = roundH(b, c, d, a, x[2], 23, -995338651);
    a = roundI(a, b, c, d, x[0], 6, -198630844);
    d = roundI(d, a, b, c, x[7], 10, 1126891415);
    c = roundI(c, d, a, b, x[14], 15, -1416354905);
    b = roundI(b, c, d, a, x[5], 21, -57434055);
    a = roundI(a, b, c, d, x[12], 6, 1700485571);
    d = roundI(d, a, b, c, x[3], 10, -1894986606);
    c = roundI(c, d, a, b, x[10], 15, -1051523);
    b = roundI(b, c, d, a, x[1], 21, -2054922799);
    a = roundI(a, b, c, d, x[8], 6, 1873313359);
    d = roundI(d, a, b, c, x[15], 10, -30611744);
    c = roundI(c, d, a, b, x[6], 15, -1560198380);
    b = roundI(b, c, d, a, x[13], 21, 1309151649);
    a = roundI(a, b, c, d, x[4], 6, -145523070);
    d = roundI(d, a, b, c, x[11], 10, -1120210379);
    c = roundI(c, d, a, b, x[2], 15, 718787259);
    b = roundI(b, c, d, a, x[9], 21, -343485551);
    // The block result is added to, not assigned to, the running state.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
    
  }
  
  /**
   * initializer
   */
  public void init(){
    state = new int[4];
    words = new int[16];
    block = new byte[64];
    digestBuffer = new byte[16];
    bitCount = 0;
    // Standard MD5 initial state. Calling init also discards buffered input and the bit count.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    
    for (int i = 0; i < digestBuffer.length; i++){
      digestBuffer[i] = (byte) 0;
    }
  }
  
  /**
   * this method adds the data to the internal block of the
   * crypto instance
   */
  private synchronized void update(byte[] input, int offset, int length){
    while (length > 0){
      // i is the byte position in the current 64-byte block, (bits / 8) mod 64. For example 520
      // bits is 65 bytes, giving position 1.
      int i = (int) (bitCount >>> 3) & 0x3F;
      // Whole blocks are hashed straight from input only when aligned and more than 64 bytes
      // remain. Otherwise bytes go through the buffer one at a time.
      if (i == 0 && length > 64){
        bitCount += 512;
        transformBlock(input, offset);
        length -= 64;
        offset += 64;
      }
      else{
        bitCount += 8;
        block[i] = input[offset];
        // The buffer is hashed once its last slot, index 63, is filled, and the next byte wraps to
        // index 0.
        if (i >= 63) {
          transformBlock(block, 0);
        }
        offset++;
        length--;
      }
    }
  }
  
  /**
   * Pads the message, appends its bit length and writes the
   * state into the digest buffer
   */
  private void padAndFinalize() {
    // pad out to 56 mod 64.
    int index =(int) (bitCount >> 3) & 0x3f;
    // Padding brings the length to 56 mod 64, leaving room for the 8-byte length. With 10 buffered
    // bytes 46 are added; with 60, 60 are added, reaching 120 = 56 + 64.
    int padLen = (index >= 56) ? 120 - index : 56 - index;
    byte bits[] = new byte[8];
    
    // save number of bits, casting the long to an array of 8 bytes
    for (int i = 0; i < 8; i++) {
      // The bit count is captured before padding, since update keeps adding to bitCount. Bytes are
      // stored least significant first.
      bits[i] = (byte) ((bitCount >>> (i * 8)) & 0xff);
    }
    
    byte padding[] = new byte[padLen];
    // The first padding byte carries the single 1 bit and the rest are zero.
    padding[0] = (byte) 0x80;
    update(padding, 0, padding.length);
    update(bits, 0, bits.length);
    
    // split each 4 byte word in state to 4 bytes 
    // low order byte to high order byte...
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        // byte 0 is least significant in word 0
        // byte 3 is most significant in word 3
        digestBuffer[i * 4 + j] =
          (byte) ((state[i] >>> (8 * j)) & 0xff);
      }
    }
  }
  
  /**
   * Get the digest and reset the state of this instance for reuse
   */
  private byte[] getDigestAndReset() {
    padAndFinalize();
    byte[] result = new byte[16];
    // The digest is copied before init() replaces the buffers, so the instance can be reused.
    System.arraycopy(digestBuffer, 0, result, 0, 16);
    // now clean up and get ready for the next word
    init();
    return result;
  }
  
  /**
   * Method to return a String-mapping for the byte array given
   * The name is a shorthand for produce digest.
   */
  public static String digest(byte[] bytes){
    // Build the structure
    Crypto instance = new Crypto();
    instance.update(bytes, 0,bytes.length);
    
    bytes = instance.getDigestAndReset();

    return new String(bytes);
  }
  
  /**
   * Returns the hex representation of the byte array presented.
   *
   */
  public static byte[] hex(byte[] digest){
    // Output is twice as long as input, two uppercase ASCII hex digits per byte.
    byte[] result = new byte[digest.length *2];
    for (int i = 0; i < digest.length; i++){
      // The mask drops the sign bits that >> brings in, e.g. byte 0xA7 gives hi 0xA and lo 0x7,
      // written as "A7".
      int lo = (int) (digest[i]) & 0x0f;
      int hi = (digest[i] >> 4) & 0x0f;
      
      result[(i * 2)+0] = HEX_CHARS[hi];
      result[(i * 2)+1] = HEX_CHARS[lo];
    }
    return result;
  }
}
