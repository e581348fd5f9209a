/*
 * Binds a list of GUIBLEDevice items to rows of a Telerik ListView, showing name, serial number,
 * logger icon and a signal bar whose length and colour come from RSSI. onCreateViewHolder inflates
 * a row and caches its child views in a holder, and onBindViewHolder fills that holder for one
 * position and picks the row background from RSSI and connection state. Every item must be a
 * GUIBLEDevice, since binding casts without checking. Resources come from the application context,
 * taken once in the constructor.
 */
package app.cytelin.com.bluedanble.views.viewAdapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.BLEDeviceInfoHolder;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class BLEDeviceInfoAdapter extends ListViewAdapter {

    private static final String TAG = BLEDeviceInfoAdapter.class.getSimpleName();

    private BLEDeviceInfoAdapterListener listener;

    private Resources resources;

    public BLEDeviceInfoAdapter(List items, BLEDeviceInfoAdapterListener listener) {
        super(items);
        this.listener = listener;
        resources = BlueDANBLEApplication.getContext().getResources();
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the list attaches the row itself while the parent still
        // supplies layout parameters.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_ble_device_list_item, parent, false);
        return new BLEDeviceInfoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        BLEDeviceInfoViewHolder myViewHolder = (BLEDeviceInfoViewHolder)holder;
        GUIBLEDevice guiBLEDevice = (GUIBLEDevice)getItems().get(position);
        myViewHolder.deviceName.setText(guiBLEDevice.getName());
        myViewHolder.rssiValue.setMax(100);
        // Bar length is (100 - |RSSI|) * 2 on a 0..100 scale: -70 gives 60, -50 gives 100 and -100
        // gives 0; signals above -50 exceed the max, which ProgressBar clamps to 100.
        myViewHolder.rssiValue.setProgress((100 - Math.abs(guiBLEDevice.getRSSI())) * 2);
        myViewHolder.rssiTextValue.setVisibility(View.INVISIBLE);
        myViewHolder.serialNumber.setText(guiBLEDevice.getSerialNumber());
        myViewHolder.loggerTypeIcon.setImageResource(guiBLEDevice.getIconResource());
        myViewHolder.root.setBackground(resources.getDrawable(R.drawable.list_item_selector));
        myViewHolder.connectText.setVisibility(View.GONE);
        myViewHolder.connectCountdown.setVisibility(View.GONE);
        // RSSI of 0 or above is treated as no reading: grey background and an empty bar, replacing
        // the background set just above.
        if (guiBLEDevice.getRSSI() >= 0) {
            myViewHolder.root.setBackground(resources.getDrawable(R.drawable.no_corners_no_border_grey));
            myViewHolder.rssiValue.setMax(0);
            myViewHolder.rssiValue.setProgress(0);
        } else {
            myViewHolder.root.setBackground(resources.getDrawable(R.drawable.no_corners_border_white));
            // Colour bands: at or below -90 red, below -66 yellow, otherwise green, so -66 itself
            // is green.
            if (guiBLEDevice.getRSSI() <= -90) {
                myViewHolder.rssiValue.setProgressDrawable(resources.getDrawable(R.drawable.progress_bar_rssi_red));
            } else if (guiBLEDevice.getRSSI() < -66) {
                myViewHolder.rssiValue.setProgressDrawable(resources.getDrawable(R.drawable.progress_bar_rssi_yellow));
            } else {
                myViewHolder.rssiValue.setProgressDrawable(resources.getDrawable(R.drawable.progress_bar_rssi_green));
            }
        }
        // Checked last, so a device in a connection-related state gets the bluish border whatever
        // its signal.
        if (guiBLEDevice.isInConnectionRelatedState()) {
            myViewHolder.root.setBackground(resources.getDrawable(R.drawable.no_corners_border_blueish));
        }
        guiBLEDevice.getLastUpdateTime();
        guiBLEDevice.isConnecting();
    }

    /**
     * Looks up each row's child views once per inflated row, so rebinding a recycled row reuses
     * them.
     */
    private class BLEDeviceInfoViewHolder extends ListViewHolder {
        LinearLayout root;
        LinearLayout textPartLayout;
        ImageView loggerTypeIcon;
        TextView deviceName;
        TextView serialNumber;
        ProgressBar rssiValue;
        TextView rssiTextValue;
        TextView connectText;
        ProgressBar connectCountdown;
        public BLEDeviceInfoViewHolder(View v) {
            super(v);
            root = (LinearLayout)v.findViewById(R.id.activity_ble_device_list_item_layout);
            textPartLayout = (LinearLayout)v.findViewById(R.id.activity_ble_device_list_item_layout_text_part);
            loggerTypeIcon = (ImageView)v.findViewById(R.id.activity_ble_device_list_item_loggertype_icon);
            deviceName = (TextView)v.findViewById(R.id.activity_ble_device_list_item_name);
            serialNumber = (TextView)v.findViewById(R.id.activity_ble_device_list_item_serialnumber);
            rssiValue = (ProgressBar)v.findViewById(R.id.activity_ble_device_list_item_rssi);
            rssiTextValue = (TextView)v.findViewById(R.id.activity_ble_device_list_item_rssi_value);
            connectText = (TextView)v.findViewById(R.id.activity_ble_device_list_item_connect_countdown);
            connectCountdown = (ProgressBar)v.findViewById(R.id.activity_ble_device_list_item_connectbar);
        }
    }

    public interface BLEDeviceInfoAdapterListener {
        void onChangeAliasNamePressed(int deviceIndex, BLEDeviceInfoHolder deviceInfoHolder);
    }
}
