package com.nokia.mid.appl.sa.io.nokiaaccount;

import com.nokia.mid.s40.codec.DataDecoder;
import java.io.IOException;

/**
 * The OAuth tokens a SignIn reply carries: token and token secret.
 */
public class ConsumerTokens {

    private String token;
    private String tokenSecret;

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void read(DataDecoder decoder) throws IOException {
        token = decoder.getString(10);
        tokenSecret = decoder.getString(10);
    }
}
