/*
 * Represents a position for the side to move, with create choosing SoundData when both dice match
 * and BoardState otherwise. create also turns a move-type code into remaining-move state.
 * buildMarks delegates to BoardLayout.buildBoard, and hasAnyMark scans that result for any set
 * entry.
 */
package com.nokia.mid.appl.background;

abstract class Position {

    abstract public boolean isFinished();
    abstract public byte[][] getGrid();
    abstract public byte getSide();
    
    public final static Position create( final byte[][] grid,
    						  final byte sound,
    						  final byte chA, 
    						  final byte chB, 
    						  final byte type ){
    		    	    	
		Position pObj 		= null;
		    				
		boolean isSameChannel = ( chA == chB ); 
    						
    	byte value;
    	   	
		// For doubles the type becomes the number of moves left: -1 gives 4, 0 gives 3, 1 or 2
		// give 2, 3 gives 1, 4 gives 0, and any other value gives -1.
		if( isSameChannel ) {
    	    		
		    // number of moves left for a double
		    switch( type ){
		    	case -1:
 						value 		= 4;
						break;
		    	case 0:
 						value 		= 3;
						break;	
    	    	case 1:
	    	    case 2:
 						value 		= 2;
				 		break;
		    	case 3: 
 						value 		= 1;
						break;
		    	case 4:
 						value 		= 0;
	 					break;
		    	default:
		    			value 		= -1;
		    			break;
			}
	
			pObj = new SoundData( grid, sound, chA, value );
		} else {
		
		    byte peripheral 		= -1;
		    byte velocity 			= -1;
		    
		    // which of the two dice are still available
		    switch( type ){	
 
				case -1:
 						peripheral 		= 1;
 						velocity 		= 1;
						break;
	
				case 1:
						peripheral 		= 0;
						velocity 		= 1;
				 		break;
				 		
				case 2:
						peripheral 		= 1;
						velocity 		= 0;
				 		break;
	
				case 4:
 						peripheral 		= 0;
 						velocity 		= 0;
	 					break;
		    }  
		    
		   	pObj = new BoardState( grid, sound, chA, chB, peripheral, velocity );
		    
		    
		}
		
		return pObj;
    }
    
	
	public final boolean hasAnyMark(){
	
   		// The whole move array is rebuilt on every call, and any entry above -1 means a move
   		// exists.
   		byte[][][] marks = buildMarks();
	    boolean foundAPosition = false;
		for(int i = 0;i<marks.length;i++ ){
		    for(int j = 0;j<marks[i].length;j++ ){
		    	for(int k = 0;k<marks[i][j].length;k++ ){
					if( marks[i][j][k] > -1 ){
					    foundAPosition = true;
					    break;
					}
				}
				if( foundAPosition ){
				    break;
			    }
			}
		    if( foundAPosition ){
				break;
			}
		}
		return foundAPosition;
	}
 

    /**
     * Contains algorithm for calculating the correct moves.
     * @return returns the array containing the possible moves.
     */
	public final byte[][][] buildMarks(){
    	return BoardLayout.buildBoard( this );
    }
}
