/*
 * Screen where the user picks what to do with the connected device. The three mode buttons and the
 * toolbar items forward to a ViewListener, which must be set before any click. It also shows the
 * device's alias and serial number, a spinner progress dialog, and disconnect or reconnect alerts.
 * One alertDialog field tracks the latest alert, and each show method dismisses it first.
 */
package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

public class ChooseWorkScreenView extends RelativeLayout implements Toolbar.OnMenuItemClickListener, View.OnClickListener {


    private ViewListener viewListener;
    private TextView aliasDeviceName;
    private TextView serialNumber;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;


    public ChooseWorkScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Toolbar toolbar = (Toolbar)findViewById(R.id.main_activity_toolbar);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setTitle(R.string.app_name);
        toolbar.setOnMenuItemClickListener(this);

        // The online and offline buttons are required by the layout; the distance button is
        // checked for null, so layouts without it still work.
        Button button = (Button)findViewById(R.id.choose_work_screen_button_online);
        button.setOnClickListener(this);

        button = (Button)findViewById(R.id.choose_work_screen_button_offline);
        button.setOnClickListener(this);

        button = (Button)findViewById(R.id.choose_work_screen_button_sona_distance);
        if (button != null) {
            button.setOnClickListener(this);
        }

        aliasDeviceName = (TextView)findViewById(R.id.choose_work_screen_text_device_name);
        serialNumber = (TextView)findViewById(R.id.choose_work_screen_text_serialnumber);
    }

    /**
     * Returns true only for the two handled ids, so other menu items are reported as not consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                viewListener.onSettings();
                break;
            case R.id.action_show_logfiles:
                viewListener.onShowLogFiles();
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public interface ViewListener {

        void onSettings();;
        void onShowLogFiles();
        void onGotoOnlineLogging();
        void onGotoDataLogger();
        void onGotoSonaDistanceView();
        void onUserCancelsReconnectTries();
        void onUserConfirmedDisconnectedMessageBox();

    }

    /**
     * Dispatches on the clicked view's id; any view other than the three buttons does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_work_screen_button_online:
                viewListener.onGotoOnlineLogging();
                break;
            case R.id.choose_work_screen_button_offline:
                viewListener.onGotoDataLogger();
                break;
            case R.id.choose_work_screen_button_sona_distance:
                viewListener.onGotoSonaDistanceView();
                break;
        }

    }

    /**
     * A null device leaves the previously shown name and serial number in place.
     */
    public void updateDeviceValues(GUIBLEDevice device) {
        if (device != null) {

            aliasDeviceName.setText(device.getAliasName());
            serialNumber.setText(device.getSerialNumber());

        }

    }

    /**
     * The argument becomes the dialog title, with a fixed please-wait body. hideProgressDialog
     * here does not null the field, so the same ProgressDialog instance is reconfigured and shown
     * again.
     */
    public void showProgressDialog(String message) {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                hideProgressDialog();

        }
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this.getContext());

        progressDialog.setTitle(message);
        progressDialog.setMessage(getResources().getString(R.string.live_logging_progress_dialog_message_please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.show();


    }

    /**
     * Cancelling keeps the instance, and showProgressDialog reuses it.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();

        }

    }

    /**
     * The box is left cancelable, so closing it with back does not call
     * onUserConfirmedDisconnectedMessageBox; only OK does.
     */
    public void showDisconnectedMessageBox() {
        dismissOpenDialogs();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.choose_work_screen_activity_title_disconnect_messagebox);
        alertDialog.setMessage(R.string.choose_work_screen_activity_disconnected_message);
        alertDialog.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onUserConfirmedDisconnectedMessageBox();
            }
        });
        createAndShowDialog(alertDialog);
        applyTextSizes(this.alertDialog);
    }

    /**
     * Stores the created dialog so dismissOpenDialogs and applyTextSizes can reach it.
     */
    private void createAndShowDialog(AlertDialog.Builder alertDialog) {
        this.alertDialog = alertDialog.create();
        this.alertDialog.show();

    }

    /**
     * tryNumber and maxTries fill the string's two format arguments in order, for example 1 and 3.
     * The box is not cancelable, so it closes only through its button or dismissOpenDialogs.
     */
    public void showReconnectMessageBox(int tryNumber, int maxTries) {
        dismissOpenDialogs();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.choose_work_screen_activity_title_reconnect_count_messagebox);
        alertDialog.setMessage(String.format(getResources().getString(R.string.reconnect_try_count_message), tryNumber, maxTries));
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.dialog_cancel_reconnect_progress, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onUserCancelsReconnectTries();
            }
        });
        createAndShowDialog(alertDialog);
        applyTextSizes(this.alertDialog);

    }

    /**
     * Dismisses only the dialog stored in alertDialog; the progress dialog is closed by
     * hideProgressDialog.
     */
    public void dismissOpenDialogs() {
        if (alertDialog != null)
            alertDialog.dismiss();

    }

    /**
     * Converts the medium dimension from pixels to sp, for example 32px at density 2.0 gives 16.
     * It applies that size to the message and every button present, so it must run after show.
     */
    public void applyTextSizes(AlertDialog alertDialog) {
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (textView != null) {
            float textSize = getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density;
            textView.setTextSize(textSize);
        }
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            float textSize = getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density;
            button.setTextSize(textSize);
        }
        button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button != null) {
            float textSize = getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density;
            button.setTextSize(textSize);
        }
        button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            float textSize = getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density;
            button.setTextSize(textSize);
        }

    }



}
