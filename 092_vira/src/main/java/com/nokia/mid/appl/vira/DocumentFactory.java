package com.nokia.mid.appl.vira;

/*
 * Factory class that creates readers and writers for xml content
 */
public final class DocumentFactory {

    /**
     * Creates new reader.
     * 
     * @return new xml reader.
     */
    public static XmlTokenReader create() {
        // Each call returns a new reader; none is shared.
        return new XmlTokenReader();
    }
}
