/*
 * Source of raw content as a byte array, plus its size.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

public interface ContentSource {
    byte[] readBytes() throws IOException;
    
    int size();
}
