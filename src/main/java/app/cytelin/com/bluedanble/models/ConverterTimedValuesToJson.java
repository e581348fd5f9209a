/*
 * Turns an online log file and its flat list of timed sensor values into one JSON string, built by
 * hand in a StringBuilder. The result is an object with the logger name and a list of records,
 * each with a timestamp and one measurement per sensor of the logger type. The flat list is walked
 * in groups of numberOfSensors values. For each group,
 * LogFileGenerator.calcNextIndexBecauseOfPossibleErrorsInSeries fills the record's value array and
 * returns an index, and that index plus the sensor count is where the next record starts.
 */
package app.cytelin.com.bluedanble.models;

import android.support.annotation.NonNull;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;
import app.cytelin.com.bluedanble.remote_service.LogFileGenerator;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Builds JSON by hand; in the logger name, quotes and backslashes are escaped.
 */
public class ConverterTimedValuesToJson
{
    private static final String LOGGER_NAME_TAG = "\"LoggerName\"";
    private static final String RECORD_TAG = "\"Records\"";
    private static final String TIME_STAMP_TAG = "\"Timestamp\"";
    private static final String MEASUREMENTS_TAG = "\"Measurements\"";

    private static final String START="{";
    private static final String LIST_START = "[";
    private static final String LIST_END = "]";
    private static final String END = "}";


    public static String convert(@NonNull OnlineLogFile onlineLogFile, @NonNull List<TimedOnlineValue> timedOnlineValues)
    {
        StringBuilder jsonCode = new StringBuilder();
        jsonCode.append(START);

        jsonCode.append(LOGGER_NAME_TAG);
        jsonCode.append(":");
        jsonCode.append("\"");
        // Backslashes are escaped before quotes, because the reverse order would double the
        // backslashes added for the quotes. For example, a"b becomes a\"b. String.valueOf writes a
        // null name as the text null.
        jsonCode.append(String.valueOf(onlineLogFile.getName()).replace("\\", "\\\\").replace("\"", "\\\""));
        jsonCode.append("\"");
        jsonCode.append(",");


        jsonCode.append(RECORD_TAG);
        jsonCode.append(":");

        // Sets how many values make up one record and how long each Measurements list is.
        int numberOfSensors = onlineLogFile.getLoggerType().getSensorTypes().size();
        jsonCode.append(LIST_START);
        int timedValueIndex = 0;
        while(timedValueIndex < timedOnlineValues.size())
        {
            jsonCode.append(START);
            TimedOnlineValue[] sensorValuesOfCurrentRecord = new TimedOnlineValue[numberOfSensors];
            // The helper fills sensorValuesOfCurrentRecord as a side effect. Slot 0 then supplies
            // the record's timestamp, and every slot up to numberOfSensors is read below.
            int nextTimedValuesIndex = LogFileGenerator.calcNextIndexBecauseOfPossibleErrorsInSeries(timedOnlineValues,numberOfSensors,timedValueIndex,sensorValuesOfCurrentRecord);

            jsonCode.append(TIME_STAMP_TAG);
            jsonCode.append(":");
            jsonCode.append("\"");
            jsonCode.append(TimeUtils.formatTimeForJson(new DateTime(sensorValuesOfCurrentRecord[0].getUtcTime())));
            jsonCode.append("\"");

            jsonCode.append(",");

            jsonCode.append(MEASUREMENTS_TAG);
            jsonCode.append(":");

            jsonCode.append(LIST_START);

            for(int i = 0; i < numberOfSensors; i++)
            {
                jsonCode.append(sensorValuesOfCurrentRecord[i].getValue());
                // Puts a comma only between entries, so two sensors give [a,b] with no trailing
                // comma.
                if(i+1 < numberOfSensors)
                {
                    jsonCode.append(",");
                }
            }

            jsonCode.append(LIST_END);


            jsonCode.append(END);
            // Moves past the group the helper settled on. For example, with 2 sensors and a
            // returned index of 4, the next record starts at 6. A comma is added only if more
            // values remain, which keeps the list free of a trailing comma.
            timedValueIndex = nextTimedValuesIndex + numberOfSensors;
            if(timedValueIndex < timedOnlineValues.size())
            {
                jsonCode.append(",");
            }
        }
        jsonCode.append(LIST_END);

        jsonCode.append(END);

        return jsonCode.toString();
    }
}
