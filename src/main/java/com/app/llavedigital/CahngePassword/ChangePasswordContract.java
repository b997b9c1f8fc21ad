/*
 * Callbacks through which the presenter drives the screen: loading, errors, success.
 */
package com.app.llavedigital.CahngePassword;

public interface ChangePasswordContract {
    interface View {
        void setLoading(boolean isLoading);

        void showError(String error);

        void onPasswordChanged();
    }
}
