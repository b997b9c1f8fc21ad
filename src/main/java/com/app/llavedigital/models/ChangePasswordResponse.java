package com.app.llavedigital.models;

/**
 * Same answer as a login: success, message, the user and a new token.
 */
public class ChangePasswordResponse extends LoginResponse {
}
