/*
 * Reply to the login call, filled by Gson: a success flag, a message, the User record and a token
 * string.
 */
package com.app.llavedigital.models;

public class LoginResponse {
    private boolean success;
    private String message;
    private User user;
    private String token;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }
}
