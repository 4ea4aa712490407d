/*
 * Models one blackjack hand: its cards, bet and money, its possible totals, and its position on
 * screen. computeValues rebuilds the values list of every total, with aces counted as 1 or 11.
 * isBust, bestTotal, wantsCard and hasValue only read that list, so it must be recomputed after
 * the cards change. setSlots fixes the screen anchors that setMode picks targets from. step runs
 * once per frame: it moves the hand toward the target of its mode, paints it and animates its
 * cards.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;

import java.util.Vector;

public class Hand {
    public short speed;
    public short mode;
    /**
     * Frames left in mode 4 before step switches the hand to mode 2.
     */
    int timer;
    int delay;
    public int money;
    public int stake;
    public int total;
    public int count;
    int curX;
    int curY;
    private int targetX;
    private int targetY;
    public int bet;
    public int handIndex;   
    int baseX;
    int baseY;
    int slotAX;
    int slotAY;
    int slotBX;
    int slotBY;   
    int slotCX;
    int slotCY;
    int cardStartX;
    int cardStartY;
    public String label;
    public Vector cards;
    /**
     * Holds the Integer totals, one for each way of counting the aces.
     */
    public Vector values;
    public boolean dealer;
    private boolean moving;
    public boolean locked;
    public boolean finished;
    public boolean playable;
    /**
     * When true, step skips painting the hand through paintHand.
     */
    public boolean registered;
    /**
     * Set when a card is added while locked; after that wantsCard returns false.
     */
    private boolean frozen;
    
    public Hand()
    {
       speed = 0;
       delay = 0;
       timer = 0;
       dealer = false;
       registered = false;
       reset();
       // Positions are zeroed, so setMode(1) targets (0, 0) until setSlots gives real anchors.
       baseX = cardStartX = curX = slotBX = slotCX = slotAX = 0;
       baseY = cardStartY = curY = slotBY = slotCY = slotAY = 0;
       setMode((short)1);
    }
    
    public void addMoney(int x)
    {
       money += x;
       // The new balance is saved under id 253 on every change.
       SettingsStore.saveSetting((short)253, money);
    }
    
    public boolean isBust()
    {
       // A hand is bust only when every total exceeds 21; an empty list also counts as bust.
       for( int index = 0; index < values.size(); index++ ) {
          int val = ((Integer)values.elementAt(index)).intValue();
          if( val <= 21 )
             return false;
       }
       return true;
    }       
    
    public int lowestValue()
    {
       int best = 999;
       for( int index = 0; index < values.size(); index++ ) {
          int val = ((Integer)values.elementAt(index)).intValue();
          if( val < best )
             best = val;
       }
       // 999 is the start value, so an empty list returns 0.
       return (best == 999) ? 0 : best;
    }
    
    /**
     * Returns 21 if any total is 21, else the highest total under 21, else the lowest bust total:
     * {13, 23} gives 13 and {22, 32} gives 22.
     */
    public int bestTotal()
    {
       if( values == null )
          return 0;
       int best = 0;
       for( int index = 0; index < values.size(); index++ ) {
          int val = ((Integer)values.elementAt(index)).intValue();
          if( val == 21 )
             return 21;
          if ( (val < 21) && (val > best) )
             best = val;
       }
       return best == 0 ? lowestValue() : best;
    }
    
    public boolean wantsCard()
    {
       if( frozen )
          return false;
       if( values == null )
          return true;
       // The dealer stands on any total of 17, even a soft one such as {7, 17}, or on 21;
       // otherwise the dealer draws while the best total is under 17.
       if( dealer ) {
          if( hasValue(17) )
             return false;
          if( hasValue(21) )
             return false;   
          return (bestTotal() < 17) ? true : false;
       } else {
          // The player wants a card while any total is under 21.
          for( int index = 0; index < values.size(); index++ ) {
             int val = ((Integer)values.elementAt(index)).intValue();
             if( val < 21 )
                return true;
          }
          return false;
       }             
    }
    
    public boolean hasValue(int testValue)
    {
       if( values == null ) 
          return false;
       for( int index = 0; index < values.size(); index++ ) {
          int val = ((Integer)values.elementAt(index)).intValue();
          if( val == testValue )
             return true;
       }
       return false;
    }
    
    public boolean isPair()
    {
       CardSprite card1, card2;
          
       if( cards == null )
          return false;
       if( cards.size() != 2 )
          return false;
       card1 = (CardSprite)cards.elementAt(0);
       card2 = (CardSprite)cards.elementAt(1);
       
       return card1.rank == card2.rank;       
    }
    
    public boolean secondIsAce()
    {
       CardSprite card;
       
       if( cards == null )
          return false;
       // Reads the second card, so the hand needs at least two cards.
       card = (CardSprite)cards.elementAt(1);
       return card.getRank() == 1;             
    }
    
    public boolean canDouble()
    {
       if( locked )
          return false;
       if( cards == null )
          return false;
       // Doubling needs exactly two cards and enough money to cover a second bet of the same size.
       return (cards.size() == 2) && (money - bet >= 0);       
    }
    
    public boolean isNatural()
    {
       CardSprite card1;
       CardSprite card2;
       
       if( cards == null) 
          return false;
       if( cards.size() != 2 )
          return false;
          
       card1 = (CardSprite)cards.elementAt(0);
       card2 = (CardSprite)cards.elementAt(1);
       
       // A natural is an ace and a ten-valued card, in either order.
       if( card1.getRank() == 1 && card2.getRank() == 10 )
          return true;
       if( card1.getRank() == 10 && card2.getRank() == 1 )
          return true;
       return false;   
    }
    
    public void setSpeed(short x)
    {
       speed = x;
    }
    
    public boolean isMoving()
    {
       return moving;
    }    
       
    public void setSlots(int x, int y) 
    {
       baseX = x;
       baseY = y;
       
       // set up final slot positions
       slotBX = baseX + 5;
       slotBY = baseY - 76;
       
       slotAX = baseX + 50;
       slotAY = baseY + 20;
       
       cardStartX = baseX;
       cardStartY = baseY + 52;
       
       slotCX = baseX;
       slotCY = baseY - 20;
       // The hand is re-targeted to slot A from the new anchors.
       setMode((short)1);       
    }
    
    public void reset()
    {
       locked = frozen = finished = false;
       playable = true;
       delay = 0;
       speed = 1;
       bet = 0;
       handIndex = 0;
       // New vectors are made, so earlier references keep the old cards.
       cards = new Vector();
       values = new Vector();   
    }
    
    /**
     * Example with cards A, 6, A: the first ace gives {1, 11}; the 6 gives {7, 17}; the second ace
     * adds 1 to give {8, 18} and then appends each total plus 10, giving {8, 18, 18, 28}.
     * Duplicate totals stay, and each later ace doubles the list.
     */
    public Vector computeValues()
    {
       int value;
       CardSprite card;
       values = new Vector();
       for( int index = 0; index < cards.size(); index++ ) {
          card = (CardSprite)cards.elementAt(index);
          value = card.getRank();
          if( values.size() == 0 ) {
             // add the first value
             values.addElement(new Integer(value));
             // add the alternate value (if ace)
             if( value == 1 ) 
                values.addElement(new Integer(11));                    
          } else {
             for( int subindex = 0; subindex < values.size(); subindex++ ) {
                int newval = ((Integer)values.elementAt(subindex)).intValue() + value;
                Integer wrapper = new Integer(newval);                    
                values.setElementAt(wrapper, subindex);   
             }
             // we have contained an ace in the hand, add another set of values (+10)
             if( value == 1 ) {
                int acedifference = 10;
                int newSize = values.size();
                for( int subindex = 0; subindex < newSize; subindex++ ) {
                   int newval = ((Integer)values.elementAt(subindex)).intValue() + acedifference;
                   Integer wrapper = new Integer(newval);     
                   values.addElement(wrapper);  
                }   
             }
          }
       }
       return values;    
    }
    
    public void setDelay(int x)
    {
       delay = x;   
    }
    
    public void setMode(short x)
    {
       moving = true;
       switch( x )
       {
          case 1: 
             targetX = slotAX;
             targetY = slotAY;
             break;
          case 2: 
             targetX = slotCX;
             targetY = slotCY;
             break;          
          // Same target as mode 2, but it starts an 18-frame timer after which step switches to
          // mode 2.
          case 4: 
             timer = 18;
             targetX = slotCX;
             targetY = slotCY;
             break;
          case 3: 
             targetX = slotBX;
             targetY = slotBY;
             break;
       }
       // Any mode change sets moving; step clears it once the target is reached.
       mode = x;   
    }
    
    public boolean canSplit()
    {
       if( finished )
          return false;
       if( locked )
          return false;          
       return isPair();
    }
    
    public void hit(int offset)
    {
       // A split card held as pending is released first; a new card is dealt only when none is
       // pending.
       for( int index = 0; index < cards.size(); index++ ) {
          CardSprite card = (CardSprite)cards.elementAt(index);
          if( card.pending == true ) {
             card.pending = false;
             card.startSlide(offset);
             return;
          }
       }
       addCard(offset);
    }
    
    public void step()
    {
       CardSprite card;
       
       if( curX == targetX && curY == targetY ) {
          moving = false;
       } else {
          // The hand stays still for delay frames before it starts moving.
          if( delay <= 0 ) {
             curX = GameUtil.stepToward(curX, targetX, 2);
             curY = GameUtil.stepToward(curY, targetY, 2);
          } else {
             delay--;
          }
       }
       
       if( registered == false ) {
         BlackjackPainter.paintHand(this);
       }
       
       for( int index = 0; index < cards.size(); index++ ) {
          card = (CardSprite)cards.elementAt(index);
          card.animate();
          if( card.atTarget() && !card.isAnimating() ) {
             card.startSlide(0);
          }
       }      
       // In mode 4 the timer counts down one step per frame and switches to mode 2 at zero.
       if( mode == 4 ) {
          if( timer <= 0) setMode((short)2);
          else timer--;
       }
    }
    
    /**
     * Returns true only when every card reports isAnimating, and also when there are no cards.
     */
    public boolean allFinished()
    {
       CardSprite card1;
       for( int index = 0; index < cards.size(); index++ ) {
          card1 = (CardSprite)cards.elementAt(index);
          if( !card1.isAnimating() )
             return false;
       }
       return true;
    }
    
    public void addCard(int offset)
    {
       CardSprite card1;
       // A card added while locked freezes the hand, so it asks for no more cards.
       if( locked ) 
          frozen = true;
       // New cards start at the right screen edge on the card row and slide in.
       card1 = new CardSprite(GameUtil.screenWidth,cardStartY);
       card1.draw(); 
       placeCard(card1, offset, GameUtil.screenWidth, cardStartY);    
    }

    public void addSplitCard(int offset)
    {
       CardSprite card1 = null;
       if( locked ) 
          frozen = true;
       card1 = new CardSprite(GameUtil.screenWidth, cardStartY);
       card1.draw();
       // The card stays queued until hit releases it.
       card1.pending = true;
       placeCard(card1, offset, GameUtil.screenWidth, cardStartY);    
    }
    
    public void placeCard(CardSprite card, int offset, int x, int y)
    {
       card.reset(x, y);
       card.setDelay(offset);
       card.active = true;
       // Each card lands 26 pixels right of the one before it: the third card, added when the size
       // is 2, lands at cardStartX + 52.
       card.setTarget(cardStartX + cards.size() * 26, cardStartY);
       cards.addElement(card);       
    }
    
    public void placeCardAt(CardSprite card, int x, int y, int targetX, int targetY)
    {
       card.reset(x, y);
       card.active = true;
       card.setTarget(targetX, targetY);
       cards.addElement(card);              
    }
    
    public CardSprite removeLastCard()
    {
       CardSprite card;
       
       int index;
       // Returns null when the list is missing or empty.
       if( cards == null )
          return null;
       if( cards.size() == 0)
          return null;
          
       index = cards.size() -1;
       card = (CardSprite)cards.elementAt(index);
       cards.removeElementAt(index);
       return card;       
    }
};
