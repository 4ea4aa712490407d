package com.nokia.mid.appl.fit2;

import com.nokia.mid.appl.fit2.dao.Activity;
import com.nokia.mid.appl.fit2.dao.WorkoutSession;

/**
 * The Progress screen shows the user's progress throughout the workout. This class
 * fetches information and formats the values for display.
 */
public class ProgressModel {

    private static final int MAX_BARS = 12;
    /**
     * Starts past MAX_BARS so that the first advanceBars() call wraps to 0. That call clears the
     * all-true initial bars before it lights the first one.
     */
    private int index = 100;
    private boolean[] flags;
    private WorkoutSession session;
    private int mode;

    /**
     * Construct a new progress model, starting in synching mode if the session has a
     * tracker, or in messaging mode otherwise.
     * @param session the workout session to reflect upon
     */
    ProgressModel( WorkoutSession session ) {
        // No tracker selects messaging (3) and a tracker selects synching (2). Mode 2 relies on
        // getTracker() being non-null wherever the other methods read it.
        this( session, session.getTracker() == null ? 3 : 2 );
    }

    /**
     * Construct a new progress model, starting in the specified mode.
     * @param session the workout session to reflect upon
     * @param progressMode one of these values:
     *                       0 (exercising)
     *                       1 (resting)
     *                       2 (synching)
     *                       3 (messaging)
     */
    ProgressModel( WorkoutSession session, int progressMode ) {
        this.session = session;
        mode = progressMode;
        // There is one entry per bar up to MAX_BARS, and all are lit until getBars() first updates
        // them.
        flags = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true };
    }

    /**
     * Returns the value for the main label. It represents the title of the workout currently
     * being exercised or rested upon, or the synching or messaging title.
     * @return value for the main label
     */
    public String getLabel() {
        String label = null;
        switch( getMode() ) {
            case 0:
                label = session.getCurrentStep().getLabel();
                break;
            case 1:
                label = Strings.get( session.getCurrentStep().getTypeCode() );
                break;
            case 2:
                label = Strings.get( 328 );
                break;
            case 3:
                label = session.getStoredName();
        }
        return label;
    }

    /**
     * Returns the value for the subtitle label. This is text rendered between the main title
     * and the sub title.
     * @return value for the subtitle
     */
    public String getSubtitle() {
        String subtitle = null;
        switch( getMode() ) {
            case 0:
            case 1:
                switch( session.getState() ) {
                    case 4:
                        subtitle = Strings.get( 25 );
                }
                break;
            case 2:
                FitnessSync synch = session.getTracker();
                // Only retry counts 0 and 1 produce a subtitle. Counts 2, 3 and any other value
                // leave it null.
                if( synch.getRetryCount() != 2 &&
                    synch.getRetryCount() != 3 ) {
                    switch( synch.getRetryCount() ) {
                        case 0:
                        case 1:
                            subtitle = Strings.get( 146 );
                            break;
                    }
                }
                break;
            case 3:
                subtitle = Strings.get( 146 );
        }
        return subtitle;
    }

    /**
     * Returns the value for the status text. It shows the state of the current workout
     * as well as whether we are resting in between sets. When synching, it depends on
     * the tracker's retry count.
     * @return value for the status
     */
    public String getStatus() {
        String status = null;
        switch( getMode() ) {
            case 0:
                switch( session.getState() ) {
                    case 1:
                        status = Strings.get( 151 );
                        break;
                    case 2:
                        status = Strings.get( 147 );
                        break;
                    case 3:
                        status = Strings.get( 148 );
                        break;
                    case 4:
                        status = Strings.get( 154 );
                        break;
                }
                break;
            case 1:
                // While resting, state 4 takes precedence. States other than 1 and 4 give no
                // status.
                if( session.getState() == 4 )
                    status = Strings.get( 154 );
                else if( session.getState() == 1 ) {
                    Activity activity = session.getCurrentStep();
                    // When the session step equals the step's set count, text 148 is shown. A null
                    // current step or any other count gives 149.
                    if( activity != null && activity.getSetCount() == session.getStep()) {
                        status = Strings.get( 148 );
                    } else status = Strings.get( 149 );
                }
                break;
            case 2:
                switch( session.getTracker().getRetryCount() ) {
                    case 2:
                    case 3:
                    case 4:
                        status = Strings.get( 148 );
                }
                break;
        }
        return status;
    }

    /**
     * Returns the value for the hint text. This is the text displayed immediately above
     * the options menu. It informs the user what action will be performed on key press.
     * @return value for the hint
     */
    public String getHint() {
        String hint = null;
        switch( getMode() ) {
            case 1:
            case 0:
                // A hint exists only in exercising and resting modes, and state 3 hides it there.
                // Other modes always return null.
                if( session.getState() == 3 )
                    hint = null;
                else hint = Strings.get( 150 );
        }
        return hint;
    }

    /**
     * Returns the display type to be used for a progress image indicator: 1 when
     * exercising, 2 when resting, 4 when synching or messaging.
     * @return the type of indicator image, or -1 if there is no image
     */
    public byte getKind() {
        int kind = -1;
        switch( getMode() ) {
            case 0:
                kind = 1;
                break;
            case 1:
                kind = 2;
                break;
            case 2:
            case 3:
                kind = 4;
        }
        // -1 fits in a byte, so the narrowing cast keeps the "no image" value.
        return (byte)kind;
    }

    /**
     * Returns a string describing the details of this status. The nature of the detail
     * varies based on the progress mode as follows:
     * <ul>
     * <li>In Exercise mode, the text depends on the session state and the activity mode</li>
     * <li>In Rest mode, the session's measured value with its unit is returned</li>
     * <li>In Synch mode, a message is returned when the retry count is 3</li>
     * <li>In Messaging mode, a fixed text is returned</li>
     * </ul>
     * @return details of the progress
     */
    public String getDetail() {
        String detail = null;
        switch( getMode() ) {
            case 0:
                switch( session.getState() ) {
                    case 1:
                        detail = Strings.get( 247 );
                        // Text 247 is the default. Activity mode 1 replaces it with the resting
                        // text or the round-numbered text.
                        if( session.getCurrentStep().getMode() == 1 ) {
                            if( session.getResting() )
                                detail = Strings.get( 169 );
                            else detail = Strings.format( 168, new String[]{ "" + session.getRound() } );
                        }
                        break;
                    case 2:
                    case 4:
                        if(session.getCurrentStep().getMode() == 1)
                            detail = Strings.get( 61 );
                        else detail = Strings.get( 247 );
                        break;
                    case 3:
                        detail = Strings.get( 91 );
                        break;
                }
                break;
            case 1:
                String unit;
                if( session.getFrequency() == 0 )
                    unit = Strings.get( 195 );
                else unit = Strings.get( 242 );
                // Unit system 0 picks text 195 and any other value picks 242. The value goes
                // through Float.toString, e.g. 72.5 gives "72.5".
                detail = Strings.format( 357, new String[]{ Float.toString( session.getCurrentValue() ), unit } );
                break;
            case 2:
                if( session.getTracker().getRetryCount() == 3 ) {
                    detail = Strings.get( 326 );
                }
                break;
            case 3:
                detail = Strings.get( 238 );
                break;
        }
        return detail;
    }

    /**
     * Returns an array of boolean values representing bars to be rendered in progress.
     * When exercising, the bars reflect the session progress; when synching or messaging,
     * a single bar advances on each call.
     * @return progress bars flags
     */
    public boolean[] getBars() {
        // Resting mode leaves the bars as the previous call set them.
        switch( getMode() ) {
            case 0:
                // Bars show what is left. Progress 0 lights all 12 bars, 250 gives 12 - 3000/1000
                // = 9, and 1000 or more lights none. Integer division truncates, so 999 still
                // leaves 1 bar.
                int bars = MAX_BARS - ( ( session.getProgress() * MAX_BARS ) / 1000 );
                for( byte i = 0; i < MAX_BARS; i++ )
                    flags[ i ] = bars > i;
                break;
            case 2:
                int retry = session.getTracker().getRetryCount();
                // Retry counts 2 and 3 freeze the bars where they are.
                if( retry != 2
                    && retry != 3 )
                    advanceBars();
                break;
            case 3:
                advanceBars();
                break;
        }
        // The same array is returned on every call and changed in place by later calls.
        return flags;
    }

    /**
     * Returns the current mode for this model. It could be one of these values:
     * <br/>    0 --> exercising interface
     * <br/>    1 --> resting interface
     * <br/>    2 --> synching in progress
     * <br/>    3 --> messaging
     * @return exercising, resting, synching, or messaging
     */
    public int getMode() {
        return this.mode;
    }

    /**
     * Returns the count stored in the workout session.
     * @return the stored count
     */
    public int getCount() {
        return session.getStoredCount();
    }

    /**
     * Returns the timeout for this screen: -1 in messaging mode, 20 otherwise.
     * @return the timeout value
     */
    public byte getTimeout() {
        if( getMode() == 3 )
            return -1;
        return 20;
    }

    /**
     * Advances the flags against their array, resetting when sentinel is reached
     */
    private void advanceBars() {
        // Bars fill one at a time and stay lit. At index 11 the increment to 12 wraps to 0, clears
        // all twelve bars and lights only flags[0].
        if( ++index >= MAX_BARS ) {
            index = 0;
            for( int i = 0; i < MAX_BARS; i++ ) flags[i] = false;
        }
        flags[index] = true;
    }

    /**
     * Returns the name of the type of message currently being synchronized, or
     * the empty string when messaging.
     * @return the name of the message type being sent
     */
    public String getTypeName() {
        // This check runs before getTracker(), so messaging never reads the tracker.
        if( getMode() == 3 )
            return "";
        String name = "";
        // Retry counts outside 0..3 give the empty string.
        switch( session.getTracker().getRetryCount() ) {
            case 0:
                name = Strings.get( 290 );
                break;
            case 1:
                name = Strings.get( 341 );
                break;
            case 2:
                name = Strings.get( 148 );
                break;
            case 3:
                name = Strings.get( 109 );
        }
        return name;
    }

    /**
     * Returns the a string indicating the exercise and set count state.
     * @return the text describing the exercise and set count
     */
    public String getCountText() {
        Activity activity = session.getCurrentStep();
        // With session step 2 and a set count of 4, the two placeholders of text 295 receive "2"
        // and "4".
        return Strings.format( 295,
            new String[] {
                Integer.toString( session.getStep() ),
                Integer.toString( activity.getSetCount() ) } );
    }

    /**
     * Returns a string indicating the position the user should be in for this workout.
     * @return the text describing the current position
     */
    public String getPositionText() {
        Activity activity = session.getCurrentStep();
        String text;
        // In state 1 the reps of the current set are shown; in every other state, those of set 1.
        if( session.getState() == 1 ) {
            text = Strings.format( 277,
                new String[] { Integer.toString( activity.getRepsForSet( session.getStep() ) ) } );
        }
        else text = Strings.format( 277,
            new String[] { Integer.toString( activity.getRepsForSet( 1 ) ) } );
        return text;
    }

    /**
     * Returns the remaining time for this workout session.
     * @return the number of milliseconds remaining to complete the session
     */
    public long getTime() {
        return session.getRemainingMs();
    }

    /**
     * Returns the selected option flags, with only the current index set.
     * @return an array of option flags
     */
    public boolean[] getSelection() {
        boolean[] options = new boolean[ 4 ];
        // getIndex() must be in 0..3 or this store throws ArrayIndexOutOfBoundsException. A new
        // array is built on each call.
        options[ getIndex() ] = true;
        return options;
    }

    /**
     * Returns an array of option labels; the current index shows the target range.
     * @return an array of option labels based on context
     */
    public String[] getLabels() {
        String[] labels = new String[ 4 ];
        labels[ 0 ] = Strings.get( 202 );
        labels[ 1 ] = Strings.get( 203 );
        labels[ 2 ] = Strings.get( 204 );
        labels[ 3 ] = Strings.get( 205 );
        // The selected option's plain label is replaced by the target range text, e.g. a low of
        // 120 and a high of 150 fill text 273.
        labels[ getIndex() ] = Strings.format(
            273,
            new String[] { Integer.toString( session.getLowTarget() ),
                           Integer.toString( session.getHighTarget() ) } );
        return labels;
    }

    /**
     * Returns the index of the current step selected for edit.
     * @return currently selected workout step index
     */
    public int getIndex() {
        // The session's step count serves as the option index, so it must stay within 0..3 for
        // getSelection() and getLabels().
        return session.getStepCount();
    }

    /**
     * Indicates whether the session is in state 2.
     * @return <code>true</code> if the session state is 2
     */
    public boolean isSpecial() {
        return session.getState() == 2;
    }
}
