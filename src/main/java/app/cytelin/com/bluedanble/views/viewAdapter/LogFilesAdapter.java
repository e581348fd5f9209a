/*
 * Binds OnlineLogFile items to rows of a Telerik ListView and puts a delete button in each row's
 * swipe content. onBindViewHolder fills alias, source label, duration, the getGUIMessreihenName
 * text, start date and logger icon for one position. onBindSwipeContentHolder rebuilds the swipe
 * area with a single button whose click passes the bound position and the item there to the
 * LogFilesAdapterListener. Items are cast to OnlineLogFile without checks, so the list must hold
 * only that type.
 */
package app.cytelin.com.bluedanble.views.viewAdapter;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.Utilities.ViewIDGenerator;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class LogFilesAdapter extends ListViewAdapter {

    private static final String TAG = LogFilesAdapter.class.getSimpleName();

    private LogFilesAdapterListener listener;

    private Resources resources;

    public LogFilesAdapter(List items, LogFilesAdapterListener listener) {
        super(items);
        this.listener = listener;
        resources = BlueDANBLEApplication.getContext().getResources();
    }

    @Override
    public void onBindSwipeContentHolder(ListViewHolder holder, final int deletePosition) {
        RelativeLayout itemViewLayout = (RelativeLayout)holder.itemView;
        LinearLayout layout = (LinearLayout)itemViewLayout.getChildAt(1);
        layout.setGravity(Gravity.CENTER);
        Button deleteButton = new Button(itemViewLayout.getContext());
        deleteButton.setText(R.string.log_files_list_item_delete_button);
        deleteButton.setAllCaps(true);
        deleteButton.setPadding(5, 5, 5, 5);
        deleteButton.setId(ViewIDGenerator.generateViewId());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteItemPressed(deletePosition, (OnlineLogFile) getItem(deletePosition));
                }
            }
        });
        // Clearing first keeps a recycled holder from stacking one more delete button on each
        // rebind.
        layout.removeAllViews();
        layout.addView(deleteButton);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_log_files_list_item, parent, false);
        return new LogFilesHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        LogFilesHolder viewHolder = (LogFilesHolder)holder;
        OnlineLogFile logFile = (OnlineLogFile)getItems().get(position);
        viewHolder.deviceName.setText(logFile.getAlias());
        // The enum's toString is the fallback text; DEVICE and ONLINE then replace it with string
        // resources, and other source types keep it.
        viewHolder.modus.setText(logFile.getSourceType().toString());
        switch (logFile.getSourceType()) {
            case DEVICE:
                viewHolder.modus.setText(R.string.logfile_source_type_device);
                break;
            case ONLINE:
                viewHolder.modus.setText(R.string.logfile_source_type_online);
                break;
            default:
                // do nothing here, set standard string
                break;
        }
        viewHolder.duration.setText(logFile.getDurationAsString());
        viewHolder.messreihenName.setText(logFile.getGUIMessreihenName());
        // Three outcomes: a null date shows the unknown-date string, a time of 100000 ms or less,
        // such as 0, shows the no-value string, and a later time is formatted by TimeUtils.
        if (logFile.getFromDate() != null) {
            if (logFile.getFromDate().getMillis() > 100000) {
                viewHolder.fromDate.setText(TimeUtils.formateDateTimeForGUI(logFile.getFromDate().getMillis()));
            } else {
                viewHolder.fromDate.setText(R.string.default_value_no_value);
            }
        } else {
            viewHolder.fromDate.setText(resources.getString(R.string.activity_log_files_unknown_date));
        }
        // getLoggerType must be non-null here, since its icon resource is read directly.
        viewHolder.loggerTypeIcon.setImageResource(logFile.getLoggerType().getIconResource());
    }

    /**
     * Caches the row's child views so onBindViewHolder does not search for them on every bind.
     */
    private class LogFilesHolder extends ListViewHolder
    {
        LinearLayout root;
        ImageView loggerTypeIcon;
        TextView deviceName;
        TextView modus;
        TextView messreihenName;
        TextView fromDate;
        TextView toDate;
        TextView duration;
        TextView serialNumber;
        TextView itemCount;
        /**
         * toDate, serialNumber and itemCount are never looked up here, so they stay null.
         */
        public LogFilesHolder(View v) {
            super(v);
            root = (LinearLayout)v.findViewById(R.id.activity_log_files_list_item_layout);
            loggerTypeIcon = (ImageView)v.findViewById(R.id.activity_log_files_list_item_loggertype_icon);
            deviceName = (TextView)v.findViewById(R.id.activity_log_files_list_device_name);
            modus = (TextView)v.findViewById(R.id.activity_log_files_list_item_modus);
            messreihenName = (TextView)v.findViewById(R.id.activity_log_files_list_messreihenname);
            fromDate = (TextView)v.findViewById(R.id.activity_log_files_list_from_date);
            duration = (TextView)v.findViewById(R.id.activity_log_files_list_duration);
        }
    }

    /**
     * Receives the position fixed when the swipe content was bound, together with the item at that
     * position.
     */
    public interface LogFilesAdapterListener {
        void onDeleteItemPressed(int deletePosition, OnlineLogFile logFile);
    }
}
