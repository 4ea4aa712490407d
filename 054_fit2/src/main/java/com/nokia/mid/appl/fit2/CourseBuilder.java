/*
 * Builds a timed list of ActivityRecord entries from the inherited item count and duration.
 * generate looks up a round code with getPattern and turns it into a schedule with getRoundSpec.
 * It then either builds pairings alone, or hands the speed values to a Pairing builder and a Draw
 * builder, split between them or shared. In the second case it merges both outputs by timestamp
 * through interleave or mergeLists. assignSlots stamps type indices onto the pairing records, and
 * the static helpers pick configuration rows at random from fixed tables.
 */
package com.nokia.mid.appl.fit2;

import com.nokia.mid.appl.fit2.dao.ActivityRecord;
import java.util.Random;

public class CourseBuilder extends DrawBase {
  /**
   * Shared by every instance; pickConfig and pickVariant both draw from it.
   */
  static Random random = new Random();
  
  int[] sizes = null;
  
  /**
   * Passed unchanged to the Draw builder in generate.
   */
  int variant = 0;
  
  public CourseBuilder(int[] refTypes, int itemCount, int phaseCount,
    int[] speedFlags, int duration, int varia) {
    super(0, refTypes, 0, itemCount, phaseCount, speedFlags, duration);
    variant = varia;
  }
  
  public ActivityRecord[] generate() {
    int roundCode = getPattern();
    int[][] schedule = getRoundSpec(roundCode);

    ActivityRecord[] pairings = null, draws = null;
    int[] pairingSpeeds = null, drawSpeeds = null;
    // Round codes 1 and 5 map to a single pairing-only step, so no draws are built and the
    // pairings go straight through assignSlots.
    if (schedule.length == 1 && schedule[0][1] == 0) {//all pairings
      Pairing pb = new Pairing(typeIndices, kinds, levels, values, total);
      pb.reset();
      pb.start(schedule[0][0]);
      result = pb.generate();
      assignSlots(result);
      return result;
    } else if((schedule.length == 1 && schedule[0][1] == 2) || roundCode == 14) {//simultaneous
      pairingSpeeds = drawSpeeds = values;
    } else {//split the instances into two lists
      int count = getCount();
      int[][] l = new int[2][];
      // The first schedule kind decides which list gets the extra value when count is odd: with
      // count 5, l[0] gets 3 entries and l[1] gets 2.
      if (schedule[0][1] == 0) {
        l[0] = pairingSpeeds = new int[count / 2 + count % 2];
        l[1] = drawSpeeds = new int[count - l[0].length];
      } else {
        l[0] = drawSpeeds = new int[count / 2 + count % 2];
        l[1] = pairingSpeeds = new int[count - l[0].length];
      }
      int control = 0;
      // control always equals index, so values alternate between the lists: values 0, 2 and 4 fill
      // l[0] at positions 0, 1 and 2, and values 1 and 3 fill l[1].
      for (int index = 0; index < getCount(); index++) {
        l[index%2][control/2] = values[index];
        control++;
      }
    }
    Pairing pb = new Pairing(typeIndices, kinds, levels, pairingSpeeds, total);
    pb.reset();
    pb.start(schedule[0][0]);
    pairings = pb.generate();
    Draw db = new Draw(pool, 7, schedule[0][0], drawSpeeds, total, variant);
    draws = db.generate();
    // Code 14 thins the pairings and drops clashing draws before merging; assignSlots runs inside
    // mergeLists on that path.
    if(roundCode == 14)
      return mergeLists(draws, pairings);
    assignSlots(pairings);
    return interleave(draws, pairings);
  }
  
  int getPattern() {
    final int[][] round = { 
      { 1, 5, 9, 0, 12 },
      { 1, 5, 9, 0, 12 },
      { 2, 6, 10, 0, 13 },
      { 3, 7, 10, 0, 0 },
      { 4, 8, 11, 0, 0 } 
    };
    // Rows are counts 2 to 6 and columns are durations 30, 45, 60, 75 and 90 via duration / 15 -
    // 2; for example, count 3 at 45 reads round[1][1] = 5.
    int action = round[getCount() - 2][duration / 15 - 2];
    // Only that one cell is switched to code 14, and only when isMirrored holds.
    if(action == 5 && getCount() == 3 && duration == 45 && isMirrored())
      action = 14;
    return action;
  }
  
  public int[][] getRoundSpec(int roundType) {
    // rows indexed by roundType - 1; each entry is { duration, kind }
    // with kind 0 = pairing, 1 = draw, 2 = simultaneous
    int[][][] schedules = {
      { { 30, 0 } },
      { { 30, 0 }, { 30, 1 } },
      { { 30, 0 }, { 30, 1 }, { 30, 0 }, { 30, 1 }, { 30, 0 } },
      { { 30, 1 }, { 30, 0 }, { 30, 1 }, { 30, 0 }, { 30, 1 }, { 30, 0 } },
      { { 45, 0 } },
      { { 45, 0 }, { 45, 1 } },
      { { 45, 1 }, { 45, 0 }, { 45, 1 }, { 45, 0 }, { 45, 1 } },
      { { 45, 1 }, { 45, 0 } },
      { { 30, 2 } },
      { { 30, 2 } },
      { { 60, 1 }, { 60, 0 } },
      { { 45, 2 } },
      { { 45, 2 } },
      { { 45, 0 }, { 45, 1 } }
    };
    // roundType must be 1 to 14; code 14, for example, returns two 45 entries, pairing then draw.
    return schedules[roundType - 1];
  }
  
  public static int getCapacity(int roundType, int duration) {
    // rows indexed by duration / 15 - 2, columns by roundType - 1
    int[][] capacities = {
            {  30, -1, -1 },
            {  45, 20, -1 },
            {  60, 30, 20 },
            {   0,  0,  0 },
            {  90, 45, 30 }
    };
    // For example, duration 60 and roundType 2 read row 2, column 1, giving 30.
    return capacities[duration / 15 - 2][roundType - 1];
  }
  
  public static int[] pickConfig(int s, int duration) {
    int[][][] schedules = {
      { { 0, 0, 20, 0 }, { 0, 0, 30, 0 }, { 0, 0, 45, 0 }, { 0, 0, 60, 0 } },
      { { 2, 0, 20, 0 }, { 2, 0, 30, 0 }, { 2, 0, 45, 0 }, { 2, 0, 60, 0 } },
      { { 1, 2, 6, 3 }, { 1, 3, 6, 3 }, { 1, 5, 6, 3 }, { 1, 7, 6, 3 } },
      { { 1, 2, 5, 3 }, { 1, 3, 5, 3 }, { 1, 6, 5, 3 }, { 1, 8, 5, 3 } },
      { { 1, 3, 4, 2 }, { 1, 4, 4, 2 }, { 1, 7, 4, 2 }, { 1, 9, 4, 2 } }
    };
    int index1 = 0;
    int index2 = 0;
    // Durations other than 20, 30, 45 and 60 fall back to the 20 column.
    switch (duration) {
    case 20:
      index1 = 0;
      break;
    case 30:
      index1 = 1;
      break;
    case 45:
      index1 = 2;
      break;
    case 60:
      index1 = 3;
      break;
    default:
      index1 = 0;
    }
    // s = 0 and any unlisted s keep row 0, s = 1 picks row 0 or 1, and s = 2 or 3 picks any of the
    // five rows; Math.abs turns the negative remainders of nextInt into usable indices.
    switch (s) {
    case 0:
      index2 = 0;
      break;
    case 1:
      index2 = Math.abs(random.nextInt() % 2);
      break;
    case 2:
    case 3:
      index2 = Math.abs(random.nextInt() % 5);
      break;
    }
    // The table literal is rebuilt on each call, so the returned row is a fresh array.
    return schedules[index2][index1];
  }
  
  public static int[] pickVariant(int s) {
    int[][] schedules = {
      { 0, 0, 90, 0 }, { 2, 0, 90, 0 }, { 2, 0, 90, 0 },
      { 1, 11, 6, 3 }, { 1, 9, 8, 3 }, { 1, 7, 10, 2 }
    };
    int index = 0;
    // s = 1 picks one of the first three rows, s = 2 or 3 one of the last three, and any other s
    // gives row 0.
    switch (s) {
    case 0:
      index = 0;
      break;
    case 1:
      index = Math.abs(random.nextInt() % 3);
      break;
    case 2:
    case 3:
      index = Math.abs(random.nextInt() % 3) + 3;
      break;
    }
    return schedules[index];
  }
  
  void assignSlots(ActivityRecord[] ar) {
    int rounds = ar.length;
    int count = typeIndices.length;
    // Type indices repeat by position: 5 records with 2 type indices get indices 0, 1, 0, 1, 0;
    // null slots are skipped but still advance the cycle.
    for (int index = 0; index < rounds; index++)
      if (ar[index] != null)
        ar[index].setTypeIndex(typeIndices[index % count]);
  }
  
  ActivityRecord[] mergeLists(ActivityRecord[] list1, ActivityRecord[] list2)
  {
    int l2 = list2.length;
    int count = 0;
    // Keeps the even positions, so 5 pairings become 3 (positions 0, 2, 4); the caller's array is
    // left with nulls at the odd positions.
    for(int i=0;i<l2;i++)//exclude half of pairings
      if(i % 2 == 1) {
        list2[i] = null;
        count++;
      }
    ActivityRecord[] temp = new ActivityRecord[l2 - count];
    int c = 0;
    for(int i=0;i<l2;i++)
      if(list2[i] != null)
        temp[c++] = list2[i];
    list2 = temp;
    assignSlots(temp);

    int l1 = list1.length;
    l2 = temp.length;
    int j = 0;
    count = 0;
    // A single forward pass over both lists, so matches are found only when both are in ascending
    // timestamp order; a draw sharing a timestamp with a kept pairing is nulled in the caller's
    // draws array.
    for(int i=0;i<l2;i++)//remove draws colliding with a kept pairing
      while(j < l1 && list1[j].getTimestamp() <= temp[i].getTimestamp()) {
        if(list1[j].getTimestamp() == temp[i].getTimestamp()) {
          list1[j] = null;
          count++;
        }
        j++;
      }
    temp = new ActivityRecord[l1 - count];
    c = 0;
    for(int i=0;i<l1;i++)
      if(list1[i] != null)
        temp[c++] = list1[i];
    list1 = null;

    return interleave(temp, list2);
  }

  /**
   * Merges two timestamp-ordered lists into the inherited result field; both lists must be
   * non-empty, since their first timestamps are read up front.
   */
  ActivityRecord[] interleave(ActivityRecord[] list1, ActivityRecord[] list2) {
    int rounds1 = list1.length;
    int rounds2 = list2.length;
    int size = rounds1 + rounds2;
    result = new ActivityRecord[size];
    // Once a list runs out its next time becomes brk, so the other list drains in full.
    int brk = 22222222;
    int e1 = 0, e2 = 0, dst = 0;
    int t1 = list2[0].getTimestamp();
    int t2 = list1[0].getTimestamp();
    while (dst < size) {
      // t1 tracks list2 and t2 tracks list1, and ties go to list2: list2 {0, 60} and list1 {30,
      // 60} give 0, 30 and 60 from list2, then 60 from list1.
      while(e1 < list2.length && dst < size && t1 <= t2) {
        result[dst++] = list2[e1++];
        if(e1<list2.length)
          t1 = list2[e1].getTimestamp();
        else
          t1 = brk;
      }
      while(e2 < list1.length && dst < size && t2 < t1) {
        result[dst++] = list1[e2++];
        if(e2<list1.length)
          t2 = list1[e2].getTimestamp();
        else
          t2 = brk;
      }
      
    }
    return result;
  }
}
