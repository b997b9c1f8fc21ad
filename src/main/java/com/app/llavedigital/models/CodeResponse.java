/*
 * Reply to the codigo call, filled by Gson: a success flag, a message and the codigo string.
 */
package com.app.llavedigital.models;

public class CodeResponse {
    private boolean success;
    private String message;
    private String codigo;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getCodigo() {
        return codigo;
    }
}
