/*
 * Runs one training session: a Vector of Activity entries for the day, the entry chosen from it, a
 * clock driven by a timer, and profile values loaded into UserSettings. The usual path is
 * addEntries or restoreSession to fill the entries, then selectEntry to set up phase lengths, then
 * start. For timed entries, start creates a Ticker whose id 50000 reaches onTimer and then tick.
 * tick recomputes the remaining time from the wall clock, adds energy, switches interval work and
 * rest phases, and calls stop at the end. pauseTimer and resumeTimer reset the clock baseline. The
 * apply* methods turn a measured value into a multiplier band and record it on the current
 * activity, and setIntensity passes results on to TrainingPlan and Journal. Timer callbacks and UI
 * calls share these fields, so most mutators synchronize on the instance.
 */
package com.nokia.mid.appl.fit2.dao;

import com.nokia.mid.appl.fit2.EventQueue;
import com.nokia.mid.appl.fit2.FitnessSync;
import com.nokia.mid.appl.fit2.PlanTable;
import com.nokia.mid.appl.fit2.ResourceStore;
import com.nokia.mid.appl.fit2.util.AlertFactory;
import com.nokia.mid.appl.fit2.util.ProgressView;
import com.nokia.mid.appl.fit2.util.SplashCanvas;
import com.nokia.mid.appl.fit2.util.Ticker;

import java.util.Calendar;
import java.util.Vector;

public class WorkoutSession {
    public static boolean irdaPause = false;

    /**
     * Session state code: start and resumeTimer set 1, pauseTimer sets 2, stop, cancelCurrent and
     * a finished advanceStep set 3, and refreshFlags chooses 4 or 0. Only state 1 lets tick
     * advance time.
     */
    private int state;
    private EventQueue owner;
    private Ticker timer;
    private Vector entries = null;
    private Activity currentActivity = null;
    /**
     * One-based index into values for mode 3 activities, so slot stepIndex - 1 is the current set.
     */
    private int stepIndex;
    /**
     * Per-set values loaded from TrainingPlan.getLevels in selectEntry. recordValue overwrites
     * them, and advanceStep writes them back once the last set is done.
     */
    private float[] values;
    /**
     * One-based round counter for mode 1 interval activities. tick raises it only when a rest
     * phase ends.
     */
    private int round;
    /**
     * True during a rest phase. The target methods then use fixed 50 and 64 percent, and
     * getStepCount returns 0.
     */
    private boolean resting;
    /**
     * Length of the current phase in ms. In interval activities it switches between duration and
     * pause minutes times 60000.
     */
    private long totalMs;
    private long remainingMs;
    /**
     * Clock baseline: tick computes remaining as phaseDurationMs minus the time since
     * phaseStartMs, and resumeTimer moves both values.
     */
    private long phaseStartMs;
    private long phaseDurationMs;
    private long elapsedMs;
    /**
     * Energy summed by tick, once per timer event while running, and reset to 0 by selectEntry.
     */
    private int accumulated = 0;
    /**
     * Band 1, 2, 4 or 6 set by the last apply* call. setIntensity sends an alert update only when
     * it is at least 4.
     */
    private int multiplier;
    /**
     * True when entries came from restoreSession and false after addEntries. It decides whether
     * setIntensity updates the TrainingPlan.
     */
    private boolean modified;
    private int averageLevel;
    /**
     * Factor from lookupFactor, set only by resetSession. Until then it is 0, and applyCadence
     * divides by minutesFor(0) and throws ArithmeticException.
     */
    private int energyFactor;
    private ProgressView view;
    private SplashCanvas callback;
    private UserSettings settings;
    private FitnessSync tracker;
    private boolean callbacksEnabled = true;
    private boolean active = false;
    private boolean finished = false;

    /**
     * Read only through weightAt, which rejects indexes outside the array.
     */
    private static final float[] weightTable = new float[] {
            100320.0F, 179740.0F, 238260.0F, 388740.0F, 418000.0F,
            1099340.0F, 1254000.0F, 2190320.0F, 4598000.0F
    };

    /**
     * A null queue is rejected before anything is built. refreshState runs at once, so active
     * reflects the stored settings as soon as the object exists.
     */
    public WorkoutSession(EventQueue eventQueue) {
        if (eventQueue == null) {
            throw new IllegalArgumentException();
        } else {
            this.owner = eventQueue;
            this.settings = new UserSettings();
            this.refreshState();
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Reloads the settings and maps their state: -1 resets them and clears active, 0 clears
     * active, and 1 sets it. Any other value leaves active as it was.
     */
    public synchronized void refreshState() {
        this.settings.load();
        switch(this.settings.getState()) {
            case -1:
                this.settings.onReset();
                this.active = false;
                break;
            case 0:
                this.active = false;
                break;
            case 1:
                this.active = true;
        }

    }

    /**
     * Waits two seconds and then stops the plan's work. isCreated is checked first, so getInstance
     * is only called when an instance already exists. If the sleep is interrupted the exception
     * propagates and finished stays false.
     */
    public void finishAfterDelay() throws InterruptedException {
        Thread.sleep(2000L);
        if(TrainingPlan.isCreated()) {
            TrainingPlan.getInstance(this).stopAndWait();
        }

        this.finished = true;
    }

    public int getProgress() {
        // Per-mille progress of the current phase. For example, totalMs 600000 with 150000 left
        // gives 450000 * 1000 / 600000 = 750. A totalMs of 0 throws ArithmeticException.
        return (int)((this.totalMs - this.remainingMs) * 1000L / this.totalMs);
    }

    /**
     * Returns 0 with no current activity. Mode 1 gives 2 + round*duration + (round-1)*pause/2, so
     * round 2, duration 5 and pause 3 give 2 + 10 + 1 = 13. Other modes give 2 plus whole elapsed
     * minutes.
     */
    public int estimateTotal() {
        int total = 0;
        if(this.currentActivity == null) {
            return 0;
        } else {
            int minutes = total + 2;
            if(this.currentActivity.getMode() == 1) {
                return minutes + (this.round * this.currentActivity.getDuration() + (this.round - 1) * this.currentActivity.getPause() / 2);
            } else {
                int elapsedMinutes = (int)(this.elapsedMs / 60L / 1000L);
                return minutes + elapsedMinutes;
            }
        }
    }

    /**
     * Modes 1 and 2 always get {5, 16}. Otherwise result[0] comes from the table row whose first
     * column equals trainingType, and result[1] is 24 when a step key matches. If no key matches
     * the result stays {0, 0}.
     */
    public int[] getCardioTargets(int mode, int trainingType, int steps) {
        int[] result = new int[2];
        if(mode != 1 && mode != 2) {
            int tableLevel;
            // Endurance of 1700 or more picks level 2 and 1400 or more picks level 1. The same
            // thresholds appear in getCircuitTargets, getRange and lookupFactor.
            if(this.settings.endurance >= 1700) {
                tableLevel = 2;
            } else if(this.settings.endurance >= 1400) {
                tableLevel = 1;
            } else {
                tableLevel = 0;
            }

            int row = -1;
            int[][] table = {
                    {1, 0, 5, 5, 5, 2, 10, 5, 5, 3, 20, 15, 10},
                    {0, 0, 5, 5, 5, 1, 20, 15, 10},
                    {2, 0, 5, 5, 5, 4, 10, 5, 5},
                    {5, 0, 5, 5, 5, 8, 10, 5, 5},
                    {3, 0, 5, 5, 5, 5, 10, 5, 5}
            };

            // The scan does not break, so a later row with the same type would win. With no
            // matching type, row stays -1 and table[row] throws ArrayIndexOutOfBoundsException.
            for(int i = 0; i < table.length; ++i) {
                if(table[i][0] == trainingType) {
                    row = i;
                }
            }

            // After the type column, each group of four is a step key followed by values for
            // levels 0 to 2. For example, type 1, steps 2 and endurance 1500 match column 5 and
            // read table[0][7], which is 5.
            for(int col = 1; col < table[row].length; col += 4) {
                if(table[row][col] == steps) {
                    result[0] = table[row][col + 1 + tableLevel];
                    result[1] = 24;
                    break;
                }
            }

            return result;
        } else {
            result[0] = 5;
            result[1] = 16;
            return result;
        }
    }

    /**
     * Each row starts with a type, then groups of seven: a step key and three (first, second)
     * pairs, one per endurance level. If the type is unknown the lookup throws, and if the step is
     * unknown the result is {0, 0}.
     */
    public int[] getCircuitTargets(int trainingType, int steps) {
        int tableLevel;
        if(this.settings.endurance >= 1700) {
            tableLevel = 2;
        } else if(this.settings.endurance >= 1400) {
            tableLevel = 1;
        } else {
            tableLevel = 0;
        }

        int row = -1;
        int[][] table = {
                {1, 0, 2, 5, 2, 7, 2, 7, 2, 2, 5, 2, 7, 2, 7, 3, 3, 5, 3, 7, 3, 7},
                {0, 0, 2, 5, 2, 7, 2, 7, 1, 3, 5, 3, 7, 3, 7},
                {2, 0, 2, 5, 2, 7, 2, 7, 4, 2, 5, 2, 7, 2, 7},
                {5, 0, 2, 5, 2, 7, 2, 7, 8, 2, 5, 2, 7, 2, 7},
                {3, 0, 2, 5, 2, 7, 2, 7, 5, 2, 5, 2, 7, 2, 7}
        };

        for(int i = 0; i < table.length; ++i) {
            if(table[i][0] == trainingType) {
                row = i;
            }
        }

        int[] result = new int[2];

        // Example: type 0 and steps 1 match column 8. Level 2 reads offset 12, giving
        // {table[1][13], table[1][14]} = {3, 7}, and level 0 gives {3, 5}.
        for(int col = 1; col < table[row].length; col += 7) {
            if(table[row][col] == steps) {
                int offset = col + tableLevel * 2;
                result[0] = table[row][offset + 1];
                result[1] = table[row][offset + 2];
                break;
            }
        }

        return result;
    }

    /**
     * Type 7 widens the upper bound from 3 to 4 to 6 as strength rises. Type 6 gets {2, 4} only
     * with strength 2 or more, and everything else stays {0, 0}.
     */
    public int[] getStrengthRange(int trainingType) {
        int[] result = new int[]{0, 0};
        int strength = this.settings.strength;
        if(trainingType == 7) {
            if(strength >= 2) {
                result = new int[]{2, 6};
            } else if(strength >= 1) {
                result = new int[]{2, 4};
            } else {
                result = new int[]{2, 3};
            }
        } else if(trainingType == 6 && this.settings.strength >= 2) {
            result = new int[]{2, 4};
        }

        return result;
    }

    public String getName() {
        return this.settings.phoneNumber.trim();
    }

    /**
     * Pads with spaces up to the length of the literal. Longer names are stored unchanged, not
     * cut, and getName trims the padding off again.
     */
    public void setName(String newName) {
        StringBuffer buffer = new StringBuffer(newName);

        while(buffer.length() < "                        ".length()) {
            buffer.append(' ');
        }

        this.settings.phoneNumber = buffer.toString();
    }

    public int[] getRange() {
        int[] result;
        if(this.settings.endurance < 1400) {
            result = new int[]{2, 4};
        } else if(this.settings.endurance < 1700) {
            result = new int[]{2, 5};
        } else {
            result = new int[]{2, 6};
        }

        return result;
    }

    /**
     * Replaces entries with a new empty Vector before computing the factor. If lookupFactor
     * rejects the weight or endurance, the list is already empty when the exception leaves.
     */
    public synchronized void resetSession() throws IllegalArgumentException {
        this.entries = new Vector();
        this.currentActivity = null;
        this.energyFactor = lookupFactor(this.settings.female, this.settings.weight, this.settings.endurance);
    }

    /**
     * Final check after filling entries: a null or empty list throws IllegalStateException, and
     * anything else returns quietly.
     */
    public synchronized void sealSession() {
        if(this.entries != null && this.entries.size() != 0) {
            return;
        }

        throw new IllegalStateException("Cannot seal empty session");
    }

    public void setModified(boolean isModified) {
        this.modified = isModified;
    }

    /**
     * Keeps elapsedMs equal to totalMs minus remaining, which estimateTotal reads for non-interval
     * modes.
     */
    public void setRemaining(long remainingMillis) {
        this.remainingMs = remainingMillis;
        this.elapsedMs = this.totalMs - this.remainingMs;
    }

    /**
     * Builds one Activity per element of levelGroups. Intensity 0 starts level at 1, intensity 1
     * starts it at 2, and any other value starts it at 0. levelFor is computed before resetSession
     * empties the list, and sealSession at the end throws when levelGroups is empty.
     */
    public void addEntries(int type, int[] levelGroups, int intensity) {
        int level = 0;
        int numLevels = levelGroups.length;
        int tableLevel = PlanTable.levelFor(levelGroups.length, type);
        this.resetSession();
        this.modified = false;
        switch(intensity) {
            case 0:
                level = 1;
                break;
            case 1:
                level = 2;
        }

        for(int k = 0; k < numLevels; ++k) {
            // The decrement carries over, so two groups equal to 4 lower every later entry's level
            // by two.
            if(levelGroups[k] == 4) {
                --level;
            }

            int[] plan;
            // Type 90 with exactly one group uses the single-session plan. All other cases look up
            // by level and the table level from PlanTable.
            if(type == 90 && levelGroups.length == 1) {
                plan = PlanTable.singleSessionPlan(level);
            } else {
                plan = PlanTable.sessionPlan(level, tableLevel);
            }

            int duration;
            // The duration is plan[2] * (level/2 + 1), multiplied by plan[1] intervals when that
            // is non-zero. Level 2 with plan[2] 10 and plan[1] 3 gives 10 * 2 * 3 = 60.
            if(plan[1] == 0) {
                duration = level / 2;
                duration = plan[2] * (duration + 1);
            } else {
                duration = level / 2;
                duration = plan[2] * (duration + 1) * plan[1];
            }

            Activity entry = new Activity(plan[0], levelGroups[k], duration, plan[2], level);
            entry.setIntervals(plan[1]);
            entry.setPause(plan[3]);
            this.entries.addElement(entry);
        }

        this.sealSession();
    }

    /**
     * Empties the existing Vector rather than dropping it, so anyone holding it from getEntries
     * sees it cleared.
     */
    public synchronized void clear() {
        if(this.entries != null) {
            this.entries.removeAllElements();
        }

        this.currentActivity = null;
        this.state = 0;
    }

    /**
     * Needs a current activity from selectEntry. The Ticker id 50000 matches the case in onTimer.
     * Its 1000 ms period matches the 1000 ms of energy that tick adds per event.
     */
    public synchronized void start() {
        this.state = 1;
        this.currentActivity.setGroup(1);
        if(this.currentActivity.isTimed()) {
            this.timer = new Ticker(this.owner, 1000L, 50000, true);
            this.timer.resume();
            this.phaseStartMs = System.currentTimeMillis();
            this.phaseDurationMs = this.totalMs;
        }

        this.notifyListeners();
    }

    /**
     * Elapsed time is saved before remainingMs is zeroed, so estimateTotal still sees the time
     * spent.
     */
    public synchronized void stop() {
        Activity a = this.currentActivity;
        if(a.isTimed()) {
            this.timer.stop();
            this.elapsedMs = this.totalMs - this.remainingMs;
            this.remainingMs = 0L;
            AlertFactory.vibrate(70);
            AlertFactory.setLights(true);
        }

        a.setGroup(3);
        this.state = 3;
    }

    /**
     * An entry still in group 0 is simply deselected. A started one gets its timer stopped unless
     * it is mode 3, keeps its elapsed time, and is marked group 2.
     */
    public synchronized void cancelCurrent() {
        this.state = 3;
        if(this.currentActivity.getGroup() == 0) {
            this.currentActivity = null;
        } else {
            Activity a = this.currentActivity;
            if(a.getMode() != 3) {
                this.timer.stop();
                this.elapsedMs = this.totalMs - this.remainingMs;
                this.remainingMs = 0L;
            }

            a.setGroup(2);
        }

    }

    /**
     * state becomes 2 even with no timer, but listeners are only notified when a timer exists.
     */
    public synchronized void pauseTimer() {
        if(this.timer != null) {
            this.timer.pause();
            this.state = 2;
            this.notifyListeners();
        }

        this.state = 2;
    }

    /**
     * Rebasing to the remaining time stops paused time from counting. A phase paused with 120000
     * ms left resumes as a fresh 120000 ms phase starting now.
     */
    public synchronized void resumeTimer() throws IllegalStateException {
        if(this.timer != null) {
            this.timer.resume();
            this.phaseStartMs = System.currentTimeMillis();
            this.phaseDurationMs = this.remainingMs;
        }

        this.state = 1;
        this.notifyListeners();
    }

    public void setEntries(Vector newEntries) {
        this.entries = newEntries;
    }

    /**
     * currentActivity is assigned before the group check, so it still points at the entry when
     * IllegalArgumentException is thrown for a non-zero group.
     */
    public synchronized void selectEntry(int index) {
        Activity entry = (Activity)this.entries.elementAt(index);
        this.currentActivity = entry;
        if(entry.getGroup() != 0) {
            throw new IllegalArgumentException();
        } else {
            if(entry.getMode() == 1) {
                this.round = 1;
                this.resting = false;
            }

            if(entry.getMode() == 3) {
                this.stepIndex = 1;
                this.values = TrainingPlan.getInstance(this).getLevels(this.currentActivity.getType());
            }

            // The mean of both levels feeds computeEnergy in every tick. For example, levels 60
            // and 80 give 70.
            this.averageLevel = (entry.getLevelSecondary() + entry.getLevelPrimary()) / 2;
            // Duration in minutes becomes milliseconds: 5 minutes gives 300000.
            this.totalMs = (long)(this.currentActivity.getDuration() * 60 * 1000);
            this.remainingMs = this.totalMs;
            this.accumulated = 0;
        }
    }

    public synchronized void report() {
        TrainingPlan.getInstance(this).start(this.owner);
    }

    /**
     * Kind 1 with type 6 needs strength 2 or more, which matches getAvailableTypes offering 6 only
     * at strength 2. Everything else goes straight to TrainingPlan.configure.
     */
    public synchronized void submitRecord(int kind, int trainingType, int[] days, int dayValue, int length, int[] levels, int extra) {
        if(this.settings.strength < 2 && kind == 1 && trainingType == 6) {
            throw new IllegalArgumentException("TC-FIT-1");
        } else {
            TrainingPlan.getInstance(this).configure(length, levels, kind, trainingType, this.settings.endurance, extra, days, dayValue, this.settings.strength);
        }
    }

    public int[] getAvailableTypes() {
        int[] types;
        if(this.settings.strength == 2) {
            types = new int[]{6, 7};
        } else {
            types = new int[]{7};
        }

        return types;
    }

    public int[] getGroupsForLevel(int levelIndex) {
        // result[0] holds how many of the following entries are returned
        int[] result = new int[4];
        // result[1] is always 0, so every non-empty answer starts with 0. Level 1 gives {0, 2, 3},
        // and an unlisted level has count 0 and gives an empty array.
        result[1] = 0;
        switch(levelIndex) {
            case 0:
                result[0] = 2;
                result[2] = 1;
                break;
            case 1:
                result[0] = 3;
                result[2] = 2;
                result[3] = 3;
                break;
            case 2:
                result[0] = 2;
                result[2] = 4;
                break;
            case 3:
                result[0] = 2;
                result[2] = 5;
                break;
            case 5:
                result[0] = 2;
                result[2] = 8;
                break;
            default:
                break;
        }

        int[] subArray = new int[result[0]];
        System.arraycopy(result, 1, subArray, 0, subArray.length);
        return subArray;
    }

    /**
     * Throwables from tick are caught and printed so they do not escape to the Ticker's caller.
     * Other ids are ignored.
     */
    public void onTimer(int timerId, Object data) {
        try {
            switch(timerId) {
                case 50000:
                    this.tick();
                    break;
                default:
            }
        } catch (Throwable t) {
            System.err.println(t);
        }

    }

    /**
     * The callback is kept only while callbacksEnabled is true. The view is always replaced.
     */
    public synchronized void setListeners(ProgressView pv, SplashCanvas cb) {
        this.view = pv;
        if(this.callbacksEnabled) {
            this.callback = cb;
        } else {
            this.callback = null;
        }

    }

    public synchronized void clearListeners() {
        this.view = null;
        this.callback = null;
    }

    public synchronized Activity getCurrentStep() {
        return this.currentActivity;
    }

    /**
     * Uses the heart-rate-reserve formula: reserve * percent / 100 + rest. With max 190, rest 60
     * and level 60, 130 * 60 / 100 + 60 = 138. At rest, 50 percent gives 125.
     */
    public synchronized int getLowTarget() {
        int target = 0;
        int primaryLevel = this.resting?50:this.currentActivity.getLevelPrimary();
        target = heartRateReserve(this.settings.maxHeartRate, this.settings.restHeartRate) * primaryLevel / 100 + this.settings.restHeartRate;
        return target;
    }

    /**
     * Same formula with the secondary level, or 64 percent during rest. With max 190 and rest 60
     * at rest, 130 * 64 / 100 + 60 = 143.
     */
    public synchronized int getHighTarget() {
        int secondaryLevel = this.resting?64:this.currentActivity.getLevelSecondary();
        return heartRateReserve(this.settings.maxHeartRate, this.settings.restHeartRate) * secondaryLevel / 100 + this.settings.restHeartRate;
    }

    /**
     * Does nothing without a current activity. Points are always added and the sample always goes
     * to Journal. The plan is marked and updated only for sessions restored by restoreSession.
     */
    public synchronized void setIntensity(int intensity) {
        if(this.currentActivity == null) {
            return;
        }

        this.settings.addPoints(intensity);
        this.currentActivity.setAchievedPoints(intensity);
        if(this.modified) {
            TrainingPlan plan = TrainingPlan.getInstance(this);
            plan.markDone(this.currentActivity);
            plan.update();
            if(this.currentActivity.getMode() != 3 && this.multiplier >= 4) {
                plan.updateAlert(this.currentActivity);
            }
        }

        Journal.getInstance().recordSample(this.currentActivity);
    }

    /**
     * The percentage uses integer arithmetic. With rest 60, max 190 and current 160, (100 * 100) /
     * 130 = 76, which is band 4, so baseRate 10 returns 40.
     */
    public synchronized int applyHeartRate(int currentRate, int baseRate) {
        int result = 0;
        float percent = percentOfRange(currentRate, this.settings.restHeartRate, this.settings.maxHeartRate);
        if(percent >= 85.0F) {
            this.multiplier = 6;
        } else if(percent >= 75.0F) {
            this.multiplier = 4;
        } else if(percent >= 65.0F) {
            this.multiplier = 2;
        } else {
            this.multiplier = 1;
        }

        result = baseRate * this.multiplier;
        this.currentActivity.setHeartRateAssessment(currentRate);
        return result;
    }

    public synchronized int applyCadence(int cadence, int baseRate) {
        // The target comes from the energy factor. Factor 3000 gives minutesFor 250, so cadence
        // 200 is 80 percent, which is band 4.
        float percent = (float)(cadence * 100 / minutesFor(this.energyFactor));
        if(percent >= 85.0F) {
            this.multiplier = 6;
        } else if(percent >= 75.0F) {
            this.multiplier = 4;
        } else if(percent >= 65.0F) {
            this.multiplier = 2;
        } else {
            this.multiplier = 1;
        }

        int result = baseRate * this.multiplier;
        this.currentActivity.setWorkloadAssessment(cadence);
        return result;
    }

    /**
     * minutes / baseRate is integer division done before the float conversion, and baseRate 0
     * throws. The value is turned into kilojoules, divided by 21 and scaled like minutesFor, then
     * banded through applyCadence. That call also records a workload assessment and sets
     * multiplier.
     */
    public synchronized int applyDuration(int minutes, int baseRate) {
        float ratio = (float)(minutes / baseRate);
        int value = toKilojoules(ratio);
        value = stepsToEnergy(value);
        value = value * 1000 * 20 / 4 / 60;
        value = this.applyCadence(value, baseRate);
        this.currentActivity.setKcalAssessment(minutes);
        return value;
    }

    /**
     * Any exception from validation is printed and leaves the session inactive instead of reaching
     * the caller.
     */
    public synchronized void applySettings(String name, int weight, int height, int maxHeartRate, int restHeartRate, boolean female, int birthDate, int endurance, int strength, int measurementUnit) {
        try {
            this.settings.setSettings(name, weight, height, maxHeartRate, restHeartRate, female, birthDate, endurance, strength, measurementUnit);
            this.active = true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Settings are not valid: ").append(e).toString());
            this.active = false;
        }
    }

    public void setMode(int mode) {
        this.settings.addPoints(mode);
    }

    /**
     * The view redraws before the callback advances. Either may be null and is then skipped.
     */
    public synchronized void notifyListeners() {
        if(this.view != null) {
            this.view.drawFrame();
            this.view.repaint();
        }

        if(this.callback != null) {
            this.callback.advance();
        }

    }

    /**
     * Levels 0 to 3 map to 1, 2, 4 and 6. Any other level sets multiplier to 0, so the result is
     * 0.
     */
    public int applyIntensity(int level, int baseRate) {
        switch(level) {
            case 0:
                this.multiplier = 1;
                break;
            case 1:
                this.multiplier = 2;
                break;
            case 2:
                this.multiplier = 4;
                break;
            case 3:
                this.multiplier = 6;
                break;
            default:
                this.multiplier = 0;
        }

        int result = this.multiplier * baseRate;
        this.currentActivity.setEvaluationAssessment(level);
        return result;
    }

    /**
     * Integer division truncates: 418 gives 19.
     */
    public static int stepsToEnergy(int steps) {
        return steps / 21;
    }

    /**
     * The percentage is computed in int before conversion, so the fraction is lost:
     * (160-60)*100/130 gives 76.0. Equal min and max throw ArithmeticException.
     */
    public static float percentOfRange(int value, int minValue, int maxValue) {
        return (float)((value - minValue) * 100 / (maxValue - minValue));
    }

    /**
     * Group 0 is the only group selectEntry accepts. Finding one means at least one entry has not
     * been started.
     */
    private synchronized boolean hasUnstarted() {
        int[] types = this.getEntryTypes();
        boolean found = false;
        if(types == null) {
            return false;
        } else {
            for(int i = 0; i < types.length; ++i) {
                if(types[i] == 0) {
                    found = true;
                    break;
                }
            }

            return found;
        }
    }

    public synchronized int countUnstarted() {
        int count = 0;
        int[] types = this.getEntryTypes();
        if(types != null) {
            for(int i = 0; i < types.length; ++i) {
                if(types[i] == 0) {
                    ++count;
                }
            }
        }

        return count;
    }

    public synchronized void saveSession() {
        TrainingPlan.getInstance(this).halt();
    }

    public boolean isModified() {
        return this.modified;
    }

    public boolean isFemale() {
        return this.settings.female;
    }

    public int getAge() {
        return this.settings.points;
    }

    public boolean isAvailableToday() {
        return TrainingPlan.getInstance(this).hasDate(AlertFactory.toDateValue(Calendar.getInstance()));
    }

    /**
     * entries is set first because hasUnstarted reads it. resetSession then empties entries and
     * recomputes the factor, so the list is assigned again. modified is set so setIntensity
     * reports results to the plan. With nothing unstarted, entries becomes null and 0 is returned.
     */
    public int restoreSession() {
        Vector todayActivities = TrainingPlan.getInstance(this).getTodaySessions();
        if(todayActivities == null) {
            return 0;
        } else {
            this.entries = todayActivities;
            if(this.hasUnstarted()) {
                this.resetSession();
                this.entries = todayActivities;
                this.modified = true;
                this.sealSession();
                return this.entries.size();
            } else {
                this.entries = null;
                return 0;
            }
        }
    }

    public int getBirthYear() {
        return this.settings.points;
    }

    /**
     * Null clears the tracker. Otherwise a new FitnessSync is built around this session and the
     * given queue on every call.
     */
    public void setTracker(EventQueue tracker) {
        if(tracker == null) {
            this.tracker = null;
        } else {
            this.tracker = new FitnessSync(this, tracker);
        }

    }

    public Vector getEntries() {
        return this.entries;
    }

    /**
     * Returns each entry's group in list order. A null entries list throws NullPointerException.
     */
    public int[] getEntryTypes() {
        int[] result = new int[this.entries.size()];

        for(int i = 0; i < result.length; ++i) {
            result[i] = ((Activity)this.entries.elementAt(i)).getGroup();
        }

        return result;
    }

    /**
     * The value is written into the slot for the current set. values is only loaded for mode 3
     * activities in selectEntry.
     */
    public void recordValue(short value) {
        this.values[this.stepIndex - 1] = value;
    }

    public void setState(int newState) {
        this.state = newState;
    }

    /**
     * State 4 marks that entries are left to start, and 0 that none are.
     */
    public synchronized void refreshFlags() {
        if(this.hasUnstarted()) {
            this.state = 4;
        } else {
            this.state = 0;
        }

    }

    /**
     * With three sets, the calls at steps 1 and 2 advance. The call at step 3 marks the activity
     * group 3, stores values on it and in the plan, and sets state 3.
     */
    public synchronized void advanceStep() {
        Activity a = this.currentActivity;
        if(this.stepIndex < a.getSetCount()) {
            ++this.stepIndex;
        } else {
            a.setGroup(3);
            a.setAchievedWeights(this.values);
            TrainingPlan.getInstance(this).setLevels(this.currentActivity.getType(), this.values);
            this.state = 3;
        }

        this.notifyListeners();
    }

    public float getCurrentValue() {
        return this.values[this.stepIndex - 1];
    }

    public int getEndurance() {
        return this.settings.endurance;
    }

    public void setEndurance(int endurance) {
        this.settings.endurance = endurance;
        this.settings.update();
    }

    public int getFitnessLevel() {
        return this.settings.height;
    }

    public int getActivityLevel() {
        return this.settings.strength;
    }

    public int getWeight() {
        return this.settings.weight;
    }

    public int getFrequency() {
        return this.settings.measurementUnit;
    }

    public int getProfileId() {
        return this.settings.birthDate;
    }

    public String getProfileName() {
        return this.settings.userName;
    }

    public void deactivate() {
        this.settings.onReset();
        this.active = false;
    }

    /**
     * Resets the stores, the plan and the journal before the settings.
     */
    public synchronized void shutdown() {
        ResourceStore.getInstance().resetStores();
        TrainingPlan.getInstance(this).onReset();
        Journal.getInstance().onReset();
        this.deactivate();
    }

    public int getStepCount() {
        return this.resting?0:this.currentActivity.getLevel();
    }

    // Interval activities alternate between work and rest phases until all rounds are done
    private synchronized void tick() {
        // Outside state 1 nothing is recomputed, and listeners only repaint.
        if(this.state == 1) {
            Activity a = this.currentActivity;
            // Remaining time comes from the wall clock, not from counting ticks, so late timer
            // events do not make the phase drift.
            long elapsed = System.currentTimeMillis() - this.phaseStartMs;
            this.remainingMs = this.phaseDurationMs - elapsed;
            // Adds one second of energy per event. Factor 3000 and average level 70 give 2100 * 35
            // * 1000 / 100 / 1000 = 735.
            this.accumulated += computeEnergy(this.energyFactor, this.averageLevel, 1000L);
            if(this.remainingMs <= 0L) {
                if(a.getMode() == 1) {
                    // A work phase is followed by a rest phase in the same round, and a finished
                    // rest starts the next round. With 3 intervals the order is work 1, rest, work
                    // 2, rest, work 3, then stop, with no final rest.
                    if(this.round < a.getIntervals()) {
                        if(this.resting) {
                            ++this.round;
                            this.resting = false;
                            this.totalMs = (long)(a.getDuration() * 60 * 1000);
                        } else {
                            this.resting = true;
                            this.totalMs = (long)(a.getPause() * 60 * 1000);
                        }

                        AlertFactory.showAlert();
                        AlertFactory.vibrate(50);
                        this.remainingMs = this.totalMs;
                        this.phaseStartMs = System.currentTimeMillis();
                        this.phaseDurationMs = this.totalMs;
                    } else {
                        this.remainingMs = 0L;
                        this.stop();
                    }
                } else {
                    this.remainingMs = 0L;
                    this.stop();
                }
            }
        }

        this.notifyListeners();
    }

    public int getRound() {
        return this.round;
    }

    public int getStep() {
        return this.stepIndex;
    }

    public boolean getResting() {
        return this.resting;
    }

    /**
     * Weight must be above 150000 and at most 3000000, and endurance between 1000 and 2500, or
     * IllegalArgumentException is thrown. Index 0 is female. A male at weight 750000 with
     * endurance 1500 reads [1][1][2] = 3300.
     */
    public static int lookupFactor(boolean female, int weight, int endurance) {
        if(weight > 150000 && weight <= 3000000) {
            if(endurance <= 2500 && endurance >= 1000) {
                int genderIndex = female?0:1;
                int weightIndex = 0;
                int enduranceIndex = 0;
                int[][][] factorTable = new int[][][]{{{4500, 4000, 3500, 3000}, {3500, 3100, 2800, 2500}, {3100, 2800, 2500, 2000}}, {{5000, 4500, 4000, 3500}, {4000, 3600, 3300, 3000}, {3600, 3300, 3000, 2500}}};
                if(weight > 999999) {
                    weightIndex = 0;
                } else if(weight > 799999) {
                    weightIndex = 1;
                } else if(weight > 599999) {
                    weightIndex = 2;
                } else {
                    weightIndex = 3;
                }

                if(endurance >= 1700) {
                    enduranceIndex = 0;
                } else if(endurance >= 1400) {
                    enduranceIndex = 1;
                } else {
                    enduranceIndex = 2;
                }

                return factorTable[genderIndex][enduranceIndex][weightIndex];
            } else {
                throw new IllegalArgumentException("Invalid endurance level");
            }
        } else {
            throw new IllegalArgumentException("Invalid weight");
        }
    }

    /**
     * Rest above max, max above 250 and rest below 25 are rejected in that order. Equal rates
     * return 0.
     */
    public static int heartRateReserve(int maxHeartRate, int restHeartRate) {
        if(restHeartRate > maxHeartRate) {
            throw new IllegalArgumentException("Rest larger than max!");
        } else if(maxHeartRate > 250) {
            throw new IllegalArgumentException("maxHeartRate illegal!");
        } else if(restHeartRate < 25) {
            throw new IllegalArgumentException("restHeartRate illegal!");
        } else {
            return maxHeartRate - restHeartRate;
        }
    }

    /**
     * Level scales the factor as a percentage, times 35, prorated over the duration. 3000 at level
     * 70 over 1000 ms gives 735.
     */
    public static int computeEnergy(int factor, int level, long durationMs) {
        int scaledFactor = factor * level / 100;
        int rate = scaledFactor * 35;
        return (int)((long)rate * durationMs / 100L / 1000L);
    }

    /**
     * Multiplies by 4.18 and truncates: 100 gives 418.
     */
    public static int toKilojoules(float kcal) {
        return (new Double(4180.0F * kcal / 1000.0)).intValue();
    }

    public static float weightAt(int levelIndex) {
        if(levelIndex >= 0 && levelIndex < weightTable.length) {
            return weightTable[levelIndex];
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * out needs at least two slots. out[0] is always 1, and out[1] is set only for 30, 45, 60 or
     * 90 minutes, or kept as the caller passed it otherwise. Value 2 with 45 minutes returns true.
     */
    public static boolean isInRange(int value, int plannedMinutes, int[] out) {
        out[0] = 1;
        switch(plannedMinutes) {
            case 30:
                out[1] = 1;
                break;
            case 45:
                out[1] = 2;
                break;
            case 60:
                out[1] = 3;
                break;
            case 90:
                out[1] = 3;
                break;
            default:
                break;
        }

        return value >= out[0] && value <= out[1];
    }

    /**
     * Integer steps, each truncating: 3000 * 20 / 4 / 60 = 250.
     */
    public static int minutesFor(int factor) {
        factor *= 20;
        factor /= 4;
        return factor /= 60;
    }

    public int getRestHeartRate() {
        return this.settings.restHeartRate;
    }

    public int getMaxHeartRate() {
        return this.settings.maxHeartRate;
    }

    public long getRemainingMs() {
        return this.remainingMs;
    }

    public int getAccumulated() {
        return this.accumulated;
    }

    public int getStoredCount() {
        return TrainingPlan.getInstance(this).getProgress();
    }

    public String getStoredName() {
        return TrainingPlan.getInstance(this).getDescription();
    }

    public int getState() {
        return this.state;
    }

    public FitnessSync getTracker() {
        return this.tracker;
    }

    public void persistSettings() {
        this.settings.update();
    }

    public void restoreDefaults() {
        this.settings.resetPoints();
    }

    public void disableAlarms() {
        ResourceStore.getInstance().recycleStore(3, 1);
        ResourceStore.getInstance().recycleStore(5, 0);
        Journal.getInstance().onReset();
    }

    /**
     * Unlike finishAfterDelay, this catches InterruptedException and prints it, so callers never
     * see it.
     */
    public void awaitSave() {
        try {
            TrainingPlan.getInstance(this).stopAndWait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
