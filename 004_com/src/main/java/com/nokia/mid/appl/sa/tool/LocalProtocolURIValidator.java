package com.nokia.mid.appl.sa.tool;

/**
 * This class is responsible for checking that the localmsg URIs that are to be
 * dispatched, are well-formed. A leading colon marks a server identifier, and
 * components such as user info and port are not allowed in the URIs. Only the
 * host part of the URI is validated.
 */

public class LocalProtocolURIValidator {

    /**
     * Scheme identifier for local message URIs.
     */
    private static final String LMP_SCHEME = "localmsg://";
    /**
     * These are the special characters that are allowed in host names.
     * All other unreserved and reserved characters are not allowed.
     * ALPHA and DIGIT are defined separately from this array.
     */
    private static final char[] VALID_SPECIAL_CHARS = {'-', '.', '_'};
    /**
     * Character separating server identifier from other host name parts.
     */
    private static final char SERVER_IDENTIFIER = ':';

    /**
     * Maximum host name length.
     */
    private static final int MAX_HOST_LEN = 91;

    /**
     * Check that the given localmsg URI is a valid one. This is done by checking
     * that the host part contains only valid characters and does not exceed
     * 91 characters. The method returns the host part of the given URI.
     *
     * @param URI the localmsg URI to be validated.
     * @return the host part of the URI.
     * @exception IllegalArgumentException when given URI is not well-formed.
     */
    public static String checkLocalMessageProtocolURI(String URI)
    {
        String host;

        //check the scheme
        if ((URI == null) || (URI.length() < LMP_SCHEME.length()) || (!URI.substring(0, LMP_SCHEME.length()).equalsIgnoreCase(LMP_SCHEME))) {
            throw new IllegalArgumentException("Invalid scheme in URI");
        }

        // Everything after the scheme counts as host, so any '/', '?', '@' or port ':' later fails
        // the character check.
        host = URI.substring(LMP_SCHEME.length());
        checkHostValidity(host);
        return host;
    }

    /**
     * Check that the host name part of the URL is a valid one. Valid characters
     * are 0-9, a-z, A-Z and the ones defined in VALID_SPECIAL_CHARS array.
     *
     * For the server identifier part, only the ':' character is allowed to be
     * outside the defined characters, allthough only if it's in the beginning
     * of the host. More occurrences are not allowed. The host may be at most
     * 91 characters long.
     *
     * This method throws an IllegalArgumentException if the host is considered
     * invalid.
     *
     * @param host
     */
    private static void checkHostValidity(String host)
    {
        char c;
        int i = 0;

        if (host.length() == 0) {
            throw new IllegalArgumentException("Empty host part");
        }

        // The length includes a leading ':' so a server identifier uses one of the 91 characters.
        if (host.length() > MAX_HOST_LEN) {
            throw new IllegalArgumentException("Host part too long");
        }

        //check that the server ID is in the beginning
        if (host.charAt(0) == SERVER_IDENTIFIER) {
            // Only a single leading ':' is skipped; "::a" fails on the second character, while ":"
            // alone passes because the loop has nothing to check.
            i++;
        }

        for (; i < host.length(); i++) {
            c = host.charAt(i);

            // ASCII ranges only, so letters outside a-z and A-Z are rejected.
            if ( !((c >= 'a') && (c <= 'z')) && !((c >= 'A') && (c <= 'Z')) && !((c >= '0') && (c <= '9')) ) {

                boolean found = false;
                for (int j = 0; j < VALID_SPECIAL_CHARS.length; j++) {
                    if (c == VALID_SPECIAL_CHARS[j]) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    throw new IllegalArgumentException("Invalid host part character");
                }

            }
        }
    }
}
