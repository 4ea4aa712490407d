/*
 * Replays precomputed movement curves, one per menu item index 0 to 3, as points relative to a
 * target. start picks a curve and target and resets the step. Each nextOffset call then returns
 * one point and advances, stopping on the last entry so that further calls repeat it.
 */
package com.nokia.mid.appl.intro.main;

public class PathAnimator {
	
	/**
	 * paths[item][step] holds a dx, dy pair that is subtracted from the target, one step per
	 * nextOffset call.
	 */
	private int[][][] paths;
	
	private int pathStep = 0;
	private int pathIndex = 0;
	private int targetX;
	private int targetY;
	private boolean finished = false;
	
	public PathAnimator(MainMenu menu) {
		
		paths = new int[menu.itemCount][][];
		
		// 0
		paths[0] = new int[][]{{2,4},{3,9},{5,13},{7,18},{8,22},{10,26},
				{11,31},{12,35},{13,39},{14,43},{15,47},{16,51},{17,54},
				{18,58},{19,62},{19,65},{20,68},{20,72},{21,75},{21,78},
				{22,81},{22,84},{23,86},{23,89},{23,92},{24,94},{24,97},
				{24,99},{24,101},{24,103},{25,105},{25,107},{25,109},{25,110},
				{25,112},{25,113},{25,115},{25,116},{25,117},{25,118},{25,119},
				{25,120},{25,121},{26,121},{26,122},{26,123},{26,123},{26,123},
				{26,123},{26,123},{26,123}
		};
		
		// 1
		paths[1] = new int[][]{{-1,-8},{-1,-16},{0,-24},{2,-32},{4,-39},
				{7,-46},{10,-52},{14,-58},{19,-63},{24,-68},{29,-72},{35,-76},{40,-79},
				{46,-81},{52,-83},{57,-84},{63,-86},{68,-86},{73,-87},{78,-88},
				{83,-88},{88,-88},{92,-88},{96,-88},{100,-88},{104,-88},
				{108,-88},{111,-89},{115,-89},{118,-89},{121,-89},{124,-89},{127,-89},{129,-89},{132,-89},{134,-89},{136,-89},
				{138,-89},{140,-89},{141,-89},{143,-89},{144,-89},{145,-89},{146,-89},{147,-89},{147,-89},{148,-89},{148,-89},
				{148,-88},{148,-88}
		};
		
		// 2
		paths[2] = new int[][]{{3,-5},{6,-10},{8,-15},{10,-20},{12,-25},{14,-30},{15,-35},
				{16,-40},{17,-44},{18,-49},{19,-53},{20,-58},{20,-62},{20,-66},{20,-71},{20,-75},{20,-78},
				{20,-82},{20,-86},{20,-89},{20,-93},{20,-96},{20,-99},{20,-102},{20,-105},{20,-108},{20,-111},{20,-113},{20,-116},{20,-118},
				{20,-120},{20,-122},{20,-124},{20,-126},{20,-128},{20,-129},{20,-131},{20,-132},{20,-134},{20,-135},{20,-136},{20,-137},
				{20,-137},{20,-138},{20,-139},{20,-139},{20,-139},{20,-139},{20,-139},{20,-139}
		};
		
		// 3
		paths[3] = new int[][]{{0,5},{0,12},{0,18},{0,25},{1,31},{1,37},{2,43},{3,49},{4,55},{6,61},{7,66},{9,72},{10,77},{12,82},{14,87},{15,91},{17,96},
				{19,100},{21,104},{23,108},{24,112},{26,116},{28,119},{30,123},{31,126},{33,129},{35,132},{36,134},{38,137},{40,139},{41,142},{43,144},{44,146},
				{45,148},{46,150},{48,151},{49,153},{50,154},{51,155},{51,156},{52,157},{53,158},{53,159},{54,160},{54,160},{55,161},{55,161},{55,161},{55,161},{55,161},
		};
	}
	
	public void start(int path, int targetX, int targetY) {
		this.pathStep = 0;
		this.pathIndex = path;
		this.targetX = targetX;
		this.targetY = targetY;
		
		// Curve numbers above the last one fall back to curve 0.
		if ( pathIndex > paths.length-1 ) {
			pathIndex = 0;
		}
		
		this.finished = false;
	}
	
	/**
	 * Returns the target minus the current entry. With curve 0 and target (100, 150), the first
	 * call gives (98, 146) and the last gives (74, 27). Curve 1 has negative y entries, so its
	 * point ends 88 pixels below the target.
	 */
	public int[] nextOffset() {
		int[] path = paths[pathIndex][pathStep];
		
		int x = targetX-path[0];
		int y = targetY-path[1];
		
		// finished becomes true on the call that returns the last entry. pathStep is clamped
		// there, so later calls keep returning that final point.
		if ( !finished ) {
			pathStep++;
			if ( pathStep > paths[pathIndex].length-1 ) {
				pathStep = paths[pathIndex].length-1;
				finished = true;
			}
		}
		
		return new int[] {x, y};
	}
	
	public boolean isFinished() {
		return finished;
	}
	
}
