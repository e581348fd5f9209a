/*
 * A RelativeLayout screen that shows a device name, a reading with a matching glass image and a
 * bucket height, and owns the progress and alert dialogs it raises. onFinishInflate looks up the
 * child views and wires the toolbar and apply button to this object; the update methods do nothing
 * while those views are still null. Menu, button and dialog actions all go to the one ViewListener
 * from setViewListener, which is called without a null check, so it must be set before any of them
 * can fire. The alertDialog field is shared by all alert dialogs and holds the latest one.
 */
package app.cytelin.com.bluedanble.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

public class SonaLoggerView extends RelativeLayout implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    private static final String TAG = SonaLoggerView.class.getSimpleName();

    /**
     * Apply button: its clicks reach onClick, which asks the listener to start a height change,
     * and the enable and disable methods toggle it.
     */
    private Button changeMaxHeightButton;

	private TextView nameView;

    private TextView valueView;

    private TextView heightView;

    private ImageView bucketView;

    /**
     * Created by the first showProgressDialog and reused afterwards; hideProgressDialog cancels it
     * but keeps the instance.
     */
    private ProgressDialog progressDialog;

    /**
     * Latest alert dialog built here; dismissOpenDialogs closes only this one, and
     * showDialogDoYouWantToDisconnect and showChangeMaxHeightDialog overwrite it without
     * dismissing the previous dialog first.
     */
    private AlertDialog alertDialog;

    private ViewListener viewListener;

	public SonaLoggerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
		Toolbar toolbar = (Toolbar)findViewById(R.id.main_activity_toolbar);
		toolbar.inflateMenu(R.menu.menu_main);
		toolbar.setTitle(R.string.app_name);
		toolbar.setOnMenuItemClickListener(this);
		nameView = (TextView)findViewById(R.id.activity_sona_logger_infos);
        valueView = (TextView)findViewById(R.id.activity_sona_logger_view_current_value);
        heightView = (TextView)findViewById(R.id.activity_sona_logger_height_value);
        bucketView = (ImageView)findViewById(R.id.activity_sona_logger_view_image);
        changeMaxHeightButton = (Button)findViewById(R.id.activity_sona_logger_apply_button);
        changeMaxHeightButton.setOnClickListener(this);
	}

    public void setViewListener(ViewListener listener) {
        viewListener = listener;
    }

    /**
     * Does nothing until onFinishInflate has found heightView; the height is inserted into the
     * format string resource with String.format.
     */
    public void updateBucketHeight(int bucketHeight) {
        if (heightView != null) {
            heightView.setText(String.format(getResources().getString(R.string.sona_logger_view_bucket_height_value), bucketHeight));
        }
    }

	/**
	 * Only the device name is shown; bleDevice must be non-null once nameView exists.
	 */
	public void updateDeviceValues(GUIBLEDevice bleDevice) {
		if (nameView != null) {
			nameView.setText(bleDevice.getName());
		}
	}

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Starts true, so only an unknown id falls to default and reports the click to the toolbar
        // as not handled.
        boolean eventHandled = true;
        switch (menuItem.getItemId()) {
            case R.id.action_settings:
                viewListener.onSettings();
                break;
            case R.id.action_show_logfiles:
                viewListener.onShowLogFiles();
                break;
            default:
                eventHandled = false;
                break;
        }
        return eventHandled;
    }

    /**
     * Turns a raw reading into a shown difference and a glass image. Example: rawValue 1234 with
     * maxHeight 200 gives value 123, shown 77, fill 38.5 truncated to 38, step 7, glass35.
     * bucketView is used unchecked, so it is assumed present whenever valueView is, as both are
     * found in onFinishInflate.
     */
    public void updateValues(int rawValue, double temperatur, int maxHeight) {
        if (valueView != null) {
            // Integer division truncates, so 1239 and 1230 both give 123.
            int value = rawValue / 10;
            // min then max clamp the shown number at 0: with maxHeight 200 and value 250 the min
            // is 200 and diff 0, so a value over the maximum never shows as negative.
            int minimum = Math.min(maxHeight, value);
            int diff = Math.max(maxHeight - minimum, 0);
            valueView.setText(String.format(getResources().getString(R.string.sona_logger_activity_value__without_temp_string), diff));
            // Not clamped: a value above maxHeight gives a negative percentage, and maxHeight 0
            // gives an infinite or NaN float; after the int cast these land either on step 0 or
            // outside 0..20, and both end at glass00.
            int intFilling = (int)(((float) (maxHeight - value) / (float) maxHeight) * 100.0f);
            // Each step is 5 percent, so 0..100 maps to steps 0..20; 99 gives step 19.
            int glassStep = intFilling / 5;
            bucketView.setImageResource(getGlassDrawable(glassStep));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_sona_logger_apply_button) {
            processApplyNewMaxHeightOfBucketButton();
        }
    }

    private void processApplyNewMaxHeightOfBucketButton() {
        viewListener.onChangeMaxHeightOfBucket();
    }

    /**
     * Closes a showing dialog, then reuses or creates the single instance and shows a spinner
     * whose title is the given format resource filled with reconnectTryCount; setCancelable(false)
     * keeps back presses from closing it, leaving that to hideProgressDialog.
     */
    public void showProgressDialog(int ressourceID, int reconnectTryCount) {
        if (progressDialog != null && progressDialog.isShowing()) {
            hideProgressDialog();
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setTitle(String.format(getResources().getString(ressourceID), reconnectTryCount));
        progressDialog.setMessage(getResources().getString(R.string.activity_sona_logger_progress_please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Maps steps 0..20 to glass images in 5-percent steps, so step 7 is glass35 and step 20 is
     * glass100; any other step keeps the initial glass00.
     */
    private int getGlassDrawable(int glassStep) {
        int drawable = R.drawable.glass00;
        switch (glassStep) {
            case 0:
                drawable = R.drawable.glass00;
                break;
            case 1:
                drawable = R.drawable.glass05;
                break;
            case 2:
                drawable = R.drawable.glass10;
                break;
            case 3:
                drawable = R.drawable.glass15;
                break;
            case 4:
                drawable = R.drawable.glass20;
                break;
            case 5:
                drawable = R.drawable.glass25;
                break;
            case 6:
                drawable = R.drawable.glass30;
                break;
            case 7:
                drawable = R.drawable.glass35;
                break;
            case 8:
                drawable = R.drawable.glass40;
                break;
            case 9:
                drawable = R.drawable.glass45;
                break;
            case 10:
                drawable = R.drawable.glass50;
                break;
            case 11:
                drawable = R.drawable.glass55;
                break;
            case 12:
                drawable = R.drawable.glass60;
                break;
            case 13:
                drawable = R.drawable.glass65;
                break;
            case 14:
                drawable = R.drawable.glass70;
                break;
            case 15:
                drawable = R.drawable.glass75;
                break;
            case 16:
                drawable = R.drawable.glass80;
                break;
            case 17:
                drawable = R.drawable.glass85;
                break;
            case 18:
                drawable = R.drawable.glass90;
                break;
            case 19:
                drawable = R.drawable.glass95;
                break;
            case 20:
                drawable = R.drawable.glass100;
                break;
            default:
                // do nothing
                break;
        }
        return drawable;
    }

    /**
     * Replaces any current alert with a non-cancelable box whose message is filled with
     * reconnectCount and maxReconnects; its single button reports onUserCancelsReconnectTries.
     */
    public void showReconnectMessageBox(int reconnectCount, int maxReconnects) {
        dismissOpenDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose_work_screen_activity_title_reconnect_count_messagebox);
        builder.setMessage(String.format(getResources().getString(R.string.reconnect_try_count_message), reconnectCount, maxReconnects));
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.dialog_cancel_reconnect_progress, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onUserCancelsReconnectTries();
            }
        });
        createAndShowDialog(builder);
        // Text sizes are applied after show because AlertDialog's message view and buttons only
        // exist once the dialog is shown; before that getButton returns null and nothing would
        // change.
        applyTextSizes(alertDialog);
    }

    /**
     * Dismisses only the stored alert dialog; the progress dialog is closed through
     * hideProgressDialog.
     */
    public void dismissOpenDialogs() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Cancelable is left at the builder default, so a back press closes this box without reaching
     * onUserConfirmedDisconnectedMessageBox; only OK notifies the listener.
     */
    public void showDisconnectedMessageBox() {
        dismissOpenDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose_work_screen_activity_title_disconnect_messagebox);
        builder.setMessage(R.string.choose_work_screen_activity_disconnected_message);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onUserConfirmedDisconnectedMessageBox();
            }
        };
        builder.setPositiveButton(R.string.default_OK, dialogClickListener);
        createAndShowDialog(builder);
        applyTextSizes(alertDialog);
    }

    /**
     * Storing the dialog in alertDialog is what lets dismissOpenDialogs and applyTextSizes reach
     * it afterwards.
     */
    private void createAndShowDialog(AlertDialog.Builder builder) {
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * getDimension returns pixels and setTextSize(float) takes scaled pixels, so dividing by
     * density converts back: an 18dp dimension at density 2 is 36 px, and 36 / 2 gives 18. Each
     * view is null-checked because a dialog may lack a message or any of the three buttons.
     */
    public void applyTextSizes(AlertDialog dialog) {
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (okButton != null) {
            okButton.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Both toggles do nothing before onFinishInflate has found the button.
     */
    public void enableChangeBucketHeightButton() {
        if (changeMaxHeightButton != null) {
            changeMaxHeightButton.setEnabled(true);
        }
    }

    public void disableChangeBucketHeightButton() {
        if (changeMaxHeightButton != null) {
            changeMaxHeightButton.setEnabled(false);
        }
    }

    /**
     * Unlike the other message boxes this does not dismiss the current alert first; OK tells the
     * listener to disconnect, and Cancel only closes the dialog, as AlertDialog buttons do by
     * default.
     */
    public void showDialogDoYouWantToDisconnect() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle(R.string.choose_work_screen_activity_title_question_disconnect);
        alertDialogBuilder.setMessage(R.string.choose_work_screen_activity_security_disconnect_from_device);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // disconnect from device
                viewListener.userWantsToDisconnect();
            }
        };

        alertDialogBuilder.setPositiveButton(R.string.default_OK,dialogClickListener);
        alertDialogBuilder.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // user cancels so do nothing
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        applyTextSizes(alertDialog);
    }

    /**
     * Shows three pickers for the hundreds, tens and units of the height; getContext must be an
     * Activity for the inflater cast, and the pickers are read and checked only when OK is
     * pressed.
     */
    public void showChangeMaxHeightDialog(int currentHeight) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_change_max_bucket_height, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.dialog_change_max_bucket_height_title);
        // Placeholder: a builder button always dismisses the dialog after its listener, so the
        // real handler is put on the button view after show to keep the dialog open on bad input.
        dialogBuilder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // empty because we override this later
            }
        });
        dialogBuilder.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // user cancels
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
        final EsysNumberPicker hundreds = (EsysNumberPicker)dialogView.findViewById(R.id.dialog_change_bucket_height_hundreds);
        final EsysNumberPicker tens = (EsysNumberPicker)dialogView.findViewById(R.id.dialog_change_bucket_height_tens);
        final EsysNumberPicker singles = (EsysNumberPicker)dialogView.findViewById(R.id.dialog_change_bucket_height_singles);
        // Splits currentHeight into digits: 347 gives hundreds 3, delta 300, tens (347 - 300) / 10
        // = 4, newDelta 340, singles 7.
        int rounded = currentHeight / 100;
        hundreds.setValue(rounded);
        int delta = rounded * 100;
        int nextRounded = (currentHeight - delta) / 10;
        tens.setValue(nextRounded);
        int newDelta = delta + nextRounded * 10;
        int nextNextRounded = currentHeight - newDelta;
        singles.setValue(nextNextRounded);
        // getButton only works after show; this View listener replaces the dialog's own click
        // handling, so the dialog closes only through the dismiss on valid input.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newHeight = hundreds.getValue() * 100 + tens.getValue() * 10 + singles.getValue();
                // Accepts 1..500 inclusive: 0 or 501 shows the error text with those bounds and
                // leaves the dialog open.
                if (newHeight < 1 || newHeight > 500) {
                    TextView error = (TextView)dialogView.findViewById(R.id.dialog_change_bucket_height_error);
                    error.setVisibility(VISIBLE);
                    error.setText(String.format(getResources().getString(R.string.activity_sona_logger_input_outof_limits), 1, 500));
                } else {
                    viewListener.userChangesBucketHeight(newHeight);
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Callbacks to the host of this view; the only userChangesBucketHeight call here passes a
     * value already checked to lie in 1..500.
     */
    public interface ViewListener {
        void onShowLogFiles();
        void onSettings();

        void userChangesBucketHeight(int newBucketHeight);

        void onApplyBucketMaxHeight(int newBucketHeight);

        void onUserConfirmedDisconnectedMessageBox();

        void onUserCancelsReconnectTries();

        void onChangeMaxHeightOfBucket();

        void userWantsToDisconnect();
    }
}
