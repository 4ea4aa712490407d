/*
 * Adapts a list of Activity records for display. Per row it supplies an icon, a points label, a
 * state text, a detail string and an optional hint, along with a title, font and empty-list text.
 * Texts are computed on first request and cached per index in parallel arrays. Icons are cached
 * per group code, so rows of one group share an image. Indexes past the end yield null, or an
 * empty hint.
 */
package com.nokia.mid.appl.fit2;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.fit2.dao.Activity;
import com.nokia.mid.appl.fit2.util.AlertFactory;

class ItemListModel {
    /**
     * Icons keyed by the Activity's mapGroupToCode value, filled from ResourceStore on first use.
     */
    private Hashtable imageMap = new Hashtable();
    private ResourceStore iconCache;
    private Activity[] records;
    private String title;
    /**
     * Per-row text caches with the same length as records; a null entry means not yet computed.
     */
    private String[] labelCache;
    private String[] stateCache;
    private String[] detailCache;
    private boolean showDeletedHint;

    public ItemListModel(String title, Vector activities, boolean showDeletedHint) {
        this.iconCache = ResourceStore.getInstance();
        this.title = title;
        this.showDeletedHint = showDeletedHint;
        this.setRecords(activities);
    }

    protected void setRecords(Vector activities) {
        // Resets all caches to the new size so texts from earlier records are not reused. Each
        // Vector entry is cast to Activity.
        int recordCount = activities.size();
        this.labelCache = new String[recordCount];
        this.stateCache = new String[recordCount];
        this.detailCache = new String[recordCount];
        this.records = new Activity[recordCount];

        for(int index = 0; index < recordCount; ++index) {
            this.records[index] = (Activity)activities.elementAt(index);
        }

    }

    public byte getType() {
        return -1;
    }

    public String getTitle() {
        return this.title;
    }

    public Font getFont() {
        return AlertFactory.listFont;
    }

    private Image loadImage(Activity activity) {
        Image img = null;
        // Type 100 rows get no icon.
        if (activity.getType() == 100) {
            return null;
        } else {
            img = (Image)this.imageMap.get(new Integer(activity.mapGroupToCode()));
            if (img == null) {
                img = this.iconCache.loadImage(activity.mapGroupToCode());
                this.imageMap.put(new Integer(activity.mapGroupToCode()), img);
            }

            return img;
        }
    }

    public Image getImage(int index) {
        Image image = null;
        if (index > this.records.length - 1) {
            return null;
        } else {
            if (index < this.records.length) {
                image = this.loadImage(this.records[index]);
            }

            return image;
        }
    }

    public String getLabel(int index) {
        if (index > this.records.length - 1) {
            return null;
        } else if (this.labelCache[index] != null) {
            return this.labelCache[index];
        } else {
            // Achieved points are shown, falling back to expected points when none were achieved.
            int intensity = this.records[index].getAchievedPoints();
            if (intensity == 0) {
                intensity = this.records[index].getExpectedPoints();
            }

            String states = Strings.format(239, new String[]{String.valueOf(intensity)});
            // A trailing ':' in the formatted text is dropped before caching.
            if (states.endsWith(":")) {
                this.labelCache[index] = states.substring(0, states.length() - 1);
            } else {
                this.labelCache[index] = states;
            }

            return this.labelCache[index];
        }
    }

    public String getStateText(int index) {
        if (index > this.records.length - 1) {
            return null;
        } else if (this.stateCache[index] != null) {
            return this.stateCache[index];
        } else {
            Activity a = this.records[index];
            // Mode 100 returns null without caching. Mode 3 shows sets and reps when formatSetReps
            // gives text; other modes map levels 0 to 3 to fixed texts. Any result left null is
            // worked out again on the next call.
            if (a.getMode() == 100) {
                return null;
            } else {
                if (a.getMode() == 3) {
                    String reps = AlertFactory.formatSetReps(a.getSetReps());
                    if (reps != null) {
                        this.stateCache[index] = Strings.format(277, new String[]{reps});
                    }
                } else {
                    switch(a.getLevel()) {
                        case 0:
                            this.stateCache[index] = Strings.get(202);
                            break;
                        case 1:
                            this.stateCache[index] = Strings.get(203);
                            break;
                        case 2:
                            this.stateCache[index] = Strings.get(204);
                            break;
                        case 3:
                            this.stateCache[index] = Strings.get(205);
                            break;
                    }
                }

                return this.stateCache[index];
            }
        }
    }

    public String getDetail(int index) {
        if (index > this.records.length - 1) {
            return null;
        } else if (this.detailCache[index] != null) {
            return this.detailCache[index];
        } else {
            // A null label is not cached and is read again on each call.
            this.detailCache[index] = this.records[index].getLabel();
            return this.detailCache[index];
        }
    }

    public String getHint(int index) {
        if (index > this.records.length - 1) {
            return "";
        } else {
            // A hint is given only when enabled in the constructor and the row's group is 0.
            if (this.showDeletedHint) {
                Activity a = this.records[index];
                if (a != null && a.getGroup() == 0) {
                    return Strings.get(152);
                }
            }

            return "";
        }
    }

    public int getCount() {
        return this.records.length;
    }

    public String getEmptyText() {
        return Strings.get(145);
    }
}
