/*
 * Holds the text of a log file together with the log file it came from and the last shown packet
 * number, so a text view can display it and the state can be carried through a Parcel. Changing
 * the text posts an event on the application bus.
 */
package app.cytelin.com.bluedanble.models;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.events.EventShowTextLogFileChanged;

/**
 * diese klasse haelt den text der logdatei fuer das anzeigen des textes.
 * 
 * 
 */
public class ShowTextLogModel implements Parcelable {

	private OnlineLogFile onlineLogFile;

	// fr anzeigen in der textview
	private String logFileText;

	// fr merken der letzten position, welche mitsamt logfileobj
	// wiedergefunden wird
	private int currentPaketNummer;

	/**
	 * Starts with empty text and packet number -1, so hasLogFileData is false until text is set.
	 */
	public ShowTextLogModel() {
		logFileText = "";
		currentPaketNummer = -1;
	}

	public OnlineLogFile getOnlineLogFile() {

		return onlineLogFile;
	}

	public void setOnlineLogFile(OnlineLogFile onlineLogFile) {

		this.onlineLogFile = onlineLogFile;
	}

	public String getLogFileText() {

		return logFileText;
	}

	public void setLogFileText(String logFileText) {

		this.logFileText = logFileText;
		// The event is posted after the field is set, so a handler calling getLogFileText sees the
		// new text.
		BlueDANBLEApplication.getBus().post(new EventShowTextLogFileChanged());
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Fields are written in the same order the Parcel constructor reads them back; changing
		// one order without the other mixes up the values.
		dest.writeParcelable(onlineLogFile, flags);
		dest.writeString(logFileText);
		dest.writeInt(currentPaketNummer);
	}

	public static final Creator<ShowTextLogModel> CREATOR = new Creator<ShowTextLogModel>() {

		@Override
		public ShowTextLogModel createFromParcel(Parcel source) {

			return new ShowTextLogModel(source);
		}

		@Override
		public ShowTextLogModel[] newArray(int size) {

			return new ShowTextLogModel[size];
		}
	};

	protected ShowTextLogModel(Parcel in) {

		onlineLogFile = in.readParcelable(OnlineLogFile.class.getClassLoader());
		logFileText = in.readString();
		currentPaketNummer = in.readInt();
	}

	public boolean hasLogFileData() {
		return (onlineLogFile != null && onlineLogFile.getValuesCount() > 0)
				&& (logFileText.length() > 0);
	}

}
