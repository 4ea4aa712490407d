package com.nokia.mid.appl.sa.io.userquery;

/**
 * UserQueryListener
 * <p>
 * UserQueryListener can be added to UserQueryConnection to listen events
 * coming from Asyncronous dialogs.
 *
 * @see         UserQueryConnection
 */
public interface UserQueryListener {

    /** Note was closed because user exited dialog */
    public static final int REASON_EXIT = 0;

    /** Note was closed because user selected cancel */
    public static final int REASON_CANCEL = 1;

    /** Note was closed because user selected option */
    public static final int REASON_OPTION = 2;

    /** Note was closed because user selected selection-key*/
    public static final int REASON_SELECT = 3;

    /** Stings representing different event reasons, used in txt form. */
    public static final String[] REASON_STRINGS = {
        "Exit",
        "Cancel",
        "Option",
        "Select"
    };

    /** Notification that note is closed
     *
     * @param objectId Note's object id.
     */
    public void noteClosed(long objectId);

    /** Notification that wait note is closed
     *
     * @param objectId Wait note's object id.
     */
    public void waitNoteClosed(long objectId);

    /** Notification that query is closed
     *
     * @param objectId Query's object id.
     * @param reasonCode REASON_XXX-code describing why event was closed.
     */
    public void queryClosed(long objectId, int reasonCode);

    /** Notification that text viewer is closed
     *
     * @param objectId Text viewer's object id.
     * @param reasonCode REASON_XXX-code describing why event was closed.
     */
    public void textViewerClosed(long objectId, int reasonCode);
}
