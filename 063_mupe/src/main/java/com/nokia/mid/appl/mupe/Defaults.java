package com.nokia.mid.appl.mupe;

/**
 * The client's fixed names.
 */
public class Defaults {
    /** The sections of dynamic references, by XmlParam type less 10. */
    public static final String[] dynamicRefs = {"selected", "ref0", "ref1", "ref2", "ref3", "ref4",
        "ref5", "ref6", "ref7", "this", "resources", "random"};
}
