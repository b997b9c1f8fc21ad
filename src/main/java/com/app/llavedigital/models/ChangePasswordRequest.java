/*
 * Holds the user id and the new password that a password change sends.
 */
package com.app.llavedigital.models;

public class ChangePasswordRequest {
    private final String userId;
    private final String newPassword;

    public ChangePasswordRequest(String userId, String newPassword) {
        this.userId = userId;
        this.newPassword = newPassword;
    }
}
