package com.nokia.mid.appl.sa.io.image;

/**
 * Status information.
 */

public final class ImageProcessingStatus
{
    /** Unknown status code. */
    static final int UNKNOWN = -1;

    /** Client operation is in the operation queue. */
    public static final int QUEUED = 0;

    /** Client operation is being processed. */
    public static final int PROCESSING = 1;

    /** Operation was cancelled (end). */
    public static final int CANCELLED = 2;

    /** Operation was completed successfully (end). */
    public static final int COMPLETE = 3;

    /** The client operation was suspended. */
    public static final int SUSPENDED = 4;

    /** The client operation was resumed. */
    public static final int RESUMED = 5;

    /** Operation queue was full (end). */
    public static final int QUEUE_FULL = 6;

    /** Out of memory (end). */
    public static final int OUT_OF_MEMORY = 7;

    /** Image type was not supported (end). */
    public static final int IMAGE_TYPE_NOT_SUPPORTED = 8;

    /** The input image was not found (end). */
    public static final int FILE_NOT_FOUND = 9;

    /** Invalid parameters. */
    public static final int INVALID_PARAMETERS = 10;

    /** Invalid ID. */
    public static final int INVALID_ID = 11;

    /** Status strings. */
    private static final String[] STATUS_NAMES =
    {
        "Queued",
        "Processing",
        "Cancelled",
        "Complete",
        "Suspended",
        "Resumed",
        "QueueFull",
        "OutOfMemory",
        "ImageTypeNotSupported",
        "FileNotFound",
        "InvalidParam",
        "InvalidID"
    };

    /**
     * Returns an internal integer expression for a status.
     * Returns UNKNOWN if the status was not recognized.
     * @param status textual status
     * @return internal status code
     */
    static final int getStatusInteger(String status)
    {
        // Each status constant equals its index in STATUS_NAMES, so the array order must follow
        // the constants. For example, "complete" matches index 3, which is COMPLETE. A null status
        // matches no entry.
        for (int i = 0; i < STATUS_NAMES.length; i++)
        {
            if (STATUS_NAMES[i].equalsIgnoreCase(status))
            {
                return i;
            }
        }
        // Returned for null or unrecognised text, and callers treat it as invalid.
        return UNKNOWN;
    }
}
