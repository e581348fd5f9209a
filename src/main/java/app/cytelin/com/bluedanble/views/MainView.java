/*
 * Backs the start screen: a toolbar menu, one start button, and three Bluetooth LE dialogs whose
 * answers are reported to a ViewListener the owner sets. onFinishInflate wires the toolbar menu
 * and the start button to this view's own handlers, so the listener must be set before the user
 * can tap. Each dialog method first dismisses whatever the alertDialog field holds, builds a new
 * dialog, shows it through createAndShowDialog and then resizes its message and button text with
 * applyTextSizes. The no-feature info reports confirmation both on OK and on cancel, while the
 * other two dialogs are not cancelable and report only through their buttons.
 */
package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.R;

public class MainView extends RelativeLayout implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Menu entries map to onShowLogFiles and onSettings, the start button to onStart, and the
     * dialog buttons to the Bluetooth LE callbacks.
     */
    public interface ViewListener {
        void onSettings();
        void onStart();
        void onShowLogFiles();
        void onNoBLEFeatureDialogConfirmed();
        void onUserFinishsApp();
        void onUserAllowsUsToActivateBLE();
        void onUserWantsToContinueWithoutBLEActivated();
        void onBLECouldNotBeEnabledInfoConfirmed();
    }


// ====================================
// FIELDS
// ====================================
    private Button startButton;
    private ViewListener viewListener;
    /**
     * Last dialog created by createAndShowDialog; dismissOpenDialogs dismisses it but keeps the
     * reference.
     */
    private AlertDialog alertDialog;


// ====================================
// CONSTRUCTOR + INITIALIZATION
// ====================================
    public MainView(Context context, AttributeSet attrs) {
        // Two-argument form used for XML inflation; child views are looked up later in
        // onFinishInflate.
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_activity_toolbar);
        // onMenuItemClick handles action_show_logfiles and action_settings from this menu.
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setTitle(R.string.app_name);
        toolbar.setOnMenuItemClickListener(this);

        // Buttons
        startButton = (Button) findViewById(R.id.main_activity_button_start);
        startButton.setOnClickListener(this);
    }

// ====================================
// GETTERS / SETTERS
// ====================================

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

// ====================================
// PUBLIC METHODS
// ====================================
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Starts as true and only the default branch clears it, so the two known ids report the
        // item as handled and any other id does not.
        boolean eventConsumed = true;

        switch(item.getItemId()) {
            case R.id.action_show_logfiles: {
                this.viewListener.onShowLogFiles();
            }
            break;

            case R.id.action_settings: {
                this.viewListener.onSettings();
            }
            break;

            default:
                eventConsumed = false;
            break;
        }

        return eventConsumed;
    }

    @Override
    public void onClick(View v) {
        // Only the start button is wired to this handler; other ids are ignored.
        switch (v.getId()) {
            case R.id.main_activity_button_start: {
                viewListener.onStart();
            }
            break;

            default:
            break;
        }
    }

    /**
     * Stores the dialog in alertDialog so dismissOpenDialogs can close it later and callers can
     * pass it to applyTextSizes after it is shown.
     */
    private void createAndShowDialog(AlertDialog.Builder builder) {
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Dismisses dialogs that may be open
     */
    public void dismissOpenDialogs() {
        // Does nothing when no dialog has been shown yet.
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
    }

// ====================================
// BUILDING SPECIFIC DIALOGS
// ====================================

    /**
     * Shows the info to the user that this device can't run our App.
     * (no Bluetooth LE feature)
     *
     * Notifies the viewListener as soon as the user confirms.
     */
    public void showNoBLEFeatureOnDeviceInfo() {
        dismissOpenDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_no_ble_feature_title);
        builder.setMessage(R.string.dialog_no_ble_feature_message);
        // A back press or outside tap cancels this dialog, and the cancel listener sends the same
        // confirmation as OK, so the listener is notified either way.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                viewListener.onNoBLEFeatureDialogConfirmed();
            }
        });
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                viewListener.onNoBLEFeatureDialogConfirmed();
            }
        });

        createAndShowDialog(builder);
        // Runs after show because an AlertDialog creates its message view and buttons only when
        // shown; earlier, the lookups return null and the null checks skip them.
        applyTextSizes(alertDialog);
    }

    /**
     * Shows the user a dialog asking for permission to change bluetooth settings for the app.
     * Sends the viewListener the User decision as soon as ready.
     */
    public void showAskUserToLetUsEnableBLE() {
        dismissOpenDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_ask_user_enabling_ble_title);
        builder.setMessage(R.string.dialog_ask_user_enabling_ble_message);
        // Not cancelable, so the user must pick activate or ignore and exactly one of the two
        // callbacks follows.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.dialog_button_activate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                viewListener.onUserAllowsUsToActivateBLE();
            }
        });

        builder.setNegativeButton(R.string.default_button_ignorieren, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                viewListener.onUserWantsToContinueWithoutBLEActivated();
            }
        });

        createAndShowDialog(builder);
        applyTextSizes(alertDialog);
    }

    /**
     * Shows a dialog to tell the user that we couldn't activate hardware bluetooth.
     * Sends the viewListener the user response as soon as ready.
     */
    public void showBLECouldNotBeEnabledInfo() {
        dismissOpenDialogs();


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_error_info_title);
        builder.setMessage(R.string.dialog_bluetooth_could_not_be_activated);
        // Not cancelable, so the OK button, with its onBLECouldNotBeEnabledInfoConfirmed call, is
        // the only way to close it.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                viewListener.onBLECouldNotBeEnabledInfoConfirmed();
            }
        });

        createAndShowDialog(builder);
        applyTextSizes(alertDialog);
    }

// ====================================
// Helper Methods
// ====================================

    public void applyTextSizes(AlertDialog dialog) {
        // Message
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);

        // Found by the framework id android.R.id.message; null when the dialog has no message
        // view.
        if(messageView != null) {
            float textSize = getResources().getDimension(R.dimen.global_text_size_medium);
            // getDimension returns pixels and setTextSize(float) takes sp, so dividing by density
            // converts back; for example, a 16dp dimension on a density 2.0 screen gives 32 px,
            // and 32 / 2.0 sets 16.
            messageView.setTextSize(textSize / getResources().getDisplayMetrics().density);
        }


        // A button the dialog does not define comes back null and is skipped; every present button
        // gets the same medium size as the message.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            float textSize = getResources().getDimension(R.dimen.global_text_size_medium);
            positiveButton.setTextSize(textSize / getResources().getDisplayMetrics().density);
        }

        // None of this view's dialogs set a neutral button, so this branch is skipped for them.
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            float textSize = getResources().getDimension(R.dimen.global_text_size_medium);
            neutralButton.setTextSize(textSize / getResources().getDisplayMetrics().density);
        }

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            float textSize = getResources().getDimension(R.dimen.global_text_size_medium);
            negativeButton.setTextSize(textSize / getResources().getDisplayMetrics().density);
        }
    }
}
