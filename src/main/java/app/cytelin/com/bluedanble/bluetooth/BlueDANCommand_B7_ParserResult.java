/*
 * Holds the values and errors from parsing one online-value message. A parser adds to both lists,
 * and callers read success from both together.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;

import java.util.ArrayList;

public class BlueDANCommand_B7_ParserResult {
    private static final String TAG = BlueDANCommand_B7_ParserResult.class.getSimpleName();
    private boolean parsingSuccessful;
    private ArrayList<ParsedOnlineValue> parsedOnlineValues = new ArrayList<>();
    private ArrayList<String> errors = new ArrayList<>();

    public BlueDANCommand_B7_ParserResult() {
    }

    /**
     * Success needs no errors and at least one value, so an error-free message that yields no
     * values still counts as failed.
     */
    public boolean wasParsingSuccessful() {
        return (!thereWereErrors() && parsedOnlineValues != null && parsedOnlineValues.size() > 0);
    }

    private boolean thereWereErrors() {
        return (errors != null && errors.size() > 0);
    }

    public ArrayList<ParsedOnlineValue> parsedValues() {
        return parsedOnlineValues;
    }

    /**
     * Null values are dropped, so the list never holds null.
     */
    public void addParseValue(ParsedOnlineValue parsedOnlineValue) {
        if (parsedOnlineValue != null) {
            parsedOnlineValues.add(parsedOnlineValue);
        }
    }

    public void addError(String error) {
        errors.add(error);
    }

    public ArrayList<String> getErrors() {
        return errors;
    }
}
