package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.pieces.Piece;
import com.nokia.mid.appl.chess.pieces.Queen;
import java.util.Random;

/**
 * Searches a private copy of Board.squares on its own thread with negamax to a fixed depth. It
 * stores each root move's score in moveScores, picks at random among the best ones and plays that
 * move on Board.squares.
 */
public class ComputerPlayer implements Runnable {
   
    private int playerSide;
    private int level;
    private boolean running;
    private boolean stopped;
    private MoveHistory mh;
    private Thread t;
    private int humanSide;
    private int currentSide;
    private int tieBonus;
    private Random r;
    // indeks poteza koji se ispituje na najvišem nivou pretrage
    private int bestMove;
    private Piece[][] board;
    private int depth;

    // rezultati poteza na najvišem nivou pretrage
    private int[] moveScores;

    /**
     * Levels 0..5 give depths 1,1,2,2,3,3. Even levels set tieBonus 1, so moves one point below
     * the best also qualify. Any other level leaves depth and tieBonus at 0.
     */
    public ComputerPlayer(int level, int playerSide) {
        mh = new MoveHistory();
        this.playerSide = playerSide;
        this.level = level;
        r = new Random();
        running = false;
        stopped = false;
        // dubina pretrage i tolerancija pri odabiru poteza ovise o nivou
        switch (level) {
        case 0 :
            depth = 1;
            tieBonus = 1;
            break;
        case 1 :            
            depth = 1;
            tieBonus = 0;
            break;
        case 2 :
            depth = 2;
            tieBonus = 1;
            break;
        case 3 :            
            depth = 2;
            tieBonus = 0;
            break;
        case 4 :
            depth = 3;
            tieBonus = 1;
            break;
        case 5 :            
            depth = 3;
            tieBonus = 0;
            break;
        }
    }

    
    /**
     * ply is reset to 0 so setSide makes currentSide equal playerSide at the root.
     */
    public void start(int humanSide) {
        running = true;
        ply = 0;
        this.humanSide = humanSide;
        setSide();
        // search applies moves to its board in place, so it must never get Board.squares itself.
        board = Board.copy(Board.squares); // napraviti kopiju table
        t = new Thread(this);
        t.start();
    }

    /**
     * The board is read at each move's from-square, and applyMove moves pieces onto that square.
     * So this is true when any capture by color c lands on a type 6 piece of either color.
     */
    public static boolean isInCheck(Piece[][] board,int c){
        Move[][] moves = collectMoveLists(board, c);        
        for (int i = 0; i < 32; i++){
            // collectMoveLists fills slots in order, so the first null means no more pieces of
            // color c.
            if (moves[i] == null) return false;
            for (int j = 0; j < moves[i].length; j++) {
                int fx = moves[i][j].getFromRow();
                int fy = moves[i][j].getFromCol();
                if (board[fx][fy] != null && board[fx][fy].getType() == 6) 
                    return true;
            }
        }
        return false;
    }
    /**
     * Same test as isInCheck, over a list that is already built. Any move whose from-square holds
     * a type 6 piece counts.
     */
    public static boolean isKingAttackedByMoves(Piece[][] board, Move[] moves, int turn) {
           
       for (int i = 0; i < moves.length; i++) {
           if (board[moves[i].getFromRow()][moves[i].getFromCol()] != null
                && board[moves[i].getFromRow()][moves[i].getFromCol()].getType() == 6) {
               return true;
           }
       }
       return false;
   }
    
    /**
     * Tries every opponentSide move on a fresh copy and returns false at the first that leaves
     * isInCheck(copy, ourSide) false. It is true when all fail, and also when there are no moves.
     * It replaces this.board, which search uses as its working board.
     */
    public boolean isMate(Piece[][] board, int opponentSide, int ourSide) {
       
             this.board = Board.copy(board);
    		
    		Move[] moves = concatMoves(candidateMovesFor(this.board, opponentSide), 
    			legalMovesFor(this.board, opponentSide));
		
    		for (int i = 0; i < moves.length; i++) {
    			
    			// napraviti kopiju table
    			Piece[][] copy = Board.copy(this.board);
    			
    			// imitirati potez
			applyMove(copy, moves[i], opponentSide);
			
			// ako je i dalje sah, nije mat
			if (!isInCheck(copy, ourSide)) return false;
    		}
    		
		return true;
    }
    
    /**
     * Same test as isMate, but this.board is left untouched. Each trial copies the board
     * parameter.
     */
    public boolean isMateOnCopy(Piece[][] board, int opponentSide, int ourSide) { 
             
        Piece[][] b = Board.copy(board);
        
    	Move[] moves = concatMoves(candidateMovesFor(b, opponentSide), 
    			legalMovesFor(b, opponentSide));
		
    	for (int i = 0; i < moves.length; i++) {
    		
    		// napraviti kopiju table
    		Piece[][] copy = Board.copy(board);
    			
    		// imitirati potez
    		applyMove(copy, moves[i], opponentSide);
			
    		// ako je i dalje sah, nije mat
    		if (!isInCheck(copy, ourSide)) return false;
    	}
    		
	return true;
    }

    /**
     * One slot per piece of color turn, in row-major order. Unused slots stay null, and a 33rd
     * piece would overflow the 32 slots.
     */
    public static Move[][] collectMoveLists(Piece[][] board, int turn) {
           
        int j = 0;
        Move[][] moves = new Move[32][];   
        for (int fx = 0; fx < 8; fx++) {
            for (int fy = 0; fy < 8; fy++) {
                if (board[fx][fy] != null && board[fx][fy].getColor() == turn) {
                    moves[j++] = board[fx][fy].getCaptureMoves(board, fx, fy);
                }                    
            }
        }
     return moves;
    }
    
    /**
     * Capture moves of every piece of color turn, row by row. The array is empty when there are
     * none.
     */
    public Move[] legalMovesFor(Piece[][] board, int turn) {
       
        // referenca na sve validne poteze
        Move[] moves = new Move[0];

        // dohvatamo sve figure date boje
        for (int fx = 0; fx < 8; fx++) {
            for (int fy = 0; fy < 8; fy++) {
                if (board[fx][fy] != null && board[fx][fy].getColor() == turn) {
                    Move[] list = board[fx][fy].getCaptureMoves(board, fx, fy);
                    // lista validnih poteza za trenutnu figuru
			
                   for (int i = 0; i < list.length; i++) {
                        // appendMove returns the array to use from now on, so its result must be
                        // reassigned.
                        moves = board[fx][fy].appendMove(board, 
                                    moves, list[i]);
                    }
                }
            }
        }

        return moves;
    }

    /**
     * Dohvata poteze svih figura date boje koje vraća getQuietMoves().
     * 
     * @param turn боја за коју тражимо
     * @return  листу потеза (празну ако нема потеза)
     */
    public Move[] candidateMovesFor(Piece[][] board,int turn) {
       
        // да спремимо све потезе
        Move[] moves = new Move[0];

        // најприје их дохватамо
        for (int fx = 0; fx < 8; fx++) {
            for (int fy = 0; fy < 8; fy++) {
                if (board[fx][fy] != null && board[fx][fy].getColor() == turn) {
                    Move[] list = board[fx][fy].getQuietMoves(board, fx, fy);
			
                    for (int i = 0; i < list.length; i++) {
                        moves = board[fx][fy].appendMove(board, 
                                    moves, list[i]);
                    }
                }
            }
        }

        return moves;
    }
    
    /**
     * Primjenjuje potez tako da ga replicira na ploču.
     * 
     * @param move potez koji želimo da primjenimo 
     */
    public Piece[][] applyMove(Piece[][] board, Move move, int ourSide) { 
        // The piece travels from the move's to-square to its from-square; the local names follow
        // that. The board is changed in place and the same array is returned.
        int fromX = move.getToRow();
        int fromY = move.getToCol();
        int toX = move.getFromRow();
        int toY = move.getFromCol();
            
            
           // Promotion swaps in a Queen of ourSide before the move, so the queen is what lands.
           if (board[fromX][fromY].getType() == 0) { // pješak

                // dijagonalni potez: uzimanje, moguće en passant
                if (toY != fromY) {
						
                // pješak je došao do ruba table i promoviran je
                    if (toX == 0 || toX == 7)
                        board[fromX][fromY] = 
                            new Queen(ourSide);

                        // en passant: ukloniti pješaka pored
                       		if (board[toX][toY] == null) {
                            // A diagonal step onto an empty square is en passant. The passed pawn
                            // sits on the start row at the target column.
                            board[fromX][toY] = null;
                            
                        }
                    }
                    else if (toX == fromX - 2 || toX == fromX + 2) {
                        // Only a two-row step marks the pawn as moved.
                        board[fromX][fromY].setMoved(true);
                    }
                    else {
                    // pješak je došao do ruba table i promoviran je
                        if (toX == 0 || toX == 7)
                            board[fromX][fromY] = 
                                new Queen(ourSide);
						
                    }
                }
                	
            

                // da li potez za rokadu
                if (board[fromX][fromY].getType() == 6) { // kralj

                    // A king moving two columns drags the corner rook beside it. For example, a
                    // king going from column 4 to column 2 puts the column 0 rook on column 3.
                    if (toY == fromY - 2) {
					// pomaknuti topa pored kralja
                        board[fromX][fromY - 1] =  board[fromX][0];
                        board[fromX][0] = null;
                    }
                    else if (toY == fromY + 2) {
					// pomaknuti u stranu topa
                        board[fromX][fromY + 1] = board[fromX][7];
                        board[fromX][7] = null;
                    }

                }
                // fizički pomaknuti figuru na novo mjesto
          
                board[toX][toY] = board[fromX][fromY];
                board[fromX][fromY] = null;
                
                return board;
    }
    
    /**
     * Kad se izvrši pokretanje niti, izvede se ova metoda.
     */
    public void run() { 
           
       // The result is played only if it is still the AI's turn when the search ends.
       int best = -1000; 
        best = search(depth,board);
        
        if (GameStorage.midlet.isAiTurn()) {                                                                                  
           makeAiMove(chooseBestMove());
        }   
    }
    
     /**
      * Negamax: the score is from currentSide's view and each child's score is negated. Leaves
      * return material balance. A position with no legal move scores 0 when not in check and -2000
      * when mated.
      */
     private int search(int depth,Piece[][] board) {
        int best = -1000;        
        int i = 0; // broj poteza trenutnog nivoa rekurzije
        Move[] temp = new Move[0];
        if (depth <= 0) {       
            return evaluate(board, currentSide);
        }
        Move[] moves = concatMoves(candidateMovesFor(board,currentSide), 
			legalMovesFor(board, currentSide));
        
        // Only at the root: every entry starts at -1000, so moves skipped as illegal keep that
        // floor.
        if (depth == this.depth && i == 0) {
            
            moveScores = new int[moves.length];
            // inicijalizirati rezultate poteza
            for (int k = 0; k < moveScores.length; k++) {
                moveScores[k] = -1000;
            }            
        }
        
        boolean allMovesIllegal = true;
        while (moves.length != 0 && i < moves.length) {
                 
                // Snapshot taken before the in-place move. It is restored after every trial, legal
                // or not.
                Piece[][] c = Board.copy(board);
                applyMove(board, moves[i], currentSide);   
                // A move is illegal when, after it, some opponent capture lands on a king.
                if (isKingAttackedByMoves
                        (board,legalMovesFor(board, opposite(currentSide)), opposite(currentSide))
                ){           
                    i++;    // nije legalni potez
                    // Resetting both keeps this.board and the local board the same array for the
                    // next trial.
                    this.board = Board.copy(c);
                    board = this.board;
                    continue;
                }else{
                    allMovesIllegal = false;
                }
                // Records the last legal root move; chooseBestMove falls back to it.
                if (depth == this.depth) {
                    bestMove = i;
                }
                
                // advancePly and retractPly must stay paired so currentSide matches the side to
                // move.
                advancePly();                       
                int value = -search(depth - 1,board);      
                retractPly();
                
                if (value > best) {
                    best = value;
                   
                }
              

                // best is reset at the root so each entry holds that move's own score, not the
                // running maximum.
                if (depth == this.depth) {
                    // sačuvati rezultate ovog poteza
                    moveScores[i] = best;
                    best = -1000;
                }
                // Undo el ultimo movimiento                                               
                this.board = Board.copy(c);
                board = this.board;
                i++;
            } 
        
        // If the mate test fails here, the method falls through and returns best, which is still
        // -1000.
        if (allMovesIllegal) {
            // nema nijednog legalnog poteza: provjeriti da li je pat ili mat
            if (!isKingAttackedByMoves(
                    board,legalMovesFor(board, opposite(currentSide)),opposite(currentSide))
                )
                // naš kralj nije pod šahom, što znači pat
                return 0;
            else if (isMate(board,currentSide,opposite(currentSide))) {
                return -2000; // nema nijednog poteza, a kralj je pod šahom => MAT
            }
        }
        
        return best;
    }
    
    /**
     * Dohvata indeks najboljeg poteza u listi poteza.
     */
    private int chooseBestMove() {
    
        // Example: scores {3,2,3} with tieBonus 1 give bestVal 3 and three candidates. r is then
        // 0..2, and the second loop maps r to the r-th matching index.
        int bestVal = -1000;
        int numBestVal = 0; 
        int bestValIndex = 0; 
        int index = 0; 
        boolean firstReached = false;
        // koliko ih imaju istu vrijednost
        for (int i = 0; i < moveScores.length; i++) {

            if (moveScores[i] > bestVal) {
                bestVal = moveScores[i];
                firstReached = true;
            }
        }
        numBestVal = -1;
        for (int i = 0; i < moveScores.length; i++) {
            if (moveScores[i] == bestVal) {
                // najbolji ili barem jednako dobar
                numBestVal++;
            } else if (moveScores[i] + tieBonus == bestVal) {
					// isključivo ako imamo tie bonus
                    numBestVal++;
            }
        }
        
        // Every score is at or below -1000. Setting the last legal root move to 500 makes it the
        // only match.
        if(firstReached==false){
            // nijedan potez nije bolji od -1000: uzeti zadnji ispitani potez
            moveScores[bestMove] = 500;
            bestVal = 500;
            numBestVal = 0;
        }
        // slučajno odabrati jedan od ovih poteza
        int r = Math.abs(this.r.nextInt() % (numBestVal + 1));

        // pronaći indeks odabranog poteza
        for (int i = 0; i < moveScores.length; i++) {

            if (bestVal == moveScores[i] || 
                        bestVal == moveScores[i] + tieBonus) {
                // da li je indeks od ovog poteza naš traženi?
			 
                if (index == r) {
                    // ako jest, vratiti ga
                    return i;
                }

                index++;
            }
        }

        // Reached only when no entry matches; the first move is played.
        return 0;
    }
    
    /**
     * Imitira potez kojeg je izabran s pomoću algoritma, te ga prikaže na zaslonu.
     */
    private void makeAiMove(int ai_move) { 
        // The root list is rebuilt with ply 0 and the same generation order as search, so ai_move
        // indexes the same move.
        Move[] temp;
        temp = new Move[0];
        
        ply = 0;
        setSide();
        board = Board.copy(board);
        Move[] moves = concatMoves(candidateMovesFor(board, 
            currentSide), legalMovesFor(board, currentSide));
		
        applyMoveToGame(board,moves[ai_move]);   
    }
    
    
    /**
     * Reads the moving piece from the search copy and writes into Board.squares, so both must hold
     * the same position. Captures go to mh and Board.recordCapture before the squares are
     * overwritten.
     */
    private void applyMoveToGame(Piece[][] board, Move move) {   
        int fromX = move.getToRow();
        int fromY = move.getToCol();
        int toX = move.getFromRow();
        int toY = move.getFromCol();
            
           if (board[fromX][fromY].getType() == 0) { // pješak

                // dijagonalni potez: uzimanje, moguće en passant
                if (toY != fromY) {
						
                // pješak je došao do ruba table i promoviran je
                    if (toX == 0 || toX == 7)
                        board[fromX][fromY] = 
                            new Queen(currentSide);

                        // en passant: ukloniti pješaka pored
                       		if (board[toX][toY] == null) {
				// zabilježiti ovaj potez
                                mh.pushCapture();
                                // The en passant victim is recorded before its square is cleared.
                                Board.recordCapture(Board.squares[fromX][toY]);
				// maknuti
                            Board.squares[fromX][toY] = null;
                            
                        }
                    }
                    else if (toX == fromX - 2 || toX == fromX + 2) {
                        Board.squares[fromX][fromY].setMoved(true);
                    }
                    else {
                    // pješak je došao do ruba table i promoviran je
                        if (toX == 0 || toX == 7)
                            board[fromX][fromY] = 
                                new Queen(currentSide);
						
                    }
                }
                	
            

                // da li potez za rokadu
                if (Board.squares[fromX][fromY].getType() == 6) { // kralj

                    if (toY == fromY - 2) {
					// pomaknuti topa pored kralja
                        Board.squares[fromX][fromY - 1] = Board.squares[fromX][0];
                        Board.squares[fromX][0] = null;
                    }
                    else if (toY == fromY + 2) {
					// pomaknuti u stranu topa
                        Board.squares[fromX][fromY + 1] = Board.squares[fromX][7];
                        Board.squares[fromX][7] = null;
                    }

                }
                // je li ovo zauzimanje?
                if (board[toX][toY] != null) {
			// zabilježiti ovaj potez
                              mh.pushCapture();
                            Board.recordCapture(Board.squares[toX][toY]);
		}
                else if (board[fromX][fromY].getType() != 0 || toY == fromY) {
                     mh.pushMove();
                }
                // fizički pomaknuti figuru na novo mjesto
                Board.squares[toX][toY] = board[fromX][fromY];
                
                Board.squares[fromX][fromY] = null;
                GameStorage.gameCanvas.openMenu();
    }
    
   
    /**
     * Procjenjuje materijalnu vrijednost pozicije.
     * 
     * @param side koje strane je na potezu
     * @return razlika vrijednosti naših i protivničkih figura
     */
    private int evaluate(Piece[][] board, int side) { 
        // Sum of getValue for side minus the opponent's. For example, 10 against 8 gives 2.
        int matScore = 0;
        int opponentsMatScore = 0; 
		
	for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (board[i][j] != null) {
                    if (board[i][j].getColor() == side) {
                        // naša figura
                            matScore += board[i][j].getValue();
                            
                    }
                    else {
                        // protivnička figura
                            opponentsMatScore += board[i][j].getValue(); 
                    }
                }
            }
        }
		
        return matScore - opponentsMatScore;
    }
    
    /**
     * moves1 comes first. search and makeAiMove both pass candidate moves before legal moves, and
     * root indices depend on that order.
     */
    private Move[] concatMoves(Move[] moves1, Move[] moves2) {
        Move[] result = new Move[moves1.length + moves2.length];

        for (int i = 0; i < moves1.length; i++) {
            result[i] = moves1[i];
        }

        for (int i = moves1.length; i < result.length; i++) {
            result[i] = moves2[i - moves1.length];
        }

        return result;
    }

    /**
     * Necesariji pomoćni atributi i metode za algoritam.
     */
    private int ply;
    private void advancePly() {
        ply++;
        setSide();
    }
	
    private void retractPly() {
        ply--;
        setSide();
    }
	
    /**
     * Even plies belong to playerSide, odd plies to the other side.
     */
    private void setSide() {
        if (ply % 2 == 0) {
            currentSide = playerSide;
        }
        else {
            currentSide = opposite(playerSide);
        } 
    }
	
    /**
     * Any side other than 0 maps to 0.
     */
    private int opposite(int side) {
        if (side == 0) {
            return 1;
        }
        return 0;
    }
}
