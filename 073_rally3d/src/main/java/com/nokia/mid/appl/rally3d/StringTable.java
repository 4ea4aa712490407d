/*
 * Static store of game texts filled by one call to loadStrings, which fetches each text from
 * StringLookup by a numeric index and keeps it in a named field or an array slot. A few entries
 * are formatted with arguments, taken either from loadStrings' parameters or from small counter
 * strings. Every field is null until loadStrings runs, and a second call replaces them all with
 * fresh arrays and fresh lookups.
 */
package com.nokia.mid.appl.rally3d;

final class StringTable
{
    /**
     * Single texts, each filled from one index in loadStrings.
     */
    static String lookupA;
    static String lookupB;
    static String lookupC;
    static String lookupD;
    static String lookupE;
    static String lookupF;
    static String lookupG;
    static String lookupH;
    static String lookupI;
    static String lookupJ;
    static String lookupK;
    static String lookupL;
    static String lookupM;
    static String lookupN;
    static String lookupO;
    static String lookupP;
    static String lookupQ;
    static String lookupR;
    static String lookupS;
    static String lookupT;
    static String lookupU;
    static String lookupV;
    /**
     * Eight entries; slots 1 and 3 are formatted with arguments.
     */
    static String[] lookupListA;

    static String lookupW;
    static String lookupX;
    static String lookupY;
    static String lookupZ;
    static String lookupAA;
    static String lookupAB;
    static String lookupAC;
    static String lookupAD;
    static String lookupAE;
    /**
     * Twelve entries whose slot order differs from the order of their indices.
     */
    static String[] lookupListB;

    static String lookupAF;
    /**
     * Four entries from indices 27 to 30 in order.
     */
    static String[] lookupListC;

    static String lookupAG;
    static String lookupAH;
    static String lookupAI;
    static String lookupAJ;
    static String lookupAK;
    static String lookupAL;
    static String lookupAM;
    static String lookupAN;
    static String lookupAO;
    static String lookupAP;
    static String lookupAQ;
    /**
     * Four entries, all from index 61, formatted with "1" to "4" in slot order.
     */
    static String[] lookupListD;

    static String[] lookupListE;

    static String lookupAR;
    static String lookupAS;
    static String[] lookupListF;

    static String[] lookupListG;

    static String lookupAT;
    static String lookupAU;
    static String lookupAV;
    static String lookupAW;
    static String lookupAX;
    static String lookupAY;
    static String lookupAZ;
    static String lookupBA;
    static String lookupBB;
    static String lookupBC;
    static String lookupBD;
    static String lookupBE;
    static String lookupBF;
    static String lookupBG;
    static String lookupBH;
    static String lookupBI;
    static String lookupBJ;
    static String lookupBK;

    /**
     * True when entry 16 reads exactly "1".
     */
    static boolean lookupFlag;

    // Loads all texts from the lookup table by index
    static void loadStrings( String sas, String hostIp, String hostName, String userInfo, String imei, int imeiStatus, int languageId )
    {
        // New arrays are allocated on every call, so a caller still holding an old array keeps the
        // old texts.
        lookupListB = new String[ 12 ];
        lookupListC = new String[ 4 ];
        lookupListD = new String[ 4 ];
        lookupListF = new String[ 6 ];
        lookupListG = new String[ 4 ];
        lookupListE = new String[ 3 ];
        lookupListA = new String[ 8 ];
        // Scratch argument buffers reused across lookups; each one is refilled just before the
        // lookup that uses it.
        String[] args = new String[ 4 ];
        String[] singleArg = new String[ 1 ];

        lookupFlag = StringLookup.lookup( 16, null ).equals( "1" );
        lookupA = StringLookup.lookup( 17, null );
        lookupB = StringLookup.lookup( 13, null );
        lookupC = StringLookup.lookup( 12, null );
        lookupD = StringLookup.lookup( 18, null );
        lookupE = StringLookup.lookup( 19, null );
        lookupF = StringLookup.lookup( 10, null );
        lookupG = StringLookup.lookup( 11, null );
        lookupH = StringLookup.lookup( 7, null );
        lookupI = StringLookup.lookup( 87, null );
        lookupJ = StringLookup.lookup( 33, null );
        lookupK = StringLookup.lookup( 34, null );
        lookupL = StringLookup.lookup( 55, null );
        lookupM = StringLookup.lookup( 56, null );
        lookupN = StringLookup.lookup( 4, null );
        StringLookup.lookup( 81, null );
        StringLookup.lookup( 79, null );
        StringLookup.lookup( 80, null );
        StringLookup.lookup( 78, null );
        lookupO = StringLookup.lookup( 103, null );
        lookupP = StringLookup.lookup( 104, null );
        lookupS = StringLookup.lookup( 83, null );
        lookupT = StringLookup.lookup( 84, null );
        lookupQ = StringLookup.lookup( 22, null );
        lookupR = StringLookup.lookup( 23, null );
        lookupU = StringLookup.lookup( 62, null );
        lookupV = StringLookup.lookup( 63, null );
        lookupListA[ 0 ] = StringLookup.lookup( 39, null );
        // Slot 1 gets hostIp, hostName, userInfo and imei as arguments, in that order.
        args[ 0 ] = hostIp;
        args[ 1 ] = hostName;
        args[ 2 ] = userInfo;
        args[ 3 ] = imei;
        lookupListA[ 1 ] = StringLookup.lookup( 1, args );
        lookupListA[ 2 ] = StringLookup.lookup( 35, null );
        // Only args[0] and args[1] are overwritten, so this lookup still sees userInfo and imei in
        // args[2] and args[3]; "" + 4 gives the string "4".
        args[ 0 ] = "" + 4;
        args[ 1 ] = "" + 8;
        lookupListA[ 3 ] = StringLookup.lookup( 0, args );
        lookupListA[ 4 ] = StringLookup.lookup( 89, null );
        lookupListA[ 5 ] = StringLookup.lookup( 3, null );
        lookupListA[ 6 ] = StringLookup.lookup( 57, null );
        lookupListA[ 7 ] = StringLookup.lookup( 2, null );
        lookupW = StringLookup.lookup( 58, null );
        lookupX = StringLookup.lookup( 8, null );
        lookupY = StringLookup.lookup( 9, null );
        lookupZ = StringLookup.lookup( 15, null );
        StringLookup.lookup( 5, null );
        lookupAA = StringLookup.lookup( 67, null );
        lookupAB = StringLookup.lookup( 68, null );
        lookupAC = StringLookup.lookup( 40, null );
        lookupAD = StringLookup.lookup( 50, null );
        lookupAE = StringLookup.lookup( 74, null );
        // The indices in this list run 90, 94 to 101, then 91 to 93.
        lookupListB[ 0 ] = StringLookup.lookup( 90, null );
        lookupListB[ 1 ] = StringLookup.lookup( 94, null );
        lookupListB[ 2 ] = StringLookup.lookup( 95, null );
        lookupListB[ 3 ] = StringLookup.lookup( 96, null );
        lookupListB[ 4 ] = StringLookup.lookup( 97, null );
        lookupListB[ 5 ] = StringLookup.lookup( 98, null );
        lookupListB[ 6 ] = StringLookup.lookup( 99, null );
        lookupListB[ 7 ] = StringLookup.lookup( 100, null );
        lookupListB[ 8 ] = StringLookup.lookup( 101, null );
        lookupListB[ 9 ] = StringLookup.lookup( 91, null );
        lookupListB[ 10 ] = StringLookup.lookup( 92, null );
        lookupListB[ 11 ] = StringLookup.lookup( 93, null );
        lookupAF = StringLookup.lookup( 73, null );
        lookupListC[ 0 ] = StringLookup.lookup( 27, null );
        lookupListC[ 1 ] = StringLookup.lookup( 28, null );
        lookupListC[ 2 ] = StringLookup.lookup( 29, null );
        lookupListC[ 3 ] = StringLookup.lookup( 30, null );
        lookupAG = StringLookup.lookup( 82, null );
        lookupAH = StringLookup.lookup( 21, null );
        lookupAI = StringLookup.lookup( 47, null );
        lookupAJ = StringLookup.lookup( 26, null );
        lookupAK = StringLookup.lookup( 20, null );
        lookupAL = StringLookup.lookup( 14, null );
        lookupAM = StringLookup.lookup( 36, null );
        lookupAN = StringLookup.lookup( 37, null );
        lookupAO = StringLookup.lookup( 60, null );
        lookupAP = StringLookup.lookup( 64, null );
        // sas is the only argument here.
        singleArg[ 0 ] = sas;
        lookupAQ = StringLookup.lookup( 65, singleArg );
        // The same index is formatted four times with the next counter string each time, so slot n
        // holds the text for n + 1.
        singleArg[ 0 ] = "1";
        lookupListD[ 0 ] = StringLookup.lookup( 61, singleArg );
        singleArg[ 0 ] = "2";
        lookupListD[ 1 ] = StringLookup.lookup( 61, singleArg );
        singleArg[ 0 ] = "3";
        lookupListD[ 2 ] = StringLookup.lookup( 61, singleArg );
        singleArg[ 0 ] = "4";
        lookupListD[ 3 ] = StringLookup.lookup( 61, singleArg );
        lookupListE[ 0 ] = StringLookup.lookup( 66, null );
        lookupListE[ 1 ] = StringLookup.lookup( 76, null );
        lookupListE[ 2 ] = StringLookup.lookup( 44, null );
        lookupAR = StringLookup.lookup( 108, null );
        lookupAS = StringLookup.lookup( 88, null );
        lookupListF[ 0 ] = StringLookup.lookup( 42, null );
        lookupListF[ 1 ] = StringLookup.lookup( 72, null );
        lookupListF[ 2 ] = StringLookup.lookup( 86, null );
        lookupListF[ 3 ] = StringLookup.lookup( 43, null );
        lookupListF[ 4 ] = StringLookup.lookup( 41, null );
        lookupListF[ 5 ] = StringLookup.lookup( 52, null );
        lookupListG[ 0 ] = StringLookup.lookup( 45, null );
        lookupListG[ 1 ] = StringLookup.lookup( 77, null );
        lookupListG[ 2 ] = StringLookup.lookup( 25, null );
        lookupListG[ 3 ] = StringLookup.lookup( 59, null );
        lookupAT = StringLookup.lookup( 102, null );
        lookupAU = StringLookup.lookup( 31, null );
        lookupAV = StringLookup.lookup( 46, null );
        lookupAW = StringLookup.lookup( 32, null );
        lookupAX = StringLookup.lookup( 85, null );
        lookupAY = StringLookup.lookup( 6, null );
        lookupAZ = StringLookup.lookup( 70, null );
        lookupBA = StringLookup.lookup( 69, null );
        lookupBB = StringLookup.lookup( 71, null );
        lookupBC = StringLookup.lookup( 38, null );
        lookupBD = StringLookup.lookup( 53, null );
        lookupBE = StringLookup.lookup( 106, null );
        lookupBF = StringLookup.lookup( 75, null );
        lookupBG = StringLookup.lookup( 105, null );
        lookupBH = StringLookup.lookup( 107, null );
        lookupBI = StringLookup.lookup( 51, null );
        lookupBJ = StringLookup.lookup( 54, null );
        lookupBK = StringLookup.lookup( 24, null );
    }
}
