package com.nokia.mid.appl.coin.ui.coins;

import com.nokia.mid.appl.coin.misc.CoinType;

/**
 * Defines an interface for UI components that draw a coin of a given
 * type and animate it.
 */
public interface CoinRenderer {

    /**
     * The coin renderer component will draw coin with the number of 
     * sides according to the type value provided.
     * 
     * @param type an instance of {@code CoinType} which defines 
     *        number of sides
     */
    void setCoinType(CoinType type);

    /**
     * Advances current frame of animation.
     */
    void advance();
    
}
