package com.nokia.mid.appl.kqq4.qq.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Nesnenin durumunu akışa yazmaya ve akıştan okumaya yarar.
 */

public interface Persistable {
    public void writeState(DataOutputStream out) throws IOException;

    /**
     * Must read fields in the same order writeState wrote them.
     */
    public void readState(DataInputStream din) throws IOException;
}
