/*
 * Event carrying a list of online log file entries. The list is stored and returned by reference,
 * so any later change to it by the sender or a receiver shows through the event.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

import java.util.ArrayList;

public class EventAllOnlineLogFileInfos extends BaseTimedEvent {

    private final ArrayList<OnlineLogFile> onlineLogFileInfos;

    public EventAllOnlineLogFileInfos(ArrayList<OnlineLogFile> allOnlineLogFiles) {
        onlineLogFileInfos = allOnlineLogFiles;
    }

    public ArrayList<OnlineLogFile> getOnlineLogFileInfos() {
        return onlineLogFileInfos;
    }
}
