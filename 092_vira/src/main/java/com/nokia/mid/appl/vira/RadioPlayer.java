package com.nokia.mid.appl.vira;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Encapsulates all the logic related to switching or disabling the radio,
 * restoring last played channel along with volume control handling
 * 
 */
public final class RadioPlayer implements PlayerListener {

    /**
     * The current player; it is set only in tune and cleared only in releasePlayer, both under
     * lockPlayer.
     */
    private Player                   player;
    private VolumeControl            volumeControl;
    private final Vector             listeners;
    private final VRMIDlet           midlet;
    /**
     * The last frequency for which createPlayer returned without throwing, in kHz; addListener
     * sends its formatted form to each new listener.
     */
    private String                   frequency;
    // volume level index, default 0
    private int                      vi          = 0;
    // mute on/off, default off
    private boolean                  mute        = false;
    /**
     * Empty arrays used only as monitors, so the player and the volume state can be locked apart.
     */
    private final int[]              lockPlayer  = new int[0];
    private final int[]              lockVolume  = new int[0];
    /**
     * Initial capacity and growth step of the listener Vector.
     */
    static final int                 SIZE        = 2;
    static final int                 INCREMENT   = 1;

    public RadioPlayer(VRMIDlet midlet) {
        this.listeners = new Vector(SIZE, INCREMENT);
        this.midlet = midlet;
    }

    /*
     * Add a listener of changes to the player.
     */
    public final void addListener(ValueListener l) {
        // success stays false for a listener that is already registered, so a duplicate add sends
        // it no initial values.
        boolean success = false;
        synchronized (this.listeners) {
            if (!this.listeners.contains(l)) {
                this.listeners.addElement(l);
                success = true;
            }
        }
        if (success) {
            // A new listener first gets the channel if one is tuned, then the volume index and
            // mute flag, both read under lockVolume so they form a pair.
            if (this.frequency != null) {
                l.onString(formatFrequency(this.frequency));
            }
            synchronized (this.lockVolume) {
                l.onIntValue(this.vi);
                l.onBoolean(this.mute);
            }
        }
    }

    /*
     * Remove a listener of changes to the player.
     */
    public final void removeListener(ValueListener l) {
        synchronized (this.listeners) {
            if (this.listeners.contains(l)) {
                this.listeners.removeElement(l);
            }
        }
    }

    /*
     * Callback from underlying player that something happened.
     * Status codes: 0 end of media, 1 stopped, 2 device unavailable,
     * 3 device available.
     */
    public final void playerUpdate(Player aPlayer, String event, Object eventData) {
        int type;
        boolean muted;
        // All dispatch runs under lockPlayer, so listeners are called while it is held, and events
        // are ignored once the player is released. END_OF_MEDIA and VOLUME_CHANGED count only for
        // the current player, while STOPPED and the device events count for any player.
        synchronized (this.lockPlayer) {
            if (aPlayer != null && this.player != null) {
                if (event.equals(PlayerListener.END_OF_MEDIA) && aPlayer.equals(this.player)) {
                    notifyStatus(0);
                } else if (event.equals(PlayerListener.STOPPED)) {
                    notifyStatus(1);
                } else if (event.equals(PlayerListener.STARTED) && !aPlayer.equals(this.player)) {
                    // A STARTED event from some other player retunes to the stored frequency; tune
                    // takes lockPlayer again, which works because Java monitors are reentrant for
                    // the same thread.
                    restoreChannel();
                } else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
                    notifyStatus(2);
                } else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
                    notifyStatus(3);
                } else if (event.equals(PlayerListener.VOLUME_CHANGED) && aPlayer.equals(this.player)) {
                    // Level and mute are read together under lockVolume, then sent after the lock
                    // is released.
                    synchronized (this.lockVolume) {
                        type = this.volumeControl.getLevel();
                        muted = this.volumeControl.isMuted();
                    }
                    notifyVolume(type);
                    notifyMute(muted);
                }
            }
        }
    }

    public final void restoreChannel() {
        // If the setting is absent the frequency is null, and tune then does nothing.
        final String freq = this.midlet.getSetting("com.nokia.mid.impl.isa.visual_radio_channel_freq");
        tune(freq);
    }

    private void releasePlayer() {
        synchronized (this.lockPlayer) {
            if (this.player != null) {
                // removePlayerListener may throw IllegalStateException on a closed player; it is
                // ignored so close still runs.
                try {
                    this.player.removePlayerListener(this);
                } catch (IllegalStateException e) {
                }
                this.player.close();
                // With player null, playerUpdate ignores any later events.
                this.player = null;
            }
        }
    }

    /**
     * freq is in kHz and must be a decimal integer, since formatFrequency parses it once the
     * player is created. The new player is started before the old one is released. If realize
     * or start throws, the player is still kept, with no volume control.
     */
    private void tune(String freq) {
        if (freq != null) {
            Player newPlayer = null;
            VolumeControl newVC = null;
            int type;
            if (freq != null) {
                try {
                    newPlayer = Manager.createPlayer("capture://radio?f=" + freq + "k&st=auto");
                    this.frequency = freq;
                } catch (Exception e) {
                }
            }
            if (newPlayer != null) {
                // A failure in any of these steps is swallowed; newVC stays null unless getControl
                // was reached.
                try {
                    newPlayer.addPlayerListener(this);
                    newPlayer.realize();
                    newPlayer.start();
                    newVC = (VolumeControl) newPlayer.getControl("VolumeControl");
                } catch (Exception e) {
                }
            }
            // If creation failed, the old player is kept and listeners are not notified.
            if (newPlayer == null) {
                return;
            }
            // releasePlayer runs before the new player is stored, so it closes the old one and not
            // the one just started.
            releasePlayer();
            synchronized (this.lockPlayer) {
                this.player = newPlayer;
            }
            // Without a volume control the level sent is 0, which volumeIndex maps to the index of
            // 0 in ResourceLoader.levels, or to 0 if 0 is not listed.
            type = 0;
            synchronized (this.lockVolume) {
                this.volumeControl = newVC;
                if (this.volumeControl != null) {
                    type = this.volumeControl.getLevel();
                }
            }
            notifyChannel(freq);
            notifyVolume(type);
            // isMuted reports true when there is no volume control.
            notifyMute(isMuted());
        }
    }

    private static String formatFrequency(String source) {
        // For "98500", val is 500, so StringTable.format gets the strings "98" and "5". A source
        // that is not a decimal integer throws NumberFormatException.
        int val = Integer.parseInt(source) % 1000;
        // first decimal digit of the frequency in MHz
        return StringTable.format(22, new String[] { Integer.toString(Integer.parseInt(source) / 1000),
                String.valueOf(val / 100) });
    }

    /**
     * Each notify method holds the listener monitor while it delivers, so an add or remove on
     * another thread waits until delivery is done.
     */
    private void notifyChannel(String freq) {
        final String f = formatFrequency(freq);
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                final ValueListener v = (ValueListener) this.listeners.elementAt(i);
                v.onString(f);
            }
        }
    }

    private void notifyMute(boolean muted) {
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                final ValueListener v = (ValueListener) this.listeners.elementAt(i);
                v.onBoolean(muted);
            }
        }
    }

    /**
     * Finds the exact position of val in ResourceLoader.levels; for example, if levels were {0,
     * 50, 100}, 50 would give 1 and 30 would fall back to 0.
     */
    private static int volumeIndex(int val) {
        int index = -1;
        for (int i = 0; i < ResourceLoader.levels.length; i++) {
            final int l = ResourceLoader.levels[i];
            if (val == l) {
                index = i;
                break;
            }
        }
        // snap to lowest if failed
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    private void notifyVolume(int val) {
        synchronized (this.lockVolume) {
            // The index is cached in vi so that addListener can send the latest value.
            this.vi = volumeIndex(val);
            val = this.vi;
        }
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                final ValueListener v = (ValueListener) this.listeners.elementAt(i);
                v.onIntValue(val);
            }
        }
    }

    private void notifyStatus(int status) {
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                final ValueListener v = (ValueListener) this.listeners.elementAt(i);
                // Status codes follow playerUpdate: 0 end of media, 1 stopped, 2 device
                // unavailable, 3 device available.
                v.onIndexChanged(status);
            }
        }
    }

    public final void setMuted(boolean muted) {
        synchronized (this.lockVolume) {
            // Does nothing without a volume control. Listeners get the state read back from the
            // control, not the requested value.
            if (this.volumeControl != null) {
                this.volumeControl.setMute(muted);
                notifyMute(this.volumeControl.isMuted());
            }
        }
    }

    public final boolean isMuted() {
        // Defaults to true, so "muted" is reported whenever no volume control exists.
        boolean muted = true;
        synchronized (this.lockVolume) {
            if (this.volumeControl != null) {
                muted = this.volumeControl.isMuted();
            }
        }
        return muted;
    }
}
