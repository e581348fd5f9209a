package app.cytelin.com.bluedanble.remote_service;

import android.os.Bundle;
import android.os.Messenger;

public interface ServiceMessageHandlerListener
{
    /**
     * The client messenger from replyTo, used afterwards to send messages back.
     */
    void registerClient(Messenger client);

    /**
     * Unregisters the given client from the service.
     */
    void unregisterClient(Messenger client);

    /**
     * Receives every client bundle that is not a register or unregister command.
     */
    void parseMessageFromClient(Bundle data);
}
