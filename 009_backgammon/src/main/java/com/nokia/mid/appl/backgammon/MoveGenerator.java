/*
 * Works out, for one player and a dice roll, which pieces may move and where they land, as a 26x5
 * table indexed by source row whose cells hold a target row or -1. computeMoves picks one routine
 * by three tests: a piece on the player's bar, all pieces at home (bearing off), and doubles. Each
 * routine only reads the board, using canMove and nextPoint to judge a single die step and the
 * dice-state helpers to learn which dice remain and which column a result goes in. Player 1 moves
 * toward row 0 and player 2 toward row 23.
 */
package com.nokia.mid.appl.backgammon;

// Board rows 0-23 are the points and rows 24 and 25 the bars; each row holds {count, owner}.
class MoveGenerator {
   private MoveGenerator() {
   }

   /**
    * Compares the off count in row 26 with 15, the number of pieces each side gets in
    * initialBoard.
    */
   public static boolean isPlayerOneOff(byte[][] board) {
      return board[26][0] == 15;
   }

   public static boolean isPlayerTwoOff(byte[][] board) {
      return board[27][0] == 15;
   }

   /**
    * The caller's board is never written; only the new table is filled. Doubles with no bar piece
    * and not all home go to moveAllPieces, which chains one die, while mixed dice go to
    * moveAllPiecesDoubles, which tries each die and their sum.
    */
   public static byte[][] computeMoves(byte[][] board, byte player, byte die1, byte die2, byte diceState) {
      byte[][] moves = new byte[26][5];
      boolean isDouble = die1 == die2;
      // Every cell starts at -1, so any move not found stays -1.
      clearBoard(moves);
      // Dice state 4 yields the all -1 table with no moves.
      if (diceState == 4) {
         return moves;
      } else {
         // Bar pieces must enter before anything else, so this test comes first.
         if (hasBarPiece(board, player)) {
            if (isDouble) {
               continueMoves(moves, board, player, die1, diceState);
            } else {
               applyBarEntry(moves, board, player, die1, die2, diceState);
            }
         } else if (isHomeClear(board, player)) {
            if (isDouble) {
               chooseHomeMoves(moves, board, player, die1, diceState);
            } else {
               movePieces(moves, board, player, die1, die2, diceState);
            }
         } else if (isDouble) {
            moveAllPieces(moves, board, player, die1, diceState);
         } else {
            moveAllPiecesDoubles(moves, board, player, die1, die2, diceState);
         }

         return moves;
      }
   }

   /**
    * Player 1's home is rows 0-5 and player 2's is rows 18-23. Any own piece outside home, or any
    * piece on the own bar, makes this false. A row owned by the player but holding 0 pieces counts
    * as empty.
    */
   public static boolean isHomeClear(byte[][] board, byte player) {
      boolean clear = true;
      int point;
      if (player == 1) {
         for(point = 6; point < 24; ++point) {
            if (board[point][1] == player && board[point][0] > 0) {
               clear = false;
               break;
            }
         }

         if (board[25][0] > 0) {
            clear = false;
         }
      } else {
         for(point = 0; point < 18; ++point) {
            if (board[point][1] == player && board[point][0] > 0) {
               clear = false;
               break;
            }
         }

         if (board[24][0] > 0) {
            clear = false;
         }
      }

      return clear;
   }

   /**
    * Maps row numbers only and checks no legality. For player 1, a result below 0 maps to off row
    * 27, and from bar 25 a piece enters at 24 minus the die (die 3 lands on 21). For player 2, bar
    * 24 enters at die-1 (die 3 lands on 2), and anything past 23 maps to off row 26. Example:
    * player 1 at row 2 with die 3 gives -1, so 27.
    */
   public static byte nextPoint(byte player, byte from, byte die) {
      byte target;
      if (player == 1) {
         if (from - die < 0) {
            target = 27;
         } else if (from == 25) {
            target = (byte)(24 - die);
         } else {
            target = (byte)(from - die);
         }
      } else if (from == 24) {
         target = (byte)(die - 1);
      } else if (from + die > 23) {
         target = 26;
      } else {
         target = (byte)(from + die);
      }

      return target;
   }

   /**
    * A target is legal when it is own, ownerless, or holds exactly one piece that can be hit. With
    * allowBearOff clear, off rows 26 and 27 are refused.
    */
   public static boolean canMove(byte[][] board, byte player, byte from, byte die, boolean mustEnterFromBar, boolean allowBearOff) {
      // Rows above 25 are off rows and cannot be moved from.
      if (from > 25) {
         return false;
      } else if ((!mustEnterFromBar || player != 1 || from == 25) && (!mustEnterFromBar || player != 2 || from == 24)) {
         byte target = nextPoint(player, from, die);
         if (!allowBearOff && target > 25) {
            return false;
         } else {
            boolean legal = false;
            if (player == board[target][1] || board[target][1] == 0) {
               legal = true;
            } else if (board[target][0] == 1) {
               legal = true;
            }

            if (allowBearOff) {
               // Overshooting bear-off is only allowed from the farthest occupied home point.
               int point;
               if (player == 1) {
                  // -1 is an exact bear-off and anything lower overshoots. For example, player 1
                  // at row 2 with die 5 gives -3, refused while rows 3-5 still hold own pieces.
                  if (from - die < -1) {
                     for(point = from + 1; point < 6; ++point) {
                        if (board[point][1] == player && board[point][0] > 0) {
                           return false;
                        }
                     }
                  }
               } else if (from + die > 24) {
                  for(point = from - 1; point > 17; --point) {
                     if (board[point][1] == player && board[point][0] > 0) {
                        return false;
                     }
                  }
               }
            }

            return legal;
         }
      } else {
         return false;
      }
   }

   /**
    * Fills with -1, the no-move marker; works on ragged arrays too.
    */
   public static void clearBoard(byte[][] board) {
      for(int row = 0; row < board.length; ++row) {
         for(int column = 0; column < board[row].length; ++column) {
            board[row][column] = -1;
         }
      }

   }

   public static boolean hasBarPiece(byte[][] board, byte player) {
      byte bar = (byte)(player == 1 ? 25 : 24);
      return board[bar][0] > 0;
   }

   /**
    * Each side gets 15 pieces: player 1 on rows 5, 7, 12 and 23, and player 2 on rows 0, 11, 16
    * and 18. Bar and off rows 24-27 start at zero, and a new array is built on each call.
    */
   public static byte[][] initialBoard() {
      return new byte[][]{{2, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {5, 1}, {0, 0}, {3, 1}, {0, 0}, {0, 0}, {0, 0}, {5, 2}, {5, 1}, {0, 0}, {0, 0}, {0, 0}, {3, 2}, {0, 0}, {5, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {2, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
   }

   /**
    * Handles non-double rolls while bearing off. If no own piece stands on or beyond the row the
    * chosen die bears off exactly, the nearest own piece below that row gets a single bear-off
    * move and the method returns. Otherwise, every own home row from that row outward gets an
    * entry for each usable die that canMove allows.
    */
   private static void movePieces(byte[][] moves, byte[][] board, byte player, byte die1, byte die2, byte diceState) {
      boolean found = false;
      byte[] usage = dieUsage(diceState);
      // Picks the smaller die unless it is already used. For example, dice 5 and 2 in state 2
      // (first only) start with 2 = die2, find the second unused, and switch to 5.
      byte die = (byte)Math.min(die1, die2);
      if (die == die1 && usage[0] == 0) {
         die = die2;
      } else if (die == die2 && usage[1] == 0) {
         die = die1;
      }

      byte scan;
      if (player == 1) {
         // Row die-1 is the one player 1 bears off exactly with this die; the scan runs up to row
         // 5.
         scan = (byte)(die - 1);

         while(true) {
            if (scan >= 6) {
               break;
            }

            if (board[scan][1] == player && board[scan][0] > 0) {
               found = true;
               break;
            }

            ++scan;
         }
      } else {
         // Player 2 mirror: row 24-die, scanning down to row 18.
         scan = (byte)(23 - die + 1);

         while(true) {
            if (scan <= 17) {
               break;
            }

            if (board[scan][1] == player && board[scan][0] > 0) {
               found = true;
               break;
            }

            --scan;
         }
      }

      byte end;
      byte bornOff;
      byte point;
      byte step;
      if (!found) {
         if (player == 1) {
            // Fallback scan downward from the row just below. Example: player 1 with die 4 and
            // pieces only on rows 0 and 1 finds row 1, and nextPoint gives 27.
            point = (byte)(die - 2);
            step = -1;
            end = -1;
         } else {
            point = (byte)(23 - die + 2);
            step = 1;
            end = 24;
         }

         while(point != end) {
            if (board[point][1] == player && board[point][0] > 0) {
               byte target = nextPoint(player, point, die);
               byte index;
               if (die == die1) {
                  index = dieFirstIndex(diceState);
                  moves[point][index] = target;
               } else {
                  index = dieSecondIndex(diceState);
                  moves[point][index] = target;
               }

               return;
            }

            point += step;
         }
      }

      if (player == 1) {
         point = (byte)(die - 1);
         step = 1;
         end = 6;
      } else {
         point = (byte)(23 - die + 1);
         step = -1;
         end = 17;
      }

      while(point != end) {
         bornOff = 0;
         if (board[point][1] == player && board[point][0] > 0) {
            boolean hit = false;
            byte target;
            byte index;
            // Each usable die is tried on its own, and bornOff counts how many would take the
            // piece off.
            if (usage[0] == 1 && canMove(board, player, point, die1, false, true)) {
               target = nextPoint(player, point, die1);
               index = dieFirstIndex(diceState);
               moves[point][index] = target;
               if (target > 25) {
                  ++bornOff;
               }

               if (!hit) {
                  hit = isOpponentSingle(board, player, target);
               }
            }

            if (usage[1] == 1 && canMove(board, player, point, die2, false, true)) {
               target = nextPoint(player, point, die2);
               index = dieSecondIndex(diceState);
               moves[point][index] = target;
               if (target > 25) {
                  ++bornOff;
               }

               if (!hit) {
                  hit = isOpponentSingle(board, player, target);
               }
            }

            // Both dice would bear this piece off: drop the larger die's option.
            if (bornOff == 2) {
               if (die1 > die2) {
                  index = dieFirstIndex(diceState);
               } else {
                  index = dieSecondIndex(diceState);
               }

               moves[point][index] = -1;
            }
         }

         point += step;
      }

   }

   /**
    * Handles a non-double roll with a piece on the bar. Each usable die is tried as an entry. The
    * sum goes to column 4 only when both dice are unused, at least one entry is legal, neither
    * entry hits, and at most one piece is on the bar, since otherwise the second die must enter
    * another piece. Only the sum's landing row goes to canMove. Example: player 1 rolling 3 and 5
    * enters at 21 or 19, and the sum lands on 16.
    */
   private static void applyBarEntry(byte[][] moves, byte[][] board, byte player, byte die1, byte die2, byte diceState) {
      byte target;
      boolean hit = false;
      byte bar = (byte)(player == 1 ? 25 : 24);
      boolean moved = false;
      byte[] usage = dieUsage(diceState);
      if (usage[0] == 1 && canMove(board, player, bar, die1, true, false)) {
         moved = true;
         target = nextPoint(player, bar, die1);
         byte index = dieFirstIndex(diceState);
         moves[bar][index] = target;
         if (!hit) {
            hit = isOpponentSingle(board, player, target);
         }
      }

      if (usage[1] == 1 && canMove(board, player, bar, die2, true, false)) {
         moved = true;
         target = nextPoint(player, bar, die2);
         byte index = dieSecondIndex(diceState);
         moves[bar][index] = target;
         if (!hit) {
            hit = isOpponentSingle(board, player, target);
         }
      }

      if (usage[0] == 1 && !hit && usage[1] == 1 && moved && board[bar][0] < 2 && canMove(board, player, bar, (byte)(die1 + die2), true, false)) {
         target = nextPoint(player, bar, (byte)(die1 + die2));
         moves[bar][4] = target;
      }

   }

   /**
    * Handles doubles with no bar piece and not all at home. Each own piece is advanced repeatedly
    * by the die, up to the uses left from dieToIndex, stopping at the first illegal step or after
    * a hit. With 4 uses the stops fill columns 0, 1, 3 and 4; for example, player 2 on row 0 with
    * 3s gives 3, 6, 9 and 12 when every step is legal.
    */
   private static void moveAllPieces(byte[][] moves, byte[][] board, byte player, byte die, byte diceState) {
      byte steps = dieToIndex(diceState);

      for(byte point = 0; point < 24; ++point) {
         if (board[point][1] == player && board[point][0] > 0) {
            boolean canContinue = true;
            boolean hit = false;
            byte current = point;

            for(byte step = 0; step < steps && canContinue && !hit; ++step) {
               if (canMove(board, player, current, die, false, false)) {
                  current = nextPoint(player, current, die);
                  byte index = indexToDie((byte)(steps - step - 1));
                  moves[point][index] = current;
                  hit = isOpponentSingle(board, player, current);
               } else {
                  canContinue = false;
               }
            }
         }
      }

   }

   /**
    * Handles non-double rolls with no bar piece and not all at home. Each own row 0-23 gets the
    * per-die and combined-sum rules of applyBarEntry, but with no bar-count condition and no
    * bearing off.
    */
   private static void moveAllPiecesDoubles(byte[][] moves, byte[][] board, byte player, byte die1, byte die2, byte diceState) {
      byte[] usage = dieUsage(diceState);

      for(int point = 0; point < 24; ++point) {
         boolean moved = false;
         boolean hit = false;
         boolean mustEnterFromBar = false;
         boolean allowBearOff = false;
         if (board[point][1] == player && board[point][0] > 0) {
            byte index;
            byte target;
            if (usage[0] == 1 && canMove(board, player, (byte)point, die1, mustEnterFromBar, allowBearOff)) {
               moved = true;
               target = nextPoint(player, (byte)point, die1);
               index = dieFirstIndex(diceState);
               moves[point][index] = target;
               if (!hit) {
                  hit = isOpponentSingle(board, player, target);
               }
            }

            if (usage[1] == 1 && canMove(board, player, (byte)point, die2, mustEnterFromBar, allowBearOff)) {
               moved = true;
               target = nextPoint(player, (byte)point, die2);
               index = dieSecondIndex(diceState);
               moves[point][index] = target;
               if (!hit) {
                  hit = isOpponentSingle(board, player, target);
               }
            }

            if (moved && !hit && usage[0] == 1 && usage[1] == 1 && canMove(board, player, (byte)point, (byte)(die1 + die2), mustEnterFromBar, allowBearOff)) {
               target = nextPoint(player, (byte)point, (byte)(die1 + die2));
               moves[point][4] = target;
            }
         }
      }

   }

   /**
    * Handles doubles with a piece on the bar. Chains the die from the bar as moveAllPieces does,
    * storing every stop in the bar's row.
    */
   private static void continueMoves(byte[][] moves, byte[][] board, byte player, byte die, byte diceState) {
      boolean hit = false;
      boolean canContinue = true;
      byte bar = (byte)(player == 1 ? 25 : 24);
      byte current = bar;
      byte steps = dieToIndex(diceState);

      for(byte step = 0; step < steps && canContinue && !hit; ++step) {
         if (canMove(board, player, current, die, false, false)) {
            current = nextPoint(player, current, die);
            byte index = indexToDie((byte)(steps - step - 1));
            moves[bar][index] = current;
            // With more pieces still on the bar, only the first entry is offered, because those
            // pieces must enter too.
            if (board[bar][0] > 1) {
               break;
            }

            hit = isOpponentSingle(board, player, current);
         } else {
            canContinue = false;
         }
      }

   }

   /**
    * Handles doubles while bearing off, using the same exact-row scan and fallback as movePieces
    * with one die. Each piece gets a single step, written to column indexToDie(uses - 1); 4 uses
    * gives column 0 and 1 use gives column 4.
    */
   private static void chooseHomeMoves(byte[][] moves, byte[][] board, byte player, byte die, byte diceState) {
      boolean found = false;
      byte steps = dieToIndex(diceState);
      byte start;
      byte step;
      byte end;
      if (player == 1) {
         start = (byte)(die - 1);
         step = 1;
         end = 6;
      } else {
         start = (byte)(23 - die + 1);
         step = -1;
         end = 17;
      }

      byte point;
      byte lowerEnd;
      for(point = start; point != end; point += step) {
         if (board[point][1] == player && board[point][0] > 0) {
            found = true;
            break;
         }
      }

      if (!found) {
         if (player == 1) {
            point = (byte)(die - 2);
            step = -1;
            lowerEnd = -1;
         } else {
            point = (byte)(23 - die + 2);
            step = 1;
            lowerEnd = 24;
         }

         while(point != lowerEnd) {
            if (board[point][1] == player && board[point][0] > 0) {
               byte index = indexToDie((byte)(steps - 1));
               moves[point][index] = nextPoint(player, point, die);
               return;
            }

            point += step;
         }
      }

      if (player == 1) {
         point = (byte)(die - 1);
         step = 1;
         end = 6;
      } else {
         point = (byte)(23 - die + 1);
         step = -1;
         end = 17;
      }

      while(point != end) {
         if (board[point][1] == player && board[point][0] > 0) {
            byte from = point;
            if (canMove(board, player, from, die, false, true)) {
               byte target = nextPoint(player, from, die);
               byte index = indexToDie((byte)(steps - 1));
               moves[point][index] = target;
            }
         }

         point += step;
      }

   }

   /**
    * A hit stops the chains in callers and blocks the combined-sum move.
    */
   private static boolean isOpponentSingle(byte[][] board, byte player, byte point) {
      return board[point][0] == 1 && board[point][1] != player;
   }

   /**
    * Uses left in a doubles turn: -1 gives 4, 0 gives 3, 1 gives 2, 3 gives 1, and 2 or any other
    * value gives 0.
    */
   private static byte dieToIndex(byte diceState) {
      byte index = 0;
      switch(diceState) {
      case -1:
         index = 4;
         break;
      case 0:
         index = 3;
         break;
      case 1:
         index = 2;
         break;
      case 2:
      default:
         break;
      case 3:
         index = 1;
      }

      return index;
   }

   /**
    * Maps the uses remaining after a step to a column: 3 to 0, 2 to 1, 1 to 3, 4 to -1, and 0 or
    * anything else to 4.
    */
   private static byte indexToDie(byte index) {
      byte result = 4;
      switch(index) {
      case 1:
         result = 3;
         break;
      case 2:
         result = 1;
         break;
      case 3:
         result = 0;
         break;
      case 4:
         result = -1;
      }

      return result;
   }

   /**
    * Second die's column: 2 when both dice are unused (state -1), 4 when only it remains (state
    * 1), and -2 for any other state.
    */
   private static byte dieSecondIndex(byte diceState) {
      byte index;
      switch(diceState) {
      case -1:
         index = 2;
         break;
      case 0:
      default:
         index = -2;
         break;
      case 1:
         index = 4;
      }

      return index;
   }

   /**
    * First die's column: 1 for state -1, 4 for state 2 (only it remains), and -2 for any other
    * state.
    */
   private static byte dieFirstIndex(byte diceState) {
      byte index;
      switch(diceState) {
      case -1:
         index = 1;
         break;
      case 0:
      case 1:
      default:
         index = -2;
         break;
      case 2:
         index = 4;
      }

      return index;
   }

   /**
    * Returns {first, second} as 1 or 0: state -1 gives both, 1 gives the second only, 2 gives the
    * first only, and 0 or any other value gives neither.
    */
   private static byte[] dieUsage(byte diceState) {
      byte firstUsable = 0;
      byte secondUsable = 0;
      switch(diceState) {
      case -1:
         secondUsable = 1;
         firstUsable = 1;
         break;
      case 0:
         firstUsable = 0;
         secondUsable = 0;
         break;
      case 1:
         secondUsable = 1;
         firstUsable = 0;
         break;
      case 2:
         secondUsable = 0;
         firstUsable = 1;
      }

      return new byte[]{firstUsable, secondUsable};
   }
}
