package app.cytelin.com.bluedanble.events;

import android.os.Bundle;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Dieses Event teilt mit, dass die vorliegende von der App losgeschickte Nachricht nicht von dem
 * RFDuino beantwortet werden wird.
 */

public class EventMessageWillNotBeAnsweredByRFDuino extends BaseTimedEvent{

    private final BLELoggingError error;
    //das Datenpaket, welches vom RFDuino nicht beantwortet wurde
    private final Bundle data;
    /**
     * Retry count as given by the sender; this class places no bound on it.
     */
    private final int retryCount;

    /**
     * The bundle is held by reference, so changes to it after posting are seen by receivers.
     */
    public EventMessageWillNotBeAnsweredByRFDuino(BLELoggingError error, Bundle data, int retryCount) {
        this.error = error;
        this.data = data;
        this.retryCount = retryCount;
    }

    public BLELoggingError getError() {
        return error;
    }

    public Bundle getData() {
        return data;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
