/*
 * Shares the service plumbing for activities that talk to the background service through a
 * ServiceCommunicator created with the activity as its message listener. On every onStart it
 * starts the service with startService when the activity manager does not list it as running, then
 * binds; onStop unbinds. Subclasses send Bundles with sendMessageToService and implement
 * parseRecvMessage for replies. The CallSuper lifecycle methods must be chained so that binding
 * and unbinding happen.
 */
package app.cytelin.com.bluedanble;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import app.cytelin.com.bluedanble.remote_service.BlueDANService;
import app.cytelin.com.bluedanble.remote_service.ServiceCommunicator;
import app.cytelin.com.bluedanble.remote_service.ServiceMessageListener;

/**
 * Activities which want to communicate with the Service can
 * let themselves extend from this base class
 */
public abstract class BaseServiceCommunicatorActivity extends AppCompatActivity
        implements ServiceMessageListener{

    private static final String TAG = BaseServiceCommunicatorActivity.class.getSimpleName();

    private ServiceCommunicator mServiceCommunicator;

    public BaseServiceCommunicatorActivity(){
        // Created in the constructor, before onCreate, so the communicator exists for the whole
        // life of the activity object.
        this.mServiceCommunicator = new ServiceCommunicator(this);
    }

    public void startServiceCommunicator(){
        this.mServiceCommunicator.doBindWachtelService();
    }

    public void stopServiceCommunicator(){
        this.mServiceCommunicator.doUnbindService();
    }

    public void sendMessageToService(Bundle b){
        this.mServiceCommunicator.sendMessageToService(b);
    }

    @Override
    public abstract void parseRecvMessage(Bundle b);

    /**
     * The service is started before binding, so it keeps running after this activity unbinds.
     */
    private void handleRestartingAndBindingToService() {
        if(!isMyServiceRunning(BlueDANService.class)){
            // start the service
            startBlueDANService();
        }
        startServiceCommunicator();
    }

    private void startBlueDANService() {
        // Start the service separately via startService, in addition to binding to it,
        // so that it is not bound to the lifecycle of the activity that binds to it.
        try {
            startService(new Intent(this, BlueDANService.class));
        } catch (Exception er) {
            Log.d(TAG, "StartService failed: " + er.getLocalizedMessage());
            er.printStackTrace();
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list; the service is matched by its fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d(TAG, "isMyServiceRunning: yes");
                return true;
            }
        }
        Log.d(TAG, "isMyServiceRunning: no");
        return false;
    }

    @CallSuper
    public void onStart(){
        super.onStart();
        handleRestartingAndBindingToService();
    }

    @CallSuper
    public void onResume(){
        super.onResume();
    }

    @CallSuper
    public void onStop(){
        super.onStop();
        stopServiceCommunicator();
    }
}
