/*
 * Abstract base holding each piece's kind, side, name, sprite id and movement flags. It declares
 * the four move methods that subclasses implement and provides the shared helper that grows their
 * move lists.
 */
package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.Move;

public abstract class Piece {
  private int kind;
  private int side;
  private String name;
  private int column;
  private int spriteId;
  private boolean enPassantable = false;
  private boolean moved = false;
  
  public Piece(int kind, int spriteId){
    this.spriteId = spriteId;
    this.kind = kind;	
  }
  public abstract int validateMove(int r1, int c1, int r2, int c2);
  
  public abstract int checkPath(int r1, int c1, int r2, int c2);
  
  public abstract Move[] getAttacks(Piece[][] board, int row, int col);
  
  public abstract Move[] getMoves(Piece[][] board, int row, int col);
  
  public int getKind(){
    return kind;
  }
  public void setKind(int kind){
    this.kind = kind;
  }
  public int getSide(){
    return side;
  }
  public void setSide(int side){
    this.side = side;
  }
  public String getName(){
    return name;
  }
  public void setName(String name){
    this.name = name;
  }
  public int getColumn(){
    return column;
  }
  public void setColumn(int column){
    this.column = column;
  }
  public int getSpriteId(){
    return spriteId;
  }
  public void setEnPassantable(boolean enPassantable){
    this.enPassantable = enPassantable;
  }
  public boolean isEnPassantable(){
    return enPassantable;
  }
  public boolean hasMoved(){
    return moved;
  }
  public void setMoved(boolean moved){
    this.moved = moved;
  }
  /**
   * Builds an array one longer with move at index 0 and the old entries after it, so repeated
   * calls leave the newest move first. Each call copies the whole list, and board is not read.
   */
  public Move[] addMove(Piece[][] board, Move[] moves, Move move) {
    int length = moves.length + 1;
    getSide();
    Move[] result = new Move[length];
    result[0] = move;
    
    for (int i = 1; i < length; i++) {
      result[i] = moves[i - 1];
    }
    return result;
  }
}
