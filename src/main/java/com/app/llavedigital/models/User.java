package com.app.llavedigital.models;

/**
 * The user as the server returns it at login and after a password change. temp is 1 while the
 * password is a temporary one that must be changed.
 */
public class User {
    private String id;
    private String idAdministrador;
    private String nombres;
    private String apellidos;
    private String mail;
    private String pass;
    private int temp;
    private String createdAt;
    private String updatedAt;

    public String getId() {
        return id;
    }

    public String getIdAdministrador() {
        return idAdministrador;
    }

    public String getNombres() {
        return nombres;
    }

    public String getApellidos() {
        return apellidos;
    }

    public String getMail() {
        return mail;
    }

    public String getPass() {
        return pass;
    }

    public int getTemp() {
        return temp;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getFullName() {
        return apellidos == null || apellidos.isEmpty() ? nombres : nombres + " " + apellidos;
    }
}
