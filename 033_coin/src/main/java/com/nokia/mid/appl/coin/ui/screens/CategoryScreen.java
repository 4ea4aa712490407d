/*
 * Builds a form summarising the total, side-A and side-B counts that GameState holds for the given
 * coin type; MenuScreen passes a null type for its first entry.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.manager.GameState;
import com.nokia.mid.appl.coin.misc.CoinType;

public class CategoryScreen extends BaseFormScreen {

    public CategoryScreen(String title, CoinType coinType) {
        super(title);
        appendSummary(GameState.getInstance().getTotal(coinType), GameState.getInstance().getSideA(coinType), GameState.getInstance().getSideB(coinType));
    }
}
