package com.app.llavedigital.login;

import com.app.llavedigital.models.User;

/**
 * Screen-side calls the presenter makes while checking the fields and logging in.
 */
public interface LoginContract {
    interface View {
        void showProgress();

        void hideProgress();

        void onLoginSuccess(String message, User user, String userEmail);

        void onLoginError(String errorMessage);

        void onNetworkError();

        void onValidationError(String field, String message);

        void navigateToMainActivity();

        void navigateToChangePassword(User user);
    }
}
