package app.cytelin.com.bluedanble.remote_service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * 
 * This class is used to communicate between Activity and Wachtel Service
 */
public class ServiceCommunicator
{
	
	private static final String TAG = "ServiceCommunicator";
	
	Context mContext;
	
	boolean   mIsConnected;
	boolean   mIsRegistered;
	boolean   mIsServiceBound;
	
	Messenger mService               = null;
	/**
	 * Sent as replyTo with registration and unregistration, so the service answers into this
	 * handler.
	 */
	final     Messenger mMessenger   = new Messenger(new ServiceCommunicatorMessageHandler());
	
	// CONSTRUCTOR
	
	
	public ServiceCommunicator(Context context)
	{
		mContext = context;
		
		mIsConnected = false;
		mIsRegistered = false;
	}

	// Internal Methods
	
	private void sendRegistrationRequest() throws RemoteException
	{
		// Create Registration Message
		Message msg = createRegistrationMessage();
		// send Message to Service
		mService.send(msg);
	}
	
	public Message createRegistrationMessage()
	{
		Message msg = Message.obtain(null, ServiceMessageHandler.MSG_REGISTER_CLIENT);
		msg.replyTo = mMessenger;
		
		return msg;
	}

	//  Methods for Communication with Service
	
	public void doBindWachtelService()
	{
		// Establish a connection with the service using an explicit class name.
        mContext.bindService(new Intent(mContext, BlueDANService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		// This is set right after bindService is called, before onServiceConnected runs. mService
		// can therefore still be null while the object reports itself as bound.
		mIsServiceBound = true;
        
        Log.d(TAG, "Binding.");
	}
	
	public void doUnbindService()
	{
        // If bindService was never called, unbindService would throw, so the flag guards that
        // call.
        if (mIsServiceBound)
        {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null)
            {
                try
                {
                    // The unregister message carries the same replyTo messenger the client
                    // registered with, which lets the service find and remove it.
                    Message msg = Message.obtain(null, ServiceMessageHandler.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
                catch (RemoteException e)
                {
                    // There is nothing special we need to do if the service has crashed.
                }
            }

            // Detach our existing connection.
            mContext.unbindService(mServiceConnection);
			mIsServiceBound = false;
            
            Log.d(TAG, "Unbinding");
        }
	}

	/**
	 * This method is called in handleMessage of the internal MessageHandler if there are new incoming messages
	 * @param data
	 */
	public void parseRecvMessage(Bundle data)
	{
		// Messages arriving after doUnbindService are dropped. The context has to implement
		// ServiceMessageListener, or the cast throws.
		if(mIsServiceBound)
		{
			((ServiceMessageListener)mContext).parseRecvMessage(data);
		}
	}
	
	/**
	 * Method used to send message to Wachtel Service
	 * 
	 * @param msg
	 */
	private void sendMessage(Message msg)
	{
		// Sends are silently skipped before connection or after a disconnect, while mService is
		// null.
		if(mService != null && msg != null)
		{
	        try
	        {
	        	mService.send(msg);
	        }
	        catch (RemoteException e)
	        {
	        	// In this case the service has crashed before we could even do anything with it
	            Log.e(TAG, "sendMessageToService fehlgeschlagen");
	        }
		}
	}
	
	
	public void sendMessageToService(Bundle data)
	{
		Log.d(TAG, "SendMessageToService data=" + data.toString());
		// No what is set here, so it stays 0 and the service routes the bundle to
		// parseMessageFromClient, not to register or unregister.
		Message msg = Message.obtain();
		msg.setData(data);
		sendMessage(msg);
	}
	
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	Log.d(TAG, "onServiceConnected");
            // This is called when the connection with the service has been established; we communicate with the service through a Messenger wrapping the raw binder.
            mService = new Messenger(service);
            Log.d(TAG, "Attached.");
            // We want to monitor the service for as long as we are connected to it.
            try
            {
                // Registration has to follow right after mService is assigned, otherwise the
                // service would send no messages back to this client.
                sendRegistrationRequest();
                Log.d(TAG, "message send successfully");
            }
            catch (RemoteException e)
            {
                // In this case the service has crashed before we could even do anything with it; we can count on soon being disconnected (and then reconnected if it can be restarted) so there is no point in doing anything here.
                Log.d(TAG, "hallo");
            }
            
            // This is set even when registration failed with a RemoteException.
            mIsConnected = true;
    		
    		Log.v(TAG, "Connected to Service");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, Wachtel Service crashed.
            mService = null;

            mIsConnected = false;
    		
    		Log.v(TAG, "Disconnected from Service");
        }
    };
    
    /**
     * Handler of incoming messages from service.
     */
    class ServiceCommunicatorMessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            
            // The bundle class loader must be set before any parcelable values in it are read.
            data.setClassLoader(getClass().getClassLoader());
       
            Log.v(TAG, "messagedata=" + data.toString());
            
            // Normale Message, z.b." Nachrichten mit MessageType (arg1 == -1)
            if (msg.arg1 == -1 && data.containsKey(MessageKey.MESSAGE_TYPE.toString())  && data.getInt(MessageKey.MESSAGE_TYPE.toString()) != MessageType.NONE.getID())
            {
                parseRecvMessage(data);
            }
        }
    }

	public void onDestroy()
	{
		// This does not unbind. Call doUnbindService first, because unbinding needs mContext.
		mContext = null;
		mIsConnected = false;
		mService = null;
	}

	public boolean isBound()
	{
		return mIsServiceBound;
	}
}
