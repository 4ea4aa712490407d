/*
 * Form for editing the music track, the volume and two on/off options, each control prefilled from
 * GameState when the screen is built. Save writes the track to GameState, the volume through
 * AudioManager and the options to GameState, then shows an alert. Changing the first option also
 * starts or stops background audio. Cancel returns to the previous screen without writing
 * anything.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.AudioManager;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.GameState;
import com.nokia.mid.appl.coin.misc.MusicTrack;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class SettingsScreen extends Form implements CommandListener {

    private ChoiceGroup modeGroup, optionsGroup;
    private Gauge volumeGauge;
    /**
     * Maps a mode position to its MusicTrack. buildModeGroup fills it in the same order as the
     * labels, so saveMode can turn a selected index back into a track.
     */
    private Hashtable modesByIndex = new Hashtable();

    public SettingsScreen() {
        super(Resources.getString(34));
        // The order of these calls fixes the order of items on the form: mode choices, then the
        // volume gauge, then the options.
        buildModeGroup();
        buildVolumeGauge();
        buildOptions();
        addCommand(CommandRegistry.saveCommand);
        addCommand(CommandRegistry.cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == CommandRegistry.saveCommand) {
            saveMode();
            saveVolume();
            saveOptions();
            Alert a = new Alert(com.nokia.mid.appl.coin.Resources.getString(34), com.nokia.mid.appl.coin.Resources.getString(0), null, AlertType.INFO);
            DisplayManager.getInstance().show(a);

        } else if (c == CommandRegistry.cancelCommand) {
            DisplayManager.getInstance().goBack();
        }
    }

    private void buildModeGroup() {
        String[] items = {
            MusicTrack.ANIMATION_1.getName(),
            MusicTrack.ANIMATION_2.getName()
        };

        modeGroup = new ChoiceGroup(Resources.getString(21), ChoiceGroup.EXCLUSIVE, items, null);
        modesByIndex.put(new Integer(0), MusicTrack.ANIMATION_1);
        modesByIndex.put(new Integer(1), MusicTrack.ANIMATION_2);
        MusicTrack selected = GameState.getInstance().getMusicTrack();
        // If the stored track is neither listed track, no index is set here and the group keeps
        // the selection it was created with.
        if (selected == MusicTrack.ANIMATION_1) {
            modeGroup.setSelectedIndex(0, true);
        } else if (selected == MusicTrack.ANIMATION_2) {
            modeGroup.setSelectedIndex(1, true);
        }
        append(modeGroup);
    }

    private void buildVolumeGauge() {
        // Interactive gauge from 0 to 10, started at the stored volume; the setValue call below
        // sets the same value again.
        volumeGauge = new Gauge(Resources.getString(26), true, 10, GameState.getInstance().getVolume());
        volumeGauge.setValue(GameState.getInstance().getVolume());
        append(volumeGauge);
    }

    private void buildOptions() {
        String[] items = {
            Resources.getString(20),
            Resources.getString(22)
        };
        optionsGroup = new ChoiceGroup(Resources.getString(19), ChoiceGroup.MULTIPLE, items, null);
        if (GameState.getInstance().isOptionOne()) {
            optionsGroup.setSelectedIndex(0, true);
        } else {
            optionsGroup.setSelectedIndex(0, false);
        }
        if (GameState.getInstance().isOptionTwo()) {
            optionsGroup.setSelectedIndex(1, true);
        } else {
            optionsGroup.setSelectedIndex(1, false);
        }
        append(optionsGroup);
    }

    private void saveMode() {
        // For an exclusive group, getSelectedIndex gives the chosen position, which modesByIndex
        // turns back into a track; position 1, for example, yields ANIMATION_2.
        Integer selIndex = new Integer(modeGroup.getSelectedIndex());
        MusicTrack selected = (MusicTrack) modesByIndex.get(selIndex);
        GameState.getInstance().setMusicTrack(selected);
    }

    private void saveVolume() {
        // Volume goes to AudioManager; this method does not write it to GameState.
        AudioManager.getInstance().setVolume(volumeGauge.getValue());
    }

    private void saveOptions() {
        boolean[] selected = new boolean[2];
        // The array length matches the two option labels; getSelectedFlags fills one boolean per
        // item.
        optionsGroup.getSelectedFlags(selected);
        if (selected[0]) {
            // Background music starts only when option one changes from off to on, so saving with
            // it already on does not restart the loop.
            if (!GameState.getInstance().isOptionOne()) {
                GameState.getInstance().setOptionOne(true);
                AudioManager.getInstance().playLooping(MusicTrack.BACKGROUND);
            }
        } else {
            // Unchecking always clears the flag and calls stop(), even when the option was already
            // off.
            GameState.getInstance().setOptionOne(false);
            AudioManager.getInstance().stop();

        }
        if (selected[1]) {
            GameState.getInstance().setOptionTwo(true);
        } else {
            GameState.getInstance().setOptionTwo(false);
        }

    }
}
