/*
 * Login call body; Gson writes the two fields as mail and pass keys.
 */
package com.app.llavedigital.models;

public class LoginRequest {
    private final String mail;
    private final String pass;

    public LoginRequest(String mail, String pass) {
        this.mail = mail;
        this.pass = pass;
    }
}
