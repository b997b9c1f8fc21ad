/*
 * Checks ChangePasswordPresenter's input checks under Robolectric by handing it a View that only
 * records what it is told. The test makes six invalid changePassword calls and compares the
 * recorded messages, in order, with one expected message per call.
 */
package com.app.llavedigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.app.llavedigital.CahngePassword.ChangePasswordContract;
import com.app.llavedigital.CahngePassword.ChangePasswordPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordPresenterTest {
    /**
     * Collects every showError message in call order, so comparing it with a six-entry list checks
     * which check fired for each bad call and that each call reported exactly one message.
     */
    private final List<String> errors = new ArrayList<>();
    private boolean loading;

    /** Checks run in order (user, empty, length, match); the first failure is shown and nothing is sent. */
    @Test
    public void validatesInOrderWithoutSending() {
        ChangePasswordPresenter presenter = new ChangePasswordPresenter(
                RuntimeEnvironment.getApplication(), new ChangePasswordContract.View() {
                    @Override
                    public void setLoading(boolean isLoading) {
                        // Sets true whatever the argument, so any setLoading call at all, even
                        // setLoading(false), makes the final assertFalse fail: a rejected input
                        // must not start loading.
                        loading = true;
                    }

                    @Override
                    public void showError(String error) {
                        errors.add(error);
                    }

                    @Override
                    public void onPasswordChanged() {
                    }
                });
        presenter.changePassword(null, "abcd", "abcd");
        // A blank user id of two spaces gets the same message as null.
        presenter.changePassword("  ", "abcd", "abcd");
        presenter.changePassword("7", "", "abcd");
        // An empty confirmation gets the same message as an empty new password, so the length
        // check only runs once both fields are filled.
        presenter.changePassword("7", "abcd", "");
        // "abc" is 3 characters and also differs from "abd", yet the expected message is the
        // length one, which shows length is checked before the match.
        presenter.changePassword("7", "abc", "abd");
        presenter.changePassword("7", "abcd", "abce");
        String user = "No se recibió el identificador del usuario";
        assertEquals(Arrays.asList(user, user, "Completa todos los campos",
                "Completa todos los campos",
                "La contraseña debe tener al menos 4 caracteres",
                "Las contraseñas no coinciden"), errors);
        assertFalse(loading);
    }
}
