package javax.microedition.content;

/** Stand-in for JSR-211's Invocation (content handlers, which MicroEmulator lacks): a request's ID and URL. */
public class Invocation {

    private String id, url;

    public void setID(String id) {
        this.id = id;
    }

    public void setURL(String url) {
        this.url = url;
    }
}
