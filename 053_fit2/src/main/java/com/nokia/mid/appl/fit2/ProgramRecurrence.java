/*
 * Builds a weekly workout plan as an array of Activity items. getItems creates the items,
 * assignValues gives each one a level from 0 to 3 and a row of the applyRow table, and
 * computeCosts scales and scores them. Items are handled in buckets of weekdayCount() items. Every
 * five buckets, splitPoints decides how many items of each level the next batch gets and
 * distribute spreads them evenly. For each bucket, buildMask marks which of the 26 rows are
 * allowed, and mode, stored as each item's endurance, is stepped by projectWeight. With preset
 * set, rows come from PlanTable and costs are not recomputed.
 */
package com.nokia.mid.appl.fit2;

import com.nokia.mid.appl.fit2.dao.Activity;
import java.util.Random;
import java.util.Vector;

public class ProgramRecurrence extends WeeklyRecurrence {
    /**
     * Taken from times[0] when present; given to each Activity and tested by splitPoints and
     * buildMask.
     */
    int variant = 1;
    /**
     * Set by markPreset; switches assignValues to PlanTable rows and skips computeCosts.
     */
    boolean preset = false;

    public ProgramRecurrence(int[] daysOfWeek, int weekLimit, int dailyCount,
            int[] rewardList, int totalItems) {
        super(3, daysOfWeek, weekLimit, dailyCount, 0, rewardList, totalItems);
    }

    public Activity[] getItems() {
        // assignValues later sets each item's level through fillRange, batch by batch.
        items = new Activity[total];
        int[] levels = generateTimes();
        if (times != null && times.length > 0) {
            variant = times[0];
        }
        for (int index = 0; index < total; ++index) {
            items[index] = new Activity(variant, levels[index]);
        }
        assignValues();
        if (!preset) {
            computeCosts();
        }
        return items;
    }

    void markPreset() {
        preset = true;
    }

    int unitValue() {
        return 1000;
    }

    /**
     * Top of the mode range for 2, 3 or 4 weekdays is 2050, 2260 or 2390, otherwise 2500; these
     * equal the second column of projectWeight's table.
     */
    int maxValue() {
        int cap = 2500;
        switch (weekdayCount()) {
            case 2: {
                cap = 2050;
                break;
            }
            case 3: {
                cap = 2260;
                break;
            }
            case 4: {
                cap = 2390;
                break;
            }
        }
        return cap;
    }

    // Interpolates between high and low by where the current mode lies in [unitValue, maxValue].
    int adjust(int high, int low) {
        // Example with 3 weekdays: span 1260, high 40, low 25 gives factor (15000+630)/1260 = 12,
        // so mode 1000 yields 40, mode 1630 yields 40-7 = 33 and mode 2260 yields 40-15 = 25.
        int span = maxValue() - unitValue();
        int factor = (((high - low) * 1000) + (span / 2)) / span;
        return high - (((mode - 1000) * factor) / 1000);
    }

    /**
     * Returns item counts for levels 0 to 3 in a batch of total items. Each level's percentage
     * comes from adjust and is applied to total, rounded to nearest: 33% of 10 gives (330+50)/100
     * = 3. After the corrections below the counts add up to total, which distribute relies on.
     */
    int[] splitPoints(int total, int level) {
        int[][][] source = (int[][][]) null;
        int[] result = new int[4];
        int sum = 0;
        // Each table has six columns, so this index is valid only for 2 to 7 weekdays.
        int col = weekdayCount() - 2;

        // Apart from tableC's first column, which is all zero, every column's high values and low
        // values each add to 100. With tableC and two weekdays every count rounds to 0, and the
        // diff step puts the whole batch on level 0.
        switch (offset) {
            case 0: {
                source = tableA();
                break;
            }
            case 1:
            case 3: {
                source = tableC();
                break;
            }
            case 2:
            case 4:
            case 5:
            case 8: {
                source = tableB();
                break;
            }
        }
        for (int tier = 0; tier <= 3; ++tier) {
            result[tier] = ((adjust(source[tier][col][0], source[tier][col][1])
                    * total) + 50) / 100;
            sum += result[tier];
        }
        // Rounding can overshoot or undershoot. A surplus of items goes to level 0 and a shortfall
        // is taken from level 3, then from lower levels once level 3 is empty. Example: four 3s
        // for total 10 gives diff -2, so level 3 ends at 1.
        int diff = total - sum;
        if (diff > 0) {
            result[0] += diff;
        } else if (diff < 0) {
            for (int tier = 3; tier >= 0 && diff < 0; --tier) {
                int take = Math.min(result[tier], -diff);
                result[tier] -= take;
                diff += take;
            }
        }
        // For variant 1 in mode one and batches starting before bucket 10, level 3 is emptied into
        // levels 0 to 2 in proportion to their share of the total. Example: {4,3,2,1} gives ratios
        // 40, 30, 20; every share rounds to 0, so level 0 takes the 1 and the result is {5,3,2,0}.
        if (isModeOne() && variant == 1 && level < 10) {
            int tierSum = 0;
            for (int tier = 0; tier <= 3; ++tier) {
                tierSum += result[tier];
            }
            int[] ratios = new int[3];
            for (int tier = 0; tier <= 2; ++tier) {
                ratios[tier] = (result[tier] * 100) / tierSum;
            }
            int[] share = new int[3];
            int shareSum = 0;
            for (int tier = 0; tier <= 2; ++tier) {
                // Each share is ratio percent of the level 3 count, rounded to nearest; level 0
                // absorbs the rounding remainder so the sum is unchanged.
                share[tier] = ((ratios[tier] * result[3] / 10) + 5) / 10;
                shareSum += share[tier];
                result[tier] += share[tier];
            }
            result[0] += result[3] - shareSum;
            result[3] = 0;
        }
        return result;
    }

    /**
     * Indexed [level][weekdayCount()-2][pair], where pair 0 is the percentage at mode 1000 and
     * pair 1 the percentage at maxValue(); tableB and tableC share the layout.
     */
    int[][][] tableA() {
        return new int[][][] {
                { { 30, 0 }, { 30, 0 }, { 40, 25 }, { 40, 20 }, { 45, 30 },
                        { 50, 35 } },
                { { 35, 50 }, { 35, 60 }, { 30, 35 }, { 30, 40 }, { 25, 40 },
                        { 25, 40 } },
                { { 25, 25 }, { 25, 20 }, { 20, 20 }, { 30, 20 }, { 20, 15 },
                        { 20, 10 } },
                { { 10, 25 }, { 10, 20 }, { 10, 20 }, { 0, 20 }, { 10, 15 },
                        { 5, 15 } } };
    }

    int[][][] tableB() {
        return new int[][][] {
                { { 25, 0 }, { 30, 0 }, { 30, 20 }, { 40, 30 }, { 45, 30 },
                        { 50, 35 } },
                { { 25, 0 }, { 25, 10 }, { 30, 30 }, { 30, 30 }, { 25, 40 },
                        { 25, 40 } },
                { { 25, 50 }, { 25, 50 }, { 25, 25 }, { 25, 20 }, { 20, 15 },
                        { 20, 10 } },
                { { 25, 50 }, { 20, 40 }, { 15, 25 }, { 5, 20 }, { 10, 15 },
                        { 5, 15 } } };
    }

    int[][][] tableC() {
        return new int[][][] {
                { { 0, 0 }, { 40, 0 }, { 40, 25 }, { 45, 25 }, { 50, 30 },
                        { 50, 30 } },
                { { 0, 0 }, { 30, 60 }, { 30, 35 }, { 35, 40 }, { 35, 40 },
                        { 40, 45 } },
                { { 0, 0 }, { 20, 20 }, { 20, 20 }, { 15, 20 }, { 10, 15 },
                        { 10, 15 } },
                { { 0, 0 }, { 10, 20 }, { 10, 20 }, { 5, 15 }, { 5, 15 },
                        { 0, 10 } } };
    }

    /**
     * Starts with all rows 0 to 25 allowed and sets a slot to -1 to exclude it. assignValues draws
     * level 0 from slots 0-4, level 1 from 5-9, level 2 from 10-17 and level 3 from 18-25; counter
     * is the bucket number.
     */
    int[] buildMask(int counter) {
        int[] slots = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
        if (variant != 1) {
            if (counter <= 10 && isModeOne()) {
                slots[4] = -1;
                slots[14] = -1;
            }
        } else {
            // For variant 1, row 14 is kept only in buckets perDay-4 and perDay-2.
            if (counter != perDay - 4 && counter != perDay - 2) {
                slots[14] = -1;
            }
            // In buckets 1 to 10 all level 3 slots go; splitPoints moves level 3 counts away under
            // the same variant and mode conditions in those buckets, so no level 3 item meets an
            // empty pool.
            if (counter <= 10 && isModeOne()) {
                slots[2] = -1;
                slots[3] = -1;
                slots[4] = -1;
                slots[6] = -1;
                slots[7] = -1;
                slots[11] = -1;
                slots[12] = -1;
                slots[14] = -1;
                for (int index = 18; index <= 25; ++index) {
                    slots[index] = -1;
                }
            }
            if (offset == 2 || offset == 3) {
                if (isModeThree()
                        || (isModeTwo() && counter > 10)
                        || (isModeOne() && counter > 20)) {
                    slots[0] = -1;
                    slots[1] = -1;
                    slots[5] = -1;
                    slots[10] = -1;
                }
            }
            // Slot 4 stays allowed only when offset is 3 and counter is above 10.
            if (offset != 3 || (offset == 3 && counter <= 10)) {
                slots[4] = -1;
            }
        }
        return slots;
    }

    /**
     * Each row holds mode, intervals, duration and pause, which are written to the item.
     */
    void applyRow(Activity entry, int index) {
        int[][] table = {
                {0, 0, 15, 0},
                {0, 0, 20, 0},
                {0, 0, 25, 0},
                {0, 0, 30, 0},
                {0, 0, 40, 0},
                {0, 0, 20, 0},
                {0, 0, 25, 0},
                {0, 0, 30, 0},
                {2, 0, 20, 0},
                {2, 0, 25, 0},
                {0, 0, 20, 0},
                {0, 0, 20, 0},
                {0, 0, 25, 0},
                {2, 0, 25, 0},
                {0, 0, 40, 0},
                {1, 3, 6, 3},
                {1, 3, 5, 3},
                {1, 3, 4, 2},
                {2, 0, 20, 0},
                {2, 0, 20, 0},
                {1, 3, 6, 3},
                {1, 3, 5, 3},
                {1, 3, 4, 2},
                {1, 4, 3, 2},
                {1, 5, 2, 1},
                {1, 2, 10, 5}
        };
        entry.setMode(table[index][0]);
        entry.setIntervals(table[index][1]);
        entry.setDuration(table[index][2]);
        entry.setPause(table[index][3]);
    }

    void assignValues() {
        // Slot ranges per level in buildMask's array: level n uses sizes[n] slots starting at
        // starts[n].
        int[] sizes = {5, 5, 8, 8};
        int[] starts = {0, 5, 10, 18};
        Random rnd = new Random();
        int trigger1 = 1;
        int trigger2 = 1;
        int icon1 = perDay - 4;
        int icon2 = perDay - 2;
        Vector picks = new Vector(8);
        int[] pool = null;
        int bucketPtr = 0;

        for (int index = 0; index < total; ++index) {
            // With 3 weekdays, items 0-2 form bucket 1, items 3-5 bucket 2 and so on; this setup
            // runs once when index enters a new bucket.
            if (bucketPtr != (index / weekdayCount()) + 1) {
                bucketPtr = (index / weekdayCount()) + 1;
                pool = buildMask(bucketPtr);
                if (bucketPtr > 1) {
                    // mode advances one projectWeight step per bucket after the first, before
                    // splitPoints reads it through adjust.
                    mode = projectWeight(1, mode);
                }
                // Buckets 1, 6, 11, ... open a batch of five buckets, cut to the items left.
                // Example: 3 weekdays and total 20; at index 15 (bucket 6) the batch of 15 shrinks
                // to 5.
                if (bucketPtr % 5 == 1) {
                    int batch = weekdayCount() * 5;
                    if (index + batch > total) {
                        batch = total - index;
                    }
                    int[] weights = splitPoints(batch, bucketPtr);
                    fillRange(weights, index, batch, bucketPtr);
                }
            }
            int lvl = items[index].getLevel();
            if (preset) {
                int[] values = PlanTable.getPresetRow(lvl, limit);
                items[index].setMode(values[0]);
                items[index].setDuration(values[2]);
                items[index].setIntervals(values[1]);
                items[index].setPause(values[3]);
                // Points are the duration, doubled for levels 2 and 3, since lvl / 2 is 0 for
                // levels 0 and 1.
                items[index].setExpectedPoints(values[2] * (1 + (lvl / 2)));
                items[index].setEndurance(mode);
            } else {
                picks.removeAllElements();
                for (int slot = starts[lvl]; slot < starts[lvl] + sizes[lvl];
                        ++slot) {
                    if (pool[slot] != -1) {
                        picks.addElement(new Integer(pool[slot]));
                    }
                }
                // With offset 3, the first level 2 item in bucket perDay-4 and the first in bucket
                // perDay-2 are given row 14 instead of a random row.
                if (this.offset == 3) {
                    if (bucketPtr == icon1 && trigger1 != 0 && lvl == 2) {
                        trigger1 = 0;
                        applyRow(items[index], 14);
                        continue;
                    }
                    if (bucketPtr == icon2 && trigger2 != 0 && lvl == 2) {
                        trigger2 = 0;
                        applyRow(items[index], 14);
                        continue;
                    }
                }
                // Math.abs of the remainder gives an index from 0 to picks.size()-1; picks must
                // not be empty, since % 0 throws ArithmeticException.
                int pick = Math.abs(rnd.nextInt() % picks.size());
                items[index].setEndurance(mode);
                applyRow(items[index],
                        ((Integer) picks.elementAt(pick)).intValue());
            }
        }
    }

    /**
     * Scales each item by endurance / 1000 and stores weighted points. Mode 1 example: intervals 3
     * and endurance 1500 give 4 intervals (capped at 9), and duration 6 gives 24 points at weight
     * 1. Otherwise, duration 20 and endurance 1500 give 30, which is 90 points at level 3.
     */
    void computeCosts() {
        int total = 0;
        int highCount = 0;
        int bestLevel = 0;
        int[] weights = {1, 1, 2, 3};

        // The local total shadows the field; the loop bound uses this.total.
        for (int i = 0; i < this.total; ++i) {
            total = items[i].getDuration();

            if (items[i].getMode() == 1) {
                total = items[i].getIntervals() * items[i].getEndurance()
                        / 1000;
                if (total > 9) {
                    total = 9;
                }
                items[i].setIntervals(total);
                total = items[i].getDuration() * total;
            } else {
                total = items[i].getDuration() * items[i].getEndurance() / 1000;
                items[i].setDuration(total);
                total = items[i].getDuration();
            }
            int lvl = items[i].getLevel();
            int weight = weights[lvl];
            total *= weight;
            items[i].setExpectedPoints(total);
        }
    }

    /**
     * Each step moves value toward numerator / factor. Stage 0 from 1000: (120000-57000)/1000 = 63
     * gives 1063, then 59 gives 1122, so the steps shrink as value grows. Stages cover 2 to 5
     * weekdays; more weekdays reuse stage 3.
     */
    int projectWeight(int steps, int value) {
        int[][] base = {
                {1000, 2050, 120000, 57},
                {1000, 2260, 113300, 48},
                {1000, 2390, 110000, 44},
                {1000, 2500, 97300, 35}
        };
        int stage = weekdayCount() - 2;
        if (stage > 3) {
            stage = 3;
        }
        int numerator = base[stage][2];
        int factor = base[stage][3];

        for (int step = 0; step < steps; ++step) {
            value = value + ((numerator - (factor * value)) / 1000);
        }
        return value;
    }

    /**
     * Writes the distributed levels onto items offset to offset+length-1; the min argument is
     * ignored and reused as the loop counter.
     */
    protected void fillRange(int source[], int offset, int length, int min) {
        int[] mask = new int[length];

        for (int index = 0; index < mask.length; ++index) {
            mask[index] = -1;
        }
        mask = distribute(source, mask, length);

        min = 0;
        while (min < length) {
            items[offset].setLevel(mask[min]);
            ++min;
            ++offset;
        }
    }

    // Spreads the per-level counts evenly over the free (-1) slots, highest level first.
    private int[] distribute(int[] source, int[] buffer, int length) {
        int previous = 0;
        int lvl = 0;
        int slots = 0;

        for (int index = 0; index < buffer.length; ++index) {
            if (buffer[index] == -1) {
                ++slots;
            }
        }
        for (lvl = 3; lvl >= 0; --lvl) {
            if (source[lvl] == 0) {
                continue;
            }
            int acc = source[lvl];
            // slots shrinks by the count placed in the previous non-empty level's pass, so each
            // level spreads over the slots still free.
            slots -= previous;
            previous = source[lvl];
            int carry = 0;

            for (int index = 0; index < length; ++index) {
                if (buffer[index] == -1) {
                    // A slot is taken each time acc wraps past a multiple of slots. Example:
                    // length 4 and counts {2,1,0,1}: level 3 takes slot 3, level 1 over 3 free
                    // slots takes slot 2, and level 0 over 2 free slots takes slots 0 and 1,
                    // giving {0,0,1,3}.
                    int remainder = acc % slots;
                    if (remainder <= carry) {
                        buffer[index] = lvl;
                    }
                    carry = remainder;
                    acc += source[lvl];
                }
            }
        }
        return buffer;
    }
}
