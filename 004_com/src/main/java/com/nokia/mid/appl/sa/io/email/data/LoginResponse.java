package com.nokia.mid.appl.sa.io.email.data;

/**
 * The end status of a login and the bearer it used.
 */
public class LoginResponse extends Response {

    private final String bearer;

    public LoginResponse(String bearer) {
        this.bearer = bearer;
    }

    public String getBearer() {
        return bearer;
    }
}
