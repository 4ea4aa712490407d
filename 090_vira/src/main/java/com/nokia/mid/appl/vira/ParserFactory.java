package com.nokia.mid.appl.vira;

/**
 * Factory for creating XML response parser instances.
 */
public class ParserFactory {
    /**
     * Creates and returns a new XML reader parser instance.
     *
     * @return a new response parser
     */
    public static ResponseParser createParser() {
        // Each call builds a new XmlReader, so callers never share parser state.
        return new XmlReader();
    }
}
