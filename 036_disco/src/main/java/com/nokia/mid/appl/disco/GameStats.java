/*
 * Holds the per-game simulation in fixed point and advances it with update, where elapsed is in
 * milliseconds. handleEvent always deducts from balance, then by code range it starts a 30-second
 * effect (51–69), applies a bonus (71–99) or records an entry in the events table (1–29, 31–49),
 * which consumeEvent, findValue and matchesCode later read. Each update rebuilds load, nudges
 * target and offset toward it, grows or shrinks size from the target-per-size ratio averaged over
 * a ten-slot ring, and charges or credits balance. loadSum, volumeSum and sampleCount accumulate
 * time-weighted averages, and reset(level) restores the starting values.
 */
package com.nokia.mid.appl.disco;

// Fixed-point state: balance, target, offset, load and extraBudget carry 14 fraction bits, sizes 7.
public class GameStats {

    int balance;
    int target;
    int size;
    int maxSize;
    int mode;

    /**
     * Milliseconds left on the active effect, set to 30000 when one starts.
     */
    int effectTimer;
    int activeCode;
    /**
     * Grows only while no effect is counting down and is zeroed while one runs; getElapsedSeconds
     * reports it.
     */
    int idleMs;
    /**
     * Milliseconds since the last handleEvent, which zeroes it; getIdleSeconds reports it.
     */
    int elapsedMs;
    int activeParam;
    int scoreBonus;
    int shieldTimer;
    int offset;
    int load;

    int extraBudget;
    boolean doubled;
    boolean bonusActive;
    boolean changed;
    /**
     * Milliseconds clamped to 0..75000. Codes 71–73 add to it and update drains it, and a higher
     * charge shrinks the next size bonus.
     */
    int bonusCharge;
    /**
     * Last ten target/size ratios; ringIndex is the slot the next update writes.
     */
    int[] ring;
    int ringIndex;

    /**
     * Flat triples of code, count and params, room for MAX_EVENTS entries; eventCount triples are
     * live.
     */
    int[] events = new int[MAX_EVENTS * 3];
    int eventCount;

    long loadSum;
    long volumeSum;
    long sampleCount;

    int support;

    private static final int MAX_EVENTS = 40;

    public GameStats() {
        ring = new int[10];
        reset(0);
    }

    public void reset(int level) {
        bonusActive = false;
        changed = false;
        eventCount = 0;
        idleMs = 0;
        elapsedMs = 0;
        scoreBonus = 0;
        shieldTimer = 0;
        support = 0;
        bonusCharge = 0;

        loadSum = 0;
        volumeSum = 0;
        // Starts at 1 rather than 0, so the average getters never divide by zero.
        sampleCount = 1;
        effectTimer = 0;

        for (int i = 0; i < ring.length; i++) {
            ring[i] = 0;
        }
        ringIndex = 0;

        // Level 1 starts at 1500, level 2 at 1000, and any other level, including 0, at 2000.
        switch (level) {
            case 1:
                balance = 1500 << 14;
                break;
            case 2:
                balance = 1000 << 14;
                break;
            default:
                balance = 2000 << 14;
                break;
        }

        target = 3 << 14;
        size = 3 << 7;
        maxSize = size;
        load = 0;
        offset = 30 << 14;
        activeCode = 0;
        activeParam = 0;

        mode = 0;
        extraBudget = 0;
        doubled = false;
    }

    public boolean isSpecialActive() {
        return bonusActive;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Caps by mode at 15, 45 and 80 whole size units (size has 7 fraction bits, hence ×128). Mode
     * 3 and any other mode pass here, although update treats 200 as the cap for mode 3.
     */
    public boolean isSizeAllowed() {
        switch (mode) {
            case 0:
                if (size > 15 * 128) {
                    return false;
                }
                break;
            case 1:
                if (size > 45 * 128) {
                    return false;
                }
                break;
            case 2:
                if (size > 80 * 128) {
                    return false;
                }
                break;
        }
        return true;
    }

    public void addBonus(int score) {
        this.changed = true;

        // Division comes before the shift, so the extra budget is 150% of score rounded down, e.g.
        // score 10 adds 15 << 14.
        balance += score << 14;
        extraBudget += (150 * score) / 100 << 14;
    }

    public boolean isDoubled() {
        return doubled;
    }

    public void setDoubled(boolean ds) {
        this.doubled = ds;
    }

    public boolean hasActiveEffect() {
        return activeParam != 0;
    }

    public int getActiveCode() {
        return activeCode;
    }

    public boolean hasShield() {
        return shieldTimer != 0;
    }

    public int getScore() {
        return scoreBonus;
    }

    public int getElapsedSeconds() {
        return idleMs / 1000;
    }

    public int getIdleSeconds() {
        return elapsedMs / 1000;
    }

    public void clearEffects() {
        effectTimer = 0;
        activeCode = 0;
        activeParam = 0;
        idleMs = 0;
        scoreBonus = 0;
        shieldTimer = 0;
    }

    public boolean isLoadHigh() {
        // True when load exceeds target by more than 3 whole units.
        return load - target > (3 << 14);
    }

    public boolean canGrow() {
        // True when maxSize is more than 2 whole units above size.
        return maxSize - size > 2 << 7;
    }

    public void update(int elapsed) {

        bonusCharge -= elapsed;
        if (bonusCharge < 0) {
            bonusCharge = 0;
        } else if (bonusCharge > 75000) {
            bonusCharge = 75000;
        }

        // When the effect's time runs out, the effect code, parameter, score bonus and shield all
        // clear together.
        if (activeCode < 1 || effectTimer <= 0) {
            idleMs += elapsed;
        } else {
            idleMs = 0;
            effectTimer -= elapsed;

            if (effectTimer <= 0) {
                effectTimer = 0;
                activeCode = 0;
                activeParam = 0;
                scoreBonus = 0;
                shieldTimer = 0;
            }
        }
        elapsedMs += elapsed;

        // Rebuilt from nothing each update, from every recorded event's params, the active effect,
        // shield, offset and support.
        load = 0;

        for (int i = 0; i < this.eventCount; i++) {
            load += this.events[(i * 3) + 2] << 7;
        }

        load += this.activeParam << 7;
        load += shieldTimer << 7;
        load += offset;
        load += support;

        if (doubled) {
            // Doubled adds 160% of the whole size units, e.g. size 10 units adds 16 << 14.
            load += (160 * (size >> 7) / 100) << 14;
        }

        boolean sizeOver = false;

        switch (mode) {
            case 0:
                if (size > 15 * 128) {
                    sizeOver = true;
                }
                break;
            case 1:
                if (size > 45 * 128) {
                    sizeOver = true;
                }
                break;
            case 2:
                if (size > 80 * 128) {
                    sizeOver = true;
                }
                break;
            case 3:
                if (size > 200 * 128) {
                    sizeOver = true;
                }
                break;
        }

        // Dead band of 15 << 7 either side of target. Outside it, target moves toward load by
        // 51200 raw per second (3.125 units). Offset rises 1000 raw per second unless size is over
        // the mode's cap, and falls only while load is positive.
        if (load > target + (15 << 7)) {
            target += (50 * (8192 / 8)) * elapsed / 1000;
            if (!sizeOver) {
                offset += (8 * 125) * elapsed / 1000;
            }
        } else if (load <= target - (15 << 7)) {
            target -= (50 * (8192 / 8)) * elapsed / 1000;
            if (load > 0) {
                offset -= (8 * 125) * elapsed / 1000;
            }
        }

        if (sizeOver) {
            offset -= (8 * 125) * elapsed / 1000;
        }

        // Target has 14 fraction bits and size 7, so the ratio keeps 7. Starting values give 3 <<
        // 14 / 384 = 128, which sits between the shrink limit 112 and the growth limit 160.
        int avg = target;

        if (size != 0) {
            avg /= size;
        } else {
            avg = 0;
        }

        // All ten slots are averaged, including zeros left by reset, so the average needs ten
        // updates to fill.
        ring[ringIndex] = avg;

        int sum = 0;
        for (int i = 0; i < ring.length; i++) {
            sum += ring[i];
        }

        int avgRing = sum / ring.length;

        ringIndex++;
        ringIndex %= ring.length;

        // A ratio within ±2 of the ring average counts as steady and lowers offset by a further
        // 1000 raw per second.
        if (avgRing - avg <= 2 && (avgRing) - avg >= -2) {
            offset -= (8 * 125) * elapsed / 1000;
        }

        if (avg > 40 * 4) {
            // Growth is 55 raw per second (about 0.43 units). Shrinking is 768 raw per second (6
            // units) for both size and maxSize, each clamped at 0.
            size += (220 / 4) * elapsed / 1000;
        } else if (avg <= 28 * 4) {
            size -= 768 * elapsed / 1000;
            maxSize -= 768 * elapsed / 1000;
            if (maxSize < 0) {
                maxSize = 0;
            }
            if (size < 0) {
                size = 0;
            }
        }

        // Size climbs toward a larger maxSize at 440 raw per second; otherwise maxSize is brought
        // to size.
        if (maxSize > size) {
            size += (220 * 2) * elapsed / 1000;
        } else {
            maxSize = size;

        }
        // 38528 is 301 << 7, so size and maxSize never exceed 301 units.
        if (size >= 38528) {
            size = 38528;
            maxSize = size;

        }

        // The base drain is 163840 raw per second (10 units). While extraBudget is positive, it
        // burns 84480 raw per second and that amount is also added to the drain.
        int drain = 160 * (8192 / 8) * elapsed / 1000;
        if (extraBudget > 0) {
            extraBudget -= 84480 * elapsed / 1000;
            if (extraBudget < 0) {
                extraBudget = 0;
            }
            drain += 84480 * elapsed / 1000;
        }

        int value = 153;
        if (doubled) {
            value = -48;
        }

        // Evaluated left to right in integer steps. For example, size 384 gives 153*384/200/5 = 58
        // per ms, about 3.5 units per second. Doubled makes this term negative.
        balance += value * size / 200 / 5 * elapsed;
        balance -= drain;
        // Whole-unit values weighted by milliseconds; the average getters divide by sampleCount.
        loadSum += getTarget() * elapsed;
        volumeSum += getSize() * elapsed;
        sampleCount += elapsed;
    }

    public void setSupport(int params) {
        // Params are stored with 7 fraction bits and added to load on each update.
        support = params << 7;
    }

    public int getBalance() {
        return balance >> 14;
    }

    public int getTarget() {
        return target >> 14;
    }

    public int getSize() {
        return size >> 7;
    }

    public int getExtraBudget() {
        return extraBudget >> 14;
    }

    /**
     * For effect codes 51–69, true only when that code is the active one; otherwise true when the
     * table holds the code with a count of at least amount.
     */
    public boolean matchesCode(byte code, byte amount) {
        if (code >= 20 * 2 + 11 && code <= 20 * 3 + 9) {
            return code == activeCode;
        }
        for (int i = 0; i < eventCount * 3; i += 3) {
            if (events[i] == code && events[i + 1] >= amount) {
                return true;
            }
        }
        return false;
    }

    public void startEffect(int code, int params) {
        effectTimer = 30000;
        activeCode = code;
        activeParam = params;
    }

    /**
     * Amount is deducted from balance before the code is checked, even for codes that are then
     * ignored.
     */
    public void handleEvent(byte code, byte id, int amount, int params) {
        balance -= amount << 14;
        elapsedMs = 0;

        if (code >= 20 * 2 + 11 && code <= 20 * 3 + 9) {
            effectTimer = 30000;
            activeCode = code;
            activeParam = params;

            // Codes 51–53 replace the parameter with DiscoCanvas.randomInRange of half to all of
            // it.
            if (code >= 20 * 2 + 11 && code < 20 * 2 + 14) {
                activeParam = DiscoCanvas.randomInRange(activeParam / 2, activeParam);

            }
            return;
        }
        if (code >= 71 && code <= 99) {

            bonusActive = true;
            // Codes 71–73 raise maxSize by less as bonusCharge rises. Code 71 adds 40 units at
            // charge 0, down to 4 once the charge reaches 33300. Code 73 scales with current size
            // and is capped at 20. Codes 75–99 only set bonusActive.
            if (code == 71) {
                int val = 37000 - bonusCharge;
                if (val < 3700) {
                    val = 3700;
                }

                val = val * 40 / 37000;
                maxSize += val << 7;
                bonusCharge += 11000;
            } else if (code == 72) {
                int val = 37000 - bonusCharge;
                if (val < 3700) {
                    val = 3700;
                }

                val = val * 80 / 37000;
                maxSize += val << 7;
                bonusCharge += 15000;
            } else if (code == 73) {
                int val = 37000 - bonusCharge;
                if (val < 740) {
                    val = 740;
                }
                val = val * (40 * (size >> 7) / 100) / 37000;
                if (val > 20) {
                    val = 20;
                }
                maxSize += val << 7;
                bonusCharge += 8000;
            } else if (code == 74) {
                effectTimer = 30000;
                // Picks an effect code 51 plus randomInRange(3, 6) and adds a random score bonus
                // and shield time.
                activeCode = (20 * 2 + 11) + DiscoCanvas.randomInRange(3, 6);
                activeParam = 1;
                scoreBonus = DiscoCanvas.randomInRange(0, 3);
                shieldTimer = DiscoCanvas.randomInRange(8000, 16000);
            }
            return;
        }
        // Only codes 1–29 and 31–49 reach the events table; everything else returns here.
        if (!(code >= 1 && code <= 20 * 1 + 9) && !(code >= 20 * 1 + 11 && code <= 20 * 2 + 9)) {
            return;
        }
        System.out.println("b1");
        boolean exists = false;
        // An entry with the same code is overwritten in place, so each code appears at most once.
        for (int i = 0; i < eventCount * 3; i += 3) {
            if (events[i] == code) {
                events[i + 1] = id;
                events[i + 2] = params;

                exists = true;
                break;
            }
        }
        System.out.println("b2");
        if (!exists) {
            events[eventCount * 3] = code;
            events[(eventCount * 3) + 1] = id;
            events[(eventCount * 3) + 2] = params;

            eventCount++;
        }
        System.out.println("b3");
    }

    public int getEventCount() {
        return eventCount;
    }

    /**
     * Spends one count from entry i, which must be below eventCount. At zero, the later triples
     * shift down one slot, so indices above i then point one entry earlier.
     */
    public int consumeEvent(int i) {
        int code = events[i * 3];
        events[(i * 3) + 1]--;
        if (events[(i * 3) + 1] <= 0) {

            for (int q = (i * 3), y = i; y < eventCount - 1; y++, q += 3) {
                for (int p = 0; p < 3; p++) {
                    events[q + p] = events[q + p + 3];
                }
            }
            eventCount--;
        }
        return code;
    }

    /**
     * Returns the stored count for the code, or -1 when it isn't in the table.
     */
    public int findValue(int code) {
        for (int i = 0, q = 0; i < eventCount; i++, q += 3) {
            if (events[q] == code) {
                return events[q + 1];
            }
        }
        return -1;
    }

    /**
     * Whole seconds of accumulated time, including the 1 ms that reset seeds.
     */
    public int getElapsedTime() {
        return (int) (sampleCount / 1000);
    }

    public int getAverageLoadSum() {
        return (int) (loadSum / sampleCount);
    }

    public int getAverageVolume() {
        return (int) (volumeSum / sampleCount);
    }
}
