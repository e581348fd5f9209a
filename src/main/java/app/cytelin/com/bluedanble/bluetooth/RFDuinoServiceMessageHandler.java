/*
 * Receives Messenger messages for an RFduinoService on the handler's looper thread. Register and
 * unregister requests pass msg.replyTo to the service, and every other message's Bundle goes to
 * parseMessageFromClient.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.cytelin.com.bluedanble.remote_service.ServiceMessageHandlerListener;

import java.lang.ref.WeakReference;

public class RFDuinoServiceMessageHandler extends Handler {
    ServiceMessageHandlerListener mListener;
    private final WeakReference<RFduinoService> mService;

    private static final String TAG = "RFDuinoServiceMessageHandler";
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;

    public RFDuinoServiceMessageHandler(ServiceMessageHandlerListener listener, RFduinoService service) {
        mListener = listener;
        // holds weak reference
        mService =  new WeakReference<RFduinoService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Sets the class loader before any read of the bundle, so parcelable values from the
        // client can be unmarshalled with this app's classes.
        data.setClassLoader(getClass().getClassLoader());

        Log.v(TAG, "HandleMessage what=" + msg.what);
        switch (msg.what) {

            case MSG_REGISTER_CLIENT:
                Log.v(TAG, "Register client");
                // get() returns null once the service has been garbage collected, so each branch
                // depends on the service still being alive.
                mService.get().registerClient(msg.replyTo);
                break;
            case MSG_UNREGISTER_CLIENT:
                Log.v(TAG, "Unregister client");
                mService.get().unregisterClient(msg.replyTo);
                break;
            default:
                mService.get().parseMessageFromClient(data);
                break;
        }
    }
}
