package com.nokia.mid.appl.coin.misc;

import com.nokia.mid.appl.coin.Resources;

/**
 * Represents a possible number of coin sides. 
 */
public class CoinType {

    /**
     * Each label is resource 29 formatted with the side count as its only argument. The labels are
     * built when the class loads, so Resources must already be usable the first time CoinType is
     * touched.
     */
    public static final CoinType ONE   = 
            new CoinType(1, Resources.getFormattedString(
            		           29, 
                               new String[] { "1" }));
    public static final CoinType TWO   = 
            new CoinType(2, Resources.getFormattedString(
            		           29,
                               new String[] { "2" }));    
    public static final CoinType THREE = 
            new CoinType(3, Resources.getFormattedString(
            		           29,
                               new String[] { "3" }));
    public static final CoinType FOUR  =
            new CoinType(4, Resources.getFormattedString(
            		           29,
                               new String[] { "4" }));

    private int number;
    /**
     * This holds the formatted text, not a file name. CoinView chooses images by comparing type
     * instances.
     */
    private String imageName;

    private CoinType(int number, String imageName) {
        this.number = number;
        this.imageName = imageName;
    }

    /**
     * Gets the number of sides.
     * 
     * @return the number of sides
     */
    public int getNumber() {
        return number;
    }

    /**
     * Gets the text resource assigned to this coin type.
     * 
     * @return name of this coin type
     */
    public String getImageName() {
        return imageName;
    }

    /**
     * Gets the instance of this class for the specified number of 
     * sides.
     * 
     * @param number the number of sides of the coin
     * @return an instance of this class for the provided number 
     *         of sides or {@code null} if such type of coin is 
     *         not supported
     */
    public static CoinType fromNumber(int number) {
        // Only 1..4 are supported. Any other number returns null, which callers must check.
        if (number == 1) {
            return ONE;
        } else if (number == 2) {
            return TWO;
        } else if (number == 3) {
            return THREE;
        } else if (number == 4) {
            return FOUR;
        }
        return null;
    }

}
