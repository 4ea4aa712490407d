/*
 * Holds a mutable major/minor pair of ints that can be copied from another instance, cleared to
 * zero, and tested for sign.
 */
package com.nokia.mid.appl.vira;

public final class VersionNumber{

    private int major = 0;
    private int minor = 0;

    public VersionNumber(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public VersionNumber(VersionNumber versionNumber){
        major = versionNumber.getMajor();
        minor = versionNumber.getMinor();
    }

    public final void reset(){
        major = 0;
        minor = 0;
    }

    /**
     * major decides the sign and minor counts only when major is zero, so (0,-3) gives -1, (2,-5)
     * gives 1 and (0,0) gives 0.
     */
    public final int signum() {
        if (major < 0){
            return -1;
        } else if (major > 0) {
            return 1;
        }
        if (minor < 0) {
            return -1;
        }
        if (minor > 0) {
            return 1;
        }
        return 0;
    }

    public final int getMajor() {
        return major;
    }

    public final void setMajor(int i) {
        this.major = i;
    }

    public final int getMinor() {
        return minor;
    }

    public final void setMinor(int i) {
        this.minor = i;
    }
}
