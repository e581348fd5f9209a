package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.events.EventShowTextLogFileChanged;
import app.cytelin.com.bluedanble.models.ShowTextLogModel;

import com.squareup.otto.Subscribe;

/**
 * <p/>
 * View class to present events from a logging session.
 */
public class ShowTextLogView extends RelativeLayout implements Toolbar.OnMenuItemClickListener {

    private ProgressDialog progressDialog; // internal progress dialog instance
    private AlertDialog alertDialog; // internal alert dialog instance
    private Toolbar toolbar; // toolbar instance
    private TextView logFileTextView; // text view for the textual log file
    private ViewListener viewListener; // private instance of view listener

    private ShowTextLogModel model; // associated model

    /**
     * Listener to get GUI events from this view.
     */
    public interface ViewListener {
        void onSettings();
    }

    public ShowTextLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.toolbar = (Toolbar) findViewById(R.id.show_text_log_activity_toolbar);
        this.toolbar.setTitle(R.string.show_text_log_activity_title);
        // This view inflates its own menu, unlike the graph view, which relies on whatever menu
        // the toolbar already has.
        this.toolbar.inflateMenu(R.menu.menu_without_files_button);
        this.toolbar.setOnMenuItemClickListener(this);

        this.logFileTextView = (TextView) findViewById(R.id.show_text_log_activity_log);
    }


    /**
     * Setter method for the view listener.
     *
     * @param viewListener listener, which handles various GUI events, e. g. tap on settings button
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Called when a menu button has been tapped.
     *
     * @param menuItem tapped menu item
     * @return true if you handled the callback
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_settings) {
            // viewListener must be set before the menu is used; if not, this throws. Returning
            // false leaves the event unconsumed.
            this.viewListener.onSettings();
        }

        return false;
    }

    public void setLogFileText(String logFileText) {
        // A null text is ignored, so the previous contents stay on screen.
        if (logFileText != null) {
            this.logFileTextView.setText(logFileText);
        }
    }

    /**
     * Shows a progressbar on the screen.
     *
     * @param titleResource   id of the title to show
     * @param messageResource id of the text message to show
     */
    public void showProgressBar(int titleResource, int messageResource) {
        if (progressDialog != null) {
            this.cancelProgressBar();
        }
        this.progressDialog = new ProgressDialog(this.getContext());
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setTitle(titleResource);
        this.progressDialog.setMessage(this.getResources().getString(messageResource));
        // Uses a spinner style with no max or progress, since this screen has no progress updates.
        this.progressDialog.show();
    }

    /**
     * Cancel an active progressbar
     */
    public void cancelProgressBar() {
        if (progressDialog != null) {
            this.progressDialog.cancel();
        }
    }

    /**
     * Shows an alert dialog with a message.
     *
     * @param titleResource   title resource to show
     * @param messageResource text resource to show
     */
    public void showAlertDialog(int titleResource, int messageResource) {
        cancelAlertDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(getResources().getString(messageResource));
        builder.setTitle(titleResource);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Cancel an active alertdialog
     */
    public void cancelAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Set the model instance this view refers to
     *
     * @param model to be set
     */
    public void setModel(ShowTextLogModel model) {
        this.model = model;
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void answerEventShowTextLogFileChanged(EventShowTextLogFileChanged e) {
        // setModel must be called before any event arrives, because model is dereferenced without
        // a check.
        if (e != null) {
            logFileTextView.setText(model.getLogFileText());
        }
    }


    /**
     * Register for otto bus
     */
    public void registerBusEvents() {
        // Registration has to be paired with unRegisterFromBusEvents. Otto rejects an unregister
        // call for an object that was never registered.
        BlueDANBLEApplication.getBus().register(this);
    }

    /**
     * Unregister from otto bus
     */
    public void unRegisterFromBusEvents() {
        BlueDANBLEApplication.getBus().unregister(this);
    }
}
