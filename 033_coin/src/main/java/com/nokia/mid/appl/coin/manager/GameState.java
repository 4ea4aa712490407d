/*
 * Keeps the coin application's settings, per-coin counts and recent rounds in one shared instance
 * reached through getInstance, with every public reader and writer synchronized on it. init must
 * run first: it creates the four per-coin counters, opens or creates the record store and loads
 * record 1 if there is one. Each setter and counter changes memory and then calls save, which
 * serialises the whole state into one byte array and replaces record 1; read restores it in
 * exactly the same order. Store errors in init and save are logged through Logger and never thrown
 * to callers.
 */
package com.nokia.mid.appl.coin.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.appl.coin.misc.CoinSide;
import com.nokia.mid.appl.coin.misc.CoinState;
import com.nokia.mid.appl.coin.misc.CoinType;
import com.nokia.mid.appl.coin.misc.GameStats;
import com.nokia.mid.appl.coin.misc.MusicTrack;
import com.nokia.mid.appl.coin.util.AppUtils;
import com.nokia.mid.appl.coin.util.Logger;

/**
 * The application's data: the chosen coin, the animation music, the volume, music (option one)
 * and sound (option two), the front and back counts of each coin and the last ten rounds. Every
 * change is written at once to record 1 of the record store "CoinFlipping".
 */
public class GameState {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final GameState INSTANCE = new GameState();
    private static final String RECORD_STORE_NAME = "CoinFlipping";
    /**
     * Cap on the rounds kept in rounds.
     */
    private static final int HISTORY_SIZE = 10;

    /**
     * Null until init opens the store, and stays null if opening fails; save then writes nothing,
     * so changes live only in memory.
     */
    private RecordStore recordStore;
    /**
     * Defaults that stand while no record has been stored.
     */
    private CoinType coinType = CoinType.ONE;
    private MusicTrack musicTrack = MusicTrack.ANIMATION_1;
    private int volume = 5;
    private boolean optionOne = true;
    private boolean optionTwo = true;
    /**
     * Index number - 1 holds the counts of coin number 1 to 4; the elements stay null until init
     * fills them, so init must run before any count or statistics call.
     */
    private CoinState[] states = new CoinState[4];
    /** Oldest round first. */
    private Vector rounds = new Vector();

    private GameState() {
    }

    public static GameState getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the record store and reads the stored data, if any.
     */
    public synchronized void init() {
        // New counters on every call, whose values read then overwrites.
        for (int i = 0; i < 4; i++) {
            states[i] = new CoinState(CoinType.fromNumber(i + 1));
        }
        try {
            // true creates the store when it does not exist yet.
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            // An empty store means the defaults stay and the first save adds the record.
            if (recordStore.getNumRecords() > 0) {
                read(new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1))));
            }
        } catch (RecordStoreException ex) {
            // After a failure the state keeps what it had: defaults, or whatever read set before
            // an IOException.
            Logger.getInstance().log(getClass().getName(), "init()", "RecordStore exception (" + ex + ")");
        } catch (IOException ex) {
            Logger.getInstance().log(getClass().getName(), "init()", "Couldn't read data (" + ex + ")");
        }
    }

    public synchronized CoinType getCoinType() {
        return coinType;
    }

    public synchronized void setCoinType(CoinType coinType) {
        this.coinType = coinType;
        // Writes the whole record although one field changed; every setter does the same.
        save();
    }

    public synchronized MusicTrack getMusicTrack() {
        return musicTrack;
    }

    public synchronized void setMusicTrack(MusicTrack musicTrack) {
        this.musicTrack = musicTrack;
        save();
    }

    /**
     * Same value as getMusicTrack under another name.
     */
    public MusicTrack getAnimationTrack() {
        return getMusicTrack();
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized void setVolume(int volume) {
        this.volume = volume;
        save();
    }

    public synchronized boolean isOptionOne() {
        return optionOne;
    }

    public synchronized void setOptionOne(boolean optionOne) {
        this.optionOne = optionOne;
        save();
    }

    public synchronized boolean isOptionTwo() {
        return optionTwo;
    }

    public synchronized void setOptionTwo(boolean optionTwo) {
        this.optionTwo = optionTwo;
        save();
    }

    public boolean isMusicEnabled() {
        return isOptionOne();
    }

    public boolean isSoundEnabled() {
        return isOptionTwo();
    }

    /**
     * Counts fronts for the chosen coin.
     */
    public synchronized void addFront(int count) {
        // Counts go only to the coin chosen now, e.g. coin number 3 updates states[2].
        states[coinType.getNumber() - 1].addHeads(count);
        save();
    }

    public synchronized void addBack(int count) {
        states[coinType.getNumber() - 1].addTails(count);
        save();
    }

    /**
     * The number of flips of this coin; null gives all coins together.
     */
    public synchronized int getTotal(CoinType type) {
        // Sums the stored step counts, which are kept apart from fronts and backs and not derived
        // from them here; null adds every coin's value.
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            if (type == null || states[i].getCoinType() == type) {
                sum += states[i].getSteps();
            }
        }
        return sum;
    }

    public synchronized int getSideA(CoinType type) {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            if (type == null || states[i].getCoinType() == type) {
                sum += states[i].getHeads();
            }
        }
        return sum;
    }

    public synchronized int getSideB(CoinType type) {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            if (type == null || states[i].getCoinType() == type) {
                sum += states[i].getTails();
            }
        }
        return sum;
    }

    public synchronized boolean hasStats() {
        // True once any coin has a step count above 0.
        return getTotal(null) > 0;
    }

    /**
     * Keeps the sides of a round with the chosen coin and the date and time: year, month, day,
     * hour and minute go into the rounds, bonus, score, streak and lives fields that
     * CoinDetailScreen and CoinListItem read as such. The oldest of more than ten rounds is
     * dropped.
     */
    public synchronized void setCurrentSides(CoinSide[] sides) {
        AppUtils utils = AppUtils.getInstance();
        GameStats round = newRound(coinType, sides);
        round.setRounds(utils.getYear());
        round.setBonus(utils.getMonth());
        round.setScore(utils.getDay());
        round.setStreak(utils.getHour());
        round.setLives(utils.getMinute());
        rounds.addElement(round);
        // Adding an eleventh round removes index 0, so ten remain with the newest last.
        if (rounds.size() > HISTORY_SIZE) {
            rounds.removeElementAt(0);
        }
        save();
    }

    public synchronized int getStatsCount() {
        return rounds.size();
    }

    public int getRoundCount() {
        return getStatsCount();
    }

    public synchronized GameStats getStats(int index) {
        // Index 0 is the oldest round; Vector.elementAt throws ArrayIndexOutOfBoundsException
        // outside 0 to getStatsCount() - 1.
        return (GameStats) rounds.elementAt(index);
    }

    public GameStats statsAt(int index) {
        return getStats(index);
    }

    public synchronized void clearHistory() {
        // Clears the rounds only; the per-coin counts stay, while reset does the opposite.
        rounds.removeAllElements();
        save();
    }

    /**
     * Sets the front and back counts of every coin to 0.
     */
    public synchronized void reset() {
        for (int i = 0; i < 4; i++) {
            states[i].reset();
        }
        save();
    }

    private GameStats newRound(CoinType type, CoinSide[] sides) {
        GameStats round = new GameStats();
        round.setType(type);
        round.setSides(sides);
        return round;
    }

    /**
     * Layout: coin number, track index, volume, music, sound; per coin steps, fronts and backs;
     * the number of rounds, then per round coin number, year, month, day, hour, minute, the
     * number of sides and the index of each side.
     */
    private void save() {
        // Before init, or after a failed open, there is no store to write to.
        if (recordStore == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The fixed part takes 14 bytes (three ints, two booleans), the four coins 48 and the
            // round count 4; each round then takes 28 bytes plus one per side, e.g. 30 bytes for
            // two sides.
            out.writeInt(coinType.getNumber());
            out.writeInt(musicTrack.getIndex());
            out.writeInt(volume);
            out.writeBoolean(optionOne);
            out.writeBoolean(optionTwo);
            for (int i = 0; i < 4; i++) {
                out.writeInt(states[i].getSteps());
                out.writeInt(states[i].getHeads());
                out.writeInt(states[i].getTails());
            }
            out.writeInt(rounds.size());
            for (int i = 0; i < rounds.size(); i++) {
                GameStats round = (GameStats) rounds.elementAt(i);
                out.writeInt(round.getType().getNumber());
                out.writeInt(round.getRounds());
                out.writeInt(round.getBonus());
                out.writeInt(round.getScore());
                out.writeInt(round.getStreak());
                out.writeInt(round.getLives());
                CoinSide[] sides = round.getSides();
                out.writeInt(sides.length);
                for (int k = 0; k < sides.length; k++) {
                    // One byte per side index.
                    out.writeByte(sides[k].getIndex());
                }
            }
            byte[] data = bytes.toByteArray();
            // The first record added to a record store gets ID 1, the ID init and every later save
            // use.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                // Replaces record 1 whole with the new bytes.
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException ex) {
            // Errors are only logged; the in-memory change stays although it was not stored.
            Logger.getInstance().log(getClass().getName(), "save()", "RecordStore exception (" + ex + ")");
        } catch (IOException ex) {
            Logger.getInstance().log(getClass().getName(), "save()", "Couldn't write data (" + ex + ")");
        }
    }

    /**
     * Must read in the same order and widths as save writes; changing one without the other
     * misreads every later field.
     */
    private void read(DataInputStream in) throws IOException {
        coinType = CoinType.fromNumber(in.readInt());
        musicTrack = MusicTrack.fromIndex(in.readInt());
        volume = in.readInt();
        optionOne = in.readBoolean();
        optionTwo = in.readBoolean();
        for (int i = 0; i < 4; i++) {
            // Fills the counters that init created just before calling read.
            states[i].setSteps(in.readInt());
            states[i].setHeads(in.readInt());
            states[i].setTails(in.readInt());
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CoinType type = CoinType.fromNumber(in.readInt());
            // Year, month, day, hour and minute in the order save wrote them, handed back to the
            // rounds, bonus, score, streak and lives fields.
            int[] when = new int[5];
            for (int k = 0; k < 5; k++) {
                when[k] = in.readInt();
            }
            // The stored side count sizes the array, then one byte per side follows.
            CoinSide[] sides = new CoinSide[in.readInt()];
            for (int k = 0; k < sides.length; k++) {
                sides[k] = CoinSide.fromIndex(in.readByte());
            }
            GameStats round = newRound(type, sides);
            round.setRounds(when[0]);
            round.setBonus(when[1]);
            round.setScore(when[2]);
            round.setStreak(when[3]);
            round.setLives(when[4]);
            // Appended in stored order, so the oldest round stays first.
            rounds.addElement(round);
        }
    }
}
