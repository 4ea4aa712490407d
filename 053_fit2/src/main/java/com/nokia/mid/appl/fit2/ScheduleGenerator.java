package com.nokia.mid.appl.fit2;

import com.nokia.mid.appl.fit2.dao.Activity;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * The schedule generator builds the activities of a schedule from tables of
 * exercise groups and their slot values.
 */
public class ScheduleGenerator extends WeeklyRecurrence {

    /**
     * Constructs a new schedule generator.
     * @param repetition the repetition specifier passed to the base schedule
     * @param weekdaySpecifier passed to the base schedule
     * @param durationLimit passed to the base schedule
     * @param exerciseIds the IDs of the exercises passed to the base schedule
     * @param activityCount passed to the base schedule
     * @param dateFlags stored by this generator
     */
    public ScheduleGenerator( int repetition,
                               int weekdaySpecifier,
                               int durationLimit,
                               int[] exerciseIds,
                               int activityCount,
                               int dateFlags ) {
        super( repetition, null, weekdaySpecifier, 1000, durationLimit, exerciseIds, activityCount );
        this.dateFlags = dateFlags;
    }

    /**
     * The random instance is used to introduce the needed level of randomness
     * when assigning workouts to slots.
     */
    Random random = new Random();

    /**
     * Values from generateTimes(), one per round.
     */
    int[] ids = null;

    /**
     * A vector of candidate activity-value pairs for each group.
     */
    Vector[] pairs = null;

    /**
     * A vector of chosen activity-value pairs for each group.
     */
    Vector[] cells = null;

    /**
     * A vector of leftover activity-value pairs.
     */
    Vector spare = null;

    /**
     * Groups of activity Ids based on choices.
     */
    Vector[] groups = null;

    /**
     * The date flags given at construction.
     */
    int dateFlags = 0;

    /**
     * Generates a schedule of the specified number of activities.
     * @return the schedule of generated workouts
     */
    public Activity[] getItems() {
        // Order matters: buildResult() reads ids, cells and spare. cells and pairs come from
        // fillSlots(), and assignPairs() consumes pairs.
        ids = generateTimes();
        // The result is a chart key, a multiple of 1000 that selects a buildGroups() entry.
        int variant = pickTimeout();
        groups = buildGroups( variant );
        fillSlots( groups );
        assignPairs();

        // candidate pairs are no longer needed once cells are assigned
        pairs = null;
        buildResult();
        return items;
    }

    /**
     * Returns the table of values according to the current period. Periods 0
     * and 3 share the same table.
     * @return a period-based table of values per activity
     */
    int[][] getTable() {
        int[][] table = null;
        // Any other period leaves the table null.
        switch( period ) {
            case 0:
            case 3:
                table = buildTableOne();
                break;
            case 1:
                table = buildTableTwo();
                break;
            case 2:
                table = buildTableThree();
        }
        return table;
    }

    /**
     * Returns the table for periods 0 and 3.
     * @return one row of values per activity ID; a negative value refers to another row
     */
    int[][] buildTableOne(){
        // Row n-1 holds the values of activity n, so activity IDs run 1..25. A single value -n
        // means "use activity n's values", e.g. the rows for 11 and 12 hold -10 and borrow from
        // activity 10.
        int [][] table = {
            { 23, 24 },
            { 25 },
            { -1 },
            { 26 },
            { 27 },
            { 28, 29 },
            { 30, 31, 32 },
            { 33, 34 },
            { 35, 36 },
            { 37, 38, 39, 40, 41, 42, 43, 44 },
            { -10 },
            { -10 },
            { 45 },
            { 46, 29 },
            { 48, 50 },
            { 52 },
            { 54 },
            { 55, 57, 59 },
            { -18 },
            { 60, 62, 64, 65, 66 },
            { -20 },
            { 67, 68 },
            { 69, 70 },
            { 71 },
            { 72, 73 }
        };
        return table;
    }

    /**
     * Returns the table for period 1.
     * @return one row of values per activity ID; a negative value refers to another row
     */
    int[][] buildTableTwo(){
        int [][] table = {
            { 74, 75 },
            { 25 },
            { 76, 26, 77 },
            { -3 },
            { -3 },
            { 78, 79 },
            { 80, 81, 82 },
            { -7 },
            { -7 },
            { 37, 40, 41, 43 },
            { -10 },
            { -10 },
            { 45 },
            { 47, 51 },
            { 49, 53 },
            { -15 },
            { 83 },
            { 56, 58, 84 },
            { -18 },
            { 61, 63 },
            { -20 },
            { 67, 68 },
            { 69, 70 },
            { 71 },
            { 72, 73 }
        };
        return table;
    }

    /**
     * Returns the table for period 2.
     * @return one row of values per activity ID; a negative value refers to another row
     */
    int[][] buildTableThree(){
        int [][] table = {
            { 23, 74, 75 },
            { 25 },
            { 76, 26, 24, 27 },
            { -3 },
            { -3 },
            { 28, 29, 78 },
            { 32, 30, 31, 82 },
            { 80, 33, 34 },
            { 35, 36 },
            { 37, 38, 39, 40, 41, 42, 43, 44 },
            { -10 },
            { -10 },
            { 45 },
            { 46, 47, 29 },
            { 48, 50, 49, 51 },
            { 52, 53 },
            { 54 },
            { 55, 57, 59, 84 },
            { -18 },
            { 60, 62, 64, 65, 66 },
            { -20 },
            { 67, 68 },
            { 69, 70 },
            { 71 },
            { 72, 73 }
       };
       return table;
    }

    /**
     * Determines the set reps for an activity in the given round.
     * @param chosen the round number, starting at 1
     * @param activityId a leaf activity
     * @return an array of three set rep values
     */
    int[] getSlotCounts( int chosen, int activityId ) {
        // Activities 22 to 25 always get 20 reps per set, whatever the round.
        switch( activityId ) {
            case 22:
            case 23:
            case 24:
            case 25:
                return new int [] { 20, 20, 20 };
        }

        int index = 0;
        // This reads the inherited offset field, because the local offset below only comes into
        // scope at its declaration. 7 selects the first table, 6 the second, and any other value
        // the first.
        switch( offset ) {
            case 7: index = 0; break;
            case 6: index = 1;
        }
        // Reps change every three rounds and repeat every twelve, e.g. round 10 gives span 3, row
        // 3, which is {6, 9, 12} in the first table. For rounds from 1 upward the row is always
        // 0..3.
        int span = (chosen - 1) / 3;
        int offset = span % 4;
        int shares[][][] = new int [][][] {
            { { 12, 12, 12 }, { 9, 9, 9 }, { 6, 6, 6 }, { 6, 9, 12 }, { 12, 9, 6 } },
            { { 12, 12, 12 }, { 8, 8, 8 }, { 6, 6, 6 }, { 4, 4, 4 }, { 2, 2, 2, } }
        };
        // Each call builds fresh arrays.
        return shares[ index ][ offset ];
    }

    /**
     * Picks the group chart key for the current weekday count and limit, at random
     * where several keys are possible.
     * @return the key of the group chart entry to use
     */
    int pickTimeout() {
        int[][][] timeoutOptions = (int[][][])null;
        if( offset == 6 ) {
            timeoutOptions = new int[][][] {
                { {1000}, {13000}, {14000}, {15000} },
                { {1000}, {13000}, {14000}, {15000} },
                { {16000}, {17000}, {18000}, {19000} },
            };
        } else {
            timeoutOptions = new int[][][] {
                { {1000}, {2000}, {3000}, {4000} },
                { {1000}, {2000}, {3000, 7000, 11000}, {8000, 12000} },
                { {5000, 9000}, {10000, 6000}, {7000, 11000}, {8000, 12000} },
                { {20000}, {21000}, {22000}, { } },
                { {20000}, {21000}, {22000}, { } }
            };
        }
        // limit maps in steps of 15: 30 gives 0, 45 gives 1 and 75 gives 3. limit must lie in
        // 30..89, and weekdayCount() in 2..4 when offset is 6 or 2..6 otherwise, to stay inside
        // the tables.
        int index = limit / 15 - 2;
        int[] options = timeoutOptions[ weekdayCount() - 2 ][ index ];
        if( options.length == 1) return options[ 0 ];
        else return options[ Math.abs( random.nextInt() % options.length ) ];
    }

    /**
     * Describes the table of groups, which maps group ID to exercise ID sub-groups
     * based on chosen value.
     * @param chosen the value identifying the workouts to be used
     * @return a vector of activity IDs for each workout group
     */
    Vector[] buildGroups( int chosen ) {
        // The entry for key K sits at index K/1000 - 1. Members below 100 are activity IDs. Larger
        // members name an earlier entry plus a sub-group in the hundreds digit, e.g. 5100 is the
        // second group of entry 5000, {1, 2, 3, 25, 22}. Referring only to earlier entries keeps
        // the expansion finite.
        int[][][] chart = {
          { {6, 10, 1, 22, 25} },

          { {1000, 14, 18}, {1000, 14, 20} },

          { {1000, 14, 18, 20, 2} },

          { {3000, 7}, {3000, 11} },

          { {6,10,14,18,20}, {1, 2, 3, 25, 22} },

          { {5000, 7, 11}, {5100, 4, 23} },

          { {6000, 15},{6100, 24} },

          { {7000, 12, 21}, {7100}, {7000, 12, 19} },

          { {6,7,14,18,22}, {1,10,11,25,20} },

          { {9000, 15}, {9100, 2} },

          { {10000, 19}, {10100, 3} },

          { {11000, 8, 23}, {11100, 12, 21} },

          { {1000, 14} },

          { {13000, 11} },

          { {14000,2} },

          { {6, 10, 11, 14}, {1, 2, 3, 25, 22} },

          { {16000, 7}, {16100, 23} },

          { {17000, 15}, {17100, 24} },

          { {18000}, {18100} },

          { {1, 2, 3, 18, 20}, {10, 11, 25, 22, 23}, {6, 7, 8, 14, 15} },

          { {20000, 19, 21}, {20100, 12, 24}, {20200} },

          { {14,15,16,17, 22,23,24}, {10,11,12,13, 20,21}, {6,7,8,9,18,19}, {1,2,3,4,5,25} }
        };
        // Each inner array of the chosen entry becomes one group.
        int[][] groups = chart[ ( chosen / 1000 ) - 1 ];
        Vector[] results = new Vector[ groups.length ];
        for( int i = 0; i < groups.length; ++i ) {
            results[ i ] = new Vector();
            for( int j = 0; j < groups[ i ].length; ++j ) {
                collectLeaves( chart, groups[ i ][ j ], results[ i ] );
            }
        }
        return results;
    }

    /**
     * Collects leaf activity IDs within a group specified by a chart, a group
     * ID, and parent vector as a recursive collection aggregator. IDs below 100
     * are leaf activity IDs and are added directly; larger IDs name a chart
     * entry (thousands) and a sub-group within it (hundreds), whose members are
     * collected recursively.
     * @param chart the table of activity or activity subgroup data arrays
     * @param ID the ID of a child activity or subgroup
     * @param results a vector to which results should be added
     */
    void collectLeaves( int[][][] chart,
                        int ID,
                        Vector results )
    {
        if( ID < 100 ) {
            // Leaves are appended depth-first in chart order, and duplicates are kept. For
            // example, 7100 expands through 6100 and 5100 to 1, 2, 3, 25, 22, 4, 23, 24.
            results.addElement( new Integer( ID ) );
        } else {
            int group = ( ID / 1000 );
            // For example, 20200 gives group 20, index 2, which is chart[19][2] = {6, 7, 8, 14,
            // 15}.
            int index = ( ID - ( group * 1000 ) ) / 100;
            int[][] data = chart[ ( group ) - 1 ];
            for( int i = 0; i < data[ index ].length; ++i ) {
                collectLeaves( chart, data[ index ][ i ], results );
            }
        }
    }

    /**
     * Fills the candidate pairs of each group with one activity-value pair for
     * every table value of each of its activities.
     * @param groups a list of vectors of activity IDs
     */
    void fillSlots( Vector[] groups ) {
        int[][] delegate = getTable();
        pairs = new Vector[ groups.length ];
        cells = new Vector[ groups.length ];
        for( int i = 0; i < groups.length; i++ ) {
            Vector part = groups[ i ];

            pairs[ i ] = new Vector();
            cells[ i ] = new Vector();

            for( int j = 0; j < part.size(); j++ ) {
                int activityId = ((Integer)part.elementAt( j )).intValue();
                // Negative reference values become pairs too, and assignPairs() resolves them.
                // Each activity's pairs end up adjacent, which assignPairs() relies on to find
                // runs. Activity IDs must be 1..25.
                for( int k = 0; k < delegate[ activityId - 1 ].length; k++ ) {
                    pairs[ i ].addElement(
                        new int[]{ activityId, delegate[activityId-1][k] } );
                }
            }
        }
    }

    /**
     * Organizes the candidate pairs into cells and computes spares. For each run of
     * pairs with the same activity, one pair is chosen. A run made of a single reference
     * is resolved to the referenced activity, searched left-right or right-left at random.
     */
    void assignPairs() {
        int tally = 0, cellCount = 0;
        int[][] delegate = getTable();
        for( int i = 0; i < pairs.length; i++ ) {
            int activityId, slotGroupSize = pairs[ i ].size(), start = 0;
            // cellCount and tally only size the spare vector's initial capacity.
            cellCount += slotGroupSize;

            // Every group needs at least one pair, since an empty one fails at elementAt(0).
            activityId = ((int[])pairs[ i ].elementAt( 0 ))[ 0 ];
            // j runs one past the end so that the final run is closed at j == slotGroupSize.
            for( int j = 0; j <= slotGroupSize; j++ ) {
                if( j == slotGroupSize ||
                    activityId != ((int[])pairs[ i ].elementAt( j ))[ 0 ] ) {

                    ++tally;
                    int count = j - start;
                    if( j < slotGroupSize &&
                        activityId == ((int[])pairs[ i ].elementAt( j ))[ 0 ] ) {
                        ++count;
                    }

                    if( count == 1 &&
                        ((int[])pairs[ i ].elementAt( start ))[ 1 ] < 0 ) {

                        // a single negative value refers to another activity's row
                        cellCount--;
                        int slot = Math.abs( ((int[])pairs[ i ].elementAt( start ))[ 1 ] );

                        // follow references until a row with real values is reached
                        while( delegate[ slot - 1 ][ 0 ] < 0 ) {
                            slot = Math.abs( delegate[ slot - 1 ][ 0 ] );
                        }

                        // Only pairs before j are searched. A reference to an activity placed
                        // later in the group, or whose pairs are all taken, adds no cell. In the
                        // group {1, 10, 11, 25, 20} under the first table, activity 11 (-10) takes
                        // another untaken value of activity 10.
                        if( Math.abs( random.nextInt() % 2 ) == 0 ) {
                            // inspect LTR for first match
                            for( int k = 0; k < j; k++ ) {
                                int[] pair = (int[])pairs[ i ].elementAt( k );
                                if( pair[ 0 ] == slot && pair[ 1 ] != -100000 ) {
                                    // Cells get copies, so marking the original with -100000
                                    // leaves the chosen cell intact.
                                    cells[ i ].addElement( new int[] { pair[ 0 ], pair[ 1 ] } );
                                    pair[ 1 ] = -100000;
                                    break;
                                }
                            }
                        } else {
                            // inspect RTL for first match
                            for( int k = j - 1; k >= 0; k-- ) {
                                int[] pair = (int[])pairs[ i ].elementAt( k );
                                if( pair[ 0 ] == slot && pair[ 1 ] != -100000 ) {
                                    cells[ i ].addElement( new int[] { pair[ 0 ], pair[ 1 ] } );
                                    pair[ 1 ] = -100000;
                                    break;
                                }
                            }
                        }
                    } else {
                        // pick one pair of the run at random
                        int index = Math.abs( random.nextInt() % count );
                        int[] pair = (int[])pairs[ i ].elementAt( start + index );
                        cells[ i ].addElement( new int[] { pair[ 0 ], pair[ 1 ] } );
                        // -100000 marks a taken pair. Being negative, taken pairs are left out of
                        // spare below, as are reference pairs.
                        pair[ 1 ] = -100000;
                    }

                    // advance to next group
                    start = j;
                    if(j < slotGroupSize)
                        activityId = ((int[])pairs[ i ].elementAt( j ))[ 0 ];
                }
            }
        }

        spare = new Vector( cellCount - tally );

        // keep all pairs that were not taken as spares
        for( int i = 0; i < pairs.length; i++ ) {
            int slotGroupSize = pairs[ i ].size();
            for( int j = 0; j < slotGroupSize; j++ ) {
                if( ((int[])pairs[ i ].elementAt( j ))[ 1 ] >= 0 ) {
                    // spare holds the same array objects as pairs, so they survive pairs being
                    // nulled later.
                    spare.addElement( pairs[ i ].elementAt( j ) );
                }
            }
        }
    }

    /**
     *  Fill out the array of schedule activities across the entire schedule.
     */
    void buildResult() {
        int daysPerWeek = cells.length;
        // Groups receive rounds in turn, and the first total % groups groups get one extra. For
        // total 10 and three groups of 5, 5 and 4 cells, that makes 4×5 + 3×5 + 3×4 = 47 items.
        int workoutsPerDay = total / daysPerWeek;
        int residue = total % daysPerWeek;
        int limit = 0;

        for( int i = 0; i < daysPerWeek; i++ ) {
            int contributors = ( residue > 0 ) ? 1 : 0;
            limit += workoutsPerDay * cells[ i ].size();
            limit += contributors * cells[ i ].size();
            residue -= contributors;
        }

        // Group sizes must not change between this count and the fill below; rebalance() only
        // replaces cells in place.
        items = new Activity[ limit ];

        Vector newspare = new Vector();
        int index = 0;

        for( int i = 0; i < total; i++ ) {

            int dayPosition = i / this.weekdayCount();
            int slotPosition = i % cells.length;
            // The round number passed to getSlotCounts() rises once every weekdayCount() items.
            int normalizedTime = dayPosition + 1;

            // This runs only when offset is 7, before placing the last item of every fifth round.
            // With weekdayCount() 3 that is at i = 14, 29 and so on.
            if(( ( dayPosition + 1) % 5 == 0 ) &&
                ( ( i + 1 ) % this.weekdayCount() == 0 ) &&
                    this.offset == 7) {
                rebalance( newspare );
            }

            // place the slot's cells as activities
            int limitCount = cells[ slotPosition ].size();
            // this.limit is the inherited field, not the local total above, e.g. 60 over 5 cells
            // gives 12 points each.
            int roundSize = this.limit / limitCount;
            for( int j = 0; j < limitCount; j++ ) {

                int[] cell = (int[])cells[ slotPosition ].elementAt( j );
                // ids needs at least total entries, one per item index i.
                items[ index ] = new Activity( cell[ 1 ], ids[ i ] );
                items[ index ].setMode( 3 );
                items[ index ].setExpectedPoints( roundSize );
                items[ index++ ].setSetReps( getSlotCounts( normalizedTime, cell[ 0 ] ) );
            }
        }
    }

    /**
     * Swaps up to three cells with matching spare pairs.
     * @param newspare collects the swapped pairs; once it holds six, they are
     * taken out and returned to the spare pool unless still used by a cell
     */
    void rebalance( Vector newspare ) {

        int daysPerWeek = cells.length;
        Vector exchanges = new Vector();
        Vector[] options = new Vector[ cells.length ];

        // Swapped pairs collect across calls. Once six or more have collected, they are taken out
        // for the possible return below.
        if( newspare.size() >= 6 ) {
            for( Enumeration e = newspare.elements(); e.hasMoreElements(); ) {
                exchanges.addElement( e.nextElement() );
            }
            newspare.removeAllElements();
        }

        // for each cell not being exchanged, record the index of a matching spare
        for( int i = 0; i < options.length; i++ ) {
            options[ i ] = new Vector();
            for( int j = 0; j < cells[ i ].size(); j++ ) {
                int[] cell = (int[])cells[ i ].elementAt( j );
                // Vector.contains relies on equals, which for arrays is identity, so only the very
                // same pair object is skipped.
                if( !exchanges.contains( cell ) ) {
                    // Spare indices are found before any removal, so they remain valid throughout
                    // the swap loop.
                    int chosen = findIndex( cell );
                    if( chosen >=0 ) {

                        // we need a slot as well as a spare index
                        options[ i ].addElement( new int[]{ j, chosen } );
                    }
                }
            }
        }

        // swap up to three cells chosen at random
        int last = 0;
        int[] flags = { -1, -1, -1 };
        int selectionMarker = 0;
        for( int i = 0; i < 3 && options[ i % daysPerWeek ].size() > 0; i++ ) {

            // Swap i works on group i % daysPerWeek.
            last = i % daysPerWeek;
            int limitCount = Math.abs( random.nextInt() ) % options[ last ].size();
            int[] swapIndex = (int[])options[ last ].elementAt( limitCount );
            if( swapIndex[ 1 ] == flags[ 0 ] || swapIndex[ 1 ] == flags[ 1 ] ) {
                // this spare is already used in this call
                options[ last ].removeElementAt( limitCount );
                i--;
                continue;
            }
            int[] spareCell = (int[])spare.elementAt( swapIndex[ 1 ] );
            int[] gridCell = (int[])cells[ last ].elementAt( swapIndex[ 0 ] );

            newspare.addElement( spareCell );
            newspare.addElement( gridCell );

            // put the spare into the cell's position
            cells[ last ].setElementAt( spareCell, swapIndex[ 0 ] );

            // remember the spare's index for removal
            flags[ selectionMarker++ ] = swapIndex[ 1 ];
            options[ last ].removeElementAt( limitCount );
        }

        // sort selected spares into descending order
        for( int i = 2; i > 0; i-- ) {
            for( int j = 0; j < i; j++ ) {
                if( flags[ j ] < flags[ j + 1 ] ) {
                    int temp = flags[ j ] ;
                    flags[ j ] = flags[ j + 1 ];
                    flags[ j + 1 ] = temp;
                }
            }
        }

        // remove in descending order so the remaining indices stay valid
        for( int i = 0; i < 3 && flags[ i ] >= 0; i++ ) {
            spare.removeElementAt( flags[ i ] );
        }

        // add leftovers back to the spare pool
        for( Enumeration e = exchanges.elements(); e.hasMoreElements(); ) {
            int[] sparePair = (int[])e.nextElement();
            // A returned pair goes back to spare only if no cell still holds that same object.
            if( !containsPair( sparePair ) ) {
                spare.addElement( sparePair );
            }
        }
    }

    /**
     * Checks whether any cell list contains the given pair.
     * @param pair the pair to look for
     * @return <code>true</code> if a cell list contains the pair
     */
    boolean containsPair( int[] pair ) {
        for( int i = 0; i < cells.length; i++ ) {
            for( int j = 0; j < cells[ i ].size(); j++ ) {
                // The comparison is by object identity, because arrays inherit equals from Object.
                if( cells[ i ].contains( pair ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds a spare with the same activity as the given pair, searching from
     * the front or the back at random.
     * @param pair the pair whose activity is matched
     * @return the index in the spare pool, or -1 if there is none
     */
    int findIndex( int[] pair ) {
        // Only the activity ID is compared. The random direction varies which matching spare is
        // returned.
        if( Math.abs( random.nextInt() ) % 2 == 0 ) {
            for( int i = 0; i < spare.size(); i++ ) {
                if( ((int[])spare.elementAt( i ))[ 0 ] == pair[ 0 ] ) {
                    return i;
                }
            }
        } else {
            for( int i = spare.size() - 1; i >= 0; i-- ) {
                if( ((int[])spare.elementAt( i ))[ 0 ] == pair[ 0 ] ) {
                    return i;
                }
            }
        }
        return -1;
    }
}
