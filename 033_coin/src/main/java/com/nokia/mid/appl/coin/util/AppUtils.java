/*
 * Singleton of shared helpers: image loading, current date and time fields read from Calendar,
 * date and time formatting through resource templates, coin flipping and percentage splitting.
 * flipCoins is the one helper that writes shared state. It adds front and back counts to
 * GameState, keeping the stored total at or below 99999, and records the latest flip as the
 * current sides.
 */
package com.nokia.mid.appl.coin.util;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.GameState;
import com.nokia.mid.appl.coin.misc.CoinSide;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class AppUtils {

    private static final AppUtils instance = new AppUtils();
    /**
     * A single Random serves the singleton for its whole life, so successive flips draw from one
     * sequence.
     */
    private Random random;

    private AppUtils() {
        random = new Random();
    }

    public static AppUtils getInstance() {
        return instance;
    }

    public Image loadImage(String resourcePath) {
        Image image = null;
        try {
            image = Image.createImage(resourcePath);

        } catch (IOException ex) {
            // On IOException the failure is logged and null is returned, so callers must handle a
            // null image.
            Logger.getInstance().log(this.getClass().getName(), "loadImage()", "Image couldn't be created (" + ex + ")");

        }
        return image;
    }

    public int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
        
    }

    public int getMonth() {
        // Calendar.MONTH counts from zero, so 1 is added to make January 1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;

    }

    public int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    }

    public int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

    }

    public int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);

    }

    public String formatDate(int year, int month, int day) {
        // Numbers go into the YYYY, MM and DD placeholders of the resource template without zero
        // padding, so month 3 appears as 3, not 03.
        String s = Resources.getString(44);
        s = Resources.replacePlaceholder(s, "YYYY", String.valueOf(year));
        s = Resources.replacePlaceholder(s, "MM", String.valueOf(month));
        s = Resources.replacePlaceholder(s, "DD", String.valueOf(day));
        return s;
    }

    public String formatTime(int hour, int minute) {
        String s = "0";
        String minuteText;
        // minutes are always shown with two digits
        if (minute < 10) {
            // For minute 7 this gives "07"; the hour below is inserted unpadded.
            minuteText = s + String.valueOf(minute);
        } else {
            minuteText = String.valueOf(minute);
        }
        String result = Resources.replacePlaceholder(Resources.getString(50), "HH", String.valueOf(hour));
        result = Resources.replacePlaceholder(result, "MM", String.valueOf(minuteText));
        return result;
    }

    public CoinSide[] flipCoins(int numCoins) {
        CoinSide[] result = new CoinSide[numCoins];
        int r = 0;
        int frontCount = 0, backCount = 0;
        for (int i = 0; i < numCoins; i++) {
            // nextInt(2) returns 0 or 1 with equal chance: 0 gives FRONT and 1 gives BACK.
            r = random.nextInt(2);
            if (r == 0) {
                frontCount++;
                result[i] = CoinSide.FRONT;
            } else {
                backCount++;
                result[i] = CoinSide.BACK;
            }
        }
        // totals are capped at 99999
        if (GameState.getInstance().getTotal(null) <= 99999 - numCoins) {
            GameState.getInstance().addFront(frontCount);
            GameState.getInstance().addBack(backCount);
        } else {
            // Only the first remains coins are credited, so the total lands exactly on 99999. For
            // example, a total of 99997 with 5 coins gives remains 2, and only result[0] and
            // result[1] are added.
            int remains = 99999 - GameState.getInstance().getTotal(null);
            for (int i = 0; i < remains; i++) {
                CoinSide s = result[i];
                if (s == CoinSide.BACK) {
                    GameState.getInstance().addBack(1);
                } else if (s == CoinSide.FRONT) {
                    GameState.getInstance().addFront(1);

                }
            }
        }
        // The whole array is stored and returned even when only part of it was counted.
        GameState.getInstance().setCurrentSides(result);
        return result;
    }

    public String[] splitPercent(double value, double total) {
        // Example: value 1 and total 3 give 33.333..., which rounds to 33.3; the string "33.3"
        // then splits into {"33", "3"}.
        double p = value / total * 100;
        double r = roundOneDecimal(p);
        String s = String.valueOf(r);
        int dotIndex = s.indexOf(".");
        return new String[]{
            s.substring(0, dotIndex),
            s.substring(dotIndex + 1)
        };
    }

    public void collectGarbage() {
        // System.gc() only requests a collection; yield then lets other threads run before the log
        // line.
        System.gc();
        Thread.yield();
        Logger.getInstance().log(this.getClass().getName(), "startGarbageCollection()", "Garbage collection started");
    }

    private double roundOneDecimal(double value) {
        // Adding 0.5 before the int cast rounds non-negative values to the nearest tenth: 12.34
        // becomes (int) 123.9 = 123, then 12.3.
        return (int) (value * 10 + 0.5) / 10.0;
    }
}
