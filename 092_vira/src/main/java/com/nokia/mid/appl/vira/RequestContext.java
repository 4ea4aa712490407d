package com.nokia.mid.appl.vira;

/**
 * The content session the control connection opened: the content server's URL and the ids that
 * every content request and form carries.
 */
public final class RequestContext {
    public final String appId;
    public final String serverUrl;
    public final String channelId;
    public final String terminalType;
    /** The server URL ending in '/', to which relative addresses are appended. */
    public final String baseUrl;

    public RequestContext(String appId, String serverUrl, String channelId, String terminalType) {
        this.appId = appId;
        this.serverUrl = serverUrl;
        this.channelId = channelId;
        this.terminalType = terminalType;
        this.baseUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + '/';
    }

    /**
     * An absolute URL stays as it is; a path is taken from the server's base URL.
     */
    public final String resolve(String path) {
        if (path == null || path.indexOf("://") > 0) {
            return path;
        }
        return baseUrl + (path.startsWith("/") ? path.substring(1) : path);
    }
}
