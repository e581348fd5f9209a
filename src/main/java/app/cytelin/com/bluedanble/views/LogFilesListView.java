/*
 * Lists online log files in a RadListView and forwards taps, long presses, toolbar items and
 * confirmed deletions to a ViewListener set by the owner. The rows come from a LogFilesListModel:
 * when the event bus delivers EventOnlineLogFilesListReceived, a new LogFilesAdapter is built over
 * model.getLogFiles(), while EventOnlineLogFileRemoved only refreshes the existing adapter. Bus
 * events arrive only between registerBusEvents and unRegisterFromBusEvents, and setModel must have
 * run before a list event arrives. Delete requests from the adapter's per-item button pass through
 * a confirmation dialog, and one shared dialog field lets this view close its previous dialog
 * before opening another.
 */
package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.events.EventOnlineLogFileRemoved;
import app.cytelin.com.bluedanble.events.EventOnlineLogFilesListReceived;
import app.cytelin.com.bluedanble.models.LogFilesListModel;
import app.cytelin.com.bluedanble.views.viewAdapter.LogFilesAdapter;

import com.squareup.otto.Subscribe;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.RadListView;

public class LogFilesListView extends RelativeLayout implements Toolbar.OnMenuItemClickListener, LogFilesAdapter.LogFilesAdapterListener {

    // ==================================================
    // Constants
    // ==================================================
    private static final String TAG = "LogFilesListView";

    // ==================================================
    // Fields
    // ==================================================
    private RadListView logFilesListView;
    /**
     * Null until the first list event with a non-null file list; the item click handler reads rows
     * from it.
     */
    private ListViewAdapter listViewAdapter;
    private Toolbar toolbar;
    private TextView helperTextView;
    /**
     * Source of the file list; it is read each time a list event arrives, not when set.
     */
    private LogFilesListModel model;
    private ViewListener viewListener;

    /**
     * Shared by both dialog methods, so opening one closes the other if it is still showing.
     */
    private AlertDialog dialog;

    /**
     * onDeleteLogFileRequestByUser receives only the row number from a long press, while
     * onDeleteLogFile receives the file itself after the user confirmed in the dialog.
     */
    public interface ViewListener {
        void onLogfileClicked(OnlineLogFile logfile);
        void onDeleteLogFileRequestByUser(int rowNumberOfItemToDelete);
        void onDeleteLogFile(OnlineLogFile logfile);
        void onDeleteAllLogFiles();
        void onSettings();
    }


    // ==================================================
    // Constructor
    // ==================================================
    public LogFilesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    // ==================================================
    // Setters & Getters
    // ==================================================
    public void setModel(LogFilesListModel model) {
        this.model = model;

        bind();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child views exist only after inflation completes, so lookups happen here rather than in
        // the constructor.
        toolbar = (Toolbar) findViewById(R.id.logfile_list_view_toolbar);
        toolbar.setTitle(R.string.logfile_list_view_title);
        toolbar.inflateMenu(R.menu.menu_without_files_button);
        toolbar.setOnMenuItemClickListener(this);

        helperTextView = (TextView) findViewById(R.id.activity_log_file_list_view_helper_text);

        logFilesListView = (RadListView) findViewById(R.id.activity_log_file_list_view);


        // Setup event handler
        logFilesListView.addItemClickListener(new RadListView.ItemClickListener() {
            @Override
            public void onItemClick(int rowNumber, MotionEvent motionEvent) {
                // Maps the tapped row back to its item through the adapter; the cast holds because
                // LogFilesAdapter is built from the model's OnlineLogFile list.
                OnlineLogFile logFile = (OnlineLogFile) listViewAdapter.getItem(rowNumber);

                viewListener.onLogfileClicked(logFile);
            }

            // A long press hands over only the row number; the listener decides what happens next.
            @Override
            public void onItemLongClick(int i, MotionEvent motionEvent) {

                // request deletion of the pressed item
                viewListener.onDeleteLogFileRequestByUser(i);

            }
        });



        // Bind data
        bind();
    }


    // ==================================================
    // Methods
    // ==================================================


    /**
     * Sets the text for the center text view
     */
    public void setHelperText(int textID) {
        // Ignored until onFinishInflate has found the helper text view.
        if(helperTextView != null) {
            helperTextView.setText(textID);
        }
    }

    /**
     * Set the viewlistener to listen to callback  methods
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Two entries are handled: delete-archive calls onDeleteAllLogFiles and settings calls
        // onSettings; any other id returns false.
        boolean eventConsumed = false;

        switch (item.getItemId()) {
            case R.id.action_delete_archive: {
                viewListener.onDeleteAllLogFiles();
                eventConsumed = true;
            }
            break;

            case R.id.action_settings: {
                this.viewListener.onSettings();
                eventConsumed = true;
            }
            break;


            default:
            break;
        }

        return eventConsumed;
    }


    // --------------------------------------
    // EventBusEvents
    // --------------------------------------

    /**
     * Antwort auf das Anfordern einer Liste mit Onlinedaten
     */
    @Subscribe
    public void answerEventOnlineLogFilesListReceived(EventOnlineLogFilesListReceived eventOnlineLogFilesListReceived) {
        // A fresh adapter is created on every list event so the view shows the model's current
        // list; if the model has no list yet, the earlier adapter, if any, stays in place.
        if (model.getLogFiles() != null) {
            listViewAdapter = new LogFilesAdapter(model.getLogFiles(), this);
            logFilesListView.setAdapter(listViewAdapter);
        }

        // Makes the list redraw, including right after a new adapter is set; skipped when no
        // adapter has ever been created.
        if(listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void answerEventOnlineLogFileRemoved(EventOnlineLogFileRemoved event) {
        // Only redraws the current adapter instead of building a new one from the model.
        if(listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged();
        }
    }


    public void registerBusEvents() {
        BlueDANBLEApplication.getBus().register(this);
    }

    public void unRegisterFromBusEvents() {
        BlueDANBLEApplication.getBus().unregister(this);
    }

    // --------------------------------------
    // Dialogs
    // --------------------------------------

    public void showConfirmDisconnectDialog() {
        // Closes a still-showing dialog from either dialog method before the shared field is
        // replaced.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.dialog_confirm_disconnect_request_to_user_title);
        builder.setMessage(R.string.dialog_confirm_disconnect_request_to_user_message);
        // Not cancelable, so only the OK button closes it.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.default_OK,
                new DialogInterface.OnClickListener() {
                    // OK only closes the dialog; no listener callback is made.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    public void showConfirmDeletionDialog(final OnlineLogFile onlineLogFile) {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.dialog_confirm_delete_online_log_file_title);
        // The message resource is a format string filled with the file's getMessReihenName value.
        builder.setMessage(String.format(getResources().getString(R.string.dialog_confirm_delete_online_log_file_message), onlineLogFile.getMessReihenName()));
        // Back presses and outside taps are ignored; only OK or Cancel close it.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.default_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletion is requested only after confirmation, using the OnlineLogFile
                        // captured when the dialog was built.
                        viewListener.onDeleteLogFile(onlineLogFile);
                    }
                });


        // Cancel closes the dialog without notifying the listener.
        builder.setNegativeButton(R.string.default_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    // ==================================================
    // Private methods
    // ==================================================
    private void bind() {

    }


    // ==================================================
    // Listener methods
    // ==================================================

    @Override
    public void onDeleteItemPressed(int position, OnlineLogFile logFile) {
        // The adapter's delete button skips the long-press route and goes straight to the
        // confirmation dialog; position is not used.
        showConfirmDeletionDialog(logFile);
    }
}
