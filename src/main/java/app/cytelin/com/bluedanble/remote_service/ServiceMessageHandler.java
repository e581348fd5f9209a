/*
 * Runs on the service side and dispatches each incoming Message by its what code. The register and
 * unregister commands pass the sender's replyTo Messenger to the service, and every other message
 * hands its Bundle to parseMessageFromClient. The service is held only through a weak reference,
 * so this handler does not keep it reachable.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ServiceMessageHandler extends Handler
{
	ServiceMessageHandlerListener mListener;
	
    private static final String TAG = "ServiceMessageHandler";

    /** Command to the service to register a client */
    public static final int MSG_REGISTER_CLIENT = 1;
    
    /** Command to the service to unregister a client */
    public static final int MSG_UNREGISTER_CLIENT = 2;


    private final WeakReference<BlueDANService> mService;

    public ServiceMessageHandler(ServiceMessageHandlerListener listener, BlueDANService service)
    {
    	this.mListener = listener;

        mService = new WeakReference<BlueDANService>(service);
    }

    @Override
    public void handleMessage(Message msg)
    {
        Bundle data = msg.getData();
        // Setting this class loader lets Parcelable values in the Bundle be rebuilt with this
        // app's classes.
        data.setClassLoader(getClass().getClassLoader());
        Log.d(TAG, "HandleMessage what=" + msg.what);

        // Plain data messages from Message.obtain() keep what at 0, so they fall through to the
        // default branch.
        switch (msg.what)
        {
            case MSG_REGISTER_CLIENT:
                Log.d(TAG, "Register client");
		        mService.get().registerClient(msg.replyTo);
                break;

            case MSG_UNREGISTER_CLIENT:
                Log.d(TAG, "Unregister client");
                mService.get().unregisterClient(msg.replyTo);
                break;

            default:
                mService.get().parseMessageFromClient(data);
                break;
        }
    }
}
