package com.nokia.mid.appl.vira;

import java.io.InputStream;

/**
 * Interface for parsing XML responses.
 */
public interface ResponseParser {
    /**
     * Parses XML from an input stream.
     *
     * @param stream the input stream
     * @param encoding the character encoding
     * @return true if parsing succeeded, false otherwise
     */
    boolean parse(InputStream stream, String encoding);

    /**
     * Returns the next XML element from the parsed token stream.
     *
     * @return the next element, or null if end of stream
     */
    Element2 nextToken();

    /**
     * Pushes an element back onto the token stream.
     *
     * @param element the element to push back
     */
    void pushToken(Element2 element);
}
