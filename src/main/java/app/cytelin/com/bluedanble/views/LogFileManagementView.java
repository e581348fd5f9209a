/*
 * Shows the details of one log file and turns toolbar and button taps into calls on a ViewListener
 * that the owner sets. The toolbar, the four action buttons and the detail text views are looked
 * up in onFinishInflate, so updateViews and the button helpers depend on inflation having
 * finished. updateViews copies fields of an OnlineLogFile into those text views. The progress and
 * alert helpers each keep one dialog of their kind in a field and close the previous one before
 * showing a new one. The listener must be set before any button or menu item is tapped, because
 * the handlers call it directly.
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
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

public class LogFileManagementView extends RelativeLayout implements Toolbar.OnMenuItemClickListener, View.OnClickListener {


    /**
     * Callbacks for the four action buttons and the settings menu entry, implemented by the owner
     * and passed in through setViewListener.
     */
    public interface ViewListener {
        void onShowGraphClicked();
        void onShowTextClicked();
        void onSendEmail();
        void onUpload();
        void onSettings();
    }

// ====================================
// FIELDS
// ====================================
    private Toolbar toolbar;
    private Button chartButton;
    private Button textButton;
    private Button uploadButton;
    private Button emailButton;
    private TextView dateView;
    private TextView deviceNameView;
    private TextView messreihennameView;
    private TextView aliasNameView;
    private TextView modusView;
    private TextView durationView;
    private TextView serialNumberView;
    private TextView numberOfValuesView;
    /**
     * The alert currently shown, or null after cancelAlertDialog; showAlertDialog reads it to
     * close an earlier alert first.
     */
    private AlertDialog alertDialog;
    /**
     * Spinner created by showProgressBar; cancelProgressBar cancels it but leaves the reference in
     * place.
     */
    private ProgressDialog progressDialog;

    /**
     * Receives every button and menu callback; it is only set from outside through
     * setViewListener.
     */
    private ViewListener viewListener;

// ====================================
// CONSTRUCTOR
// ====================================
    public LogFileManagementView(Context context, AttributeSet attrs) {
        // Two-argument form used when the view is inflated from XML; child views do not exist yet,
        // so all lookups wait for onFinishInflate.
        super(context, attrs);


    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child views can only be found after super.onFinishInflate has run, so every findViewById
        // below must come after it.
        toolbar = (Toolbar) findViewById(R.id.logfile_management_activity_toolbar);
        toolbar.setTitle(R.string.logfile_management_activity_title);
        // onMenuItemClick reacts only to action_settings; any other item from this menu is
        // reported as not handled.
        toolbar.inflateMenu(R.menu.menu_without_files_button);
        toolbar.setOnMenuItemClickListener(this);

        // find controls
        chartButton = (Button) findViewById(R.id.logfile_management_button_show_graph);
        // All four buttons share the single onClick below, which tells them apart by view id.
        chartButton.setOnClickListener(this);

        textButton = (Button) findViewById(R.id.logfile_management_button_show_text);
        textButton.setOnClickListener(this);

        emailButton = (Button) findViewById(R.id.logfile_management_button_send_email);
        emailButton.setOnClickListener(this);

        uploadButton = (Button) findViewById(R.id.logfile_management_button_upload);
        uploadButton.setOnClickListener(this);

        // Looked up once here and only written later by updateViews; the ids must exist in the
        // inflated layout or the later setText calls fail.
        dateView = (TextView) findViewById(R.id.activity_log_files_list_from_date);
        durationView = (TextView) findViewById(R.id.activity_log_files_list_duration);
        deviceNameView = (TextView) findViewById(R.id.activity_log_files_list_device_name);
        aliasNameView = (TextView) findViewById(R.id.activity_log_files_list_item_alias);
        modusView = (TextView) findViewById(R.id.activity_log_files_list_item_modus);
        messreihennameView = (TextView) findViewById(R.id.activity_log_files_list_messreihenname);
        serialNumberView = (TextView) findViewById(R.id.activity_log_files_list_item_serialnumber);
        numberOfValuesView = (TextView) findViewById(R.id.activity_log_files_list_count_of_items);



        // bind ui
        bind();
    }

// ====================================
// GETTERS & SETTERS
// ====================================
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

// ====================================
// PUBLIC METHODS
// ====================================
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only action_settings sets this to true; for any other id the toolbar is told the item
        // was not handled.
        boolean eventConsumed = false;

        switch (item.getItemId()) {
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


    @Override
    public void onClick(View v) {
        // Each button id maps to exactly one listener callback; clicks from views with other ids
        // are ignored.
        switch (v.getId()) {
            case R.id.logfile_management_button_show_graph: {
                viewListener.onShowGraphClicked();
            }
            break;

            case R.id.logfile_management_button_show_text: {
                viewListener.onShowTextClicked();
            }
            break;

            case R.id.logfile_management_button_send_email: {
                viewListener.onSendEmail();
            }
            break;

            case R.id.logfile_management_button_upload: {
                viewListener.onUpload();
            }
            break;

            default:
            break;
        }
    }

// --------------------------------------
// Progressbar
// --------------------------------------

    public void showProgressBar(int titleId, int messageId) {
        // Cancels an earlier spinner first so two never stack on screen.
        if (progressDialog != null) {
            cancelProgressBar();
        }

        progressDialog = new ProgressDialog(getContext());

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setTitle(titleId);
        // The message id is resolved to text here, while the title is passed as a resource id and
        // resolved by the dialog.
        progressDialog.setMessage(getResources().getString(messageId));
        // Not cancelable, so back presses and outside taps do not close it; only cancelProgressBar
        // or a later showProgressBar does.
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    /**
     * Does nothing when no spinner has been shown yet.
     */
    public void cancelProgressBar() {
        if(progressDialog != null) {
            progressDialog.cancel();
        }
    }


    // --------------------------------------
    // Dialogs
    // --------------------------------------

    public void showAlertDialog(int titleId, int messageTextId) {
        // Dismisses any earlier alert and clears the field before the new one is built.
        cancelAlertDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(getResources().getString(messageTextId));
        builder.setTitle(titleId);

        // The OK handler is empty; the button just closes the dialog through the standard
        // AlertDialog button behaviour.
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alertDialog = builder.create();

        alertDialog.show();
    }

    public void cancelAlertDialog() {
        if(alertDialog != null) {
            alertDialog.dismiss();
            // Clearing the reference turns a second call into a no-op.
            alertDialog = null;
        }
    }


    // --------------------------------------
    // Update Views
    // --------------------------------------

    public void updateViews(OnlineLogFile logFile) {
        // A null log file leaves every text view unchanged.
        if(logFile != null) {
            // Fills the placeholder resource with the start and end times, each formatted by
            // TimeUtils from the millisecond value of the from and to dates; the resource decides
            // the order and the separator text.
            String fromToText = String.format(getResources().getString(R.string.logfile_management_from_to_value_placeholder),
                    TimeUtils.formateDateTimeForGUI(logFile.getFromDate().getMillis()),
                    TimeUtils.formateDateTimeForGUI(logFile.getToDate().getMillis()));

            dateView.setText(fromToText);
            durationView.setText(logFile.getDurationAsString());
            deviceNameView.setText(logFile.getName());
            aliasNameView.setText(logFile.getAlias());
            // The raw enum text is written first; the switch below replaces it with a localized
            // label for DEVICE and ONLINE, so any other source type keeps the enum's toString.
            modusView.setText(logFile.getSourceType().toString());

            switch (logFile.getSourceType()) {
                case DEVICE:
                    modusView.setText(R.string.logfile_source_type_device);
                    break;

                case ONLINE:
                    modusView.setText(R.string.logfile_source_type_online);
                    break;

                default:
                    break;
            }

            messreihennameView.setText(logFile.getGUIMessreihenName());
            serialNumberView.setText(logFile.getSerialNumber());
            // Concatenating with an empty string turns the count into text; a bare int passed to
            // setText would be taken as a string resource id.
            numberOfValuesView.setText(logFile.getValuesCount() + "");
        }
    }

    /**
     * Disables the graph and list buttons
     */
    public void disableGraphAndListButton() {
        // The null checks let this run before onFinishInflate has found the buttons.
        if(chartButton != null) {
            chartButton.setEnabled(false);
        }
        if(textButton != null) {
            textButton.setEnabled(false);
        }
    }


// ====================================
// PRIVATE METHODS
// ====================================
    private void bind() {

    }


}
