package javax.microedition.content;

/**
 * Stand-in for JSR-211's Registry (content handlers, which MicroEmulator lacks): the phone has no
 * handler, so invoke() fails as for an unknown handler ID.
 */
public class Registry {

    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    public boolean invoke(Invocation invocation) throws java.io.IOException {
        throw new java.io.IOException("no content handler");
    }
}
