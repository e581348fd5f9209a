/*
 * Holds app-wide constants, a static reference to the running Application and the single event bus
 * shared by activities and views. onCreate stores the instance, so getContext returns null until
 * the application has been created.
 */
package app.cytelin.com.bluedanble;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BlueDANBLEApplication extends Application {

    public static final String EXTRAS_INFO_CONNECTED_BLE_DEVICE = "ExtraConnectedBLEDevice";

    public static final String DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME = "_blueDAN_Recording_MN!-?";

    public static final String DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME = "_blueDAN_TEMP_MN&%$";

    /**
     * Computed in int arithmetic: 86,400,000 stays below Integer.MAX_VALUE, so no overflow occurs
     * before widening to long.
     */
    public static final long DEFAULT_ONLINE_TEMPORARY_VALUES_MAX_AGE = 1000 * 60 * 60 * 24;
    // ein Tag (1000 ms * 60 sek * 60 min * 24 Std.)

    public static final int MAX_VALUE_PAKET_SIZE = 3200;

    private static BlueDANBLEApplication instance;

    private static final String TAG = BlueDANBLEApplication.class.getSimpleName();

    public static final String FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT = "FinishReasonsDisconnectedWithFailedReconnect";
    public static final String FINISH_REASON_FOR_ACTIVITY = "FinishReasonForActivity";

    public static final int MAX_RECONNECT_COUNT = 3;

    public static final long ONLINE_LOGGING_INTERVAL_ONE_SECOND = 1000;

    public static final boolean IS_DEV = false;

    public static final int MAX_SONA_LOG_BUCKET_HEIGHT_CM = 500;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate was called");
        instance = this;
    }

    public static Context getContext() {
        if (instance != null) return instance.getApplicationContext();
        else return null;
    }

    // EventBus object / singleton with static access, shared by all activities
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    /**
     * The bus uses ThreadEnforcer.ANY, so posting and registering may happen on any thread, and
     * subscribers run on the posting thread.
     */
    public static Bus getBus() {
        return bus;
    }

}
