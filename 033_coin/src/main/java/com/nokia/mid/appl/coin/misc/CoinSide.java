package com.nokia.mid.appl.coin.misc;

import com.nokia.mid.appl.coin.Resources;

/**
 * Represents a two distinguishable coin sides. 
 */
public class CoinSide {

    /**
     * Index 0 is FRONT and 1 is BACK. Since the constructor is private, these are the only
     * instances and identity comparison is enough.
     */
    public static final CoinSide FRONT = new CoinSide(0, Resources.getString(30));
    public static final CoinSide BACK  = new CoinSide(1, Resources.getString(33));

    private int index;
    private String label;
    
    private CoinSide(int index, String label) {
        this.index = index;
        this.label = label;
    }

    /**
     * Gets an unique index of this side.
     * 
     * @return the index of this side: 0 - FRONT, 1 - BACK.
     */
    public int getIndex() {
        return index;
    }
    
    /**
     * Gets label assigned to this side.
     * 
     * @return String label of this side.
     * @see com.nokia.mid.appl.coin.Resources
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * Gets the instance of this class for the specified index. 
     * 
     * @param index the index of a side of the coin
     * @return an instance of this class for the provided index 
     *         or {@code null} if there is no such side
     */    
    public static CoinSide fromIndex(int index) {
        if (index == 0) {
            return FRONT;
        } else if (index == 1) {
            return BACK;
        }
        // Any index other than 0 or 1 yields null.
        return null;
    }
    
}
