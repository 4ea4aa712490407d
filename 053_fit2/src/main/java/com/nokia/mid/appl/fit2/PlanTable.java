package com.nokia.mid.appl.fit2;

import java.util.Random;

import com.nokia.mid.appl.fit2.dao.Activity;

/**
 * The plan of the third objective: the weekly program of ProgramRecurrence (its level table
 * chosen by strength) with the preset session rows of this table, for sessions of the chosen
 * length. Its statics give the session
 * rows {mode, intervals, duration, pause} of one workout.
 */
public class PlanTable extends WeeklyRecurrence {
    static Random random = new Random();

    public PlanTable(int[] activityTypes, int endurance, int duration, int[] days, int weeks, int strength) {
        super(3, activityTypes, strength, endurance, duration, days, weeks);
    }

    public Activity[] getItems() {
        ProgramRecurrence program = new ProgramRecurrence(times, offset, mode, weekdays, perDay);
        program.markPreset();
        program.setLimit(limit);
        items = program.getItems();
        return items;
    }

    /**
     * Minutes a workout of count groups gets in a session of the given length (30 to 90 in steps
     * of 15; count 1 to 3): 60 minutes over 2 groups gives 30.
     */
    public static int levelFor(int count, int duration) {
        int[][] minutes = {
            {30, -1, -1},
            {45, 20, -1},
            {60, 30, 20},
            {0, 0, 0},
            {90, 45, 30}
        };
        return minutes[duration / 15 - 2][count - 1];
    }

    /**
     * A row for a workout of 20, 30, 45 or 60 minutes (others as 20): level 0 takes the first row,
     * level 1 one of the first two, levels 2 and 3 any of the five.
     */
    public static int[] sessionPlan(int level, int duration) {
        int[][][] rows = {
            {{0, 0, 20, 0}, {0, 0, 30, 0}, {0, 0, 45, 0}, {0, 0, 60, 0}},
            {{2, 0, 20, 0}, {2, 0, 30, 0}, {2, 0, 45, 0}, {2, 0, 60, 0}},
            {{1, 2, 6, 3}, {1, 3, 6, 3}, {1, 5, 6, 3}, {1, 7, 6, 3}},
            {{1, 2, 5, 3}, {1, 3, 5, 3}, {1, 6, 5, 3}, {1, 8, 5, 3}},
            {{1, 3, 4, 2}, {1, 4, 4, 2}, {1, 7, 4, 2}, {1, 9, 4, 2}}
        };
        int column = duration == 30 ? 1 : duration == 45 ? 2 : duration == 60 ? 3 : 0;
        return rows[pick(level, 2, 5)][column];
    }

    /** A row for a single 90-minute workout, chosen by level like sessionPlan's. */
    public static int[] singleSessionPlan(int level) {
        int[][] rows = {
            {0, 0, 90, 0}, {2, 0, 90, 0}, {2, 0, 90, 0},
            {1, 11, 6, 3}, {1, 9, 8, 3}, {1, 7, 10, 2}
        };
        return rows[level >= 2 ? 3 + pick(1, 3, 3) : pick(level, 3, 3)];
    }

    /** The preset row of a planned session of the given level and length. */
    public static int[] getPresetRow(int level, int duration) {
        return sessionPlan(level, duration);
    }

    /** 0 for level 0 or less, one of the first `some` for level 1, one of `all` above. */
    private static int pick(int level, int some, int all) {
        int n = level <= 0 ? 1 : level == 1 ? some : all;
        return Math.abs(random.nextInt() % n);
    }
}
