/*
 * Holds one option entry, an id and its localized text, which are sent together as one
 * functionality struct.
 */
package com.nokia.mid.appl.sa.io.call.branding;

public class Function {
    public final int functionId;
    public final String localizedText;

    public Function(int functionId, String localizedText) {
        this.functionId = functionId;
        this.localizedText = localizedText;
    }
}
