/*
 * Decodes Huffman-coded JPEG data from an InputStream into an array of opaque ARGB pixels, shrunk
 * by whole-number factors to fit a target size that setSize must supply before decode is called.
 * decode walks the markers: the header readers fill quantization tables (prescaled for the IDCT)
 * and Huffman lookup tables, and each scan binds its components to those tables. decodeSingleMCU
 * and writeMcuPixels then alternate one MCU at a time, handing blocks over through blockData and
 * sharing the xOffset/yOffset write position. The bit reader and decode share markerCode and
 * markerPending to pass on markers met inside entropy-coded data. getPixels, getWidth and
 * getHeight give the result afterwards.
 */
package com.nokia.mid.appl.sensor.util;

import com.nokia.mid.appl.sensor.Messages;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// A simple Jpeg decoder
public final class JpegDecoder {
  
  /**
   * Sampling factors and quantization table number of one frame component, stored at the index
   * equal to its component ID; readFrameHeader limits horizontal times vertical sampling to 4, the
   * number of block slots per component in blockData.
   */
  private static final class FrameComponent{
    int horizontalSampling;
    int verticalSampling;
    int quantTable;
  }

  /**
   * One scan header entry: the frame component ID it refers to and the numbers of its DC and AC
   * Huffman tables, each checked in readScanHeader to be below 4.
   */
  private static final class ScanComponent{
    int componentId;
    int dcTable;
    int acTable;
  }

  // sampling of the MCU and width of the decoded image
  private int hSamplingFactor;
  private int vSamplingFactor;
  /**
   * Width in source pixels after which writeMcuPixels wraps the write position to the next MCU
   * row.
   */
  private int outputWidth;

  /**
   * Number of components in the current scan; slots 0..n-1 of the per-component arrays follow scan
   * order, and writeMcuPixels treats slot 0 as luma and slots 1 and 2 as the two chroma
   * components.
   */
  private int activeComponentCount;
  private int maxComponents = 4;

  /**
   * Per scan slot, these hold the very arrays in quantTables and huffmanLookup chosen in decode,
   * so a later DQT or DHT segment changes them in place.
   */
  private int[][] componentQuantTables = new int[maxComponents][];
  private int[][] dcHuffmanTables = new int[maxComponents][];
  private int[][] acHuffmanTables = new int[maxComponents][];

  /**
   * Second byte read after a 0xFF inside entropy-coded data; nonzero means a marker, zero means
   * the 0xFF was a stuffed data byte.
   */
  private int markerCode;
  /**
   * Set to 9 while a marker has been read into the bit buffer but not yet reported; the bit reader
   * returns 0xFF00|markerCode once fewer than 9 unread bits remain, that is, once only the 8 bits
   * of that 0xFF byte are left.
   */
  private int markerPending = 0;

  // decoded blocks of the current MCU per component
  private int[][][] blockData = new int[maxComponents][4][64];
  /**
   * Blocks per MCU for each scan slot, horizontal times vertical sampling of its frame component,
   * at most 4.
   */
  private int[] blocksPerMcu = new int[maxComponents];

  // write position of the current MCU in the image
  private int xOffset = 0;
  private int yOffset = 0;
  /**
   * MCUs between RST markers from a DRI segment; 0 means the scan has no restart markers.
   */
  private int restartInterval = 0;

  // dequantized coefficients of the current block
  private int[] coefficients = new int[64];
  
  // frame segment header variables
  int frameLength;     // bytes in frame header
  int imageHeight;
  int imageWidth;
  int frameComponentCount; // # of components.
  /**
   * Indexed directly by component ID; entry 0 is used only if a component declares ID 0.
   */
  FrameComponent[] frameComponents;

  /**
   * count adds up every byte consumed, including the 2-byte length, and must end exactly equal to
   * frameLength; e.g. 3 components give 2 + 1 + 2 + 2 + 1 + 3 * 3 = 17.
   */
  private int readFrameHeader( int marker ) throws Exception{
    int count = 0;
    frameLength = readUnsignedShort();
    count += 2;
    readByte();   // sample precision, not used
    count++;
    imageHeight = readUnsignedShort();
    count += 2;
    imageWidth = readUnsignedShort();
    count += 2;

    frameComponentCount = readByte();
    count++;
    if( frameComponentCount < 1 ){
      throw new Exception( "Frame segment data Is Corrupt" );
    }
    // One extra slot so that IDs 1..n can index the array directly.
    frameComponents = new FrameComponent[frameComponentCount+1];
    for(int j = 0; j <= frameComponentCount; j++){
      frameComponents[j] = new FrameComponent();
    }
    
    int i = 1;
    while( i <= frameComponentCount ){
      if( count <= frameLength ){
        int componentID = readByte();   
        count ++;
        // An ID above the declared count is rejected before it is used as an index.
        if( componentID >= frameLength || componentID > frameComponentCount ){
          throw new Exception( "Frame segment overhead" );
        }

        int samplingByte = readByte();   
        count ++;

        // High nibble is horizontal, low nibble vertical sampling; e.g. 0x22 gives 2 by 2, four
        // blocks per MCU.
        frameComponents[componentID].horizontalSampling = (samplingByte >> 4);
        frameComponents[componentID].verticalSampling = samplingByte & 0x0f;

        // More than 4 blocks would not fit the 4 block slots per component in blockData.
        if( frameComponents[componentID].horizontalSampling
            * frameComponents[componentID].verticalSampling > 4 ){
          throw new Exception( "Frame segment data Is Corrupt" );
        }

        frameComponents[componentID].quantTable = readByte();
        count++;
        if( frameComponents[componentID].quantTable >= MAX_QUANT_TABLES ){
          throw new Exception( "Frame segment data Is Corrupt" );
        }

        i++;
      }else{
        throw new Exception( "Frame segment data incomplete" );
      }
         
    }

    if(count != frameLength){
      throw new Exception( "Frame segment data Is Corrupt" );
    }
    
    return 1;
  }
  // scan segment header variables
  int scanLength;       // bytes in scan header
  int scanComponentCount; // # of components in scan.
  ScanComponent[] scanComponents;

  /**
   * Fills scanComponents; it needs frameComponents from an earlier frame header and, like
   * readFrameHeader, checks the counted bytes against the length field.
   */
  private int readScanHeader() throws Exception{
    int count = 0;
    scanLength =   readUnsignedShort();
    count += 2;
    
    scanComponentCount = readByte();
    count++;
    // At most 4 scan components fit the per-slot arrays.
    if( scanComponentCount > maxComponents ){
      throw new Exception( "Scan segment data is corrupt" );
    }
    
    scanComponents = new ScanComponent[scanComponentCount];
    
    for(int j = 0; j < scanComponentCount; j++ ){
      scanComponents[j] = new ScanComponent();
      if(count<=scanLength){
        scanComponents[j].componentId = readByte();
        count ++;
        int temp = readByte();
        count ++;
        // High nibble selects the DC table, low nibble the AC table.
        scanComponents[j].dcTable = temp >> 4;
        scanComponents[j].acTable = temp & 0x0f;
        if( frameComponents == null
            || scanComponents[j].componentId >= frameComponents.length
            || scanComponents[j].dcTable >= maxNumOfHuffmanTables
            || scanComponents[j].acTable >= maxNumOfHuffmanTables ){
          throw new Exception( "Scan segment data is corrupt" );
        }
        
      }else{
        throw new Exception( "Scan segment is shorter than expected" );
      }
      
    }
    
    // The last three bytes of the scan header (spectral selection and successive approximation in
    // JPEG) are consumed without use but counted so the length check holds.
    readByte();
    count++;
    readByte();
    count++;
    readByte();
    count++;

    if(count != scanLength){
      throw new Exception( "Scan segment data is corrupt" );
    }
    
    return 1;
  }
    
 
  // define quant tables
  
  private static final int MAX_QUANT_TABLES = 4;
  /**
   * Entry size in bits, 8 or 16, per table ID from the last DQT.
   */
  int[] quantPrecision = new int[MAX_QUANT_TABLES];
  int[] quantDefined = { 0, 0, 0, 0 };
  /**
   * Stored in stream order and then prescaled in place by scaleIdctCoefficients.
   */
  int[][] quantTables = new int[MAX_QUANT_TABLES][64];

  /**
   * One DQT segment may hold several tables back to back; each starts with a byte whose high
   * nibble gives precision (0 for 8-bit, 1 for 16-bit entries) and low nibble the ID 0..3, so one
   * table makes a length of 2 + 65 = 67 or 2 + 129 = 131.
   */
  private int readQuantTables() throws Exception{
    int count = 0;
    int headerLength = readUnsignedShort();
    count += 2;
    
    while( count < headerLength ){
      int temp = readByte();
      int tableID;
      count ++;
      if((tableID = temp & 0x0f) > 3){
        throw new Exception( "Too many Quantization tables defined" );
      }     // table ID
      quantPrecision[tableID] = temp >> 4;
      if(quantPrecision[tableID] == 0)
        quantPrecision[tableID] = 8;
      else if(quantPrecision[tableID] == 1)
        quantPrecision[tableID] = 16;
      else
        throw new Exception( "Quantization table Invalid precision value" );
      
      quantDefined[tableID] = 1;
      
      if(quantPrecision[tableID] == 8)
        for ( int i = 0; i < 64; i++ ) { // read data
          if(count <= headerLength){
            quantTables[tableID][i] = readByte();
            count++;
          }else{
            throw new Exception( "Quantization table format error" );
          }
          
        }
      else
        for ( int i = 0; i < 64; i++ ) {
          if(count <= headerLength){
            quantTables[tableID][i] = readUnsignedShort();
            count += 2;
          }else{
            throw new Exception( "Quantization table format error" );
          }
          
        }
      
      // Scaling once per table lets decodeSingleMCU dequantize and prescale with one multiply per
      // coefficient.
      scaleIdctCoefficients( quantTables[tableID] );
    }
    
    if(count != headerLength){
      throw new Exception( "Quantization table is Corrupt" );
    }

    return 1;
  }

  // huffman tables
  // dc table = 0; ac table = 1

  private static final int maxNumOfHuffmanTables = 4;
  private static final int maxHuffmanTableClasses = 2;
  /**
   * Marks which ID and class pairs have been read, so only those are built into lookup tables.
   */
  int[][] huffmanClassDefined =
      { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
  int[] huffmanTableDefined = { 0, 0, 0, 0 };

  /**
   * codeCounts[id][class][n] is the number of codes of length n+1; codeValues holds their symbols
   * in order, up to 200 per length.
   */
  int[][][] codeCounts = new int[maxNumOfHuffmanTables][maxHuffmanTableClasses][16];
  int[][][][] codeValues = new int[maxNumOfHuffmanTables][maxHuffmanTableClasses][16][200];

  // lookup tables: 256 entries for codes up to 8 bits, followed by sub tables
  private int[][][] huffmanLookup =
      new int[maxComponents][maxHuffmanTableClasses][12800];

  /**
   * After reading every table of the segment, the lookup of each pair defined so far is rebuilt,
   * writing into huffmanLookup in place so the arrays held by dcHuffmanTables and acHuffmanTables
   * stay current.
   */
  private int readHuffmanTables() throws Exception {

    int count = 0;
    int headerLength = readUnsignedShort();
    count += 2;

    while( count < headerLength ){

      int temp = readByte();
      int tableID;
      count++;
      if ( ( tableID = temp & 0x0f ) > 3 ){
        throw new Exception( "Num of Huffman Tables exceeds allowed limit " );
      }
      // Class 0 is DC and class 1 is AC.
      int tableClass = temp >> 4;
      if ( tableClass >= maxHuffmanTableClasses ){
        throw new Exception( "Invalid Table Class Identifier" );
      }

      huffmanTableDefined[tableID] = 1;
      huffmanClassDefined[tableID][tableClass] = 1;

      for ( int i = 0; i < 16; i++ ){
        // get number of code counts to be stored
        codeCounts[tableID][tableClass][i] = readByte();
        count++;
        // A count above 200 would not fit codeValues.
        if ( codeCounts[tableID][tableClass][i]
            > codeValues[tableID][tableClass][i].length ){
          throw new Exception( "Huffman table format error" );
        }
      }

      for ( int i = 0; i < 16; i++ ) // read data and store it
        for ( int j = 0; j < codeCounts[tableID][tableClass][i]; j++ ){
          if(count <= headerLength){
            codeValues[tableID][tableClass][i][j] = readByte();
            count++;
          }else{
            throw new Exception( "Huffman table format error" );
          }
        }
    }

    if( count != headerLength ){
      throw new Exception( "Huffman table format error" );
    }

    // build lookup tables
    for ( int t = 0; t < maxNumOfHuffmanTables; t++ ){
      for ( int c = 0; c < maxHuffmanTableClasses; c++ ){
        if ( huffmanClassDefined[t][c] != 0 ){
          buildHuffmanLookup( huffmanLookup[t][c], codeCounts[t][c],
                              codeValues[t][c] );
        }
      }
    }

    return 1;
  }

  /**
   * Entries hold symbol | (code length << 8). The first 256 entries are indexed by the next 8
   * input bits: a code of length L fills 256 >> L consecutive entries, e.g. a 2-bit code fills 64.
   * Leftover entries point, with flag 0x80000000, to 256-entry sub tables at offset n << 8,
   * indexed by the following 8 bits; a code of length b+1 fills 256 >> (b-7) entries there.
   */
  private static void buildHuffmanLookup( int[] table, int[] length,
      int[][] codes ) throws Exception {
    int count = 0;
    int i, j, k;

    // codes of up to 8 bits
    for ( i = 0; i < 8; i++ ){
      for ( j = 0; j < length[i]; j++ )
        for ( k = 0; k < ( 1 << 8 ) >> ( i + 1 ); k++, count++ ){
          // More than 256 short-code entries means the lengths describe an impossible code.
          if ( count >= ( 1 << 8 ) ){
            throw new Exception( "Invalid Huffman table" );
          }
          table[count] = codes[i][j] | ( i + 1 ) << 8;
        }
    }
    // remaining entries point to the sub tables of the longer codes
    int next = 1;
    for (; count < ( 1 << 8 ); count++ ){
      table[count] = ( next++ ) | 0x80000000;
    }
    // Each huffmanLookup row has 12800 entries, room for the first level and 49 sub tables.
    if ( next > 50 ){
      throw new Exception( " out of memory! " );
    }

    next = 1;
    k = 0;
    for ( int b = 8; b < 16; b++ ){
      for ( j = 0; j < length[b]; j++ ){
        for ( i = 0; i < ( 1 << 8 ) >> ( b - 7 ); i++, k++ ){
          if ( ( ( next << 8 ) ) + k >= table.length ){
            throw new Exception( "Invalid Huffman table" );
          }
          table[( ( next << 8 ) ) + k] = codes[b][j] | ( b + 1 ) << 8;
        }
        // A sub table is complete when k reaches exactly 256; going past it means a code crossed
        // into the next 8-bit prefix.
        if ( k >= ( 1 << 8 ) ){
          if ( k > ( 1 << 8 ) ){
            throw new Exception( "Invalid Huffman table" );
          }
          k = 0;
          next++;
        }
      }
    }
    
  }
  

  // decodes a huffman value
  private int decodeHuffmanValue( int[] table, int[] temp, int[] index )
      throws Exception{

    // Returns the next symbol (0..255) or 0xFF00|markerCode when a marker is reached; temp holds
    // unread bits in its low index bits between calls.
    int t;

    // Ensures at least 8 bits: with fewer, a byte is appended and index then counts the bits below
    // the 8-bit window, e.g. 3 spare bits plus a byte make 11 and the window is temp >> 3; with 8
    // or more, index simply drops by 8.
    if ( index[0] < 8 ){
      temp[0] <<= 8;
      
      t = readByte();

      // 0xFF is followed by a second byte; 0 marks a stuffed data byte, anything else a marker,
      // and the 0xFF itself is still pushed into temp.
      if ( t == 255 ){
        markerCode = readByte();
        if( markerCode != 0 ){
          markerPending = 9;
        }
      }
      temp[0] |= t;      
      
    }else{
      index[0] -= 8;
    }

    t = ( table[( temp[0] ) >> ( index[0] )] );

    if ( ( t & 0x80000000 ) != 0 ){   // code longer than 8 bits: continue in a sub table
      // With a marker already pending, the longer code cannot be completed from data, so the
      // marker is reported instead.
      if( markerPending != 0 ){
        markerPending = 0;
        return 0xff00 | markerCode;
      }
      // Keeps only the bits below the window, appends one more byte and indexes sub table t & 0xFF
      // by the next 8 bits.
      temp[0] = temp[0] & ( 0xFFFF >> ( 16 - index[0] ) );
      temp[0] <<= 8;

      int nextByte = readByte();
      
      if ( nextByte == 255 ){
        markerCode = readByte();
        // (!=0) indicates a marker
        if( markerCode != 0 ){
          markerPending = 9;
        }
      }      
      temp[0] |= nextByte;
      t = table[( ( t & 0xFF ) << 8 ) + ( temp[0] >> ( index[0] ) )];
      index[0] += 8;
    }

    // skip to symbol table
    index[0] += 8 - ( t >> 8 );
    
    // index now counts unused bits, e.g. 11 buffered bits and a 5-bit code give 3 + 8 - 5 = 6; a
    // negative count means the code was longer than the bits available.
    if ( index[0] < 0 ){
      throw new Exception( "index=" + index[0] + " temp=" + temp[0] + " code=" + t
          + " in HuffmanValue()" );
    }
    
    // Fewer than 9 remaining bits means only bits of the pending 0xFF byte are left, so the marker
    // is returned.
    if( index[0] < markerPending ){
      markerPending = 0;
      return 0xff00 | markerCode;
    }

    // Drops the consumed code bits, keeping the index unread bits for the next call.
    temp[0] &= ( 0xFFFF >> ( 16 - index[0] ) );
    
    return t & 0xff;
  }

  /**
   * Reads s raw bits after a Huffman symbol and sign-extends them: values below 2^(s-1) become
   * negative, e.g. s = 3 with bits 010 gives 2 - 8 + 1 = -5 while 110 gives 6. Up to two bytes are
   * appended when too few bits remain; a marker is returned as (0xFF00|markerCode) << 8.
   */
  private int receiveAndExtend( int s, int[] temp, int[] index ) throws Exception{
    
    if ( s == 0 ){
      return 0;
    }

    int t;

    // Here index is simply the number of unread bits in temp, as left by decodeHuffmanValue.
    index[0] -= s;

    if ( index[0] >= 0 ){
      if( index[0] < markerPending ){
        markerPending = 0;
        return (0xff00 | markerCode) << 8;
      }
    }else{
      temp[0] <<= 8;

      t = readByte();
      
      if ( t == 255 ){
        markerCode = readByte();
        if( markerCode != 0 ){
          markerPending = 9;
        }
      }
      
      temp[0] |= t;
      index[0] += 8;
      
      if ( index[0] < 0 ){
        if( markerPending != 0 ){
          markerPending = 0;
          return (0xff00 | markerCode) << 8;
        }
        temp[0] <<= 8;
        
        t = readByte();

        if ( t == 255 ){
          markerCode = readByte();
          if( markerCode != 0 ){
            markerPending = 9;
          }
        }
        temp[0] |= t;
        index[0] += 8;
      }

      if ( index[0] < 0 ){
        throw new Exception( "index=" + index[0] + " in getn()" );
      }

      if( index[0] < markerPending ){
        markerPending = 0;
        return (0xff00 | markerCode) << 8;
      }
    }

    // Takes the top s of the unread bits and keeps the rest for later.
    t = ( temp[0] ) >> ( index[0] );
    temp[0] = temp[0] & ( 0xFFFF >> ( 16 - index[0] ) );

    if ( t < ( 1 << ( s - 1 ) ) ){
      t += ( ( -1 ) << s ) + 1;
    }
    
    return t;
  }

  // decodes all blocks of one MCU; returns 0 or the marker that was reached
  private int decodeSingleMCU( int[] dcPredictions, int[] bitBuffer,
      int[] bitIndex ) throws Exception{
    // Scratch block for the first IDCT pass, dropped again by releaseBuffers.
    if( idctBuffer == null ){
      idctBuffer = new int[64];
    }
    int z, c, t;

    // Each scan slot decodes blocksPerMcu blocks: the DC difference is added to the slot's running
    // prediction, and each AC symbol gives a zero run (high nibble) and a size (low nibble);
    // values are dequantized with the prescaled table and placed through zigzagOrder.
    for ( int i = 0; i < activeComponentCount; i++ ){
      int quantBlock[] = componentQuantTables[i];
      int acBlock[] = acHuffmanTables[i];
      int dcBlock[] = dcHuffmanTables[i];

      for ( int j = 0; j < blocksPerMcu[i]; j++ ){
        // A fresh zeroed array per block, since only nonzero coefficients are written.
        coefficients = null;
        coefficients = new int[64];

        try{
          if((t = decodeHuffmanValue( dcBlock, bitBuffer, bitIndex ))
              >= 0xff00 ){
            return t;
          }

          // dcPredictions[i] carries the DC value across blocks and MCUs of the same slot until
          // decode supplies a new array.
          dcPredictions[i] = coefficients[0] =
              dcPredictions[i] + receiveAndExtend( t, bitBuffer, bitIndex );
          coefficients[0] *= quantBlock[0];

          for ( z = 1; z < 64; z++ ){
            if((t = decodeHuffmanValue( acBlock, bitBuffer, bitIndex ))
                >= 0xff00 ){
              return t;
            }
            z += ( t >> 4 );           // advance z by 0 run length

            // Symbol 0 ends the block; run 15 with size 0 only advances z, so with the loop step
            // it skips 16 coefficients; a run pushing z past 63 raises an index exception absorbed
            // by the catch below.
            if ( ( t & 0xf ) == 0 ){
              if ( t >> 4 == 0 ){
                break;                 // if zero run = 0 then break
              }
            }else{
              coefficients[( zigzagOrder[z] )] =
                  receiveAndExtend( t & 0xf, bitBuffer, bitIndex ) * quantBlock[z];
            }
          }
        }catch( IOException e ){
          // Stream errors, including end of input, end decoding.
          throw e;
        }catch( Exception e ){
          // a damaged block keeps the coefficients decoded so far
        }

        // Two passes of the same integer IDCT: the first reads columns of coefficients and writes
        // them as rows of idctBuffer, the second reads columns of idctBuffer and writes rows of
        // blockData, so blockData ends in row order. Each result is rounded by adding derOff
        // before shifting right 13, e.g. (12288 + 4096) >> 13 = 2.
        int pos = 0;

        for ( c = 0; c < 8; c++ ){
          int s = ( c << 3 );
          
          int t1 = coefficients[( 32 + c )] - coefficients[( 56 + c )];
          int s2 = coefficients[( 40 + c )] - coefficients[( 48 + c )];
          int t2 = coefficients[( 40 + c )] + coefficients[( 48 + c )];
          int t3 = coefficients[( 32 + c )] + coefficients[( 56 + c )];
          int t7 = ( t2 - t3 ) * 384;
          int t6 = s2 * 480 - t1 * 192;
          int t5 = t2 + t3 << 8;
          int e0 = coefficients[c] << 8;
          int e1 = coefficients[( 8 + c )] << 8;
          int t4 = ( coefficients[( 24 + c )] + coefficients[( 16 + c )] << 8 );
          int t0 = e0 + e1;
          int d0 = e0 - e1;
          int d1 = ( coefficients[( 16 + c )] - coefficients[( 24 + c )] ) * 384 - t4;
          int even0 = t0 + t4;
          int even1 = d0 + d1;
          int even2 = d0 - d1;
          int even3 = t0 - t4;
          int odd3 = t6 - ( -t1 * 480 - s2 * 192 ) - t7 - t5;
          int odd2 = t7 - t6 + t5;
          int odd1 = t6 - t5;

          idctBuffer[s++] = ( even0 + t5 + derOff ) >> 13;
          idctBuffer[s++] = ( even1 + odd1 + derOff ) >> 13;
          idctBuffer[s++] = ( even2 + odd2 + derOff ) >> 13;
          idctBuffer[s++] = ( even3 + odd3 + derOff ) >> 13;
          idctBuffer[s++] = ( even3 - odd3 + derOff ) >> 13;
          idctBuffer[s++] = ( even2 - odd2 + derOff ) >> 13;
          idctBuffer[s++] = ( even1 - odd1 + derOff ) >> 13;
          idctBuffer[s] = ( even0 - t5 + derOff ) >> 13;

        }

        for ( c = 0; c < 8; c++ ){

          int t1 = idctBuffer[( 32 + c )] - idctBuffer[( 56 + c )];
          int s2 = idctBuffer[( 40 + c )] - idctBuffer[( 48 + c )];
          int t2 = idctBuffer[( 40 + c )] + idctBuffer[( 48 + c )];
          int t3 = idctBuffer[( 32 + c )] + idctBuffer[( 56 + c )];

          int t7 = ( t2 - t3 ) * 384;
          int t6 = s2 * 480 - t1 * 192;
          int t5 = t2 + t3 << 8;
          int e0 = idctBuffer[c] << 8;
          int e1 = idctBuffer[c + 8] << 8;
          int t4 = ( idctBuffer[c + 24] + idctBuffer[c + 16] ) << 8;
          int t0 = e0 + e1;
          int d0 = e0 - e1;
          int d1 = ( idctBuffer[( 16 + c )] - idctBuffer[( 24 + c )] ) * 384 - t4;
          int even0 = t0 + t4;
          int even1 = d0 + d1;
          int even2 = d0 - d1;
          int even3 = t0 - t4;
          int odd3 = t6 - ( -t1 * 480 - s2 * 192 ) - t7 - t5;
          int odd2 = t7 - t6 + t5;
          int odd1 = t6 - t5;

          // Samples come out centred on 0; writeMcuPixels adds 128 to luma.
          blockData[i][j][pos++] = ( even0 + t5 + derOff ) >> 13;
          blockData[i][j][pos++] = ( even1 + odd1 + derOff ) >> 13;
          blockData[i][j][pos++] = ( even2 + odd2 + derOff ) >> 13;
          blockData[i][j][pos++] = ( even3 + odd3 + derOff ) >> 13;
          blockData[i][j][pos++] = ( even3 - odd3 + derOff ) >> 13;
          blockData[i][j][pos++] = ( even2 - odd2 + derOff ) >> 13;
          blockData[i][j][pos++] = ( even1 - odd1 + derOff ) >> 13;
          blockData[i][j][pos++] = ( even0 - t5 + derOff ) >> 13;

        }
        
      }

    }

    return 0;
  }

  // converts the decoded MCU from YCbCr and writes it into the scaled image
  private void writeMcuPixels(){
    // Visits the MCU's luma blocks left to right, top to bottom (z counts them), 64 pixels each,
    // while xOffset and yOffset track the source pixel; chroma comes from the first Cb and Cr
    // block at index blockY + partialBlockY, which advances one column every hSamplingFactor
    // pixels and one row of 8 every vSamplingFactor rows.
    int i, w, z, g, k, r, a, b;
    // mcu row column
    int mcuRow = 0, mcuCol = 0;

    
    int partialBlockY = 0;
    int blockY = 0;

    int cb[] = blockData[1][0];
    int cr[] = blockData[2][0];

    z = 0;
    
    for ( mcuRow = 0; mcuRow < vSamplingFactor; mcuRow++ ){
      for ( mcuCol = 0; mcuCol < hSamplingFactor; mcuCol++ ){

        // Start of this luma block inside the chroma block: with 2x2 sampling each luma block
        // covers a 4x4 quarter, so block row 1 starts at chroma row 4 (index 32) and block column
        // 1 at column 4.
        blockY = (mcuRow << 5);
        partialBlockY = (mcuCol << 2);
        int cyCountVar = (yOffset / scaleY);
        for ( r = 0; r < 64; r++ ){

          a = (xOffset / scaleX);
          // Source coordinates divided by the scale factors plus the placement offsets give the
          // target index; since only pixels still at 0xffffffff are filled, the first source pixel
          // mapped to a target pixel keeps it.
          if(((b = offsetX + a + (offsetY + cyCountVar) * width )) < pixels.length)
            if(pixels[b] == 0xffffffff ){
              if(offsetX + a < clipWidth){
              i = blockY + partialBlockY;

              // Only the lower bound is applied to luma here; the three channels are clamped after
              // the chroma terms.
              int luma = blockData[0][z][r] + 128;
              if( luma < 0 ){
                luma = 0;
              }

              // Fixed-point YCbCr to RGB with 16 fractional bits, e.g. 91881 / 65536 is about
              // 1.402 for red; k ends up as blue, g as green and w as red in the packed pixel.
              k = (luma +
                      (((116130 * cb[i]) >> 16)));
              g = (luma -
                      (((22554 * cb[i] + 46802 * cr[i]) >> 16)));
              w = (luma +
                      (((91881 * cr[i]) >> 16)));
              k = (k < 0 ? 0 : (k > 255 ? 255 : k));
              g = (g < 0 ? 0 : (g > 255 ? 255 : g));
              w = (w < 0 ? 0 : (w > 255 ? 255 : w));

              pixels[b] = 0xff000000 | (w << 16) + (g << 8) + k;
              }
            }

          // Walks the block in row order: every 8 pixels xOffset returns to the block's left edge
          // and yOffset moves down one row.
          xOffset++;
          if(xOffset % hSamplingFactor == 0 ){
             partialBlockY++;
          }

          if(xOffset % 8 == 0 ){
            yOffset++;
            cyCountVar = (yOffset / scaleY);
            xOffset -= 8;
            partialBlockY = (mcuCol << 2);
            if(yOffset % vSamplingFactor == 0 ){
              blockY += 8;
            }
          }
        }

        // After a block yOffset is back at its top; step right to the next block.
        z++;
        xOffset += 8;
        yOffset -= 8;
      }

      // Back to the MCU's left edge, one block row down.
      xOffset -= hSamplingFactor << 3;
      yOffset += 8;
    }

    // Moves to the next MCU at the same top row; past outputWidth the position wraps to the next
    // MCU row, e.g. 16 rows down for 2x2 sampling.
    xOffset += hSamplingFactor << 3;
    yOffset -= vSamplingFactor << 3;
    
    if(xOffset >= outputWidth){
      yOffset += vSamplingFactor << 3;
      xOffset = 0;
    }
  }

  // idct scale factors
  static private final int[] idctScaleMatrix =
      { 90, 90, 118, 49, 71, 126, 25, 106 };
  /**
   * Maps the stream position of a coefficient to its slot in the coefficients array read by the
   * IDCT passes.
   */
  private static final int[] zigzagOrder = { 0, 5, 40, 16, 45, 2, 7, 42,
      21, 56, 8, 61, 18, 47, 1, 4,
      41, 23, 58, 13, 32, 24, 37,
      10, 63, 17, 44, 3, 6, 43,
      20, 57, 15, 34, 29, 48, 53,
      26, 39, 9, 60, 19, 46,
      22, 59, 12, 33, 31, 50, 55,
      25, 36, 11, 62, 14, 35,
      28, 49, 52, 27, 38, 30,
      51, 54 };
  /**
   * scaleIdctCoefficients treats this as an 8x8 grid, reaching quantization table entries through
   * it by row and column.
   */
  private static final int[] idctOrder = { 0, 1, 5, 6, 14, 15, 27, 28,
      2, 4, 7, 13, 16, 26, 29, 42,
      3, 8, 12, 17, 25, 30, 41,
      43, 9, 11, 18, 24, 31,
      40, 44, 53, 10, 19, 23, 32,
      39, 45, 52, 54, 20, 22, 33, 38,
      46, 51, 55, 60, 21, 34,
      37, 47, 50, 56, 59, 61, 35, 36,
      48, 49, 57, 58, 62, 63 };

  /**
   * Rounding term for the >> 13 in the IDCT, half of 8192.
   */
  static private final int derOff = 4096;

  /**
   * Multiplies each table entry, reached through idctOrder, by a factor chosen by its grid row and
   * one chosen by its grid column, then divides by 64; e.g. the entry at grid position 0 gets 90 *
   * 90 = 8100, so 16 becomes 16 * 8100 >> 6 = 2025.
   */
  static private void scaleIdctCoefficients( int matrix[] ){
    int temp, k;
    for ( k = 0; k < 8; k++ ){
      matrix[idctOrder[k]] *= idctScaleMatrix[0];
      matrix[idctOrder[k + 32]] *= idctScaleMatrix[0];
      matrix[idctOrder[k + 16]] *= idctScaleMatrix[2];
      matrix[idctOrder[k + 48]] *= idctScaleMatrix[3];
      matrix[idctOrder[k + 40]] *= idctScaleMatrix[4];
      matrix[idctOrder[k + 8]] *= idctScaleMatrix[5];
      matrix[idctOrder[k + 56]] *= idctScaleMatrix[6];
      matrix[idctOrder[k + 24]] *= idctScaleMatrix[7];
    }

    for ( k = 0; k < 8; k++ ){
      temp = ( k << 3 );
      matrix[idctOrder[temp]] *= idctScaleMatrix[0];
      matrix[idctOrder[( 4 ) + temp]] *= idctScaleMatrix[0];
      matrix[idctOrder[( 2 ) + temp]] *= idctScaleMatrix[2];
      matrix[idctOrder[( 6 ) + temp]] *= idctScaleMatrix[3];
      matrix[idctOrder[( 5 ) + temp]] *= idctScaleMatrix[4];
      matrix[idctOrder[( 1 ) + temp]] *= idctScaleMatrix[5];
      matrix[idctOrder[( 7 ) + temp]] *= idctScaleMatrix[6];
      matrix[idctOrder[( 3 ) + temp]] *= idctScaleMatrix[7];
    }

    for ( k = 0; k < 64; k++ ){
      matrix[k] = matrix[k] >> 6; // descale
    }
  }


  // jpeg codec routine
  // --------------------------------------------------------------------------

  public final void decode( InputStream inputStream ) throws Exception{
    // A null stream returns without touching any state.
    if( inputStream == null ){
      return;
    }
    this.inputStream = inputStream;
    this.buffer = new byte[1024];
    
    this.bufferLimit = 1024;
    // bufferPos past bufferLimit forces the first read to refill from the stream.
    this.bufferPos = this.bufferLimit + 1;

    int scanCount = 0;

    // The write position restarts at the top left for each image.
    xOffset = 0;
    yOffset = 0;

    int marker = this.readUnsignedShort();

    if ( marker != 0xffd8 ){
      throw new Exception( "Missing SOI Marker" );
    }

    // segments in front of the frame header
    while ( ( marker = this.readUnsignedShort() ) >> 4 != 0xFFC || marker == 0xFFC4 ){

      // The loop ends at the first marker from 0xFFC0 to 0xFFCF other than DHT, a frame header or
      // a code rejected below.
      switch ( marker ){

      case 0xFFC4:                    //  DHT
        this.readHuffmanTables();
        break;

      case 0xFFCC:                    //  DAC
        throw new Exception( Messages.getText( 267 ) );

      case 0xFFDB:                    //  DQT
        this.readQuantTables();
        break;

      case 0xFFDD:                    //  DRI
        restartInterval = this.readRestartInterval();
        break;

      case 0xFFE0:                    //  APP0
      case 0xFFE1:                    //  APP1
      case 0xFFE2:                    //  APP2
      case 0xFFE3:                    //  APP3
      case 0xFFE4:                    //  APP4
      case 0xFFE5:                    //  APP5
      case 0xFFE6:                    //  APP6
      case 0xFFE7:                    //  APP7
      case 0xFFE8:                    //  APP8
      case 0xFFE9:                    //  APP9
      case 0xFFEA:                    //  APP10
      case 0xFFEB:                    //  APP11
      case 0xFFEC:                    //  APP12
      case 0xFFED:                    //  APP13
      case 0xFFEE:                    //  APP14
      case 0xFFEF:                    //  APP15
        this.skipAppSegment();
        break;

      case 0xfffe:                    //  COM
        this.skipSegment();
        break;

      default:
        // Other markers are passed over without reading a length; a value whose high byte is not
        // 0xFF stops decoding.
        if ( marker >> 8 != 0xff ){
          throw new Exception( "format error!  after " + 0 );
        }
        break;
      }
    }

    // The other codes of the 0xFFC8 to 0xFFCF range reach the exception at the end.
    if ( marker >= 0xFFC0 && marker <= 0xFFC7 ){    //  SOF0 - SOF7
      readFrameHeader( marker );
      int segmentMarker = this.readUnsignedShort();

      // initScaling divides by the size given to setSize, so that call must come first.
      initScaling( imageWidth, imageHeight );

      do{
        System.currentTimeMillis();

        // segments up to the next scan header
        for ( ; segmentMarker != 0xFFDA; segmentMarker = this.readUnsignedShort() ){
          Thread.yield();

          switch ( segmentMarker ){

          case 0xFFC4:                //  DHT
            this.readHuffmanTables();
            break;

          case 0xFFCC:                //  DAC
            throw new Exception( Messages.getText( 267 ) );

          case 0xFFDB:                //  DQT
            this.readQuantTables();
            break;

          case 0xFFDD:                //  DRI
            restartInterval = this.readRestartInterval();
            break;

          case 0xFFE0:                //  APP0
          case 0xFFE1:                //  APP1
          case 0xFFE2:                //  APP2
          case 0xFFE3:                //  APP3
          case 0xFFE4:                //  APP4
          case 0xFFE5:                //  APP5
          case 0xFFE6:                //  APP6
          case 0xFFE7:                //  APP7
          case 0xFFE8:                //  APP8
          case 0xFFE9:                //  APP9
          case 0xFFEA:                //  APP10
          case 0xFFEB:                //  APP11
          case 0xFFEC:                //  APP12
          case 0xFFED:                //  APP13
          case 0xFFEE:                //  APP14
          case 0xFFEF:                //  APP15
            this.skipAppSegment();
            break;

          case 0xfffe:                //  COM
            this.skipSegment();
            break;

          default:
            if ( segmentMarker >> 8 != 0xff ){
              throw new Exception( "format error!  after " + 0 );
            }
            break;
          }
        }

        //  SOS
        this.readScanHeader();
        activeComponentCount = scanComponentCount;

        // Each scan slot is bound to its frame component's quantization table, block count and the
        // DC (class 0) and AC (class 1) lookup tables.
        for ( int component = 0; component < activeComponentCount; component++ ){

          int i = scanComponents[component].componentId;

          componentQuantTables[component] =
              quantTables[frameComponents[i].quantTable];

          blocksPerMcu[component] = frameComponents[i].verticalSampling
              * frameComponents[i].horizontalSampling;

          // map huff ID to lookup table
          dcHuffmanTables[component]       = huffmanLookup[scanComponents[component].dcTable][0];
          acHuffmanTables[component]       = huffmanLookup[scanComponents[component].acTable][1];
        }

        // The sampling factors of the component with ID 1 set the MCU size used by writeMcuPixels.
        hSamplingFactor = frameComponents[1].horizontalSampling;
        vSamplingFactor = frameComponents[1].verticalSampling;
        outputWidth = imageWidth;

        scanCount++;

        do{
          // New bit buffer and DC predictions for each restart interval, because data before an
          // RST marker is padded to a byte and DC prediction restarts at 0.
          int[] bitBuffer = new int[1];
          int[] bitIndex = new int[1];
          int[] dcPredictions = new int[10];

          // Without restart markers MCUs are decoded until decodeSingleMCU returns a marker, which
          // leaves the scan loop.
          if( restartInterval == 0 ){
            decodeSingleMCU( dcPredictions, bitBuffer, bitIndex );
            writeMcuPixels();

            do{
              segmentMarker = decodeSingleMCU( dcPredictions, bitBuffer, bitIndex );
              writeMcuPixels();
            }
            while( segmentMarker == 0 );
            break;
          }

          // A marker found inside the interval ends it early.
          for( int restCount = 0; restCount < restartInterval; restCount++ ){
            segmentMarker = decodeSingleMCU( dcPredictions, bitBuffer, bitIndex );
            writeMcuPixels();
            if( segmentMarker != 0 ){
              break;
            }
          }
          // After a full interval the next marker is either already pending from the bit reader or
          // read as two bytes; RST0 to RST7 continue the scan.
          if( segmentMarker == 0 ){
            if( markerPending != 0 ){
              segmentMarker = 0xff00 | markerCode;
              markerPending = 0;
            }else{
              segmentMarker = readUnsignedShort();
            }
          }
        } while( segmentMarker >= 0xFFD0 && segmentMarker <= 0xFFD7 );   //  RST0 - RST7

        System.currentTimeMillis();

        // A DNL segment after the first scan is read, its value discarded, and the next marker
        // fetched.
        if( segmentMarker == 0xFFDC && scanCount == 1 ){      //  DNL
          this.readRestartInterval();
          segmentMarker = this.readUnsignedShort();
        }
      } while( segmentMarker != 0xffd9 );                     //  EOI

      this.releaseBuffers();
      return;
    }

    throw new Exception( Messages.getText( 267 ) );
  }

  /**
   * Drops the read buffer and IDCT scratch after EOI and asks for garbage collection; pixels stay
   * available.
   */
  private void releaseBuffers(){
    this.buffer = null;
    idctBuffer = null;

    System.gc();
  }

  private static double ceil( double i ) {
    return Math.ceil( i );
  }

  // scales the image into the requested size and centers it
  private void initScaling( int width, int height ){
    // Turns the requested size into whole-number shrink factors keeping the aspect ratio, then
    // sets width, height and pixels to the output size. E.g. 640x480 into 176x208: scaleY =
    // ceil(480/208) = 3, scaleX = ceil(640/176) = 4, so height becomes 480*176/640 = 132 and
    // scaleY = ceil(480/132) = 4; 640/4 = 160 and 480/4 = 120 then give a 160x120 output with
    // offsets 0.
    int originalWidth = width;
    int originalHeight = height;
    
    
    scaleY = (int)ceil( (double)height / (double)this.height );
    scaleX = (int)ceil( (double)width / (double)this.width );

    
    if(scaleY > scaleX){
      this.width = width * this.height / height;
      scaleX = (int)ceil( (double)width / (double)this.width );
    } else{
      this.height = height * this.width / width;
      scaleY = (int)ceil( (double)height / (double)this.height );
    }

    clipWidth = width < this.width      ? (offsetX = ((this.width - width)>>1))+ width : this.width;

    if( height < this.height ){
      offsetY = (this.height - height)>>1;
    }
    
    // A zero image dimension would give a factor of 0, later used as a divisor.
    if(scaleX == 0 ){
      scaleX++;
    }
    
    if( scaleY == 0){
      scaleY++;
    }

    if(originalWidth / scaleX < this.width ){
      width    = this.width = originalWidth / scaleX;
      clipWidth = this.width;
      offsetX    = 0;
    }
    
    if(originalHeight / scaleY < this.height ){
      height = this.height = originalHeight / scaleY;
      offsetY = 0;
    }


    pixels = new int[this.width * this.height ];
    
    // 0xffffffff marks a pixel not yet written; writeMcuPixels only fills such pixels.
    for( int i1 = 0,j = this.pixels.length; i1 < j; i1++ ){
      pixels[i1] = 0xffffffff;
    }
  }

  /**
   * Requested size from setSize; initScaling replaces it with the output size of pixels.
   */
  int                     width;			
  int                         height;			
  int	pixels[];
  /**
   * Source pixels per output pixel on each axis, used as divisors in writeMcuPixels.
   */
  int scaleX = 1;
  int scaleY = 1;
  /**
   * Output columns from this value on are not written.
   */
  int				clipWidth = 0;
  /**
   * Output position of the image's left and top edge.
   */
  int				offsetX = 0;
  int				offsetY = 0;
 
  /**
   * Sets the requested output size read by initScaling, so it must be called before decode.
   */
  public final void setSize(int i,int j)
  {
     this.width = i;
     this.height = j;     
  }

  /**
   * After decode, the output width, which can be smaller than the one passed to setSize.
   */
  public final int getWidth()
  {
    return width;    
  }

  public final int getHeight()
  {
    return height;
  }

  /**
   * Row-major ARGB output of width times height entries; pixels the image never reached stay
   * 0xffffffff.
   */
  public final int[] getPixels()
  {    
      return this.pixels;      
  }

  private int[] idctBuffer = null;

  private InputStream inputStream;
  private int bufferLimit = 0;
  private int bufferPos = 0;

  private byte buffer[] = null;

  /**
   * Reads up to 1024 bytes; end of stream becomes an EOFException, which decodeSingleMCU rethrows
   * rather than absorbing.
   */
  private void fillBuffer() throws IOException  {
    Thread.yield();
    bufferLimit = inputStream.read( buffer, 0, buffer.length );
    if( bufferLimit < 0 ){
      throw new EOFException();
    }
    bufferPos = 0;
  }

  /**
   * Uses buffered bytes first, e.g. at bufferPos 1000 of 1024, skipping 50 passes the 24 buffered
   * bytes, skips 26 more on the stream and refills.
   */
  private final int skipBytes( int n ) throws IOException {
    if ( ( bufferPos + n ) >= bufferLimit ){
      n = n - ( bufferLimit - bufferPos );
      
      for ( ; n > 0; n -= inputStream.skip( n ) ){
        Thread.yield();
      }
      
      fillBuffer();
    }else{
      bufferPos += n;
    }
    return bufferPos;
  }

  private int readByte() throws Exception {

    // Returns an unsigned value 0..255.
    if ( bufferPos >= bufferLimit ){
      fillBuffer();
    }

    return buffer[bufferPos++] & 0xff;
  }

  /**
   * Big-endian 16-bit read; with one byte left it takes that byte as the high half before
   * refilling, otherwise it refills first once the buffer is used up.
   */
  private int readUnsignedShort() throws Exception{
    if(bufferPos == bufferLimit - 1) // value split across a buffer refill
    {
      int retVal = (buffer[bufferPos++] & 0x00FF) << 8;
      fillBuffer();
      retVal |= (buffer[bufferPos++] & 0xFF );
      return retVal;
    }
    else{
      if(bufferPos > bufferLimit - 2){
        fillBuffer();
      }
      int retVal = (buffer[bufferPos++] & 0x00FF) << 8;
      retVal |= (buffer[bufferPos++] & 0xFF );
      return retVal;
    }
  }
  
  /**
   * Reads a segment body of length 4 followed by a 16-bit value, used for DRI and DNL; any other
   * length throws.
   */
  private int readRestartInterval() throws Exception {
    int i = readUnsignedShort();

    if( i == 4 ){
      i = readUnsignedShort();
      return i;
    } else{
      throw new Exception( "" );
    }
  }

  /**
   * Segment lengths count their own 2 bytes, hence the - 2.
   */
  private final void skipSegment() throws Exception{
    skipBytes( readUnsignedShort() - 2 );
  }

  /**
   * Skips like skipSegment and returns the length field.
   */
  private final int skipAppSegment() throws Exception{
    int skipBytes = readUnsignedShort();
    skipBytes( skipBytes - 2 );
    return skipBytes;
  }

}
