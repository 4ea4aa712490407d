package javax.microedition.pim;

/** Stand-in for JSR-75's PIMException (the phone's PIM, which MicroEmulator lacks). */
public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
