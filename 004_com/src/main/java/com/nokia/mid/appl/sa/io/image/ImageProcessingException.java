package com.nokia.mid.appl.sa.io.image;

/**
 * Exception with an error code, returned when API calls fail.
 */

public class ImageProcessingException extends Exception
{

    /** The status code. */
    private int status;

    /**
     * Creates new ImageProcessingException with the specified error code.
     * @param statusString status in a string form
     */
    ImageProcessingException(String statusString)
    {
        // Status text is matched ignoring case. Text naming no known status is rejected, so
        // getStatus never returns UNKNOWN.
        this.status = ImageProcessingStatus.getStatusInteger(statusString);
        if (this.status == ImageProcessingStatus.UNKNOWN)
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Creates new ImageProcessingException with the specified error code.
     * @param status status in internal form
     */
    ImageProcessingException(int status)
    {
        this.status = status;
        // Codes other than UNKNOWN are stored without a range check.
        if (this.status == ImageProcessingStatus.UNKNOWN)
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns status code.
     * @return status code
     */
    public int getStatus()
    {
        return status;
    }
}
