/*
 * Custom RelativeLayout screen that shows and edits one data logger's settings: measurement
 * period, series name, limit values, channels and delayed start, plus battery and EEPROM fill
 * level. onFinishInflate looks up every child view and registers this class as menu, click and
 * checked-change listener. setModel then supplies the DataLoggerControllerModel, and bind() copies
 * its values into the views. Apart from the series name, which a TextWatcher writes straight into
 * the model, user changes go out only through ViewListener callbacks. Otto bus events delivered to
 * the @Subscribe methods then redraw the matching parts, but only between registerBusEvents and
 * unRegisterFromBusEvents. The progress and alert dialogs are kept in fields so later calls can
 * update or close them.
 */
package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.Abtastrate;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.Limit;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.LoggerTypeGUIMappings;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SensorTypeToGUIMappings;
import app.cytelin.com.bluedanble.events.BatteryInfoUpdateEvent;
import app.cytelin.com.bluedanble.events.DelayedStartTimeEvent;
import app.cytelin.com.bluedanble.events.LimitsUpdateEvent;
import app.cytelin.com.bluedanble.events.MessPeriodeChangeByUserEvent;
import app.cytelin.com.bluedanble.events.SpecialStatusInformationUpdateEvent;
import app.cytelin.com.bluedanble.events.StatusInformationUpdateEvent;
import app.cytelin.com.bluedanble.events.WorkingDeviceChangedEvent;
import app.cytelin.com.bluedanble.logger.AxlTempLogger;
import app.cytelin.com.bluedanble.logger.ClimaLogger;
import app.cytelin.com.bluedanble.logger.PT100Logger;
import app.cytelin.com.bluedanble.logger.SonaLogger;
import app.cytelin.com.bluedanble.logger.TKLogger;
import app.cytelin.com.bluedanble.logger.TemperaturLogger;
import app.cytelin.com.bluedanble.logger.VoltLogger;
import app.cytelin.com.bluedanble.models.DataLoggerControllerModel;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Acts as toolbar menu listener, button click listener and checkbox listener at once; each
 * callback switches on the view or item id to choose what to do.
 */
public class DataLoggerControllerView extends RelativeLayout implements Toolbar.OnMenuItemClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Toolbar toolbar;
    /**
     * Stays null until setModel; most update methods return early without it, but
     * updateEEPROMStatus and validateAndGetLimitsStrings read it directly, so a model must be set
     * before they run.
     */
    private DataLoggerControllerModel model;
    /**
     * Receives every user action; the click and checked-change handlers call it without a null
     * check, so setViewListener must run before the user can touch the screen.
     */
    private ViewListener viewListener;

    //<editor-fold desc="Views Declaration">
    private TextView loggerAliasNameView;

    /**
     * Mess Periode
     */
    private TextView messPeriodeView;
    private Button changeMessPeriodeButton;
    /**
     * Read only when the period panel is closed; the hour, minute and second pickers together form
     * the three arguments of onChangeMessPeriode.
     */
    private EsysNumberPicker messPeriodeHoursPicker;
    private EsysNumberPicker messPeriodeMinutesPicker;
    private EsysNumberPicker messPeriodeSecondsPicker;
    /**
     * Its visibility serves as the open/closed state of the period editor: VISIBLE means the next
     * press applies the values, GONE means the next press opens it.
     */
    private LinearLayout messPeriodeChangeSettingLayout;
    private Button applyMessPeriodeButton;
    /**
     * Zum setzen der Grenzwerte.
     */
    private LinearLayout limitsConcreteSettingsLayout;
    /**
     * Its checked state decides the limits summary text and whether the limit rows are enabled;
     * answerStatusInformationUpdateEvent and enableLimitLines keep it in line with the model's
     * flag.
     */
    private CheckBox useLimitsCheckBox;
    private TextView firstTypeSensorTypeView;
    private LinearLayout layoutSensorLimit1;
    private EditText firstTypeUpperLimitEditText;
    private EditText firstTypeLowerLimitEditText;
    private LinearLayout layoutSensorLimit2;
    private TextView secondTypeSensorTypeView;
    private EditText secondTypeUpperLimitEditText;
    private EditText secondTypeLowerLimitEditText;
    /**
     * Toggles the limits panel; its label switches between the change text and the apply text to
     * match the panel state.
     */
    private Button limitsChangeButton;
    private TextView limitsSummaryView;
    /**
     * Lies inside the limits panel and runs the same toggle as limitsChangeButton, so both buttons
     * validate and close the panel the same way.
     */
    private Button limitsChangeAlternativeButton;

    /**
     * Start Schedule
     */
    private LinearLayout usedDelayedStartedTimeSettingsLayout;
    private CheckBox useDelayedStartTimeCheckBox;
    private Button startTimeChangeButton;
    /**
     * DatePicker months count from 0, so reading it needs +1 and writing it needs -1 to match
     * Joda's 1-based months.
     */
    private DatePicker startTimeDatePicker;
    private TimePicker startTimePicker;
    private Button startTimeApplyButton;
    private TextView startTimeSummaryView;

    /**
     * Enabled and disabled together with the two pickers, according to whether delayed start is
     * on.
     */
    private LinearLayout pickerLayout;
    //</editor-fold>

    private ProgressDialog progressDialog;
    /**
     * Holds the most recently created alert dialog; each new dialog replaces the reference, so
     * cancelAlertDialog only reaches the latest one.
     */
    private AlertDialog alertDialog;

    /**
     * Every non-empty edit is pushed into the model at once by the TextWatcher registered in
     * onFinishInflate.
     */
    private EditText messreihenNameView;
    /**
     * Hidden together with the first lower limit field when the logger measures acceleration,
     * which has only an upper limit.
     */
    private TextView firstTypeSensorLowerLabel;

    private CheckBox grenzwertNutzenCheckBox;
    private CheckBox sensortyp1CheckBox;
    private CheckBox sensortyp2CheckBox;

    /**
     * Child views are not yet available here; they are looked up in onFinishInflate after the
     * layout has been inflated.
     */
    public DataLoggerControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // true tells the toolbar the item was handled; unknown item ids return false so other
        // handlers may process them.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                viewListener.onSettings();
                break;
            case R.id.action_show_logfiles:
                viewListener.onShowLoggings();
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each lookup assumes the inflated layout holds a view of that id and type; a missing id
        // leaves the field null and a wrong type fails at the cast.
        toolbar = (Toolbar) findViewById(R.id.data_logger_controller_toolbar);
        toolbar.setTitle(R.string.data_logger_controller_title);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);
        loggerAliasNameView = (TextView) findViewById(R.id.data_logger_controller_deviceName);
        statusInfoView = (TextView) findViewById(R.id.data_logger_controller_status_info_view);
        messPeriodeView = (TextView) findViewById(R.id.data_logger_controller_value_messperiode);

        changeMessPeriodeButton = (Button) findViewById(R.id.data_logger_controller_button_change_messperiode);
        changeMessPeriodeButton.setOnClickListener(this);
        applyMessPeriodeButton = (Button) findViewById(R.id.data_logger_controller_mess_periode_apply_button_2);
        applyMessPeriodeButton.setOnClickListener(this);
        messPeriodeChangeSettingLayout = (LinearLayout) findViewById(R.id.data_logger_controller_messperiode_change_settings_layout);
        messPeriodeHoursPicker = (EsysNumberPicker) findViewById(R.id.data_logger_controller_messperiode_hour_picker);
        messPeriodeMinutesPicker = (EsysNumberPicker) findViewById(R.id.data_logger_controller_messperiode_minutes_picker);
        messPeriodeSecondsPicker = (EsysNumberPicker) findViewById(R.id.data_logger_controller_messperiode_seconds_picker);

        messreihenNameView = (EditText) findViewById(R.id.data_logger_controller_edit_text_messreihen_name);
        messreihenNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is not pushed, so clearing the field leaves the model's previous name
                // in place; typing "A" then deleting it leaves "A" in the model.
                String newMessreihenName = s.toString();
                if(newMessreihenName.length() > 0){
                    model.setCurrentMessreihenName(newMessreihenName);
                }
            }
        });

        batteryStateProgressBar = (ProgressBar) findViewById(R.id.data_logger_controller_battery_state_progressbar);
        // The battery bar starts full until a real level arrives through bind or a
        // BatteryInfoUpdateEvent.
        batteryStateProgressBar.setProgress(100);
        batteryStateView = (TextView) findViewById(R.id.data_logger_controller_battery_state_value);
        eepromStateProgressBar = (ProgressBar) findViewById(R.id.data_logger_controller_progressbar_eeprom_space);
        // A maximum of 100 lets the EEPROM fill state, which is a percentage, be passed to
        // setProgress directly.
        eepromStateProgressBar.setMax(100);
        eepromStateProgressBar.setProgress(0);
        eepromStateView = (TextView) findViewById(R.id.data_logger_controller_eeprom_space_value);
        channelSettingsLayout = (LinearLayout) findViewById(R.id.data_logger_controller_layout_channels);
        channelSummaryView = (TextView) findViewById(R.id.data_logger_controller_channels_summary);
        channelChangeButton = (Button) findViewById(R.id.data_logger_controller_button_change_channels);
        channelChangeButton.setOnClickListener(this);
        channelConcreteSettingsLayout = (LinearLayout) findViewById(R.id.data_logger_controller_layout_channel_concret_settings);
        channelConcreteSettingsLayout.setOnClickListener(this);
        channel1 = (CheckBox) findViewById(R.id.data_logger_controller_sensor_checkbox_channel_1);
        channel1.setOnCheckedChangeListener(this);
        channel2 = (CheckBox) findViewById(R.id.data_logger_controller_sensor_checkbox_channel_2);
        channel2.setOnCheckedChangeListener(this);
        channelChangeAlternativeButton = (Button) findViewById(R.id.data_logger_controller_button_channel_apply_changes);
        channelChangeAlternativeButton.setOnClickListener(this);

        // Grenzwert Bestandteile
        limitsConcreteSettingsLayout = (LinearLayout) findViewById(R.id.data_logger_controller_layout_limits_concrete_settings);
        limitsSummaryView = (TextView) findViewById(R.id.data_logger_controller_limits_summary);
        limitsChangeButton = (Button) findViewById(R.id.data_logger_controller_button_change_limits);
        limitsChangeButton.setOnClickListener(this);
        limitsChangeAlternativeButton = (Button) findViewById(R.id.data_logger_controller_button_limits_apply_changes);
        limitsChangeAlternativeButton.setOnClickListener(this);
        useLimitsCheckBox = (CheckBox) findViewById(R.id.data_logger_controller_checkbox_limits_on_off);
        useLimitsCheckBox.setOnCheckedChangeListener(this);
        layoutSensorLimit1 = (LinearLayout) findViewById(R.id.data_logger_controller_layout_first_limit);
        layoutSensorLimit2 = (LinearLayout) findViewById(R.id.data_logger_controller_layout_second_limit);
        firstTypeSensorTypeView = (TextView) findViewById(R.id.data_logger_controller_label_first_limit);
        firstTypeSensorLowerLabel = (TextView) findViewById(R.id.data_logger_controller_lower_label_id);
        firstTypeLowerLimitEditText = (EditText) findViewById(R.id.data_logger_controller_lower_first_limit_value);
        firstTypeUpperLimitEditText = (EditText) findViewById(R.id.data_logger_controller_upper_first_limit_value);
        secondTypeSensorTypeView = (TextView) findViewById(R.id.data_logger_controller_label_second_limit);
        secondTypeLowerLimitEditText = (EditText) findViewById(R.id.data_logger_controller_lower_second_limit_value);
        secondTypeUpperLimitEditText = (EditText) findViewById(R.id.data_logger_controller_upper_second_limit_value);

        // Startzeit bestandteile
        startTimeSummaryView = (TextView) findViewById(R.id.data_logger_controller_start_time_summary);
        startTimeChangeButton = (Button) findViewById(R.id.data_logger_controller_button_change_start_time);
        startTimeChangeButton.setOnClickListener(this);
        startTimeApplyButton = (Button) findViewById(R.id.data_logger_controller_starttime_apply_button);
        startTimeApplyButton.setOnClickListener(this);
        startTimeDatePicker = (DatePicker) findViewById(R.id.data_logger_controller_datepicker);
        startTimePicker = (TimePicker) findViewById(R.id.data_logger_controller_timepicker);
        // 24-hour mode means getCurrentHour already returns 0..23, which fits the DateTime built
        // when the start time panel closes.
        startTimePicker.setIs24HourView(true);
        pickerLayout = (LinearLayout) findViewById(R.id.data_logger_controller_layout_date_and_time_picker);
        useDelayedStartTimeCheckBox = (CheckBox) findViewById(R.id.data_logger_controller_checkbox_delays_starttime_onoff);
        useDelayedStartTimeCheckBox.setOnCheckedChangeListener(this);
        usedDelayedStartedTimeSettingsLayout = (LinearLayout) findViewById(R.id.data_logger_controller_startime_change_settings_layout);
        startLoggerButton = (Button) findViewById(R.id.data_logger_controller_button_single_button_start_logger);
        startLoggerButton.setOnClickListener(this);
        auslesenButton = (Button) findViewById(R.id.data_logger_controller_button_read_logger);
        auslesenButton.setOnClickListener(this);

        // Does nothing while no model is set; setModel calls bind again once a model arrives.
        bind();
    }

    /**
     * Bindet die übergebene Daten an die Views.
     */
    public void setModel(DataLoggerControllerModel model) {
        // Replaces the model and at once redraws period, series name, limits, EEPROM and battery
        // from it.
        this.model = model;
        bind();
    }

    /**
     * Runs the same refresh as setModel without changing the model.
     */
    public void updateAllStatusInfos() {
        bind();
    }

    /**
     * Refreshes only period, series name, limits, EEPROM and battery; device name, channels and
     * start time are redrawn by the bus event handlers instead.
     */
    private void bind() {
        if (model != null) {
            updateMessPeriodeView();
            updateMessreihenNameView();
            updateLimitsView();
            updateEEPROMStatus();
            updateBatteryInfoView(model.getBatteryInfo());
        }
    }

    /**
     * Redraws the limit rows and the summary line from the model's current LimitsHolder, choosing
     * labels, hints and sensor types by the working device's logger type; returns early when there
     * is no model or device.
     */
    private void updateLimitsView() {
        if (model == null || model.getWorkingDevice() == null)
            return;
        // The number of sensor types decides below whether enableLimitLines shows the second row.
        ArrayList<SensorType> sensorTypes = model.getWorkingDevice().getLoggerType().getSensorTypes();
        LimitsHolder limitsHolder = model.getCurrentDefinedLimits();
        // Collects the summary; for a climate logger with moisture 20 to 80 and temperature -5 to
        // 30 it becomes "<moisture name>: 20.0<unit>/80.0<unit>, <temp name>:
        // -5.0<unit>/30.0<unit>".
        String limitsText = "";

        // Each logger-type branch fills the row labels, fields, hints and summary text for that
        // type's one or two sensor types. A null holder clears all fields instead. The lower field
        // of the first row is shown here, since the acceleration branch hides it.
        firstTypeLowerLimitEditText.setVisibility(VISIBLE);
        firstTypeSensorLowerLabel.setVisibility(VISIBLE);
        if (limitsHolder != null) {
            if (model.getWorkingDevice().getLoggerType() instanceof ClimaLogger) {
                firstTypeSensorTypeView.setText(R.string.data_logger_view_label_moisture);
                double lowerLimit = limitsHolder.getValueOf(SensorType.MOISTURE, Limit.LimitType.LOWER_LIMIT);
                // The double is turned into a string before formatting, so a stored 20 appears in
                // the field as "20.0".
                firstTypeLowerLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(lowerLimit)));
                limitsText += SensorTypeToGUIMappings.GetGuiName(SensorType.MOISTURE, getResources()) + ": " + lowerLimit
                        + SensorTypeToGUIMappings.GetUnitText(SensorType.MOISTURE) + "/";
                firstTypeLowerLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_moisture_hint);
                double upperLimit = limitsHolder.getValueOf(SensorType.MOISTURE, Limit.LimitType.UPPER_LIMIT);
                firstTypeUpperLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(upperLimit)));
                limitsText += upperLimit + SensorTypeToGUIMappings.GetUnitText(SensorType.MOISTURE);
                firstTypeUpperLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_moisture_hint);
                // Error markers are cleared only while limits are off; with limits on, errors from
                // the last validation stay visible until that field is next validated.
                if (!model.isGrenzwertNutzenOn()) {
                    firstTypeLowerLimitEditText.setError(null);
                    firstTypeUpperLimitEditText.setError(null);
                }

                // second Limit
                secondTypeSensorTypeView.setText(R.string.data_logger_view_label_temp);
                lowerLimit = limitsHolder.getValueOf(SensorType.TEMP, Limit.LimitType.LOWER_LIMIT);
                secondTypeLowerLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(lowerLimit)));
                limitsText += ", " + SensorTypeToGUIMappings.GetGuiName(SensorType.TEMP, getResources()) + ": " + lowerLimit
                        + SensorTypeToGUIMappings.GetUnitText(SensorType.TEMP) + "/";
                secondTypeLowerLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_temperature_hint);
                upperLimit = limitsHolder.getValueOf(SensorType.TEMP, Limit.LimitType.UPPER_LIMIT);
                secondTypeUpperLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(upperLimit)));
                limitsText += upperLimit + SensorTypeToGUIMappings.GetUnitText(SensorType.TEMP);
                secondTypeUpperLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_temperature_hint);
                if (!model.isGrenzwertNutzenOn()) {
                    secondTypeLowerLimitEditText.setError(null);
                    secondTypeUpperLimitEditText.setError(null);
                }
            } else if (model.getWorkingDevice().getLoggerType() instanceof SonaLogger) {
                firstTypeSensorTypeView.setText(R.string.data_logger_view_label_sona);
                double lowerLimit = limitsHolder.getValueOf(SensorType.SONA, Limit.LimitType.LOWER_LIMIT);
                firstTypeLowerLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(lowerLimit)));
                limitsText += SensorTypeToGUIMappings.GetGuiName(SensorType.SONA, getResources()) + ": " + lowerLimit
                        + SensorTypeToGUIMappings.GetUnitText(SensorType.SONA) + "/";
                firstTypeLowerLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_sonalog_hint);
                double upperLimit = limitsHolder.getValueOf(SensorType.SONA, Limit.LimitType.UPPER_LIMIT);
                firstTypeUpperLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(upperLimit)));
                firstTypeUpperLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_sonalog_hint);
                limitsText += upperLimit + SensorTypeToGUIMappings.GetUnitText(SensorType.SONA);
                if (!model.isGrenzwertNutzenOn()) {
                    firstTypeLowerLimitEditText.setError(null);
                    firstTypeUpperLimitEditText.setError(null);
                }

                // second Limit
                secondTypeSensorTypeView.setText(R.string.data_logger_view_label_temp);
                lowerLimit = limitsHolder.getValueOf(SensorType.TEMP, Limit.LimitType.LOWER_LIMIT);
                secondTypeLowerLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(lowerLimit)));
                limitsText += ", " + SensorTypeToGUIMappings.GetGuiName(SensorType.TEMP, getResources()) + ": " + lowerLimit
                        + SensorTypeToGUIMappings.GetUnitText(SensorType.TEMP) + "/";
                secondTypeLowerLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_temperature_hint);
                upperLimit = limitsHolder.getValueOf(SensorType.TEMP, Limit.LimitType.UPPER_LIMIT);
                secondTypeUpperLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(upperLimit)));
                secondTypeUpperLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_temperature_hint);
                limitsText += upperLimit + SensorTypeToGUIMappings.GetUnitText(SensorType.TEMP);
                if (!model.isGrenzwertNutzenOn()) {
                    secondTypeLowerLimitEditText.setError(null);
                    secondTypeUpperLimitEditText.setError(null);
                }
            } else if (model.getWorkingDevice().getLoggerType() instanceof TemperaturLogger
                    || model.getWorkingDevice().getLoggerType() instanceof PT100Logger
                    || model.getWorkingDevice().getLoggerType() instanceof TKLogger  ) {
                // Unlike the other branches, the sensor type here is the logger's first listed
                // one, so the three temperature-style logger types share this code.
                SensorType sensorType = model.getWorkingDevice().getLoggerType().getSensorTypes().get(0);
                firstTypeSensorTypeView.setText(R.string.data_logger_view_label_temp);
                double lowerLimit = limitsHolder.getValueOf(sensorType, Limit.LimitType.LOWER_LIMIT);
                firstTypeLowerLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(lowerLimit)));
                limitsText += SensorTypeToGUIMappings.GetGuiName(sensorType, getResources()) + ": " + lowerLimit +
                        SensorTypeToGUIMappings.GetUnitText(sensorType) + "/";
                firstTypeLowerLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_temperature_hint);
                double upperLimit = limitsHolder.getValueOf(sensorType, Limit.LimitType.UPPER_LIMIT);
                firstTypeUpperLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(upperLimit)));
                limitsText += upperLimit + SensorTypeToGUIMappings.GetUnitText(sensorType);
                firstTypeUpperLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_temperature_hint);
                if (!model.isGrenzwertNutzenOn()) {
                    firstTypeLowerLimitEditText.setError(null);
                    firstTypeUpperLimitEditText.setError(null);
                }
            } else if (model.getWorkingDevice().getLoggerType() instanceof VoltLogger) {
                // Label and unit come from the device's calibration extras; without extras the
                // volt label is used and no unit is appended.
                DeviceExtras deviceExtras = model.getWorkingDevice().getDeviceExtras();
                String labelText = getResources().getString(R.string.data_logger_view_label_volt);
                if (deviceExtras != null) {
                    // "V" is tested first, so a unit containing both letters keeps the volt label;
                    // a unit such as "mA" selects the ampere label.
                    if (deviceExtras.getUnit().contains("V")) {
                        labelText = getResources().getString(R.string.data_logger_view_label_volt);
                    } else if (deviceExtras.getUnit().contains("A")) {
                        labelText = getResources().getString(R.string.data_logger_view_label_ampere);
                    }
                }
                firstTypeSensorTypeView.setText(labelText);
                double lowerLimit = limitsHolder.getValueOf(SensorType.VOLT, Limit.LimitType.LOWER_LIMIT);
                firstTypeLowerLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(lowerLimit)));
                // The unit string from the extras is appended as it is, instead of the
                // SensorTypeToGUIMappings unit used by the other branches.
                limitsText += labelText + ": " + lowerLimit + (deviceExtras != null ? deviceExtras.getUnit() : "") + "/";
                firstTypeLowerLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_voltage_hint);
                double upperLimit = limitsHolder.getValueOf(SensorType.VOLT, Limit.LimitType.UPPER_LIMIT);
                firstTypeUpperLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(upperLimit)));
                limitsText += upperLimit + (deviceExtras != null ? deviceExtras.getUnit() : "");
                firstTypeUpperLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_voltage_hint);
                if (!model.isGrenzwertNutzenOn()) {
                    firstTypeLowerLimitEditText.setError(null);
                    firstTypeUpperLimitEditText.setError(null);
                }
            } else if (model.getWorkingDevice().getLoggerType() instanceof AxlTempLogger) {
                firstTypeSensorTypeView.setText(R.string.data_logger_view_label_acceleration_short);
                // Acceleration has only an upper limit, so the lower field and its label are
                // hidden and the summary shows just the upper value.
                firstTypeLowerLimitEditText.setVisibility(GONE);
                firstTypeSensorLowerLabel.setVisibility(GONE);

                double upperLimit = limitsHolder.getValueOf(SensorType.AXL, Limit.LimitType.UPPER_LIMIT);
                firstTypeUpperLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(upperLimit)));
                limitsText += SensorTypeToGUIMappings.GetGuiName(SensorType.AXL, getResources()) + ": " + upperLimit +
                        SensorTypeToGUIMappings.GetUnitText(SensorType.AXL);
                if (!model.isGrenzwertNutzenOn()) {
                    firstTypeLowerLimitEditText.setError(null);
                    firstTypeUpperLimitEditText.setError(null);
                }
                firstTypeUpperLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_axl_hint);

                // second Limit
                secondTypeSensorTypeView.setText(R.string.data_logger_view_label_temp);
                double lowerLimit = limitsHolder.getValueOf(SensorType.TEMP, Limit.LimitType.LOWER_LIMIT);
                secondTypeLowerLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(lowerLimit)));
                limitsText += ", " + SensorTypeToGUIMappings.GetGuiName(SensorType.TEMP, getResources()) + ": " + lowerLimit
                        + SensorTypeToGUIMappings.GetUnitText(SensorType.TEMP) + "/";
                secondTypeLowerLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_temperature_hint);
                upperLimit = limitsHolder.getValueOf(SensorType.TEMP, Limit.LimitType.UPPER_LIMIT);
                secondTypeUpperLimitEditText.setText(String.format(getResources()
                        .getString(R.string.default_placeholder_with_double_value), String.valueOf(upperLimit)));
                limitsText += upperLimit + SensorTypeToGUIMappings.GetUnitText(SensorType.TEMP);
                secondTypeUpperLimitEditText.setHint(R.string.data_logger_controller_limits_edit_text_temperature_hint);
                if (!model.isGrenzwertNutzenOn()) {
                    secondTypeLowerLimitEditText.setError(null);
                    secondTypeUpperLimitEditText.setError(null);
                }
            }
        } else {
            // Without limits all row texts are emptied, but the summary and row state below are
            // still set from the checkbox.
            firstTypeSensorTypeView.setText("");
            firstTypeUpperLimitEditText.setText("");
            firstTypeLowerLimitEditText.setText("");
            secondTypeSensorTypeView.setText("");
            secondTypeUpperLimitEditText.setText("");
            secondTypeLowerLimitEditText.setText("");
        }

        // The summary wording follows the checkbox rather than the model; enableLimitLines may
        // change the checkbox, which runs onCheckedChanged again.
        if (useLimitsCheckBox.isChecked()) {
            String text = String.format(getResources().getString(R.string.data_logger_controller_limits_summary_uses_limits), limitsText);
            limitsSummaryView.setText(text);
            enableLimitLines(true, sensorTypes.size());
        } else {
            limitsSummaryView.setText(R.string.data_logger_controller_default_text_limits);
            enableLimitLines(false, sensorTypes.size());
        }
        // Both row layouts follow the checkbox even when the second row is hidden.
        layoutSensorLimit1.setEnabled(useLimitsCheckBox.isChecked());
        layoutSensorLimit2.setEnabled(useLimitsCheckBox.isChecked());
    }

    /**
     * Shows the model's series name, or the default name resource when it is null or empty.
     * setText also fires the TextWatcher, so the default name is then written back into the model.
     */
    public void updateMessreihenNameView() {
        String currentMesseihenName = model.getCurrentMessreihenName();
        if(currentMesseihenName != null && currentMesseihenName.length() > 0) {
            messreihenNameView.setText(currentMesseihenName);
        } else{
            messreihenNameView.setText(getResources().getString(R.string.data_logger_controller_default_messreihenname));
        }
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Each panel's change button and its apply button run the same toggle, because the toggle
     * decides by the panel's current visibility whether to open or to apply.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.data_logger_controller_mess_periode_apply_button_2:
                openOrCloseMessPeriodeSettingsView();
                break;
            case R.id.data_logger_controller_button_change_messperiode:
                openOrCloseMessPeriodeSettingsView();
                break;
            case R.id.data_logger_controller_button_channel_apply_changes:
                openOrCloseChannelConcreteSettingsView();
                break;
            case R.id.data_logger_controller_button_change_channels:
                openOrCloseChannelConcreteSettingsView();
                break;
            case R.id.data_logger_controller_button_change_limits:
                openOrCloseLimitsConcreteSettingsView();
                break;
            case R.id.data_logger_controller_button_limits_apply_changes:
                openOrCloseLimitsConcreteSettingsView();
                break;
            case R.id.data_logger_controller_button_change_start_time:
                openOrCloseDelayedStartTimeSettingsView();
                break;
            case R.id.data_logger_controller_starttime_apply_button:
                openOrCloseDelayedStartTimeSettingsView();
                break;
            case R.id.data_logger_controller_button_single_button_start_logger:
                // Starting is forwarded only when validation returns a list; otherwise a centred
                // long toast appears, and the field errors set during validation stay on screen.
                if (validateAndGetLimitsStrings() != null) {
                    viewListener.onStartLogger(validateAndGetLimitsStrings(), messreihenNameView.getText().toString());
                } else {
                    Toast toast = Toast.makeText(getContext(), R.string.data_logger_view_invalid_limits, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            case R.id.data_logger_controller_button_read_logger:
                // Reading out the logger needs no input from this screen, so it is passed straight
                // to the listener.
                viewListener.onLoggerAuslesen();
                break;
        }
    }

    /**
     * Closing the panel while delayed start is on builds the start time from the pickers and sends
     * it to the listener; opening only shows the panel and relabels the button to apply.
     */
    private void openOrCloseDelayedStartTimeSettingsView() {
        if (model == null)
            return;
        if (usedDelayedStartedTimeSettingsLayout.getVisibility() == View.VISIBLE) {
            usedDelayedStartedTimeSettingsLayout.setVisibility(View.GONE);
            if (model.isUsingDelayedStart()) {
                int day = startTimeDatePicker.getDayOfMonth();
                // For example, picker month 0 (January) with day 5 becomes Joda month 1, day 5;
                // seconds are always set to 0.
                int month = (startTimeDatePicker.getMonth() + 1);
                int year = startTimeDatePicker.getYear();
                int hour = startTimePicker.getCurrentHour();
                int minutes = startTimePicker.getCurrentMinute();
                // This DateTime constructor uses the device's default time zone, so the picked
                // wall-clock time is read in local time.
                DateTime startTime = new DateTime(year, month, day, hour, minutes, 0);
                viewListener.onChangedStartTimeSettings(startTime);
            }
            // The summary is rebuilt from the model, not from the picker values just sent.
            updateStartTimeSummaryView();
            startTimeChangeButton.setText(R.string.default_change_button_text);
        } else {
            usedDelayedStartedTimeSettingsLayout.setVisibility(View.VISIBLE);
            startTimeChangeButton.setText(R.string.default_button_apply);
        }
    }

    /**
     * Shows the planned start only while it lies in the future: a delay of 0 or fewer seconds from
     * now, or delayed start switched off, falls back to the default start text.
     */
    private void updateStartTimeSummaryView() {
        if (model == null)
            return;
        if (model.isUsingDelayedStart()) {
            long verzögerungszeit = model.calcVerzoegerungszeitInSeconds(DateTime.now());
            if (verzögerungszeit > 0) {
                DateTime startTime = model.getDelayedStartTime();
                startTimeSummaryView.setText(String.format(getResources().getString(R.string.data_logger_controller_label_start_time), TimeUtils
                        .convertToGermanFormatWithoutSeconds(startTime.getMillis())));
            } else {
                startTimeSummaryView.setText(R.string.data_logger_controller_default_text_start_time);
            }
        } else {
            startTimeSummaryView.setText(R.string.data_logger_controller_default_text_start_time);
        }
    }

    /**
     * Closing the panel sends the three picker values to the listener, for example 1, 30 and 0 for
     * 1 h 30 min; the period text itself is redrawn later by answerMessPeriodeChangeByUserEvent.
     */
    private void openOrCloseMessPeriodeSettingsView() {
        if (model == null)
            return;
        if (messPeriodeChangeSettingLayout.getVisibility() == View.VISIBLE) {
            viewListener.onChangeMessPeriode(messPeriodeHoursPicker.getValue(), messPeriodeMinutesPicker.getValue(),
                    messPeriodeSecondsPicker.getValue());
            messPeriodeChangeSettingLayout.setVisibility(View.GONE);
            changeMessPeriodeButton.setText(R.string.default_change_button_text);
        } else {
            messPeriodeChangeSettingLayout.setVisibility(View.VISIBLE);
            changeMessPeriodeButton.setText(R.string.default_button_apply);
        }
    }

    /**
     * While the panel is open, pressing either limits button validates the fields; on failure the
     * panel stays open so the user can correct the marked fields, and on success the listener gets
     * the list and the view is redrawn.
     */
    private void openOrCloseLimitsConcreteSettingsView() {
        if (model == null || model.getWorkingDevice() == null)
            return;
        LoggerType loggerType = model.getWorkingDevice().getLoggerType();
        if (limitsConcreteSettingsLayout.getVisibility() == View.VISIBLE) {
            ArrayList<String> rawResult = validateAndGetLimitsStrings();
            if (rawResult != null) {
                limitsConcreteSettingsLayout.setVisibility(View.GONE);
                limitsChangeButton.setText(getResources().getString(R.string.default_change_button_text));
                viewListener.onUserChangedLimits(rawResult);
                updateLimitsView();
            }
        } else {
            ArrayList<SensorType> usedSensorTypes = loggerType.getSensorTypes();
            limitsConcreteSettingsLayout.setVisibility(View.VISIBLE);
            // On opening, the rows are enabled according to the model's flag; enableLimitLines
            // also brings the checkbox in line, which may trigger onCheckedChanged.
            if (model.isGrenzwertNutzenOn()) {
                enableLimitLines(true, usedSensorTypes.size());
            } else {
                enableLimitLines(false, usedSensorTypes.size());
            }
            limitsChangeButton.setText(getResources().getString(R.string.default_button_apply));
            updateLimitsView();
        }
    }

    /**
     * Sets the checkbox and the row fields to enable. setChecked runs onCheckedChanged, which
     * calls updateLimitsView and so this method again; that second call finds the checkbox already
     * matching, so the chain ends after one round.
     */
    private void enableLimitLines(boolean enable, int usedSensorTypesSize) {
        if (useLimitsCheckBox.isChecked() != enable) { // nur wenn sich tatsächlich etwas ändert, muss Callback ausgeführt werden.
            useLimitsCheckBox.setChecked(enable);
        }
        // The first row is only enabled or disabled here, never hidden; the second row is shown
        // only for loggers with at least two sensor types and is hidden otherwise.
        if (usedSensorTypesSize >= 1) {
            layoutSensorLimit1.setEnabled(enable);
            firstTypeLowerLimitEditText.setEnabled(enable);
            firstTypeUpperLimitEditText.setEnabled(enable);
        }
        if (usedSensorTypesSize >= 2) {
            layoutSensorLimit2.setVisibility(VISIBLE);
            layoutSensorLimit2.setEnabled(enable);
            secondTypeLowerLimitEditText.setEnabled(enable);
            secondTypeUpperLimitEditText.setEnabled(enable);
        } else {
            layoutSensorLimit2.setVisibility(GONE);
        }
    }

    private Button startLoggerButton;
    private Button auslesenButton;
    /**
     * Shown by updateWorkingDeviceInfos only for loggers with several channels that allow changing
     * them.
     */
    private LinearLayout channelSettingsLayout;
    private TextView channelSummaryView;
    private LinearLayout channelConcreteSettingsLayout;
    private Button channelChangeButton;
    /**
     * Each channel checkbox, when unchecked, disables the other, so the user cannot switch both
     * channels off.
     */
    private CheckBox channel1;
    private CheckBox channel2;
    private Button channelChangeAlternativeButton;

    /**
     * Does nothing unless the logger has several channels and allows changing them; otherwise it
     * toggles the channel panel and redraws the summary from the channel names.
     */
    private void openOrCloseChannelConcreteSettingsView() {
        if (model == null || model.getWorkingDevice() == null)
            return;
        LoggerType loggerType = model.getWorkingDevice().getLoggerType();
        if (!loggerType.hasMultipleChannels() || !loggerType.allowsChangeOfChannels())
            return;

        ArrayList<String> usedChannelsNames = loggerType.getChannelsNames(getResources());
        updateSensorChannelSettingsView(usedChannelsNames);
        updateSensorChannelSummary(usedChannelsNames);
    }

    /**
     * Opening fills at most two checkboxes from the names and the model's channel flags;
     * setChecked fires onCheckedChanged, and so the listener, only when a state actually changes.
     */
    private void updateSensorChannelSettingsView(ArrayList<String> usedChannelsNames) {
        if (channelConcreteSettingsLayout.getVisibility() == View.VISIBLE) {
            channelConcreteSettingsLayout.setVisibility(View.GONE);
            channelChangeButton.setText(getResources().getString(R.string.default_change_button_text));
        } else {
            channelConcreteSettingsLayout.setVisibility(View.VISIBLE);
            channelChangeButton.setText(getResources().getString(R.string.default_button_apply));

            if (usedChannelsNames.size() >= 1) {
                channel1.setText(usedChannelsNames.get(0));
                channel1.setVisibility(VISIBLE);
                channel1.setChecked(model.isChannel1On());
            } else {
                channel1.setVisibility(GONE);
            }
            if (usedChannelsNames.size() >= 2) {
                channel2.setText(usedChannelsNames.get(1));
                channel2.setVisibility(VISIBLE);
                channel2.setChecked(model.isChannel2On());
            } else {
                channel2.setVisibility(GONE);
            }
        }
    }

    /**
     * Writes a summary only for exactly two channel names: both on gives the "one and two" text,
     * otherwise the text names the channel that is on. Channel 1 off picks index 1, which is also
     * the name used when neither is on. Any other count clears the summary.
     */
    private void updateSensorChannelSummary(ArrayList<String> usedChannelsNames) {
        if (usedChannelsNames.size() == 2) {
            String summary;
            if (model.isChannel1On() && model.isChannel2On()) {
                summary = getResources().getString(R.string.data_logger_controller_default_text_channels);
                summary = String.format(getResources().getString(R.string.data_logger_controller_sensor_one_and_two_are_used), usedChannelsNames.get(0),
                        usedChannelsNames.get(1));
            } else {
                summary = String.format(getResources().getString(R.string.data_logger_controller_not_all_channels_are_used),
                        usedChannelsNames.get((model.isChannel1On() ? 0 : 1)));
            }
            channelSummaryView.setText(summary);
        } else {
            channelSummaryView.setText("");
        }
    }

    /**
     * Gives the fill state with a percent sign, for example 42 becomes "42%", or "-" when there is
     * no model.
     */
    private String calculateEEPROMAddressFillStateString() {
        return model != null ? model.calculateEEPROMFillState() + "%" : "-";
    }

    /**
     * Methode validiert und gibt Strings in folgender Reihenfolge zurück<br>
     * Wenn 1 Sensortyp vorhanden: [0] = upper Limit Sensortyp1, [1] = lower Limit S1<br>
     * Wenn 2 Sensortypen vorhanden nach [1]: [2] = upper Limit Sensortyp2, [3] = lower Limit S2.
     *
     * @return ArrayList<String> mit Limits, wenn Validierung erfolgreich, ansonsten null falls mindestens 1 Error entdeckt wurde.
     */
    private ArrayList<String> validateAndGetLimitsStrings() {
        // Each field text that parses as a double is added to the list; an unparsable one marks an
        // error while limits are on, or adds "0.0" while they are off.
        String errorText = getResources().getString(R.string.invalid_value);
        boolean validationSuccess = true;
        boolean grenzwertNutzenAn = model.isGrenzwertNutzenOn();
        ArrayList<String> result = new ArrayList<>();

        LoggerType loggerType = model.getWorkingDevice().getLoggerType();
        ArrayList<SensorType> usedSensorTypes = loggerType.getSensorTypes();

        if (usedSensorTypes.size() >= 1) {
            String upper = firstTypeUpperLimitEditText.getText().toString();
            // Double.MIN_VALUE is the smallest positive double, not the most negative one, so an
            // unparsed upper limit counts as almost zero in the comparisons below.
            double upperLimit = Double.MIN_VALUE;
            if (isValidDouble(upper)) {
                result.add(upper);
                upperLimit = getDouble(upper);
            } else {
                if (grenzwertNutzenAn) {
                    firstTypeUpperLimitEditText.setError(errorText);
                    validationSuccess = false;
                } else {
                    result.add("0.0");
                }
            }
            double lowerLimit = Double.MAX_VALUE;
            String lower = firstTypeLowerLimitEditText.getText().toString();
            // For acceleration the lower field is hidden, so "0.0" takes its place and lowerLimit
            // stays Double.MAX_VALUE; the lower-versus-upper and minimum checks below therefore
            // never fire for it.
            if (usedSensorTypes.get(0) != SensorType.AXL) {
                if (isValidDouble(lower)) {
                    result.add(lower);
                    lowerLimit = getDouble(lower);
                } else {
                    if (grenzwertNutzenAn) {
                        firstTypeLowerLimitEditText.setError(errorText);
                        validationSuccess = false;
                    } else {
                        result.add("0.0");
                    }
                }
            } else { // Beschleunigungssensor bekommt Lowerlimit automatisch zugewiesen
                result.add("0.0");
            }

            // Range checks run only while limits are on; with limits off any parsable or defaulted
            // values pass.
            if (grenzwertNutzenAn) {
                if (lowerLimit > upperLimit && usedSensorTypes.get(0) != SensorType.AXL) {
                    firstTypeLowerLimitEditText.setError(getResources().getString(R.string.data_logger_activity_lower_limit_larger_than_upper_limit));
                    validationSuccess = false;
                }
                double minValue = loggerType.getMinValue(usedSensorTypes.get(0));
                double maxValue = loggerType.getMaxValue(usedSensorTypes.get(0));
                // Calibrated loggers take their range from the device extras, scaled by the
                // divider: min -500, max 1500 and divider 10 give -50.0 to 150.0, and a divider of
                // 0 or less counts as 1.
                if (loggerType.needsCalibrationData()) {
                    DeviceExtras extras = model.getWorkingDevice().getDeviceExtras();
                    if (extras != null) {
                        minValue = (double)extras.getMessBereichMin() / (extras.getDivider() > 0 ? extras.getDivider() : 1);
                        maxValue = (double)extras.getMessBereichMax() / (extras.getDivider() > 0 ? extras.getDivider() : 1);
                    }
                }
                // For example, with minimum -50.0 a lower limit of -60 marks the field with a
                // message naming "-50.0".
                if (lowerLimit < minValue) {
                    firstTypeLowerLimitEditText.setError(String.format(getResources().getString(R.string.data_logger_activity_lower_limit_to_small),
                            String.valueOf(minValue)));
                    validationSuccess = false;
                }
                if (upperLimit > maxValue) {
                    firstTypeUpperLimitEditText.setError(String.format(getResources().getString(R.string.data_logger_activity_upper_limit_to_larger),
                            String.valueOf(maxValue)));
                    validationSuccess = false;
                }
            }
        }
        // The second row repeats the checks of the first, but its range always comes from the
        // logger type; it has no acceleration case and no calibration override.
        if (usedSensorTypes.size() >= 2) {
            String upper = secondTypeUpperLimitEditText.getText().toString();
            double upperLimit = Double.MIN_VALUE;
            if (isValidDouble(upper)) {
                result.add(upper);
                upperLimit = getDouble(upper);
            } else {
                if (grenzwertNutzenAn) {
                    secondTypeUpperLimitEditText.setError(errorText);
                    validationSuccess = false;
                } else {
                    result.add("0.0");
                }
            }
            double lowerLimit = Double.MAX_VALUE;
            String lower = secondTypeLowerLimitEditText.getText().toString();
            if (isValidDouble(lower)) {
                result.add(lower);
                lowerLimit = getDouble(lower);
            } else {
                if (grenzwertNutzenAn) {
                    secondTypeLowerLimitEditText.setError(errorText);
                    validationSuccess = false;
                } else {
                    result.add("0.0");
                }
            }
            if (grenzwertNutzenAn) {
                if (lowerLimit > upperLimit) {
                    secondTypeLowerLimitEditText.setError(getResources()
                            .getString(R.string.data_logger_activity_lower_limit_larger_than_upper_limit));
                    validationSuccess = false;
                }
                if (lowerLimit < (loggerType.getMinValue(usedSensorTypes.get(1)))) {
                    secondTypeLowerLimitEditText.setError(String.format(getResources()
                            .getString(R.string.data_logger_activity_lower_limit_to_small), String.valueOf(loggerType
                            .getMinValue(usedSensorTypes.get(1)))));
                    validationSuccess = false;
                }
                if (upperLimit > (loggerType.getMaxValue(usedSensorTypes.get(1)))) {
                    secondTypeUpperLimitEditText.setError(String.format(getResources()
                            .getString(R.string.data_logger_activity_upper_limit_to_larger), String.valueOf(loggerType
                            .getMaxValue(usedSensorTypes.get(1)))));
                    validationSuccess = false;
                }
            }
        }
        // With limits off the list always holds two entries per sensor type: upper "abc" and lower
        // "10" give ["0.0", "10"]. With limits on, a partial list is dropped and null is returned.
        if (validationSuccess) {
            return result;
        }
        return null;
    }

    /**
     * Returns NaN when the text does not parse; here it is only called after isValidDouble has
     * accepted the same text.
     */
    private double getDouble(String value) {
        double result = Double.NaN;
        try {
            result = Double.parseDouble(value);
        } catch (NumberFormatException exp) {
        }
        return result;
    }

    /**
     * Double.parseDouble accepts surrounding whitespace, exponent forms, "NaN" and "Infinity", but
     * not a decimal comma, so "12,5" is rejected while "1.25e1" passes.
     */
    private boolean isValidDouble(String value) {
        boolean result = false;
        try {
            Double.parseDouble(value);
            result = true;
        } catch (NumberFormatException exp) {
        }
        return result;
    }

    public void setSensorType1On(boolean on) {
        this.sensortyp1CheckBox.setChecked(on);
    }

    public void setSensorType2On(boolean on) {
        this.sensortyp2CheckBox.setChecked(on);
    }

    /**
     * Replaces any earlier progress dialog with a new horizontal one from 0 to maxValue; the user
     * can dismiss it with back.
     */
    public void showProgressDialog(int headingTextResId, int subTextResId, int maxValue) {
        if (progressDialog != null) {
            cancelProgressDialog();
        }
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(headingTextResId);
        progressDialog.setMessage(getResources().getString(subTextResId));
        progressDialog.setMax(maxValue);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        progressDialog.show();
        // The message view exists only after show, so its text style is changed afterwards and
        // skipped if it is not found.
        TextView messageView = (TextView)progressDialog.findViewById(android.R.id.message);
        if(messageView != null) {
            messageView.setTextAppearance(getContext(), R.style.TextAppearance_Medium);
        }
    }

    public void cancelProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Ignored unless the dialog is showing; a progress above the maximum raises the maximum, so
     * max 100 and progress 120 give max 120. A null text keeps the previous message.
     */
    public void updateProgressDialog(int progress, String text) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(progress);
            if (progress > progressDialog.getMax()) {
                progressDialog.setMax(progress);
            }
            if (text != null) {
                progressDialog.setMessage(text);
            }
        }
    }


    /**
     * The OK button adds no action beyond the dialog's own dismissal; text sizes are applied after
     * show because the buttons exist only then.
     */
    public void showDefaultAlertDialog(int headingTextResId, int subTextResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(subTextResId));
        builder.setTitle(headingTextResId);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        createAndShowDialog(builder);
        applyTextSizes(alertDialog);
    }


    /**
     * Dismisses only the alert stored last and clears the reference, so a second call does
     * nothing.
     */
    public void cancelAlertDialog() {
        if (this.alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private TextView batteryStateView;
    private ProgressBar eepromStateProgressBar;
    private ProgressBar batteryStateProgressBar;
    private TextView eepromStateView;

    /**
     * Writes the given text as it is, after a null check on the battery label.
     */
    public void showBatteryInfo(String info) {
        if (batteryStateView != null) {
            batteryStateView.setText(info);
        }
    }

    /**
     * Bindet Daten an Views. Wird u.a. in {@link #answerStatusInformationUpdateEvent(StatusInformationUpdateEvent)} verwendet.
     */
    private void updateStartTimeSettingsView() {
        // Mirrors the model's delayed-start state into the checkbox and pickers. If setChecked
        // changes the checkbox, onCheckedChanged calls this method again; that pass finds the same
        // state, so it stops there.
        if (model == null)
            return;
        if (!model.isUsingDelayedStart()) {
            useDelayedStartTimeCheckBox.setChecked(false);
            pickerLayout.setEnabled(false);
            startTimeDatePicker.setEnabled(false);
            startTimePicker.setEnabled(false);
        } else {
            useDelayedStartTimeCheckBox.setChecked(true);
            DateTime startTime = model.getDelayedStartTime();
            startTimeDatePicker.setEnabled(true);
            startTimePicker.setEnabled(true);
            pickerLayout.setEnabled(true);
            // Joda months run 1..12 and DatePicker months 0..11, so March (3) is written as 2.
            startTimeDatePicker.updateDate(startTime.getYear(), startTime.getMonthOfYear() - 1, startTime.getDayOfMonth());
            startTimePicker.setCurrentMinute(startTime.getMinuteOfHour());
            startTimePicker.setCurrentHour(startTime.getHourOfDay());
        }
    }

    @Subscribe
    public void answerBatteryInfoEvent(BatteryInfoUpdateEvent event) {
        // Forwards the event's level to the same drawing code that bind uses.
        updateBatteryInfoView(event.getBatteryLevel());
    }

    /**
     * A negative level means no value: the bar is disabled, drawn full and labelled "-". Otherwise
     * the label shows at least 1, so level 0 reads "1 %" while the bar shows 0.
     */
    private void updateBatteryInfoView( int batteryLevel) {
        if (batteryLevel >= 0) {
            this.batteryStateProgressBar.setEnabled(true);
            this.batteryStateProgressBar.setProgress(batteryLevel);
            this.showBatteryInfo(Math.max(1, batteryLevel) + " %");
        } else {
            this.batteryStateProgressBar.setEnabled(false);
            this.batteryStateProgressBar.setProgress(100);
            this.showBatteryInfo("-");
        }
    }

    @Subscribe
    public void answerSpecialStatusInformationUpdateEvent(SpecialStatusInformationUpdateEvent event) {
        // The special status event only changes the EEPROM display, so nothing else is redrawn.
        updateEEPROMStatus();
    }

    @Subscribe
    public void answerStatusInformationUpdateEvent(StatusInformationUpdateEvent event) {
        // Events without status information are ignored. Otherwise the whole screen is refreshed
        // from the model: EEPROM, device header, limits, start time and channel summary.
        if (event.getStatusInformation() != null) {
            updateEEPROMStatus();
            updateWorkingDeviceInfos(model.getWorkingDevice());
            // The checkbox is set from the model before updateLimitsView so the summary uses the
            // model's flag; a change here also fires onCheckedChanged and tells the listener the
            // same value.
            useLimitsCheckBox.setChecked(model.isGrenzwertNutzenOn());
            updateLimitsView();
            updateStartTimeSettingsView();
            updateStartTimeSummaryView();
            if (model != null && model.getWorkingDevice() != null) {
                ArrayList<String> usedChannelsNames;
                // Calibrated loggers get channel names without device extras; all others get names
                // built with the extras.
                if (model.getWorkingDevice().getLoggerType().needsCalibrationData()) {
                    usedChannelsNames = model.getWorkingDevice().getLoggerType().getChannelsNames(getResources());
                } else {
                    usedChannelsNames = model.getWorkingDevice().getLoggerType().getChannelsNames(getResources(),
                            model.getWorkingDevice().getDeviceExtras());
                }
                updateSensorChannelSummary(usedChannelsNames);
            }
        }
    }

    @Subscribe
    public void answerMessPeriodeChangeByUserEvent(MessPeriodeChangeByUserEvent event) {
        // Only the period text is redrawn, from the model's current sampling rate.
        updateMessPeriodeView();
    }

    /**
     * Fill states of 99 or more count as full and show the full text with the bar at 100.
     * Otherwise the text shows the percent, the next free address divided by 1024 (at least 1) and
     * the maximum size: address 51200 gives 50, address 500 gives 1.
     */
    private void updateEEPROMStatus() {
        int fillState = model.calculateEEPROMFillState();
        if (fillState >= 99) {
            fillState = 100;
            eepromStateView.setText(getResources().getString(R.string.data_logger_controller_eeprom_fill_state_full));
        } else {
            eepromStateView.setText(String.format(getResources().getString(R.string.data_logger_controller_eeprom_fill_state_value), fillState,
                    Math.max(1, model.getNextFreeEEPROMAddress() / 1024), model.getMaxEEPROMSize()));
        }
        // The bar never drops below 1, so an empty EEPROM still draws a thin bar.
        this.eepromStateProgressBar.setProgress(Math.max(1, fillState));
    }

    @Subscribe
    public void answerLimitsUpdateEvent(LimitsUpdateEvent event) {
        // Limits changed elsewhere are redrawn from the model's current LimitsHolder.
        updateLimitsView();
    }

    @Subscribe
    public void answerDelayedStartTimeEvent(DelayedStartTimeEvent event) {
        // Both the pickers and the summary line are refreshed, because the start time affects each
        // of them.
        updateStartTimeSettingsView();
        updateStartTimeSummaryView();
    }

    private void setGrenzwertNutzenOn(boolean on) {
        if (this.grenzwertNutzenCheckBox != null) {
            this.grenzwertNutzenCheckBox.setChecked(on);
        }
    }

    @Subscribe
    public void answerWorkingDeviceChangedEvent(WorkingDeviceChangedEvent event) {
        // Uses the device carried by the event, not necessarily the one in the model.
        updateWorkingDeviceInfos(event.getWorkingDevice());
    }

    /**
     * Returns at once for a null device. Otherwise it sets the type icon left of the name and a
     * status line with matching start button text, but only when the model has status information.
     * It also shows the channel section only for multi-channel loggers that allow changing
     * channels.
     */
    public void updateWorkingDeviceInfos(GUIBLEDevice workingDevice) {
        if (workingDevice == null)
            return;
        // A leading space sits between the left compound icon and the name text.
        String aliasName = " " + workingDevice.getAliasName();

        Drawable loggerTypeIcon = LoggerTypeGUIMappings.getSmallIcon(workingDevice.getLoggerType(), getResources());
        loggerAliasNameView.setCompoundDrawablesWithIntrinsicBounds(loggerTypeIcon, null, null, null);

        if (model != null && model.hasStatusInformation()) {
            // A running logger shows white status text and the restart label; a stopped one shows
            // red text and the start label.
            if (model.isLoggerRunning()) {
                setStatusInfoView(getResources().getString(R.string.data_logger_controller_logger_is_running), getResources().getColor(android
                        .R.color.white));
                setStartButtonTextTo(R.string.data_logger_activity_restart_button_text);
            } else {
                setStatusInfoView(getResources().getString(R.string.data_logger_controller_logger_is_not_running), getResources().getColor(R.color.primary_red));
                setStartButtonTextTo(R.string.data_logger_controller_start_messung);
            }
        }

        loggerAliasNameView.setText(aliasName);

        if (workingDevice.getLoggerType().hasMultipleChannels() && workingDevice.getLoggerType().allowsChangeOfChannels()) {
            channelSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            channelSettingsLayout.setVisibility(View.GONE);
        }

        updateMessPeriodeView();
    }

    /**
     * Skips silently when the status label was not found during inflation.
     */
    private void setStatusInfoView(String text, int color) {
        if (statusInfoView != null) {
            statusInfoView.setTextColor(color);
            statusInfoView.setText(text);
        }
    }

    private TextView statusInfoView;

    /**
     * TimeUtils splits the model's sampling rate into hours, minutes and seconds, which fill the
     * three slots of the period format string.
     */
    private void updateMessPeriodeView() {
        if (model != null) {
            Abtastrate abtastrate = TimeUtils.getHourMinAndSecondValuesOfAbtastrate(model.getAbtastrate());
            messPeriodeView.setText(String.format(getResources().getString(R.string.data_logger_controller_mess_periode_value_format),
                    abtastrate.getHours(), abtastrate.getMinutes(), abtastrate.getSeconds()));
        }
    }

    public void registerBusEvents() {
        BlueDANBLEApplication.getBus().register(this);
    }

    public void unRegisterFromBusEvents() {
        BlueDANBLEApplication.getBus().unregister(this);
    }

    /**
     * Fires for user taps and for setChecked calls made by this class alike, so every programmatic
     * change also informs the listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.data_logger_controller_checkbox_delays_starttime_onoff:
                this.viewListener.onUsingDelayedStartTimeChanged(isChecked);
                updateStartTimeSettingsView();
                updateStartTimeSummaryView();
                break;
            case R.id.data_logger_controller_checkbox_limits_on_off:
                this.viewListener.onGrenzwertNutzenChanged(isChecked);
                updateLimitsView();
                break;
            case R.id.data_logger_controller_sensor_checkbox_channel_1:
                this.viewListener.onChannelCheckBoxSet(1, isChecked);
                if (model != null && model.getWorkingDevice() != null) {
                    ArrayList<String> usedChannelsNames;
                    if (model.getWorkingDevice().getLoggerType().needsCalibrationData()) {
                        usedChannelsNames = model.getWorkingDevice().getLoggerType().getChannelsNames(getResources());
                    } else {
                        usedChannelsNames = model.getWorkingDevice().getLoggerType().getChannelsNames(getResources(),
                                model.getWorkingDevice().getDeviceExtras());
                    }
                    updateSensorChannelSummary(usedChannelsNames);
                }
                // Unchecking channel 1 disables channel 2 so it cannot also be switched off;
                // checking channel 1 again frees it.
                if (!isChecked) {
                    channel2.setEnabled(false);
                } else {
                    channel2.setEnabled(true);
                }
                break;
            case R.id.data_logger_controller_sensor_checkbox_channel_2:
                this.viewListener.onChannelCheckBoxSet(2, isChecked);
                if (model != null && model.getWorkingDevice() != null) {
                    ArrayList<String> usedChannelsNames;
                    if (model.getWorkingDevice().getLoggerType().needsCalibrationData()) {
                        usedChannelsNames = model.getWorkingDevice().getLoggerType().getChannelsNames(getResources());
                    } else {
                        usedChannelsNames = model.getWorkingDevice().getLoggerType().getChannelsNames(getResources(),
                                model.getWorkingDevice().getDeviceExtras());
                    }
                    updateSensorChannelSummary(usedChannelsNames);
                }
                // Same rule the other way round: with channel 2 off, channel 1 stays enabled only
                // while channel 2 is checked.
                if (!isChecked) {
                    channel1.setEnabled(false);
                } else {
                    channel1.setEnabled(true);
                }
                break;
        }
    }

    /**
     * Shows attempt currentCount of maxCount, for example 2 of 5. The dialog cannot be cancelled
     * with back or outside taps, so only its cancel button closes it and tells the listener.
     */
    public void showReconnectMessageBox(int currentCount, int maxCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose_work_screen_activity_title_reconnect_count_messagebox);
        builder.setMessage(String.format(getResources().getString(R.string.reconnect_try_count_message), currentCount, maxCount));
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.dialog_cancel_reconnect_progress, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onUserCancelsReconnectTries();
            }
        });
        createAndShowDialog(builder);
        applyTextSizes(alertDialog);
    }

    /**
     * Stores the new dialog in alertDialog before showing it, so applyTextSizes and
     * cancelAlertDialog reach this one.
     */
    private void createAndShowDialog(AlertDialog.Builder builder) {
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * getDimension returns pixels, and dividing by the density turns that back into dp for
     * setTextSize's sp unit: 18dp at density 2 is 36px, set as 18. Buttons that do not exist are
     * skipped.
     */
    public void applyTextSizes(AlertDialog dialog) {
        TextView view = (TextView) dialog.findViewById(android.R.id.message);
        if (view != null) {
            view.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium)
                    / getResources().getDisplayMetrics().density);
        }
        Button posBut = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (posBut != null) {
            posBut.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium)
                    / getResources().getDisplayMetrics().density);
        }
        Button neutraBut = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutraBut != null) {
            neutraBut.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium)
                    / getResources().getDisplayMetrics().density);
        }
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium)
                    / getResources().getDisplayMetrics().density);
        }
    }

    /**
     * The OK button tells the listener the user confirmed the disconnect; unlike the other
     * dialogs, no text sizes are applied here.
     */
    public void showDisconnectedMessageBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.dialog_confirm_disconnect_request_to_user_message));
        builder.setTitle(R.string.dialog_confirm_disconnect_request_to_user_title);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onUserConfirmedDisconnect();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Does nothing while the start button is not yet looked up.
     */
    public void setStartButtonTextTo(int buttonTextResId) {
        if (this.startLoggerButton != null) {
            this.startLoggerButton.setText(getResources().getString(buttonTextResId));
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    //
    // Listener
    //
    ////////////////////////////////////////////////////////////////////////////

    public interface ViewListener {
        /**
         * Called with the new checkbox state whenever the limits checkbox changes, including
         * changes made by this class.
         */
        void onGrenzwertNutzenChanged(boolean isChecked);

        /**
         * Receives the validated strings in the order given for validateAndGetLimitsStrings: upper
         * then lower for the first sensor type, then for the second.
         */
        void onUserChangedLimits(ArrayList<String> userGrenzwerte);

        /**
         * Called only after validation succeeds, with the same limit list order and the series
         * name currently in the text field.
         */
        void onStartLogger(ArrayList<String> limits, String messreihenName);

        /**
         * The channel number is 1 or 2, matching the checkbox that changed.
         */
        void onChannelCheckBoxSet(int checkedChannelNumber, boolean isChecked);

        void onUserConfirmedDisconnect();

        void onUserCancelsReconnectTries();

        /**
         * Carries the raw picker values, not yet combined into one period.
         */
        void onChangeMessPeriode(int hour, int minute, int second);

        void onShowLoggings();

        void onSettings();

        /**
         * Called with the delayed-start checkbox's new state before this view redraws the start
         * time parts.
         */
        void onUsingDelayedStartTimeChanged(boolean isChecked);

        /**
         * Sent only when the start time panel closes while delayed start is on, with seconds set
         * to 0 in the default time zone.
         */
        void onChangedStartTimeSettings(DateTime startTime);

        void onLoggerAuslesen();
    }


}
