/*
 * Holds the list of online log files kept in their natural sort order. It posts a bus event when
 * the list is replaced, when one entry is removed, and when all entries are cleared.
 */
package app.cytelin.com.bluedanble.models;

import android.util.Log;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.events.EventOnlineLogFileRemoved;
import app.cytelin.com.bluedanble.events.EventOnlineLogFilesListReceived;

import java.util.ArrayList;
import java.util.Collections;

public class LogFilesListModel
{
    private ArrayList<OnlineLogFile> onlineLogFiles = new ArrayList<OnlineLogFile>();
    private static final String TAG = LogFilesListModel.class.getSimpleName();



    /**
     * Logs every entry at error level on each call and returns the live list, so changes made by
     * the caller affect the model.
     */
    public ArrayList<OnlineLogFile> getLogFiles()
    {
        for (OnlineLogFile entry: onlineLogFiles)
        {
            Log.e(TAG,entry.toString());
        }
        return onlineLogFiles;
    }


    /**
     * Sorts the passed list in place, so the caller's list is reordered too. Requires
     * OnlineLogFile to be Comparable.
     */
    public void setOnlineLogFiles(ArrayList<OnlineLogFile> onlineLogFiles)
    {
        this.onlineLogFiles = onlineLogFiles;
        Collections.sort(this.onlineLogFiles);
        BlueDANBLEApplication.getBus().post(new EventOnlineLogFilesListReceived());
    }


    public void removeLogFile(OnlineLogFile file)
    {
        if(file != null)
        {
            // Removal matches by equals. The event is posted even when nothing was removed.
            onlineLogFiles.remove(file);
            Collections.sort(onlineLogFiles);
            BlueDANBLEApplication.getBus().post(new EventOnlineLogFileRemoved()); //komplette Liste updaten
        }
    }


    /**
     * Returns null for any position outside the list instead of throwing.
     */
    public OnlineLogFile getLogFileOnPosition(int position)
    {
        if((this.onlineLogFiles != null) && (position >= 0) && (position < this.onlineLogFiles.size()))
        {
            return this.onlineLogFiles.get(position);
        }
        else
        {
            return null;
        }
    }


    /**
     * Replaces the list rather than clearing it, so lists handed out earlier keep their entries.
     */
    public void removeAllLogFiles()
    {
        onlineLogFiles = new ArrayList<OnlineLogFile>();
        BlueDANBLEApplication.getBus().post(new EventOnlineLogFileRemoved());
    }


}
