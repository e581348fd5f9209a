/*
 * Turns stored measurement values from BackendModel into CSV files or upload requests, answering
 * requests whose Bundle carries an OnlineLogFile under MessageKey.FILE_INFO. The request methods
 * read that entry, fetch values from the model and report the outcome as events on the
 * BlueDANService bus: a file path, loaded data, a scheduled upload, or missing or invalid input.
 * File creation goes through createTempFileOfLogFile, which removes any old file of the same name
 * and writes rows through saveTimedValuesInFile. Values arrive as one flat list, one value per
 * sensor type in repeating order, and each written row groups one value per used sensor type.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.FileUtils;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.MessreiheMinMax;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SensorTypeToGUIMappings;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;
import app.cytelin.com.bluedanble.events.EventInvalidLogFileDataForLogFileTasks;
import app.cytelin.com.bluedanble.events.EventLogFileCreated;
import app.cytelin.com.bluedanble.events.EventLogFileData;
import app.cytelin.com.bluedanble.events.EventLogFileForEmailCreated;
import app.cytelin.com.bluedanble.events.EventMissingLogfileDataForLogFileTasks;
import app.cytelin.com.bluedanble.events.EventUploadOfMeasurementScheduled;
import app.cytelin.com.bluedanble.jobs.Networker;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.models.ConverterTimedValuesToJson;

import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class LogFileGenerator {

	/**
	 * LOGFILE rows carry a GUI-formatted time and unit text; EMAIL adds a metadata block and
	 * column header and writes ISO 8601 times without units.
	 */
	private enum LogFileSaveFormat {
		LOGFILE, EMAIL
	}

	private static final String TAG = "LogFileGenerator";

	/**
	 * Returns null when the input is missing or writing the file failed, after posting the
	 * matching event.
	 */
	private static File createTempFileOfLogFile(final BackendModel backendModel,
												final Bundle messageData,
												final String delimiter,
												final boolean newestFirst,
												final LogFileSaveFormat logFileSaveFormat,
												final String basepath) {

		// Stays null on every failure path, so callers test it before posting a success event.
		File temp = null;

		if(backendModel != null && messageData != null){
			OnlineLogFile requestedLogFileInfo = messageData.getParcelable(MessageKey.FILE_INFO.toString());
			if(requestedLogFileInfo != null){

				// The newestFirst flag decides the row order in the file: the temp log file passes
				// true, the email file false.
				ArrayList<TimedOnlineValue> timedOnlineValues = backendModel.getTimedOnlineValues(requestedLogFileInfo, newestFirst);
				MessreiheMinMax messreiheMinMax = backendModel.getMinMaxValues(requestedLogFileInfo);

				String logFilePath = FileUtils.getStorageDirectoryPath(basepath);
				// The name comes from the series' GUI name plus ".csv", so two series with the
				// same name map to the same path; the old file is removed below.
				String filename = requestedLogFileInfo.getGUIMessreihenName()+".csv";

				// Create the file.
				final File file = new File(logFilePath, filename);

				// !deleting always. even if appended previously!
				if(file.exists()) {
					file.delete();
				}

				temp = file;

				ArrayList<String> listOfCalibData = null;

				// Only logger types needing calibration get a list, and it holds at most the
				// device unit; valuesInListViewFormat uses entry k for column k, so with one entry
				// only the first column gets this unit and the rest get default unit text.
				if(requestedLogFileInfo.getLoggerType().needsCalibrationData()){
					listOfCalibData = new ArrayList<String>();
					DeviceExtras deviceExtras = backendModel.getCalibrationForSerialNumber(requestedLogFileInfo.getSerialNumber());
					if(deviceExtras != null && deviceExtras.getUnit() != null){
						listOfCalibData.add(deviceExtras.getUnit());
					}
				}

				// On a write failure the partly written file is left on disk, but null is returned
				// and the invalid-data event posted.
				if (!saveTimedValuesInFile(temp, requestedLogFileInfo.getLoggerType(), timedOnlineValues, delimiter, logFileSaveFormat, listOfCalibData, requestedLogFileInfo, messreiheMinMax)) {
					temp = null;
					BlueDANService.getBus().post(new EventInvalidLogFileDataForLogFileTasks());
				}

			}
			else{
				BlueDANService.getBus().post(new EventMissingLogfileDataForLogFileTasks());
			}
		}
		else{
			BlueDANService.getBus().post(new EventInvalidLogFileDataForLogFileTasks());
		}

		return temp;
	}

	/**
	 * Sends the values oldest first in chunks of 100, each converted to JSON and queued as a
	 * request to the URL stored under "settings_key_upload_url" (empty string when unset); the
	 * scheduled event is posted once queueing ends, not when uploads finish.
	 */
	public static void processRequestUploadMeasurement(BackendModel backendModel, Bundle messageData) {
		if (backendModel != null && messageData != null) {
			OnlineLogFile requestedLogFileInfo = messageData.getParcelable(MessageKey.FILE_INFO.toString());
			if (requestedLogFileInfo != null) {
				ArrayList<TimedOnlineValue> timedOnlineValues = backendModel.getTimedOnlineValues(requestedLogFileInfo, false);
				List<TimedOnlineValue> subserial = new ArrayList<>();
				int c = timedOnlineValues.size();
				int cur = 0;
				// in paketen zu je 100 werten hochladen
				while (cur < c) {
					// Example with 250 values: chunks [0,100), [100,200), then next is 300 > 250,
					// so the last chunk is [200,250) and cur jumps to the end.
					int next = cur + 100;
					if (next > c) {
						subserial = timedOnlineValues.subList(cur, c);
						cur = c;
					} else {
						Log.v(TAG, "CurrentIndex:" + cur);
						subserial = timedOnlineValues.subList(cur, next);
						cur = next;
					}

					StringRequest requestUpload = Networker.createUploadRequest(android.preference.PreferenceManager.getDefaultSharedPreferences(BlueDANBLEApplication.getContext()).getString("settings_key_upload_url", ""), ConverterTimedValuesToJson.convert(requestedLogFileInfo, subserial));
					Networker.getInstance(BlueDANBLEApplication.getContext()).addToRequestQueue(requestUpload);
				}
				// Also posted when there are no values, since the loop then runs zero times.
				BlueDANService.getBus().post(new EventUploadOfMeasurementScheduled(requestedLogFileInfo));
			} else {
				BlueDANService.getBus().post(new EventMissingLogfileDataForLogFileTasks());
			}
		} else {
			BlueDANService.getBus().post(new EventInvalidLogFileDataForLogFileTasks());
		}
	}

	private static boolean saveTimedValuesInFile(File temp, LoggerType loggerType, ArrayList<TimedOnlineValue> timedOnlineValues, String delimiter, LogFileSaveFormat logFileSaveFormat, ArrayList<String> listOfCalibData, OnlineLogFile requestedLogFileInfo, MessreiheMinMax messreiheMinMax) {

		FileOutputStream os = null;
		// Becomes true only after every row is written and the stream flushed and closed.
		boolean written = false;

		try {
			// If opening fails, os stays null and the method returns false without throwing.
			os = new FileOutputStream(temp);
		} catch (Exception e) {
			Log.e(TAG, "Error opening outputstream for + " + temp.getAbsolutePath(), e);
		}

		if(os != null) {

			// determine precision
			int digits = loggerType.getPrecisionOutput();
			String format;

			// Builds a pattern with the logger's precision. For example, 2 digits gives "0.00".
			// With 0 digits the pattern is "0".
			format = digits > 0 ? "0." : "0";

			for (int i = 0; i < digits; i++) {
				format += "0";
			}

			DecimalFormat decimalFormat = new DecimalFormat(format);

			// The column set comes from the first values of the series; the header and the width
			// of each row follow it.
			List<SensorType> sensorTypesToLog = detectUsedSensorTypes(loggerType, timedOnlineValues);

			try {
				if (logFileSaveFormat == LogFileSaveFormat.EMAIL) {
					addCSVMetaDataHeader(requestedLogFileInfo, os, messreiheMinMax);
					os.write(loggerType.getHeaderLineForCSV(listOfCalibData, sensorTypesToLog).getBytes());
				}
				int seriesSize = sensorTypesToLog.size();

				String logFileLine;
				for (int i = 0; i < timedOnlineValues.size(); i += seriesSize) {

					TimedOnlineValue valsToWorkWith[] = new TimedOnlineValue[seriesSize];
					// The last row may hold fewer values than a series has.
					int rowSize = Math.min(seriesSize, timedOnlineValues.size() - i);

					// The returned index replaces i before the loop adds seriesSize, so a row
					// start moves back by one for each repeated sensor type found in the row.
					i = calcNextIndexBecauseOfPossibleErrorsInSeries(timedOnlineValues, rowSize, i, valsToWorkWith);

					if (logFileSaveFormat == LogFileSaveFormat.EMAIL) {
						logFileLine = valuesInEmailFormat(delimiter, decimalFormat, rowSize, valsToWorkWith);
					} else {
						logFileLine = valuesInListViewFormat(loggerType, delimiter, listOfCalibData, decimalFormat, rowSize, valsToWorkWith);
					}

					logFileLine.getBytes();
					os.write(logFileLine.getBytes());
				}

				// Close runs inside the try; if any write throws, the catch closes the stream and
				// written stays false.
				os.flush();
				os.close();
				written = true;

			} catch (Exception e) {
				Log.e(TAG, "Error writing TempFile + " + temp.getAbsolutePath(), e);
				try {
					os.close();
				} catch (IOException ignored) {
				}
			}

		}
		return written;
	}

	private static List<SensorType> detectUsedSensorTypes(LoggerType loggerType, ArrayList<TimedOnlineValue> timedOnlineValues) {

		// Only the first seriesOfType values are inspected, keeping distinct types in order of
		// first appearance; for example types A, B, A give [A, B]. With fewer values than the
		// logger has types the list is empty.
		int seriesOfType = loggerType.getSensorTypes().size();
		List<SensorType> sensorTypesInLog = new ArrayList<>();

		if(timedOnlineValues.size() >= seriesOfType) {
			for (int i = 0; i < Math.min(seriesOfType, timedOnlineValues.size()); i++) {
				SensorType sensorType = timedOnlineValues.get(i).getSensorType();
				if (!sensorTypesInLog.contains(sensorType)) {
					sensorTypesInLog.add(sensorType);
				}
			}
		}
		return sensorTypesInLog;
	}

	/**
	 * Writes serial, name, alias, mode, interval, then min and max for each sensor type of the
	 * logger, then a blank line. Built-in English labels are used when no Resources are available.
	 */
	private static void addCSVMetaDataHeader(OnlineLogFile logFile, FileOutputStream os, MessreiheMinMax messreiheMinMax)
			throws IOException {

		Resources resources = getResources();
		String serialNumberLabel = "Serial: ";
		String deviceNameLabel = "Name: ";
		String aliasLabel = "Alias: ";
		String loggerTypeLabel = "Mode: ";
		String modeLabel = "Online: ";
		String modeLabelDevice = "Device: ";
		String modeLabelUnknown = "Unknown: ";
		String measIntervalLabel = "Interval: ";
		String minLabel = "Min of ";
		String maxLabel = "Max of ";
		if (resources != null) {
			serialNumberLabel = resources
			                                       .getString(R.string.label_csv_header_serial_number);
			deviceNameLabel = resources
			 .getString(R.string.activity_log_files_list_label_device_name);
			aliasLabel = resources.getString(R.string.device_details_view_label_alias);
			loggerTypeLabel = resources
			 .getString(R.string.data_logger_controller_details_label_loggertyp);
				loggerTypeLabel = resources.getString(R.string.label_csv_header_mode);
			modeLabel = resources.getString(R.string.logfile_source_type_online);
			modeLabelDevice = resources.getString(R.string.logfile_source_type_device);
			modeLabelUnknown = resources.getString(R.string.logfile_source_type_unknown);
			measIntervalLabel = resources.getString(R.string.label_csv_header_mess_interval);
			minLabel = resources.getString(R.string.label_csv_header_min_value);
			maxLabel = resources.getString(R.string.label_csv_header_max_value);
		}
		os.write((serialNumberLabel + logFile.getSerialNumber() + "\n").getBytes());
		os.write((deviceNameLabel + logFile.getName() + "\n").getBytes());
		os.write((aliasLabel + " " + logFile.getAlias() + "\n").getBytes());
		String modeText = loggerTypeLabel + ": ";
		// The source type of the log file picks the mode text; any value other than DEVICE or
		// ONLINE is written as unknown.
		switch (logFile.getSourceType()) {
			case DEVICE:
				modeText += modeLabelDevice;
				break;
			case ONLINE:
				modeText += modeLabel;
				break;
			default:
				modeText += modeLabelUnknown;
				break;
		}
		os.write((modeText + "\n").getBytes());
		os.write((measIntervalLabel + logFile.getMessperiode() + " s\n").getBytes());
		// Min and max get the locale's decimal separator so they match the values formatted in the
		// rows; a type with no min gets neither line.
		for (SensorType type : logFile.getLoggerType().getSensorTypes()) {
			String min = messreiheMinMax.getMin(type);
			if (min != null) {
				String floatDelimiter = getFloatDelimiter();
				min = min.replace(".", floatDelimiter);
				if (min != null) {
					os.write((minLabel + " " + SensorTypeToGUIMappings.GetGuiName(type,
					                                                              resources) + ": " + min + "\n").getBytes());
				}
				String max = messreiheMinMax.getMax(type).replace(".", floatDelimiter);
				if (max != null) {
					os.write((maxLabel + " " + SensorTypeToGUIMappings.GetGuiName(type,
					                                                              resources) + ": " + max + "\n").getBytes());
				}
			}

		}
		os.write(("\n").getBytes());
	}

	/**
	 * Formats 20.54 with the default locale; if the result holds no '.', the separator is taken to
	 * be ','.
	 */
	private static String getFloatDelimiter() {
		DecimalFormat formatter20_54 = new DecimalFormat("0.00");
		String valueLimited_20_54 = formatter20_54.format(20.54);
		String floatDelimiter = ".";
		if (!valueLimited_20_54.contains(".")) {
			floatDelimiter = ",";
		}
		return floatDelimiter;
	}

	/**
	 * Returns null when the application has no Context; addCSVMetaDataHeader then keeps its
	 * built-in labels.
	 */
	private static Resources getResources() {
		Context context = BlueDANBLEApplication.getContext();
		if (context != null) {
			return context.getResources();
		} else {
			return null;
		}
	}

	/**
	 * Copies seriesSize values starting at i into valsToWorkWith. Each time a value has the same
	 * sensor type as the one before it, i drops by one, so later reads in this row shift back one
	 * place and the returned start index is lower. Since k rises by one whenever i drops by one, i
	 * + k never decreases.
	 */
	public static int calcNextIndexBecauseOfPossibleErrorsInSeries(List<TimedOnlineValue> list,
	                                                               int seriesSize,
	                                                               int i,
	                                                               TimedOnlineValue[] valsToWorkWith) {

		for (int k = 0; k < seriesSize; k++) {
			valsToWorkWith[k] = list.get(i + k);

			SensorType sensorType = valsToWorkWith[k].getSensorType();

			if(k > 0 && sensorType == valsToWorkWith[k - 1].getSensorType()) {
				i--;
			}

		}
		return i;
	}

	/**
	 * Builds one row: GUI time of the first value, then each value with its unit, joined by
	 * delimiter and ended by a newline. A SONA raw 253 becomes 25.3 and with one digit of
	 * precision is written "25.3".
	 */
	@NonNull private static String valuesInListViewFormat(final LoggerType loggerType, final String delimiter, final ArrayList<String> listOfCalibData, final DecimalFormat decimalFormat, final int seriesSize, final TimedOnlineValue[] valsToWorkWith) {
		// zeitstempel ergibt sich aus timestamp von erstem live
		// logging value
		String logFileLine = TimeUtils.formateDateTimeForGUI(valsToWorkWith[0].getUtcTime())
		                     + delimiter;

		for (int k = 0; k < seriesSize; k++) {

			// A value of exactly zero is written without a sign, in the logger's precision.
			if (valsToWorkWith[k].getValue() == 0) {
				logFileLine += decimalFormat.format(0);
			} else {
                if(valsToWorkWith[k].getSensorType() == SensorType.SONA) {
                    logFileLine += decimalFormat.format(valsToWorkWith[k].getValue()/10.0);
                }
                else {
                    logFileLine += decimalFormat.format(valsToWorkWith[k].getValue());
                }
			}

			// special logger value unit anhngen oder nicht
			if (loggerType.needsCalibrationData() &&
			 listOfCalibData != null && listOfCalibData.size() > k) {
				logFileLine += listOfCalibData.get(k);
			} else {
				logFileLine += SensorTypeToGUIMappings.GetUnitText(valsToWorkWith[k].getSensorType());
			}

			// No delimiter follows the last column.
			if (k + 1 < seriesSize) {
				logFileLine += delimiter;
			}
		}

		logFileLine += "\n";
		return logFileLine;
	}

	/**
	 * Same row layout as valuesInListViewFormat but with an ISO 8601 time and bare values without
	 * units; zero is formatted like any other value.
	 */
	@NonNull private static String valuesInEmailFormat(final String delimiter, final DecimalFormat decimalFormat, final int seriesSize, final TimedOnlineValue[] valsToWorkWith) {
		// zeitstempel ergibt sich aus timestamp von erstem live
		// logging value
		String logFileLine = TimeUtils.formatTimeISO8601(valsToWorkWith[0].getUtcTime(), true)
		                     + delimiter;

		for (int k = 0; k < seriesSize; k++) {

            if(valsToWorkWith[k].getSensorType() == SensorType.SONA) {
                logFileLine += decimalFormat.format(valsToWorkWith[k].getValue()/10.0);
            }
            else {
                logFileLine += decimalFormat.format(valsToWorkWith[k].getValue());
            }

			if (k + 1 < seriesSize) {
				logFileLine += delimiter;
			}
		}

		logFileLine += "\n";
		return logFileLine;
	}

	/**
	 * On success posts EventLogFileCreated with the file's absolute path; failure events are
	 * already posted inside createTempFileOfLogFile.
	 */
	static void processRequestCreateTempFileOfLogFile(BackendModel backendModel, Bundle messageData) {

		// Uses the " | " separator and lists the newest values first. Without a Context, getResources()
		// returns null and this throws.
		final File temp = createTempFileOfLogFile(backendModel, messageData, " | ", true, LogFileSaveFormat.LOGFILE,
				String.format(getResources().getString(R.string.logfiles_temp_directory),
						getResources().getString(R.string.app_name)));

		if (temp != null) {
			// Read again from the Bundle; a non-null file means this entry was present.
			OnlineLogFile requestedLogFileInfo = messageData.getParcelable(MessageKey.FILE_INFO.toString());
			BlueDANService.getBus().post(new EventLogFileCreated(requestedLogFileInfo, temp.getAbsolutePath()));
		}
	}

	static void processRequestCreateEmailFileOfLogFile(BackendModel backendModel, Bundle messageData) {

		// Email variant: oldest values first, locale-dependent delimiter, metadata header, same
		// directory; like the temp variant it throws when no Context exists.
		final File temp = createTempFileOfLogFile(backendModel, messageData, determineLocalSpecificDelimiterForCSV(), false,
				LogFileSaveFormat.EMAIL,
				String.format(getResources().getString(R.string.logfiles_temp_directory),
						getResources().getString(R.string.app_name)));

		if (temp != null) {
			OnlineLogFile requestedLogFileInfo = messageData.getParcelable(MessageKey.FILE_INFO.toString());
			BlueDANService.getBus().post(new EventLogFileForEmailCreated(requestedLogFileInfo, temp.getAbsolutePath()));
		}
	}

	/**
	 * Picks a CSV delimiter that differs from the decimal separator: "20.54" gives ",", while a
	 * locale writing "20,54" gives ";" so decimal commas do not split columns.
	 */
	private static String determineLocalSpecificDelimiterForCSV() {

		DecimalFormat formatter20_54 = new DecimalFormat("0.00");
		String valueLimited_20_54 = formatter20_54.format(20.54);

		String delimiter = ";";
		if(valueLimited_20_54.contains(".")){
			delimiter = ",";
		}
		return delimiter;
	}

	/**
	 * Passes the requested packet number and a granularity of 3200 to getLogFileData, sets the log
	 * file's from and to dates from the first and last returned values, and posts them with the
	 * total entry count and the packet number.
	 */
	static void processRequestGetLogFileData(BackendModel backendModel, Bundle messageData) {

		if(backendModel != null && messageData != null){
			OnlineLogFile requestedLogFileInfo = messageData.getParcelable(MessageKey.FILE_INFO.toString());

			if(requestedLogFileInfo != null){
				long totalEntriesOfLogFile = backendModel.getCountOfLogFileDataEntries(requestedLogFileInfo);
				// Bundle.getInt returns 0 when the key is absent.
				final int getFirstNthPaket = messageData.getInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString());
				final int granularity = 3200;
				ArrayList<TimedOnlineValue> logfileData = backendModel.getLogFileData(requestedLogFileInfo, getFirstNthPaket, granularity, false);

				if (logfileData.size() > 0) {
					requestedLogFileInfo.setFromDate(new DateTime(logfileData.get(0).getUtcTime()));
					requestedLogFileInfo.setToDate(new DateTime(logfileData.get(logfileData.size()-1).getUtcTime()));
				}
				else{
					// With no values both dates are set to the epoch start.
					requestedLogFileInfo.setFromDate(new DateTime(0));
					requestedLogFileInfo.setToDate(new DateTime(0));
				}
				BlueDANService.getBus().post(new EventLogFileData(requestedLogFileInfo, logfileData, totalEntriesOfLogFile, getFirstNthPaket));
			}
			else{
				BlueDANService.getBus().post(new EventMissingLogfileDataForLogFileTasks());
			}
		}
		else{
			BlueDANService.getBus().post(new EventInvalidLogFileDataForLogFileTasks());
		}

	}
}
