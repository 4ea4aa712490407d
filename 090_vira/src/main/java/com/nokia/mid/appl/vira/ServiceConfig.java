/*
 * Holds the ids of one service and the URL prefix built from them.
 */
package com.nokia.mid.appl.vira;

public class ServiceConfig {

    public final String terminalType;
    public final String appId;
    public final String baseUrl;
    public final String channelId;

    public final String prefixUrl;

    public ServiceConfig(String baseUrl, String channelId,
            String terminalType, String appId) {
        super();
        this.terminalType = terminalType;
        this.appId = appId;
        this.baseUrl = baseUrl;
        this.channelId = channelId;
        
        // The prefix is baseUrl/channelId/terminalType/, so with base B, channel C and terminal T,
        // buildUrl("x.png") gives "B/C/T/x.png".
        StringBuffer internal = new StringBuffer(baseUrl);
        internal
        .append('/')
        .append(channelId)
        .append('/')
        .append(terminalType)
        .append('/');
        this.prefixUrl = internal.toString();
    }

    public String buildUrl(String url) {
        return prefixUrl + url;
    }
}
