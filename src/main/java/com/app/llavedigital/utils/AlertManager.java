/*
 * Shows dark, themed dialogs built from R.layout.layout_alert: one reusable single-button alert
 * and, per call, a fresh Yes/No confirmation with callbacks. The constructor inflates the shared
 * alert view once, and showAlert refills and recolours it on the UI thread. applyTheme picks the
 * card, text and button colours, and applyDialogWidth sizes each dialog's window after it is
 * shown. hideAlert and isShowing cover both the shared alert and the latest confirmation. Work is
 * posted only when the context is an Activity or a ContextWrapper whose base is one; otherwise
 * nothing is shown.
 */
package com.app.llavedigital.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.llavedigital.R;
import com.google.android.material.card.MaterialCardView;

public class AlertManager {

    /**
     * Each value picks the label text and the accent colour in showAlert's switch; confirmation
     * dialogs use none of them.
     */
    public enum AlertType {
        SUCCESS,
        ERROR,
        WARNING,
        INFO,
        BLUETOOTH,
        SERVER,
        ARDUINO
    }

    private Context context;
    /**
     * Reused across showAlert calls; built once from alertViewRef and rebuilt only if construction
     * left it null.
     */
    private AlertDialog alertDialog;
    /**
     * Latest confirmation dialog; its dismiss listener clears this field, so hideAlert and
     * isShowing see only a live one.
     */
    private AlertDialog confirmationDialog;
    /**
     * Content view of alertDialog; applyTheme compares views against it to tell plain alerts from
     * confirmations.
     */
    private View alertViewRef;
    private TextView tvAlertTitle;
    private TextView tvAlertMessage;
    private TextView tvAlertType;
    private MaterialCardView alertCard;

    public AlertManager(Context context) {
        this.context = context;
        initAlertView();
    }

    /**
     * Inflates with a null parent, so the dialog supplies layout params. An exception leaves the
     * fields null, and showAlert retries once before giving up.
     */
    private void initAlertView() {
        try {
            if (context == null) return;

            LayoutInflater inflater = LayoutInflater.from(context);
            alertViewRef = inflater.inflate(R.layout.layout_alert, null);
            alertCard = alertViewRef.findViewById(R.id.alertCard);
            tvAlertTitle = alertViewRef.findViewById(R.id.tvAlertTitle);
            tvAlertMessage = alertViewRef.findViewById(R.id.tvAlertMessage);
            tvAlertType = alertViewRef.findViewById(R.id.tvAlertType);

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialogTheme);
            builder.setView(alertViewRef);
            builder.setCancelable(true);
            alertDialog = builder.create();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAlert(String title, String message, AlertType type) {
        if (context == null) {
            return;
        }

        if (!isActivityValid()) {
            Log.e("AlertManager", "Cannot show alert - Activity not in valid state");
            return;
        }

        runOnUiThread(() -> {
            try {
                // Checked again because the activity may finish between posting the action and
                // running it.
                if (!isActivityValid()) return;

                if (alertDialog == null) {
                    initAlertView();
                }

                if (alertDialog == null) return;

                // The view is shared, so buttons are reset each time: one "Aceptar" button that
                // hides the alert, and the negative button hidden with no listener.
                LinearLayout buttonContainer = alertViewRef.findViewById(R.id.buttonContainer);
                if (buttonContainer != null) {
                    buttonContainer.setVisibility(View.VISIBLE);
                }
                Button positiveBtn = alertViewRef.findViewById(R.id.btnPositive);
                Button negativeBtn = alertViewRef.findViewById(R.id.btnNegative);

                if (positiveBtn != null) {
                    positiveBtn.setText("Aceptar");
                    positiveBtn.setOnClickListener(v -> hideAlert());
                }

                if (negativeBtn != null) {
                    negativeBtn.setVisibility(View.GONE);
                    negativeBtn.setOnClickListener(null);
                }

                View closeBtn = alertViewRef.findViewById(R.id.btnCloseAlert);
                if (closeBtn != null) {
                    closeBtn.setVisibility(View.VISIBLE);
                    closeBtn.setOnClickListener(v -> hideAlert());
                }

                // A null title or message is shown as empty text rather than the word "null".
                tvAlertTitle.setText(title != null ? title : "");
                tvAlertMessage.setText(message != null ? message : "");

                // A null type makes this switch throw a NullPointerException, which the catch
                // below turns into a plain fallback dialog.
                switch (type) {
                    case SUCCESS:
                        tvAlertType.setText("ÉXITO");
                        applyTheme(alertViewRef, context.getColor(R.color.alert_success));
                        break;
                    case ERROR:
                        tvAlertType.setText("ERROR");
                        applyTheme(alertViewRef, context.getColor(R.color.alert_error));
                        break;
                    case WARNING:
                        tvAlertType.setText("ADVERTENCIA");
                        applyTheme(alertViewRef, context.getColor(R.color.alert_warning));
                        break;
                    case INFO:
                        tvAlertType.setText("INFORMACIÓN");
                        applyTheme(alertViewRef, context.getColor(R.color.alert_info));
                        break;
                    case BLUETOOTH:
                        tvAlertType.setText("BLUETOOTH");
                        applyTheme(alertViewRef, context.getColor(R.color.alert_bluetooth));
                        break;
                    case SERVER:
                        tvAlertType.setText("SERVIDOR");
                        applyTheme(alertViewRef, context.getColor(R.color.alert_server));
                        break;
                    case ARDUINO:
                        tvAlertType.setText("ARDUINO");
                        applyTheme(alertViewRef, context.getColor(R.color.alert_arduino));
                        break;
                }

                // If the alert is already open, its text and colours change in place and the width
                // is not reapplied.
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                    applyDialogWidth(alertDialog);
                }

            } catch (Exception e) {
                Log.e("AlertManager", "Error showing alert", e);
                // The fallback uses the default dialog theme and passes title and message as
                // given, including null.
                if (isActivityValid()) {
                    new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Aceptar", null)
                        .show();
                }
            }
        });
    }

    /**
     * Example: display 1080px wide at density 3 gives a 72px margin and a 1260px cap (420dp), so
     * the width is min(1260, 1080−144) = 936px. Math.max(1, …) keeps the width positive on very
     * narrow screens.
     */
    private void applyDialogWidth(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // The decor view width is preferred once laid out, since it can be smaller than the
        // display. A width of 0 means not yet measured, so display metrics are kept.
        if (context instanceof Activity) {
            View decorView = ((Activity) context).getWindow().getDecorView();
            if (decorView.getWidth() > 0) {
                screenWidth = decorView.getWidth();
            }
        }

        int horizontalMargin = Math.round(24 * metrics.density);
        // Wider dialogs on tablets (smallest width >= 600dp) unless the KeySecure theme is active
        int maxWidth = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 && !AppTheme.isKeySecure()
                ? Math.round(560 * metrics.density)
                : Math.round(420 * metrics.density);
        int targetWidth = Math.min(maxWidth, Math.max(1, screenWidth - (horizontalMargin * 2)));

        // Transparent window background, so only the inflated card is drawn behind the content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Because AppTheme.isKeySecure returns false, this yields the grey value.
     */
    private int brandColor() {
        return Color.parseColor(AppTheme.isKeySecure() ? "#F0A500" : "#D1D1D1");
    }

    /**
     * Corner radius is 10dp. The stroke is density truncated to whole pixels, for example 2.75
     * becomes 2px.
     */
    private GradientDrawable buttonBackground(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(10 * context.getResources().getDisplayMetrics().density);
        drawable.setStroke((int) context.getResources().getDisplayMetrics().density, strokeColor);
        return drawable;
    }

    /**
     * Every colour except accentColor is a fixed pair chosen by theme; accentColor only tints the
     * icon and the type label.
     */
    private void applyTheme(View view, int accentColor) {
        boolean secure = AppTheme.isKeySecure();
        int brand = brandColor();
        int border = Color.parseColor(secure ? "#44454B" : "#747474");
        int muted = Color.parseColor(secure ? "#24252A" : "#242424");

        MaterialCardView card = view.findViewById(R.id.alertCard);
        card.setCardBackgroundColor(Color.parseColor(secure ? "#18191D" : "#1B1B1B"));
        card.setStrokeColor(border);

        View accent = view.findViewById(R.id.alertAccent);
        accent.setBackgroundColor(brand);

        View divider = view.findViewById(R.id.alertDivider);
        divider.setBackgroundColor(border);

        ImageView icon = view.findViewById(R.id.ivAlertIcon);
        icon.setColorFilter(accentColor);

        TextView type = view.findViewById(R.id.tvAlertType);
        type.setTextColor(accentColor);

        TextView message = view.findViewById(R.id.tvAlertMessage);
        message.setTextColor(Color.parseColor(secure ? "#BDB8B0" : "#B5B5B5"));

        Button positive = view.findViewById(R.id.btnPositive);
        Button negative = view.findViewById(R.id.btnNegative);
        // Any view other than the shared alert counts as a confirmation: its positive button gets
        // a brand fill with black text, while plain alerts keep the muted fill with white text.
        boolean confirmationStyle = view != alertViewRef;
        // Clearing the tint lets the GradientDrawable colours show instead of being recoloured by
        // the theme's button tint.
        positive.setBackgroundTintList(null);
        negative.setBackgroundTintList(null);
        positive.setBackground(buttonBackground(confirmationStyle ? brand : muted, confirmationStyle ? brand : border));
        positive.setTextColor(confirmationStyle ? Color.BLACK : Color.WHITE);
        negative.setBackground(buttonBackground(muted, border));
        negative.setTextColor(Color.WHITE);
    }

    /**
     * Closes both dialogs. Dismissing the confirmation also triggers its listener, which clears
     * confirmationDialog.
     */
    public void hideAlert() {
        if (confirmationDialog != null && confirmationDialog.isShowing()) {
            confirmationDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                Log.e("AlertManager", "Error hiding alert: " + e.getMessage());
            }
        }
    }

    public boolean isShowing() {
        return (alertDialog != null && alertDialog.isShowing()) ||
               (confirmationDialog != null && confirmationDialog.isShowing());
    }

    /**
     * Non-Activity contexts count as valid, though runOnUiThread may then drop the action.
     */
    private boolean isActivityValid() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    /**
     * Only an Activity, or a ContextWrapper whose direct base is one, can run the action. Any
     * other context silently skips it, and only one level of wrapping is unwrapped.
     */
    private void runOnUiThread(Runnable action) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(action);
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                ((Activity) baseContext).runOnUiThread(action);
            }
        }
    }

    /**
     * Inflates a new view on each call, so the shared alert is left untouched. A second call
     * replaces confirmationDialog while the earlier dialog stays open.
     */
    public void showConfirmWithLayout(String title, String message,
                                      Runnable onYes, Runnable onNo) {
        if (context == null) return;
        if (!isActivityValid()) {
            Log.e("AlertManager", "Cannot show dialog - Activity not in valid state");
            return;
        }

        runOnUiThread(() -> {
            try {
                LayoutInflater inflater = LayoutInflater.from(context);
                View dialogView = inflater.inflate(R.layout.layout_alert, null);

                TextView tvTitle = dialogView.findViewById(R.id.tvAlertTitle);
                TextView tvMsg = dialogView.findViewById(R.id.tvAlertMessage);
                TextView tvType = dialogView.findViewById(R.id.tvAlertType);

                tvTitle.setText(title);
                tvMsg.setText(message);
                tvType.setText("CONFIRMAR");
                applyTheme(dialogView, brandColor());
                // The close button is shown for every confirmation, with its listener attached
                // below.
                dialogView.findViewById(R.id.btnCloseAlert).setVisibility(View.VISIBLE);

                Button btnSi = dialogView.findViewById(R.id.btnPositive);
                Button btnNo = dialogView.findViewById(R.id.btnNegative);
                LinearLayout buttonContainer = dialogView.findViewById(R.id.buttonContainer);

                buttonContainer.setVisibility(View.VISIBLE);
                btnSi.setText("Sí");
                btnNo.setText("No");
                btnNo.setVisibility(View.VISIBLE);

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialogTheme);
                builder.setView(dialogView);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                // Stored before show so that hideAlert and isShowing can reach the dialog while it
                // is open.
                confirmationDialog = dialog;

                // The dialog is dismissed before the callback runs, so the callback can open
                // another dialog.
                btnSi.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (onYes != null) {
                        onYes.run();
                    }
                });

                btnNo.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (onNo != null) {
                        onNo.run();
                    }
                });

                // The close button, like Back or an outside tap, closes without a callback.
                dialogView.findViewById(R.id.btnCloseAlert).setOnClickListener(v -> dialog.dismiss());

                // The identity check keeps a newer confirmation's reference when an older dialog's
                // dismiss listener runs after the newer one was assigned, for example one opened
                // from onYes.
                dialog.setOnDismissListener(d -> {
                    if (confirmationDialog == dialog) {
                        confirmationDialog = null;
                    }
                });

                dialog.show();
                applyDialogWidth(dialog);

            } catch (Exception e) {
                // Failures here are only logged; unlike showAlert, there is no fallback dialog.
                Log.e("AlertManager", "Error: " + e.getMessage());
            }
        });
    }
}
