/*
 * Shows the BLE devices held by a BLEDeviceListModel in a RadListView and forwards toolbar, row
 * and dialog actions to a ViewListener supplied by the host. bind is called from both setModel and
 * onFinishInflate, and it does nothing until a model has been set. Bus events only reach the three
 * @Subscribe handlers between registerBusEvents and unRegisterFromBusEvents; each handler just
 * tells the adapter to redraw its rows from the model. The view tracks one alert dialog at a time
 * in alertDialog, and each show method dismisses the previous one first. The connect progress
 * dialog is driven by a Handler ticker that adds one step per second.
 */
package app.cytelin.com.bluedanble.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.BLEDeviceInfoHolder;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.events.ConnectTimerChangedEvent;
import app.cytelin.com.bluedanble.events.EventConnectingToDevice;
import app.cytelin.com.bluedanble.events.EventDeviceListChanged;
import app.cytelin.com.bluedanble.models.BLEDeviceListModel;
import app.cytelin.com.bluedanble.views.viewAdapter.BLEDeviceInfoAdapter;

import com.squareup.otto.Subscribe;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.RadListView;

public class BLEDeviceListView extends RelativeLayout implements Toolbar.OnMenuItemClickListener {


    private static final String TAG = BLEDeviceListView.class.getSimpleName();
    private TextView statusInfoView;
    private ProgressDialog progressDialog;
    /**
     * tickerHandler and tickerRunnable are non-null only while the connect progress ticker runs;
     * resetTickerHandler clears both together.
     */
    private Handler tickerHandler;
    private Runnable tickerRunnable;
    private BLEDeviceListModel model;
    private RadListView deviceListView;
    private ViewListener viewListener;
    private ListViewAdapter listViewAdapter;
    /**
     * Holds the alert dialog shown most recently, so dismissOpenDialogs and applyTextSizes can
     * reach it.
     */
    private AlertDialog alertDialog;
    private String packageName;


    /**
     * Every call site invokes these callbacks without a null check, so the listener must be set
     * before the user can click anything.
     */
    public interface ViewListener {

        void onSettings();;

        void onShowLogFiles();

        /**
         * position is the row index reported by the RadListView item click.
         */
        void onBLEDeviceClicked(int position);

        void onStopConnectingToDevice();

        /**
         * Fired on a long press of a row, with that row's index.
         */
        void onUserPressedChangeAliasName(int position);

        void gotoLocationServiceSettings();

        void onChangeAliasName(String newName);

        void onCancelChangeAliasName();

        void onUserCancelsReconnectTries();
    }


    public BLEDeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(BLEDeviceListModel model) {
        this.model = model;
        bind();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Toolbar toolbar = (Toolbar)findViewById(R.id.ble_devicelist_activity_toolbar);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setTitle(R.string.ble_scan_activity_title);
        // Both items inflated from the menu reach onMenuItemClick through this listener.
        toolbar.setOnMenuItemClickListener(this);

        deviceListView = (RadListView)findViewById(R.id.ble_devicelist_listview);
        deviceListView.addItemClickListener(new RadListView.ItemClickListener() {
            @Override
            public void onItemClick(int index, MotionEvent motionEvent) {
                viewListener.onBLEDeviceClicked(index);
            }
            @Override
            public void onItemLongClick(int i, MotionEvent motionEvent) {viewListener.onUserPressedChangeAliasName(i);}
        });
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The empty-state layout uses the list as its parent for layout params but is not attached
        // to it; it is handed to the list as its empty content.
        View view = inflater.inflate(R.layout.activity_ble_device_list_empty_content, deviceListView, false);
        deviceListView.setEmptyContent(view);

        statusInfoView = (TextView)findViewById(R.id.ble_devicelist_activity_status_info_view);
        // One pulse fades the status text from 1 to 0.4 alpha over 1500 ms and then back over 1500
        // ms, so a full cycle takes 3000 ms.
        final ObjectAnimator anim1 = ObjectAnimator.ofFloat(statusInfoView, "alpha", 0.4f, 1f);
        anim1.setDuration(1500);
        final ObjectAnimator anim2 = ObjectAnimator.ofFloat(statusInfoView, "alpha", 1f, 0.4f);
        anim2.setDuration(1500);
        final AnimatorSet as = new AnimatorSet();
        as.play(anim2).before(anim1);
        as.play(anim1);
        // restart the fade sequence whenever it ends so the status text keeps pulsing
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animation passed here is the AnimatorSet itself, so start replays both fades
                // in order.
                animation.start();
            }
        });
        as.start();

        bind();


    }


    /**
     * Builds a new BLEDeviceInfoAdapter over the model's getAll() list and attaches it. The bus
     * handlers notify whichever adapter this call stored last.
     */
    private void bind() {
        if (model != null) {
            listViewAdapter = new BLEDeviceInfoAdapter(model.getBLEDeviceInfos().getAll(), null);
            deviceListView.setAdapter(listViewAdapter);
        }

    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }


    /**
     * Returns false for every item, including the two it dispatches.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                viewListener.onSettings();
                break;
            case R.id.action_show_logfiles:
                viewListener.onShowLogFiles();
                break;
        }
        return false;
    }

    /**
     * This handler and the two below only ask the adapter to redraw from model data, and they skip
     * the call if an event arrives before bind has created an adapter.
     */
    @Subscribe
    public void answerDeviceListChanged(EventDeviceListChanged event) {
        Log.d(TAG, "Got Event DeviceListChanged");
        if (listViewAdapter != null)
            listViewAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void answerEventConnectingToDevice(EventConnectingToDevice event) {
        if (listViewAdapter != null)
            listViewAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void answerConnectTimerChangedEvent(ConnectTimerChangedEvent event) {
        if (listViewAdapter != null)
            listViewAdapter.notifyDataSetChanged();
    }




    public void registerBusEvents() {
        BlueDANBLEApplication.getBus().register(this);
    }
    public void unRegisterFromBusEvents() {
        BlueDANBLEApplication.getBus().unregister(this);
    }

    /**
     * statusInfoView is looked up in onFinishInflate, so status messages sent before inflation are
     * dropped.
     */
    public void setStatusMessage(int resID) {
        if (statusInfoView != null)
            statusInfoView.setText(resID);

    }
    public void setStatusMessage(String message) {
        if (statusInfoView != null)
            statusInfoView.setText(message);

    }

    /**
     * A dialog that is already showing is closed by hideProgressDialog, which also nulls the
     * field, so a fresh ProgressDialog is built. One that exists but is hidden is reused and set
     * up again.
     */
    public void showConnectProgressbar() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                hideProgressDialog();

        }
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this.getContext());

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getResources().getString(R.string.activity_ble_device_list_connecting_progress_title));
        progressDialog.setMessage(getResources().getString(R.string.activity_ble_device_list_connecting_progress_message));
        // Because the ticker adds 1 each second, a max of 30 fills the bar in about 30 seconds,
        // after which it stays full.
        progressDialog.setMax(30);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        // Passing null for both formats hides the percent label and the "n/max" label under the
        // bar.
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setProgressNumberFormat(null);
        // The cancel button stops the ticker and resets the bar before dismissing. progressDialog
        // stays set, so the next call reuses this instance.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onStopConnectingToDevice();
                resetTickerHandler();
                progressDialog.setProgress(0);
                dialog.dismiss();
            }
        });

        // The message view and buttons exist only once the dialog is shown, so the lookups below
        // run after show and check for null.
        progressDialog.show();

        TextView textView = (TextView) progressDialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTextAppearance(getContext(), R.style.TextAppearance_Medium);
        }

        Button cancelButton = progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            // getDimension returns pixels and setTextSize takes sp. For example, a 16dp dimension
            // at density 2.0 gives 32 / 2 = 16, so the text is drawn at 16sp.
            float textSize = getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density;
            cancelButton.setTextSize(textSize);
        }

        // The ticker starts only after the dialog is visible.
        createTicker();

    }
    /**
     * The old ticker is reset first so that only one runnable posts itself at a time. Progress is
     * capped at max, so at 30 of 30 it stays at 30 while the runnable keeps reposting.
     */
    private void createTicker() {
        resetTickerHandler();
        tickerHandler = new Handler();
        tickerRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable stops reposting once progressDialog is null.
                if (progressDialog != null) {
                    progressDialog.setProgress(Math.min(progressDialog.getProgress() + 1, progressDialog.getMax()));
                    tickerHandler.postDelayed(this, 1000);
                }
            }
        };
        tickerHandler.postDelayed(tickerRunnable, 1000);

    }
    /**
     * Removes the pending post and drops both references; it does nothing when no ticker exists.
     */
    private void resetTickerHandler() {
        if (tickerHandler != null) {
            tickerHandler.removeCallbacks(this.tickerRunnable);
            this.tickerRunnable = null;
            this.tickerHandler = null;
        }

    }


    /**
     * Stops the ticker before cancelling, then nulls the field so the next showConnectProgressbar
     * creates a new dialog.
     */
    public void hideProgressDialog() {
        resetTickerHandler();
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            progressDialog.cancel();

        }
        progressDialog = null;

    }

    /**
     * Closes the progress dialog and any earlier alert first. The try counts fill the string's two
     * format arguments in order, for example 2 and 5. Because the box is not cancelable, only its
     * button or a later dismissOpenDialogs closes it.
     */
    public void showReconnectMessageBox(int tryNumber, int maxTries) {
        hideProgressDialog();
        dismissOpenDialogs();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.ble_device_list_activity_title_disconnect_messagebox);
        alertDialog.setMessage(String.format(getResources().getString(R.string.ble_device_list_activity_reconnect_try_count_message), tryNumber, maxTries));
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.dialog_cancel_reconnect_progress, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onUserCancelsReconnectTries();
            }
        });
        createAndShowDialog(alertDialog);
        // Sizes are applied after createAndShowDialog, because the dialog's buttons only exist
        // once it is shown.
        applyTextSizes(this.alertDialog);

    }

    public void showDisconnectedMessageBox() {
        hideProgressDialog();
        dismissOpenDialogs();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.ble_device_list_activity_title_disconnect_messagebox);
        // The app name is substituted into the disconnected message.
        alertDialog.setMessage(String.format(getResources().getString(R.string.ble_device_list_activity_disconnected_message), getResources().getString(R.string.app_name)));
        // The empty listener gives the dialog an OK button that only closes it.
        alertDialog.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        createAndShowDialog(alertDialog);
        applyTextSizes(this.alertDialog);
    }

    /**
     * Storing the created dialog is what lets dismissOpenDialogs and applyTextSizes act on it
     * later.
     */
    private void createAndShowDialog(AlertDialog.Builder alertDialog) {
        this.alertDialog = alertDialog.create();
        this.alertDialog.show();

    }

    /**
     * Only the dialog stored in alertDialog is dismissed; the progress dialog is closed separately
     * by hideProgressDialog.
     */
    public void dismissOpenDialogs() {
        if (alertDialog != null)
            alertDialog.dismiss();

    }


    /**
     * Gives the message and each of the three button slots the same px-to-sp size as the progress
     * dialog. Buttons the dialog lacks come back null and are skipped, and the dialog must already
     * be shown.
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

    /**
     * OK passes the text of the new-name field to onChangeAliasName, and Cancel calls
     * onCancelChangeAliasName. Both name fields are filled only after show, because that is when
     * the layout is attached to the dialog.
     */
    public void showEditAliasNameDialog(final BLEDeviceInfoHolder device) {
        hideProgressDialog();
        dismissOpenDialogs();
        String serialNumber = device.getSerialNumber();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.dialog_change_alias_name_title);
        alertDialog.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TableLayout tableLayout = (TableLayout) inflater.inflate(R.layout.dialog_change_alias_name, null);

        alertDialog.setView(tableLayout);
        alertDialog.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText newEditTextView = (EditText)tableLayout.findViewById(R.id.dialog_change_alias_name_new_name);
                if (newEditTextView != null) {
                    String newValue = newEditTextView.getText().toString();
                    viewListener.onChangeAliasName(newValue);

                }

            }
        });
        alertDialog.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onCancelChangeAliasName();

            }
        });
        createAndShowDialog(alertDialog);
        applyTextSizes(this.alertDialog);

        TextView oldEditTextView = (TextView)tableLayout.findViewById(R.id.dialog_change_alias_name_old_name);
        if (oldEditTextView != null) {
            oldEditTextView.setText(device.getAliasName());
        }
        EditText newEditTextView = (EditText)tableLayout.findViewById(R.id.dialog_change_alias_name_new_name);
        if (newEditTextView != null) {
            newEditTextView.setText(device.getAliasName());
            // The whole pre-filled alias is selected, for example 0 to 4 for a four-letter alias,
            // so typing replaces it.
            newEditTextView.setSelection(0, device.getAliasName().length());
        }

        Button resetButton = (Button)tableLayout.findViewById(R.id.dialog_change_alias_name_reset_to_default_button);
        if (resetButton != null) {
            resetButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText newEditTextView = (EditText)tableLayout.findViewById(R.id.dialog_change_alias_name_new_name);
                    if (newEditTextView != null) {
                        // The reset value comes from the model's device-to-change, not from the
                        // device argument, so the model must hold that device when the button is
                        // pressed.
                        newEditTextView.setText(model.getDeviceToChangeAliasName().getOriginalDeviceName(getContext().getPackageName()));
                        if (listViewAdapter != null)
                            listViewAdapter.notifyDataSetChanged();
                    }
                }
            });

        }
        Button copyMacToClicpboardButton = (Button)tableLayout.findViewById(R.id.dialog_change_alias_name_copy_mac_address_to_clipboard);
        if (copyMacToClicpboardButton != null) {
            copyMacToClicpboardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clip = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip text is the original device name, then "#", then the MAC address.
                    // The device must be a GUIBLEDevice here, or the cast throws.
                    ClipData clipData = ClipData.newPlainText("KD WTC MacAdress", device.getOriginalDeviceName(getContext().getPackageName()) + "#" + ((GUIBLEDevice)device).getMacAddress());
                    clip.setPrimaryClip(clipData);
                    String msg = String.format(getResources().getString(R.string.dialog_change_alias_mac_address_copied_hint), ((GUIBLEDevice)device).getMacAddress());
                    Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                    // The toast is placed at the top of the screen.
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();

                }
            });

        }

    }

    /**
     * Unlike the other dialogs, this one leaves the progress dialog open and gets no text sizing.
     * builder.show() both creates and shows the dialog and returns it for alertDialog.
     */
    public void showLocationServiceOffDialog() {
        dismissOpenDialogs();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setMessage(R.string.dialog_location_service_disabled_info);
        alertDialog.setPositiveButton(R.string.dialog_location_service_disabled_info_goto_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.gotoLocationServiceSettings();

            }
        });
        alertDialog.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        this.alertDialog = alertDialog.show();


    }

}
