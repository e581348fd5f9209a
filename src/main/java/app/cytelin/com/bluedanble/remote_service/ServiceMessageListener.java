/*
 * Callback through which ServiceCommunicator hands each received message Bundle to its Context.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.os.Bundle;

public interface ServiceMessageListener
{
	public void parseRecvMessage(Bundle data);
}
