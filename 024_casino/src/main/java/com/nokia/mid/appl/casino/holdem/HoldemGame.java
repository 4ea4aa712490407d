/*
 * Runs one hold'em-style hand: it deals cards, scores each seat's seven cards, picks computer
 * players' moves and advances the betting rounds until a showdown decides the winners. The
 * constructor resets state and calls dealRound, which draws five community cards and two cards per
 * seated player and scores each seat at once through evaluateSeat. During play, decideAction
 * returns bit flags for a seat, and the bet methods move chips between player fields and the
 * static pot. markDealer arms advanceRound, which closes a round and reveals the next cards.
 * settle and rankPlayer then gather the best hands into bestHands. All seats, community cards and
 * turn indices live in static fields of HoldemGame2, which every method reads and writes.
 */
package com.nokia.mid.appl.casino.holdem;

import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.Labels;
import com.nokia.mid.appl.casino.common.Card;

import java.util.Vector;

public class HoldemGame {
    /**
     * Running total that every player must have paid in to stay in the hand; players' raise fields
     * are compared against it, and only the constructor resets it, so it keeps growing across
     * rounds.
     */
    public int   currentBet;
    /**
     * Sum of the amounts raised in the current betting round; advanceRound zeroes it, and it is
     * checked against bankLimit to limit further raises.
     */
    public int   roundBets;
    
    /**
     * Static, so it is shared by every instance; the constructor zeroes it and collectBet and
     * betOrAllIn add to it.
     */
    public static int   totalPot;
    /**
     * Static raise size and per-round raise cap, read from tier tables by HoldemGame2.stakeLevel;
     * advanceRound switches both to other tiers when roundIndex moves from 2 to 3.
     */
    public static int   minBet;
    public static int   bankLimit;
 
    /**
     * Category of the best hand ranked so far (0 high card up to 9 royal flush); -1 means nobody
     * has been ranked yet.
     */
    public int          bestRank;
    /**
     * Player2 objects that share the best category and tie-break score; more than one entry means
     * a split.
     */
    public Vector       bestHands;
    
    public boolean      pendingAction;   // set when betting round action expected
    /**
     * Cleared by resetRound; advanceRound requires it, along with two matched seats, before it
     * closes a round that still has several active players.
     */
    public boolean      raised;
    public boolean      finished;        // game is over
    /**
     * Set after the first bet of a round so that later bet calls only match currentBet instead of
     * raising; advanceRound clears it.
     */
    public boolean      betMade;
    public static int   dealCount;
    /**
     * 0 before the first three community cards slide in, 1 to 3 after each reveal step, 4 for the
     * showdown, and 5 when settle declares the game over.
     */
    public short        roundIndex;
    private boolean     bonusTaken;      // big blind already taken
    
    /**
     * Static flag that dealRound sets once all cards are drawn; the constructor clears it before
     * dealing.
     */
    public static boolean ready;


    public HoldemGame() {
        pendingAction = false;
        raised        = false;
        bonusTaken    = false;
        finished      = false;
        betMade       = false;

        minBet     = GameUtil.betsTier3[ HoldemGame2.stakeLevel ];  // min bet during the first 3 rounds
        bankLimit  = GameUtil.betsTier4[ HoldemGame2.stakeLevel ];  // bank limit during the first 3 rounds

        roundIndex = 0;
        currentBet = 0;
        roundBets  = 0;

        dealCount  = 0;
        totalPot   = 0;

        ready      = false;

        // Players are reset before dealRound runs, because dealRound overwrites their cards and
        // scores right after.
        for ( int i = 0; i < 5; ++i )
            if (HoldemGame2.players[ i ] != null)
               HoldemGame2.players[ i ].resetRound();

        // Starting at -1 lets the first ranked player, even one with only high cards (category 0),
        // take the lead in rankPlayer.
        bestRank  = -1;
        bestHands = new Vector();

        // Dealing comes last, since it needs the empty pot, reset players and stake limits set
        // above.
        dealRound();
    }
    

    /**
     * Sorts the cards with highest rank first
     */
    public static Card[] sortDescending( Card[] cards ) {
        // DANGER: Destroys orignal list
        for ( int j = 0; j < cards.length; ++j ) {
            // Each pass moves the highest remaining rank to slot j by swapping whenever a later
            // card ranks higher. Suits of equal ranks end up in no fixed order. Every evaluator
            // below depends on this descending order.
            for ( int k = j; k < cards.length; ++k ) {
                if ( cards[ j ].rank < cards[ k ].rank ) {
                    Card temp   = cards[ j ];
                    cards[ j ]  = cards[ k ];
                    cards[ k ] = temp;
                }
            }
        }

        return cards;
    }


    /**
     * Packs the first five ranks into base-100 digits, so a larger int means a better high-card
     * order; A,K,Q,J,9 gives 1413121109, which still fits under Integer.MAX_VALUE. The array must
     * hold at least five cards.
     */
    private static int scoreHighCards( Card[] cards ) {
        return ( cards[ 0 ].rank * 100000000 +
                 cards[ 1 ].rank * 1000000 +
                 cards[ 2 ].rank * 10000 +
                 cards[ 3 ].rank * 100 +
                 cards[ 4 ].rank );
    }


    /**
     * Takes the first adjacent equal pair, which is the highest pair because of the sort, then
     * appends the three best other ranks as kickers.
     */
    public static int onePair( Card[] cards ) {
        for ( int i = 0; i < cards.length - 1; ++i ) {
            if ( cards[ i ].rank == cards[ i + 1 ].rank ) {
                // have two with the same rank
                int score = kickers( cards, cards[ i + 1 ], cards[ i ], null, null );
                // The kicker value is at most 141312, so the pair rank times one million always
                // dominates; tens with A,K,Q score 10000000 + 141312 = 10141312.
                return cards[ i ].rank * 1000000 + score;
            }
        }

        return 0;
    }


    /**
     * The loop bound of 6 assumes seven sorted cards. The first pair found is the higher one, and
     * its rank is stored times 100 so the second pair's rank can be added below it.
     */
    public static int twoPair( Card[] cards ) {
        int  pairRank = 0;
        Card pair  = null;
        Card pair2 = null;

        for ( int i = 0; i < 6; ++i ) {
            if ( cards[ i ].rank == cards[ i + 1 ].rank ) {
                if ( pairRank == 0 ) {
                    pair  = cards[ i ];
                    pair2 = cards[ i + 1 ];
                }

                if ( pairRank != 0 ) {
                    // have two pairs
                    int score = kickers( cards,
                                         cards[ i + 1 ],
                                         pair,
                                         pair2,
                                         cards[ i ] );

                    // Kings over nines with an ace: sorted 14,13,13,9,9,... gives pairRank 1300,
                    // so (1300 + 9) * 100 + 14 = 130914.
                    return( (pairRank + cards[ i ].rank ) * 100 + score );
                }

                pairRank = cards[ i ].rank * 100;
                ++i; // advance past pair, shouldn't be part of next pair
            }
        }
        return 0;
    }


    /**
     * When the first equal pair is not three of a kind, i has already been advanced, so the loop
     * continues past that pair; for K,K,Q,Q,Q this still finds the queens at i = 2.
     */
    public static int threeOfKind( Card[] cards ) {
        for ( int i = 0; i < cards.length - 2; ++i ) {
            if ( cards[ i ].rank == cards[ i + 1 ].rank ) {
                ++i; // next card has the same score

                if ( cards[ i ].rank == cards[ i + 1 ].rank ) {
                    int val = kickers( cards,
                                       cards[ i + 1 ],
                                       cards[ i ],
                                       cards[ i - 1 ],
                                       null );

                    // Two kickers are at most 1413, which is below 10000; three sevens with A,K
                    // give 70000 + 1413 = 71413.
                    return cards[ i ].rank * 10000 + val;
                }
            }
        }

        return 0;
    }


    /**
     * Same stepping as threeOfKind, extended to four equal adjacent ranks; only one kicker is
     * left.
     */
    public static int fourOfKind( Card[] cards ) {
        for ( int i = 0; i < cards.length - 3; ++i ) {
            if ( cards[ i ].rank == cards[ i + 1 ].rank ) {
                ++i;

                if ( cards[ i ].rank == cards[ i + 1 ].rank ) {
                    ++i;

                    if ( cards[ i ].rank == cards[ i + 1 ].rank ) {
                        int val = kickers( cards,
                                           cards[ i + 1 ],
                                           cards[ i ],
                                           cards[ i - 1 ],
                                           cards[ i - 2 ] );

                        // Four queens with an ace: 12 * 1000 + 14 = 12014.
                        return cards[ i ].rank * 1000 + val;
                    }
                }
            }
        }

        return 0;
    }


    /**
     * Walks the sorted array from the top and appends, in base 100, the ranks of cards that are
     * not in the used set, until used cards plus kickers make five. For a one pair, for example,
     * the three highest other cards are appended.
     */
    private static int kickers( Card[] kickers,
                                Card   card1,
                                Card   card2,
                                Card   card3,
                                Card   card4 ) {

        Vector used  = new Vector();

        if ( card1 != null ) used.addElement( card1 );
        if ( card2 != null ) used.addElement( card2 );
        if ( card3 != null ) used.addElement( card3 );
        if ( card4 != null ) used.addElement( card4 );

        int  size      = used.size();
        int  val       = 0;
        int  k         = 0;

        // The bound k < 7 assumes seven cards.
        while ( size < 5 && k < 7 ) {
            if ( used.contains( kickers[ k ] ) == false ) {
                val = (val * 100 + kickers[ k ].rank);
                ++size;
            }

            ++k;
        }

        return val;
    }


    /**
     * Counts steps of exactly one rank down. Equal neighbours are skipped without breaking the
     * run, and any other gap resets it. Four steps mean five ranks in a row, and the run's top
     * card is returned. With 9,8,8,7,6,5,2 the run starts at 9, skips the second 8 and reaches
     * four steps at 6 to 5, so it returns 9.
     */
    private static int straight( Card[] cards ) {
        int     curRank = 0;
        int     maxRank = 0;

        for ( int i = 0; i < cards.length - 1; ++i ) {
            if ( cards[ i ].rank == ( cards[ i + 1 ].rank + 1 ) ) {
                if ( curRank == 0 )
                    maxRank = cards[ i ].rank; // we are making a new run, set high-card

                ++curRank;

                if ( curRank == 4 ) {
                    // a+b+c+d = a,b,c,d,e
                    return maxRank;
                }
            } else if ( cards[ i ].rank != cards[ i + 1 ].rank ) {
                // maxRank is kept until the next run starts, which the wheel check below relies
                // on.
                curRank = 0;
            }
        }

        // With 14,11,5,4,3,2,2 the run from 5 ends with three steps and maxRank 5, and the leading
        // ace completes it, so the result is 5.
        if ( curRank == 3 && maxRank == 5 && cards[ 0 ].rank == 14 )
            ++curRank; // A,2,3,4,5 (aces are high in this game!)

        if ( curRank >= 4 )
            return maxRank;

        return 0;
    }


    /**
     * Counts cards per suit; suit values must be 0 to 3 to index these arrays.
     */
    private static int flush( Card[] cards ) {
        short[] types = new short[ 4 ]; // count of cards per suit
        short[] vals  = new short[ 4 ]; // first card's value for each suit

        for ( int i = 0; i < 4; ++i )
            vals[ i ] = types[ i ] = 0;

        for ( int i = 0; i < cards.length; ++i ) {
            short curType = cards[ i ].suit;

            if ( types[ curType ] == 0 ) {
                vals[ curType ] = (short) cards[ i ].rank;
            }

            // Five of one suit is enough to stop, because seven cards cannot hold two five-card
            // suits. The score is then the top five cards of that suit, packed by scoreHighCards.
            ++types[ curType ]; // count how many of each suit

            if ( types[ curType ] == 5 ) {
                // whoa, we have a flush, output the result
                return scoreHighCards( suitedCards( cards ) );
            }
        }

        return 0;
    }


    /**
     * Collects every card of the first suit that has at least five cards, keeping the descending
     * order of the input; with seven cards at most one suit can qualify.
     */
    private static Card[] suitedCards( Card[] cards ) {
        short[] counts = new short[ 4 ];

        for ( int i = 0; i < cards.length; ++i )
            ++counts[ cards[ i ].suit ];

        for ( int s = 0; s < 4; ++s ) {
            if ( counts[ s ] >= 5 ) {
                Card[] suited = new Card[ counts[ s ] ];
                int    n      = 0;

                for ( int i = 0; i < cards.length; ++i )
                    if ( cards[ i ].suit == s )
                        suited[ n++ ] = cards[ i ];

                return suited;
            }
        }

        // An empty array signals that no suit has five cards; straightFlush's loops then do
        // nothing and it returns 0.
        return new Card[ 0 ];
    }


    /**
     * Looks for the first three equal neighbours and the first equal pair, in either order, and
     * skips past the trio so that it is not counted again as the pair.
     */
    private static int fullHouse( Card[] cards ) {
        int   trio = 0;
        int   duo = 0;

        for ( int i = 0; i < cards.length; ++i ) {
            if ( trio == 0                        && // we dont have a trio yet.
                 ( i + 2 ) < cards.length         && // wont go past end of list, WLOG
                 cards[ i ].rank == cards[ i + 1 ].rank && // this one equals the follow
                 cards[ i + 1 ].rank == cards[ i + 2 ].rank ) { // which equals the follow

                trio = cards[ i ].rank; // we have a trio
                i += 3; // skip over duplicates
            }

            if ( duo == 0                                   && // we dont have a duo yet
                 ( i + 1 ) < cards.length                   && // wont go past end of list, WLOG
                 cards[ i ].rank == cards[ i + 1 ].rank ) { // this one equals the follow

                duo = cards[ i ].rank; // we have a duo
            }

            // we have a trio and a duo, stop
            if ( trio != 0 && duo != 0 ) {
                // Trio rank outweighs pair rank: K,K,Q,Q,Q finds the pair of kings at i = 0 and
                // the queens' trio at i = 2, giving 12 * 100 + 13 = 1213.
                return trio * 100 + duo;
            }
        }

        return 0;
    }


    /**
     * Whenever we find a card that is part of a straight, we notice what
     * suit it is. If the run continues in *that* suit, we have
     * a straight flush
     */
    private static int straightFlush( Card[] cards ) {
        // curStraight keeps the suit of the current run for the ace check below.
        int   curRank       = 0;
        int   maxRank       = 0;
        short curStraight   = 0;

        // Works only on the flush suit's cards, so any run found here is all one suit; with no
        // flush the empty array makes the result 0.
        cards = suitedCards( cards );

        for ( int i = 0; i < cards.length - 1; ++i ) {
            if ( cards[ i ].rank == ( cards[ i + 1 ].rank + 1 ) &&
                 cards[ i ].suit == cards[ i + 1 ].suit ) {

                if ( curRank == 0 ) {
                    // first card in a new straight, save the relevant
                    // information
                    maxRank     = cards[ i ].rank;
                    curStraight = cards[ i ].suit;
                }

                ++curRank;

                if ( curRank == 4 )  // straight, we are done
                    return maxRank;
            } else if ( cards[ i ].rank != cards[ i + 1 ].rank ) {
                curRank = 0;
            }
        }

        // For a 5-high run of three steps, the first three suited cards are searched for an ace of
        // the run's suit, and if one is found the result is 5.
        if ( curRank == 3 && maxRank == 5 && cards[ 0 ].rank == 14 ) {
            // aces are high in this game, so the ace is only part of an
            // ace-2-3-4-5 straight if it is the *first* card
            for ( int i = 0; i < 3; ++i ) {
                if ( cards[ i ].rank == 14 && curStraight == cards[ i ].suit ) {
                    // ace-2-3-4-5 straight flush
                    return maxRank;
                }
            }
        }

        if ( curRank == 4 )
            return maxRank; // straight, we are done

        return 0;
    }


    /**
     * Ranks the hand of the player at the given seat and returns that player
     */
    public static Player2 evaluateSeat( int index ) {
        // Builds the seat's seven cards: five community cards followed by the player's hand and
        // tempHand.
        Player2 player = HoldemGame2.players[ index ];
        Card[] seats = new Card[ 7 ];
        Card[] sorted;

        // community cards
        for ( int i = 0; i < 5; ++i )
            seats[ i ] = HoldemGame2.seats[ i ];

        seats[ 5 ] = player.hand;
        seats[ 6 ] = player.tempHand;

        // put in descending order
        sorted = sortDescending( seats );

        // Categories are tried from best to worst, so a hand that is both a flush and a straight,
        // for example, is scored as the better one. checks receives the tie-break score and
        // callAmount the category (0 to 9). A straight flush topped by an ace (14) is category 9.
        if ( (player.checks = straightFlush( sorted )) != 0 ) {
            if ( player.checks == 14 )
                player.callAmount = 9; // royal flush
            else
                player.callAmount = 8; // straight flush
        }
        else if ( (player.checks = fourOfKind( sorted )) != 0 )
            player.callAmount = 7;  // four of kind
        else if ( (player.checks = fullHouse( sorted )) != 0 )
            player.callAmount = 6;  // full house
        else if ( (player.checks = flush( sorted )) != 0 )
            player.callAmount = 5;  // flush
        else if ( (player.checks = straight( sorted )) != 0 )
            player.callAmount = 4;  // straight
        else if ( (player.checks = threeOfKind( sorted )) != 0 )
            player.callAmount = 3;  // three of kind
        else if ( (player.checks = twoPair( sorted )) != 0 )
            player.callAmount = 2;  // two pair
        else if ( (player.checks = onePair( sorted )) != 0 )
            player.callAmount = 1;  // one pair
        else if ( (player.checks = scoreHighCards( sorted )) != 0 )
            player.callAmount = 0;  // high-card only

        // The same Player2 object is returned after these fields have been updated in place.
        return player;
    }


    /**
     * A fresh deck is needed before any draw, so that this hand's community and player cards come
     * from the same reset deck.
     */
    public void dealRound() {
        Card.resetDeck();

        HoldemGame2.seats = new Card[ 5 ];

        for ( int i = 0; i < 5; ++i ) {
            HoldemGame2.seats[ i ] = new Card();
            HoldemGame2.seats[ i ].draw();
        }

        for ( int i = 0; i < 5; ++i ) {
            if ( HoldemGame2.players[ i ] != null ) {
                HoldemGame2.players[ i ].hand = new Card();
                HoldemGame2.players[ i ].tempHand = new Card();

                HoldemGame2.players[ i ].hand.draw();
                HoldemGame2.players[ i ].tempHand.draw();
                HoldemGame2.players[ i ].raise    = 0;
                // Each seat is scored right after its cards are drawn, using all five community
                // cards, so callAmount holds the final seven-card category for chooseAction long
                // before the cards are revealed.
                HoldemGame2.players[ i ] = evaluateSeat( i );
            }
        }

        ready = true;  // we are done dealing cards
    }


    /**
     * Returns the richest player, returns -1 if there is a tie
     */
    public int richestPlayer() {
        // Keeps the current leader and the previous leader. The <= test lets a later seat with
        // equal chips take over, which exposes a tie.
        int index  = -1;
        int index2 = -1;

        for ( int i = 0; i < 5; ++i ) {
            if ( HoldemGame2.players[ i ] != null && HoldemGame2.players[ i ].allIn == false ) {
                // With chips 100, 200, 200 in seats 0 to 2: seat 1 replaces seat 0, then seat 2
                // replaces seat 1, and equal chips make the result -1.
                if ( index == -1 || HoldemGame2.players[ index ].chips <= HoldemGame2.players[ i ].chips ) {
                    index2 = index;
                    index  = i;
                }
            }
        }

        // Only the final leader and the leader it replaced are compared.
        if ( index2 != -1 && index != -1 && HoldemGame2.players[ index ].chips == HoldemGame2.players[ index2 ].chips )
            return -1;

        return index;
    }


    /**
     * Returns the second richest player, or -1 if there is none
     */
    public int secondRichest() {
        // When richestPlayer reports a tie (-1), no seat is excluded, so this returns the top
        // non-busted, non-all-in seat; strict < keeps the lowest index among equals.
        int richest = richestPlayer();
        int index2  = -1;

        for ( int i = 0; i < 5; ++i ) {
            if ( HoldemGame2.players[ i ] != null && HoldemGame2.players[ i ].busted == false && HoldemGame2.players[ i ].allIn == false && i != richest ) {
                if ( index2 == -1 || HoldemGame2.players[ index2 ].chips < HoldemGame2.players[ i ].chips )
                    index2 = i;
            }
        }

        return index2;
    }


    /**
     * Picks a computer player's move from the flags allowed by actionFlags, with checks in a fixed
     * order and several random gates. Folding (4) is only allowed when flag 2 is not offered.
     */
    private int chooseAction( int newIdx ) {
        int actions = actionFlags( newIdx );

        // is fold possible
        boolean canFold = (actions & 4) == 4 &&
                          (actions & 2) != 2;

        // 132 is fold (4) plus 0x80 and nothing else.
        if ( actions == 132 ) {
            Player2 me = HoldemGame2.players[ newIdx ];

            if ( me.chips < 3 * GameUtil.betsTier4[ HoldemGame2.stakeLevel ] )
                return 128;

            // Fold gate for high card or one pair (callAmount below 2), taken when nextRandom() %
            // 50 is below 41.
            if ( me.callAmount < 2 && ( GameUtil.nextRandom() % 50 ) < 41 )
                return 4;  // fold
        }

        // A high-card-only hand may fold when nextRandom() % 10 exceeds 6.
        if ( HoldemGame2.players[ newIdx ].callAmount == 0 ) {
            if ( ( GameUtil.nextRandom() % 10 ) > 6 && canFold )
                return 4;  // fold
        } else if ( ( roundBets >= bankLimit ) ) {
            // weak hands may fold once the round's bets reach the limit
            if ( HoldemGame2.players[ newIdx ].callAmount < 3 && ( GameUtil.nextRandom() % 10 ) > 7 && canFold )
                return 4;  // fold
        }

        // Stronger categories make flag 8 likelier: a full house (callAmount 6) needs nextRandom()
        // % 100 below 48.
        if ( ( GameUtil.nextRandom() % 100 ) < ( HoldemGame2.players[ newIdx ].callAmount * 8 ) &&
             (actions & 8) == 8 ) {
            return 8;
        }

        // Flag 1 is taken when nextRandom() % 10 exceeds 3.
        if ( ( GameUtil.nextRandom() % 10 ) > 3 &&
             (actions & 1) == 1 ) {
            return 1;
        }

        // Number of minBet steps left before roundBets reaches bankLimit, never less than 1.
        int betChance = ( bankLimit - roundBets ) / minBet;

        if ( betChance < 1 )
            betChance = 1;

        // determine choise
        int choice =
            ( ( HoldemGame2.players[ newIdx ].rank +
                ( 2 * roundIndex * HoldemGame2.players[ newIdx ].callAmount ) +
                2 * betChance ) * 2 + ( GameUtil.nextRandom() % 50 ) );

        // The floor of 20 makes the fold test below fire only when choice is exactly 20. Example:
        // rank 5, roundIndex 1, callAmount 2, betChance 3 gives (5 + 4 + 6) * 2 = 30, plus a
        // random value of 40 makes 70, which is at least 62, so flag 8 is chosen if allowed.
        if ( choice < 20 ) choice = 20;

        // decideAction overwrites phase after this method returns.
        HoldemGame2.players[ newIdx ].phase = (short) ( choice % 3 );

        // choice is good
        if ( choice >= 62 ) {
            if ( (actions & 8) == 8 )
                return 8;
        } else if ( choice <= 20 && canFold ) {
            // ok, do we want to fold?
            return 4;  // fold
        }

        // Flag 2 is preferred over the remaining choices whenever it is offered.
        if ( (actions & 2) == 2 )
            return 2;

        // 0x80 and 0x200 are only chosen after the first round, and then only when nextRandom() %
        // 3 is 1.
        if ( (actions & 0x80) == 0x80 ) {
            if ( roundIndex != 0 && ( GameUtil.nextRandom() % 3 ) == 1 )
                return 0x80;
        } else if ( ( actions & 0x200 ) == 0x200 ) {
            if ( roundIndex != 0 && ( GameUtil.nextRandom() % 3 ) == 1 )
                return 0x200;
        }

        if ( (actions & 1) == 1 )
            return 1;

        // With none of the flags above allowed, the seat folds.
        return 4;
    }


    public void collectBet( int  pIndex ) {
        // The amount owed is currentBet minus what the seat has already paid in (raise). For
        // example, currentBet 30 and raise 10 charge 20, add 20 to the pot and set raise to 30.
        HoldemGame2.players[ pIndex ].bet = currentBet - HoldemGame2.players[ pIndex ].raise;

        HoldemGame2.players[ pIndex ].chips -= HoldemGame2.players[ pIndex ].bet;
        HoldemGame2.players[ pIndex ].raise = currentBet;
        totalPot += HoldemGame2.players[ pIndex ].bet;
    }


    public void raiseBy( int p, int by ) {
        // The amount owed before the raise is saved in the player's pot field. Raising currentBet
        // first makes collectBet charge that amount plus by: with currentBet 20, raise 10 and by
        // 10, the charge is 20.
        HoldemGame2.players[ p ].pot = currentBet - HoldemGame2.players[ p ].raise;
        currentBet += by;
        roundBets  += by;

        collectBet( p );
    }


    public void betOrAllIn( int p, int bank ) {
        // The console lines only print the values; they do not change state.
        int hole = currentBet - HoldemGame2.players[ p ].raise;
        System.out.println("Bank: " + bank);
        System.out.println("Hole: " + currentBet);
        System.out.println("My hole: " + HoldemGame2.players[ p ].raise);
        System.out.println("Richest player: " + richestPlayer());
        
        if ( bank > currentBet )
        {
          if (betMade == false)
          {
             System.out.println("Raising by:" + (bank-hole));
             // Raising by bank - hole makes collectBet charge exactly bank: with currentBet 20,
             // raise 10 and bank 40, hole is 10, currentBet becomes 50, and the charge is 50 - 10
             // = 40.
             raiseBy( p, bank - hole );    	  
          }
          else
          {
             System.out.println("Betting: " + hole);
             collectBet(p);
          }
        }
        else
        {
          System.out.println("Not enough bank, going all in");
          // With bank not above currentBet, the whole bank goes into the pot and the seat's chips
          // are set to zero.
          totalPot += bank;
          HoldemGame2.players[ p ].chips = 0;
        }
        System.out.println("My bank after: " + HoldemGame2.players[ p ].chips);
        System.out.println("----------------------------");
        
        // raise is set to currentBet in every branch, so advanceRound treats this seat as matched.
        HoldemGame2.players[ p ].raise = currentBet;
        betMade = true;
    }


    public void bet( int p, int bank ) {
        // Same as betOrAllIn without the bank check: the first bet of a round raises so that the
        // seat pays bank, and later bets only match currentBet.
        int hole = currentBet - HoldemGame2.players[ p ].raise;
        System.out.println("Bank: " + bank);
        System.out.println("Hole: " + currentBet);
        System.out.println("My hole: " + HoldemGame2.players[ p ].raise);
        System.out.println("Richest player: " + richestPlayer());
        
       
        if (betMade == false)
        {
           System.out.println("Raising by:" + (bank-hole));
           raiseBy( p, bank - hole );    	  
        }
        else
        {
           System.out.println("Betting: " + hole);
           collectBet(p);
        }
        
        System.out.println("My bank after: " + HoldemGame2.players[ p ].chips);
        System.out.println("----------------------------");
        
        HoldemGame2.players[ p ].raise = currentBet;
        betMade = true;
    }


    /**
     * Returns the seat's offset from the active player, which decides
     * who posts the blinds.
     */
    public short seatOffset( int newIdx, int seats ) {
        // With two to four seats, nextActivePlayer walks the occupied seats, because their indices
        // need not be contiguous. In the 4-seat case, a seat whose next is the active player is
        // offset 3, and one two steps away is offset 2.
        if ( seats == 2 ) {
            if ( newIdx == HoldemGame2.activePlayer )
                return 0;
            else
                return 1;
        }

        if ( seats == 3 ) {
            if ( newIdx == HoldemGame2.activePlayer )
                return 0;
            else if ( HoldemGame2.nextActivePlayer( newIdx ) == HoldemGame2.activePlayer )
                return 2;
            else
                return 1;
        }

        if ( seats == 4 ) {
            if ( newIdx == HoldemGame2.activePlayer )
                return 0;

            int idx = HoldemGame2.nextActivePlayer( newIdx );

            if ( idx == HoldemGame2.activePlayer )
                return 3;

            idx = HoldemGame2.nextActivePlayer( idx );
            if ( idx == HoldemGame2.activePlayer )
                return 2;

            return 1;
        }

        // Five seats means indices 0 to 4 are all filled, so the offset is the clockwise distance:
        // active seat 3 and seat 1 give 5 - 3 + 1 = 3.
        if ( newIdx >= HoldemGame2.activePlayer )
            return (short) ( newIdx - HoldemGame2.activePlayer );

        return (short) ( seats - HoldemGame2.activePlayer + newIdx );
    }


    /**
     * Returns the seat offset that posts the big blind
     */
    public short roleIndex( int seats ) {
        // Heads-up, the offset-0 seat (the active player) is the big blind; otherwise it is offset
        // 2.
        if ( seats > 2 )
            return 2;

        return 0;
    }


    /**
     * advanceRound does nothing until this arms it, which happens only on the active player's
     * turn.
     */
    public void markDealer( int player ) {
        // Set that we should look for user actions and advance the state
        // accordingly when it gets to the active player's turn.

        if ( player == HoldemGame2.activePlayer )
            pendingAction = true;
    }
    
    
    /**
     * The local ready below hides the static field of the same name.
     */
    public void advanceRound( int idx ) {
        if ( pendingAction == false )
            return;

        // we are waiting for the next action to take effect
        int nextIdx = HoldemGame2.nextActivePlayer( idx );

        // workaround for busted players
        if ( HoldemGame2.players[ nextIdx ].busted )
            HoldemGame2.players[ nextIdx ].raise = currentBet;


        // A seat counts as done if it has matched currentBet, is busted, or is all-in; empty seats
        // are ignored.
        boolean ready = true;

        // everyone raised the same, or went all-in, new round!
        for ( int i = 0; i < 5; ++i ) {
            if ( HoldemGame2.players[ i ] != null ) {
                ready &= ( HoldemGame2.players[ i ].raise == currentBet ||
                           HoldemGame2.players[ i ].busted == true ||
                           HoldemGame2.players[ i ].allIn == true );
            }
        }
        
        // From the showdown on, the round can close even if someone has not matched.
        if ( ready == false && roundIndex < 4 )
            return;

        // countOut() == 4 means only one seat can still act.
        if ( ( countOut() == 4 && roundIndex < 4 )  // only one player can still act
             ||
             ( HoldemGame2.players[ idx ].raise == currentBet &&
               HoldemGame2.players[ nextIdx ].raise == currentBet &&
               raised ) )
        {
            // we need to move onto the next state

            // Reveal the next group of cards
            if ( roundIndex == 0 ) {
                revealCards();

                // Reveal step 0 slides in the first three community cards and marks all cards
                // active through revealCards.
                HoldemGame2.seats[ 0 ].startSlide( 0 );
                HoldemGame2.seats[ 1 ].startSlide( 2 );
                HoldemGame2.seats[ 2 ].startSlide( 4 );

                HoldemGame2.statusMessage = Labels.settingsText;
                HoldemGame2.setPause ( 18 );

                // if it's our first time in here, carry over cards
                if ( HoldemGame2.players[ 0 ].hand.phase == 0 ) {
                    HoldemGame2.players[ 0 ].hand.startSlide( 0 );
                    HoldemGame2.players[ 0 ].tempHand.startSlide( 2 );
                }
            } else if ( roundIndex == 1 ) {
                HoldemGame2.seats[ 3 ].startSlide( 0 );

                HoldemGame2.statusMessage = Labels.rebuyText;
                HoldemGame2.setPause ( 18 );
            } else if ( roundIndex == 2 ) {
                HoldemGame2.seats[ 4 ].startSlide( 0 );

                HoldemGame2.statusMessage = Labels.dealerText;

                // From this step on, raises use the tier 5 and tier 6 amounts instead of the
                // opening ones.
                minBet    = GameUtil.betsTier5[ HoldemGame2.stakeLevel ];
                bankLimit = GameUtil.betsTier6[ HoldemGame2.stakeLevel ];

                HoldemGame2.setPause ( 18 );
            } else if ( roundIndex == 3 ) {
                // Step 3 slides in the cards of seats 1 to 4 before the showdown round.
                for ( int i = 1; i < 5; ++i ) {
                    if ( HoldemGame2.players[ i ] != null ) {
                        HoldemGame2.players[ i ].hand.startSlide( 0 );
                        HoldemGame2.players[ i ].tempHand.startSlide( 1 );
                    }
                }

                HoldemGame2.statusMessage = Labels.cashText;
                HoldemGame2.setPause ( 18 );
            }

            // reset all the activer flags
            for ( int i = 0; i < 5; ++i ) {
                if ( HoldemGame2.players[ i ] != null )
                    HoldemGame2.players[ i ].active = false;
            }

            // Per-round counters are cleared before roundIndex moves on, so the next round starts
            // with no raises and lets the first bet raise again.
            roundBets  = 0;
            betMade    = false;

            ++roundIndex;

            // Seat idx is marked as having matched currentBet for the new round.
            for ( int i = 0; i < 5; ++i )
                if ( HoldemGame2.players[ idx ] != null )
                    HoldemGame2.players[ idx ].raise = currentBet;

            resetRound();

            // reset the next player's betting idx
            HoldemGame2.currentIndex = HoldemGame2.nextActivePlayer( HoldemGame2.activePlayer );

            // Disarming here means the next round closes only after markDealer is called again.
            pendingAction = false;
        }
    }


    /**
     * Returns a bit set of allowed moves for a seat: 16 at the showdown, 32 or 64 for the blinds,
     * otherwise fold (4) combined with other flags.
     */
    public int actionFlags( int idx ) {
        if ( roundIndex >= 4 )
            return 16;

        int seats = countSeats();
        short seatOffset  = seatOffset( idx, seats );

        // Calling this has a side effect: the first big-blind answer sets bonusTaken, so later
        // calls return normal flags. Offset 1 is tested first, so heads-up the big blind goes to
        // offset 0.
        if ( roundIndex == 0 && bonusTaken == false ) {
            if ( seatOffset == 1 )
                return 32; // small blind
            else if ( seatOffset == roleIndex( seats ) )  {
                bonusTaken = true;
                return 64;  // big blind
            }
        }

        // Example: 500 chips, roundBets 0, currentBet 20, raise 20, bankLimit 40, two seats out,
        // not richest: 4 | 0x80 | 8 | 2 = 142.
        int action = 4;
        int outs = countOut();

        // Find out if we can even ALL-IN or check
        int allinBank = ( HoldemGame2.players[ idx ].chips - roundBets ) > 0 ? 1 : 0;
        int callBank  = HoldemGame2.players[ idx ].chips > roundBets ? 1 : 0;

        // The unique richest seat gets 0x200; every other non-busted seat gets 0x80.
        if ( idx == richestPlayer() && allinBank != 0 ) {
            if ( HoldemGame2.players[ idx ].busted == false )
                action |= 0x200;
        } else if ( HoldemGame2.players[ idx ].busted == false ) {
            action |= 0x80;
        }

        // Flag 8 requires room under bankLimit, chips above it and at least two seats still able
        // to act.
        if ( roundBets < bankLimit &&
             HoldemGame2.players[ idx ].chips > bankLimit &&
             outs < 4 &&
             allinBank != 0 ) {
            action |= 8;
        }

        // Flag 2 is only offered when the seat owes nothing.
        if ( currentBet == HoldemGame2.players[ idx ].raise && callBank != 0 )
            action |= 2;

        // The same condition gives flag 8 when the round has no raises yet and flag 1 otherwise.
        if ( currentBet < HoldemGame2.players[ idx ].chips && allinBank != 0 ) {
            if ( roundBets == 0 )
                action |= 8;
            else
                action |= 1;
        }

        return action;
    }


    /**
     * Returns the number of seats that are currently occupied.
     */
    public int countSeats() {
        // Counts non-null entries among the five player slots.
        int out = 0;

        for ( int i = 0; i < 5; ++i )
            if ( HoldemGame2.players[ i ] != null )
                ++out;

        return out;
    }


    /**
     * Sets active on all five community cards and on both cards of every seated player.
     */
    private void revealCards() {
        for ( int i = 0; i < 5; ++i )
            HoldemGame2.seats[ i ].active = true;

        for ( int i = 0; i < 5; ++i ) {
            if ( HoldemGame2.players[ i ] != null ) {
                HoldemGame2.players[ i ].hand.active = true;
                HoldemGame2.players[ i ].tempHand.active = true;
            }
        }
    }


    /**
     * At the showdown, this ranks the seat and returns 16 without choosing a move.
     */
    public int decideAction( int idx ) {
        if ( roundIndex == 4 ) {
            // showdown
            rankPlayer( idx );
            return 16;
        }

        int seats = countSeats();
        short seatOffset = seatOffset( idx, seats );

        // Once the blind has been posted, seat 0's cards are slid in if they have not moved yet.
        if ( bonusTaken && HoldemGame2.players[ 0 ].hand.phase == 0 ) {
            // Carry over our new cards
            HoldemGame2.players[ 0 ].hand.startSlide( 0 );
            HoldemGame2.players[ 0 ].tempHand.startSlide( 2 );
        }

        // && binds tighter, so this block runs in round 0 before markDealer, or at any time before
        // the big blind is posted.
        if ( roundIndex == 0 && pendingAction == false || bonusTaken == false ) {
            if ( seatOffset == 0 || seatOffset == 1 )
                revealCards();

            if ( seatOffset == 1 )
                return 32;
            else if ( seatOffset == roleIndex( seats ) ) {
                bonusTaken = true;
                return 64;
            }

            if ( seatOffset == 3 ) {
                // carry over your cards
                HoldemGame2.players[ 0 ].hand.startSlide( 0 );
                HoldemGame2.players[ 0 ].tempHand.startSlide( 2 );
            }
        }

        // Seat 0 returns 256, the user's turn, unless at least four seats are out and its only
        // flags are fold plus 2 (6); then 2 is chosen for it.
        if ( idx == 0 ) {
            if ( countOut() >= 4 && actionFlags( 0 ) == 6 )
                return 2;
            else {
                return 256; // YOUR TURN, thank you
            }
        }

        // Choose what to do
        int action = chooseAction( idx );

        // phase becomes 2 on a fold, 1 on flag 8, and 0 or 1 at random otherwise.
        if ( action == 4 )
            HoldemGame2.players[ idx ].phase = 2;
        else if ( action == 8 )
            HoldemGame2.players[ idx ].phase = 1;
        else
            HoldemGame2.players[ idx ].phase = (short) ( GameUtil.nextRandom() % 2 );

        return action;
    }


    /**
     * Returns the number of players that can't do anything
     */
    public int countOut() {
        // Empty, all-in and busted seats all count as out, so 4 means at most one seat can still
        // act.
        int count = 0;

        for ( int i = 0; i < 5; ++i )
            if ( HoldemGame2.players[ i ] == null || HoldemGame2.players[ i ].allIn ||
                 HoldemGame2.players[ i ].busted ) {
                ++count;
            }

        return count;
    }


    public void rankPlayer( int index ) {
        // All-in seats never enter bestHands.
        if ( HoldemGame2.players[ index ].allIn ) {
            return; // this player is not ranked
        }

        Player2 curRunner = evaluateSeat( index );

        // The category is compared first; the checks score only breaks ties within the same
        // category.
        if ( curRunner.callAmount > bestRank ) {
            // we have a better hand
            bestRank  = curRunner.callAmount;
            bestHands.removeAllElements();
            bestHands = new Vector();
            bestHands.addElement( curRunner );
        } else if ( curRunner.callAmount == bestRank ) {
            // hand local is not too good, but might have the same ranking
            Player2 localPlayer = (Player2) bestHands.elementAt( 0 );

            // bestHands is not empty here, since bestRank only becomes 0 or more when a player is
            // added.
            if ( curRunner.checks > localPlayer.checks ) {
                // this we are the local winner
                bestRank = curRunner.callAmount;
                bestHands.removeAllElements();
                bestHands   = new Vector();

                if ( bestHands.contains( curRunner ) == false )
                    bestHands.addElement( curRunner );
            } else if ( curRunner.checks == localPlayer.checks ) {
                // hand is same tie-break score, we are a tie with him

                // make sure we havent saved ourselves onto the datalist twice
                if ( bestHands.contains( curRunner ) == false ) {
                    // The contains test matters because settle can rank the same seat again, which
                    // would otherwise list it twice.
                    bestHands.addElement( curRunner );
                }
            }
        }
    }


    /**
     * bustedCount is tallied but does not affect the result.
     */
    public boolean settle() {
        int bustedCount = 0;
        int allInCount = 0;
        
        // The else branch counts empty seats as well as all-in ones.
        for ( int i = 0; i < 5; ++i ) {
            if ( HoldemGame2.players[ i ] != null && HoldemGame2.players[ i ].allIn == false ) {
                if ( HoldemGame2.players[ i ].busted ) {
                    ++bustedCount;
                }
            } else {
                ++allInCount;
            }
        }

        // Four seats that are empty or all-in means the hand is over and roundIndex jumps to 5.
        if ( allInCount >= 4 ) {
            // at most one player is left, the game is over
            finished  = true;
            roundIndex = 5;
        }

        // The showdown also starts when HoldemGame2.actionCount equals the number of occupied,
        // non-all-in seats. Returning true tells the caller that the result is ready.
        if ( roundIndex == 5 ||
             HoldemGame2.actionCount == 5 - allInCount ) {

            boolean ready = true;

            // prepare for the showdown
            for ( int i = 0; i < 5; ++i ) {
                if ( HoldemGame2.players[ i ] != null ) {
                    // make sure our cards are not in a weird state
                    HoldemGame2.players[ i ].hand.phase = 1;
                    HoldemGame2.players[ i ].tempHand.phase = 1;

                    // Every seated player is ranked, and rankPlayer skips all-in seats itself.
                    rankPlayer( i );

                    ready &= HoldemGame2.players[ i ].isAtTarget();
                }
            }
            
            // Community card phases are reset only while the game is not finished.
            if ( finished == false ) {
                for ( int i = 0; i < HoldemGame2.seats.length; ++i )
                    HoldemGame2.seats[ i ].phase = 1; // make sure community cards are not in a weird state
            }
            
            return true;
        }
        
        return false;
    }


    /**
     * Clears raised and every seated player's active flag; advanceRound calls this after each
     * round closes.
     */
    public void resetRound() {
        raised = false;
        
        for ( int i = 0; i < 5; ++i )
            if ( HoldemGame2.players[ i ] != null )
                HoldemGame2.players[ i ].active = false;
    }
}
