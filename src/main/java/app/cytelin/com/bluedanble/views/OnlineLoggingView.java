/*
 * A RelativeLayout that charts live sensor readings against time, with a value label and a
 * tappable legend slot for each of the first two sensor types, a start/stop control with a looping
 * progress bar, and progress and alert dialogs. onFinishInflate binds the child views.
 * setupRealTimeDataTimeContinuousAxisAndLinearAxis must run before values arrive, because it
 * creates the lists that addNewOnlineValue checks for null and sets the time axis whose window
 * each value moves. Every new sensor type gets the next index, which sensorTypeMap,
 * liveValueLists, the chart series, the palette entries and the legend slots all share. Toolbar,
 * start/stop and dialog actions go to the host's ViewListener, and legend taps only toggle series
 * locally.
 */
package app.cytelin.com.bluedanble.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.LiveLoggingValue;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SensorTypeToGUIMappings;

import com.telerik.android.common.ObservableCollection;
import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;
import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;
import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.behaviors.ChartTooltipBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;
import com.telerik.widget.palettes.ChartPalette;
import com.telerik.widget.palettes.PaletteEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * One instance handles both toolbar menu clicks and plain view clicks, and each handler switches
 * on the item or view id.
 */
public class OnlineLoggingView extends RelativeLayout implements Toolbar.OnMenuItemClickListener,View.OnClickListener {

    /**
     * Kept so cancelAlertDialog can dismiss the dialog that is showing. It is null when no alert
     * is open.
     */
    private AlertDialog alertDialog;
    /**
     * Replaced by a new GregorianCalendar for each incoming value, and that calendar becomes both
     * the point's time and the axis maximum.
     */
    private Calendar calendar;
    /**
     * Together with rotation, this is set by the host and read only by
     * getSizeInPixelForChartViewsHorizontalAxis. Both default to 0 until set.
     */
    private int naturalOrientation;
    private int rotation;
    /**
     * Stays null until setDisplayMetrics is called, and while it is null the axis width is taken
     * as 0.
     */
    private DisplayMetrics displayMetrics;
    private static final String TAG = OnlineLoggingView.class.getSimpleName();
    /**
     * Becomes true on the first value after creation, and again after an onPause that found a
     * running animator.
     */
    private boolean firstValueReceived = false;

    /**
     * Callbacks into the host. The handlers call it without a null check, so it must be set before
     * the user can tap anything.
     */
    public static interface ViewListener {
        void onStartStopLogging();
        void onShowLoggings();
        void onSettings();
        void onUserConfirmedDisconnect();
    }


    private Toolbar topToolbar;
    private TextView devInfoTextView;
    private TextView dummyInfoTextView;
    private TextView sensorValue1TextView;
    private TextView sensorValue2TextView;
    private TextView startStopTextView;
    private RelativeLayout startStopLinearLayout;

    private RelativeLayout legendViewType1;
    private RelativeLayout legendViewType2;

    private TextView legendViewText1;
    private TextView legendViewText2;

    private RadCartesianChartView chartView;
    private Drawable startDrawable;
    private Drawable stopDrawable;
    private ViewListener viewListener;
    private ProgressBar progressBar;
    private AnimatorSet progressBarAnimator;
    private ProgressDialog progressDialog;
    /**
     * Sensor types in order of first arrival. Position i here matches liveValueLists i, chart
     * series i, palette entry i and legend slot i+1.
     */
    private ArrayList<SensorType> sensorTypeMap;
    private  ArrayList<List<LiveLoggingValue>> liveValueLists;
    /**
     * Legend toggle state for slots 1 and 2. When two types are shown, toggleSensorTypeVisibility
     * keeps at least one of them true.
     */
    private boolean legendViewSensorType1Enabled = true;
    private boolean legendViewSensorType2Enabled = true;

    /**
     * Constructor used for layout inflation. The child views are not looked up here but in
     * onFinishInflate.
     */
    public OnlineLoggingView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        startStopLinearLayout = (RelativeLayout)findViewById(R.id.live_logging_view_layout_start_stop);
        // The start/stop area and both legend slots send their clicks to onClick, which tells them
        // apart by view id.
        startStopLinearLayout.setOnClickListener(this);

        startStopTextView = (TextView)findViewById(R.id.live_logging_view_textview_start_stop);
        sensorValue1TextView = (TextView)findViewById(R.id.live_logging_view_value_sensor_1);
        sensorValue2TextView = (TextView) findViewById(R.id.live_logging_view_value_sensor_2);

        //SensorTypes Legend View
        legendViewType1 = (RelativeLayout)findViewById(R.id.live_logging_legendview_layout_item_1);
        legendViewType1.setOnClickListener(this);
        legendViewText1 = (TextView)findViewById(R.id.live_logging_legendview_text_item_1);
        legendViewType2 = (RelativeLayout)findViewById(R.id.live_logging_legendview_layout_item_2);
        legendViewType2.setOnClickListener(this);
        legendViewText2 = (TextView)findViewById(R.id.live_logging_legendview_text_item_2);


        topToolbar = (Toolbar)findViewById(R.id.live_logging_top_toolbar);
        topToolbar.setTitle(R.string.live_logging_view_activity_title);
        // Menu items are dispatched by id in onMenuItemClick.
        topToolbar.inflateMenu(R.menu.menu_toolbar_online_logging);
        topToolbar.setOnMenuItemClickListener(this);

        dummyInfoTextView = (TextView)findViewById(R.id.live_logging_dummy_info);
        devInfoTextView = (TextView)findViewById(R.id.data_logging_developer_info);
        chartView = (RadCartesianChartView)findViewById(R.id.live_logging_chart_view);
        // Both icons are loaded once here and swapped by showStartButton and showStopButton.
        startDrawable = this.getContext().getResources().getDrawable(R.drawable.play_white);
        stopDrawable = this.getContext().getResources().getDrawable(R.drawable.stop_white);

        progressBar = (ProgressBar)findViewById(R.id.live_logging_view_progressbar);
        progressBar.setProgress(0);
        calendar = new GregorianCalendar();

    }

    /**
     * The lists are created only when they are still null, so calling this again keeps the
     * collected series data. The axes, however, are replaced.
     */
    public void setupRealTimeDataTimeContinuousAxisAndLinearAxis(){
        // logs for dynamic series
        if (liveValueLists == null){
            liveValueLists = new ArrayList<List<LiveLoggingValue>>();
            sensorTypeMap = new ArrayList<SensorType>();
        }

        //set pan and zoom behaviors
        ChartPanAndZoomBehavior panAndZoomBehavior = new ChartPanAndZoomBehavior();
        panAndZoomBehavior.setPanMode(3);
        panAndZoomBehavior.setZoomMode(3);
        chartView.getBehaviors().add(panAndZoomBehavior);

        ChartTooltipBehavior tooltipBehavior = new ChartTooltipBehavior(getContext());
        chartView.getBehaviors().add(tooltipBehavior);

        //set up the horizontal axis
        DateTimeContinuousAxis horizontalAxis = new DateTimeContinuousAxis();
        horizontalAxis.setMajorStepUnit(TimeInterval.SECOND);

        // Worked example: a width of 1080 px gives 270, which is below 300, so labels fall every
        // 60 s on multiple lines. A width of 1920 px gives 480, so labels fall every 15 s and are
        // rotated. Null metrics give 0 and take the 60 s path.
        double horizontalAxisWidthPixel = getSizeInPixelForChartViewsHorizontalAxis();
        double horizontalAxisWidthPixelForTwentyMinutes = horizontalAxisWidthPixel/4d;

        if(horizontalAxisWidthPixelForTwentyMinutes<300) {
            horizontalAxis.setMajorStep(60); //a label every 60 seconds
            horizontalAxis.setDateTimeFormat(DateFormat.getTimeInstance(DateFormat.MEDIUM));
            horizontalAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
        }else {
            horizontalAxis.setMajorStep(15); //a label every 15 seconds
            horizontalAxis.setDateTimeFormat(DateFormat.getTimeInstance(DateFormat.MEDIUM));
            horizontalAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);
        }
        chartView.setHorizontalAxis(horizontalAxis);

        // The vertical axis gets no fixed range here.
        LinearAxis verticalAxis = new LinearAxis();
        chartView.setVerticalAxis(verticalAxis);

    }

    /**
     * AXL values are drawn as bars and every other type as a line. Both kinds read each point's
     * "Date" property as the category and its "Result" property as the value from the list passed
     * in, so later additions to that list are the chart's data.
     */
    private void initLineSerie(List<LiveLoggingValue> liveLoggingValues, String legendTitle,SensorType type){
        if (type != SensorType.AXL) {
            LineSeries lineSeries = new LineSeries();
            lineSeries.setCategoryBinding(new PropertyNameDataPointBinding("Date"));
            lineSeries.setValueBinding(new PropertyNameDataPointBinding("Result"));
            lineSeries.setData(liveLoggingValues);
            lineSeries.setLegendTitle(legendTitle);
            lineSeries.setStrokeThickness(getResources().getDimension(R.dimen.live_logging_view_graph_stroke_thickness));
            chartView.getSeries().add(lineSeries);
        }else{
            BarSeries barSeries = new BarSeries();
            barSeries.setCategoryBinding(new PropertyNameDataPointBinding("Date"));
            barSeries.setValueBinding(new PropertyNameDataPointBinding("Result"));
            barSeries.setData(liveLoggingValues);
            barSeries.setLegendTitle(legendTitle);
            barSeries.setStrokeWidth(1);
            chartView.getSeries().add(barSeries);
        }
    }

    public void setViewListener(ViewListener viewListener){
        this.viewListener = viewListener;
    }

    public void setDummyInfoText(String s){
        dummyInfoTextView.setText(s);
    }

    /**
     * Works in two phases. The first registers a type the first time it appears, setting up its
     * palette entry, legend slot and series. The second appends the point, slides the time window
     * and updates the value label.
     */
    public void addNewOnlineValue(ParsedOnlineValue newOnlineValue, long timestamp){

        // The empty branch skips registration when setup has not run or the type is already known.
        if (sensorTypeMap == null || sensorTypeMap.contains(newOnlineValue.getType()))
            ;
        else {
            sensorTypeMap.add(newOnlineValue.getType());
            // The second value label is only shown once two types are known. Registering the first
            // type hides it.
            if (sensorTypeMap.size() == 2){
                sensorValue2TextView.setVisibility(VISIBLE);
            }else {
                sensorValue2TextView.setVisibility(GONE);
            }
            int color = SensorTypeToGUIMappings.GetGuiColor(newOnlineValue.getType(),getResources());

            if(newOnlineValue.getType() != SensorType.AXL) { //Because of different chart series for SensorType Acceleration (Bar instead of Line)
                // The palette is cloned, the entry at the new index is changed, and the clone is
                // set back. For example, registering the second type gives size 2, so entry 1 of
                // "Line" and "DataPointIndicators" gets that type's colors.
                ChartPalette palette = chartView.getPalette().clone();
                PaletteEntry paletteEntryLine = palette.getEntry("Line", sensorTypeMap.size() - 1);
                paletteEntryLine.setStroke(color);
                PaletteEntry paletteEntryDataPointIndicator = palette.getEntry("DataPointIndicators", sensorTypeMap.size() -1);
                int  fillColor = SensorTypeToGUIMappings.GetGuiDataPointIndicatorColor(newOnlineValue.getType(),getResources());
                paletteEntryDataPointIndicator.setAdditionalFill(Color.WHITE);
                paletteEntryDataPointIndicator.setFill(fillColor);
                chartView.setPalette(palette);
            }else{
                ChartPalette palette = chartView.getPalette().clone();
                PaletteEntry paletteEntryBarSeries = palette.getEntry("Bar", sensorTypeMap.size() -1);
                paletteEntryBarSeries.setFill(color);
                chartView.setPalette(palette);
            }

            //Add new entries into Legend View
            Drawable legendSelectorBackground = SensorTypeToGUIMappings.GetTypeSelectorDrawable(newOnlineValue.getType(),getResources());
            Drawable legendTextValueDrawable = SensorTypeToGUIMappings.GetTypeIconDrawable(newOnlineValue.getType(),getResources());

            // Only slots 0 and 1 have labels and legend views. A third type still gets a series
            // but no legend or label.
            switch (sensorTypeMap.size()-1){
                case 0: sensorValue1TextView.setTextColor(color);
                    // The legend background is only replaced when the mapping returns a drawable.
                    // Otherwise the layout keeps its existing background.
                    if (legendSelectorBackground != null)
                        legendViewType1.setBackground(legendSelectorBackground);
                    legendViewType1.setVisibility(VISIBLE);
                    legendViewText1.setText(SensorTypeToGUIMappings.GetGuiName(newOnlineValue.getType(),getResources(),newOnlineValue.getUnit()));
                    //for draw icon before text label
                    legendViewText1.setCompoundDrawablesWithIntrinsicBounds(legendTextValueDrawable, null, null, null);// left, top, right, bottom
                    break;
                case 1: sensorValue2TextView.setTextColor(color);
                    legendViewType2.setVisibility(VISIBLE);
                    if (legendSelectorBackground != null)
                        legendViewType2.setBackground(legendSelectorBackground);
                    legendViewText2.setText(SensorTypeToGUIMappings.GetGuiName(newOnlineValue.getType(),getResources(),newOnlineValue.getUnit()));
                    //for draw icon before text label
                    legendViewText2.setCompoundDrawablesWithIntrinsicBounds(legendTextValueDrawable, null, null, null);// left, top, right, bottom
                    break;
            }

            // The list is appended in the same step as the type, which keeps the indices aligned.
            // The new series is then bound to that same list.
            liveValueLists.add(new ObservableCollection<LiveLoggingValue>());
            initLineSerie(liveValueLists.get(liveValueLists.size() - 1),
                               SensorTypeToGUIMappings.GetGuiName(newOnlineValue.getType(),
                               getResources(),newOnlineValue.getUnit()),newOnlineValue.getType());
        }

        // This is skipped until setup has created the lists.
        if (liveValueLists == null);
        else {
            calendar = new GregorianCalendar();
            calendar.setTime(new Date(timestamp));
            // The type is always found here, because the first phase registered it if it was new.
            int index = sensorTypeMap.indexOf(newOnlineValue.getType());


            // SONA raw values are stored at ten times their display value, so a raw 235 becomes
            // 23.5 in the chart and in its value label.
            if (newOnlineValue.getType().equals(SensorType.SONA)) //SONA values are scaled down by 10
                 liveValueLists.get(index).add(new LiveLoggingValue("Oct", newOnlineValue.getValue() / 10.0, calendar));
           else
                liveValueLists.get(index).add(new LiveLoggingValue("Oct", newOnlineValue.getValue(), calendar));

            // The cast expects the axis set up in setup, and the axis is null before that. The
            // window runs from the timestamp minus 300000 ms to the timestamp. For example, a
            // timestamp of 1000000 gives a minimum of 700000, so only the last five minutes are
            // visible.
            DateTimeContinuousAxis axis = (DateTimeContinuousAxis) chartView.getHorizontalAxis();
            if (axis != null) {
                Calendar minimum = new GregorianCalendar();
                minimum.setTimeInMillis(timestamp - 5 * 60000);
                axis.setMinimum(minimum);
                axis.setMaximum(calendar);
            }

            // Labels show the value, a space and the unit text. An index of 2 or more updates no
            // label.
            switch (index) {
                case 0:
                    if (newOnlineValue.getType().equals(SensorType.SONA)) //SONA values are scaled down by 10
                        sensorValue1TextView.setText((newOnlineValue.getValue() / 10.0) + " " + SensorTypeToGUIMappings.GetUnitText(newOnlineValue.getType()));
                    else
                        sensorValue1TextView.setText(newOnlineValue.getValue() + " " + SensorTypeToGUIMappings.GetUnitText(newOnlineValue.getType()));
                    break;
                case 1:
                    if (newOnlineValue.getType().equals(SensorType.SONA)) //SONA values are scaled down by 10
                        sensorValue2TextView.setText((newOnlineValue.getValue() / 10.0) + " " + SensorTypeToGUIMappings.GetUnitText(newOnlineValue.getType()));
                    else
                        sensorValue2TextView.setText(newOnlineValue.getValue() + " " + SensorTypeToGUIMappings.GetUnitText(newOnlineValue.getType()));
                    break;
            }

            // The toolbar title is set again only on the first value after creation or after the
            // reset in onPause.
            if (!firstValueReceived) {
                topToolbar.setTitle(getResources().getString(R.string.live_logging_view_activity_title));
                firstValueReceived = true;
            }
        }
    }

    /**
     * Unknown ids are ignored. The method returns false in every case, including the handled ones.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_show_logfiles:
                viewListener.onShowLoggings();
                break;
            case R.id.action_start_stop_logging:
                viewListener.onStartStopLogging();
                break;
            case R.id.action_settings:
                viewListener.onSettings();
                break;
        }
        return false;
    }

    public void setDevInfoText(String s){
        this.devInfoTextView.setText(s);
    }

    /**
     * Hides and zeroes the progress bar. progressBarAnimator is left as it is, since only onPause
     * cancels it.
     */
    public void showStartButton() {

        startStopTextView.setText(R.string.live_logging_view_start_button_label);
        startStopTextView.setCompoundDrawablesWithIntrinsicBounds(startDrawable, null, null, null);// left, top, right, bottom
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
    }

    /**
     * The animator is built once, on API 11 or higher. The listener restarts the set each time it
     * ends, so the bar loops between 100 and 0 until onPause.
     */
    public void showStopButton(){
        startStopTextView.setText(R.string.live_logging_view_stop_button_label);
        startStopTextView.setCompoundDrawablesWithIntrinsicBounds(stopDrawable, null, null, null);// left, top, right, bottom
        progressBar.setVisibility(View.VISIBLE);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (progressBarAnimator == null) {
                ObjectAnimator progressAnim = ObjectAnimator.ofInt(progressBar, "progress", 100);
                progressAnim.setDuration(1000);
                progressAnim.setInterpolator(new LinearInterpolator());


                ObjectAnimator progressAnim2 = ObjectAnimator.ofInt(progressBar, "progress", 0);
                progressAnim2.setDuration(1000);
                progressAnim2.setInterpolator(new LinearInterpolator());

                progressBarAnimator = new AnimatorSet();
                // progressAnim runs before progressAnim2, so progress rises and then falls.
                progressBarAnimator.play(progressAnim).before(progressAnim2);
                progressBarAnimator.play(progressAnim2);
                // AnimatorSet.setDuration applies to each child, so each leg takes 2000 ms instead
                // of 1000 ms, and a full rise and fall takes 4000 ms.
                progressBarAnimator.setDuration(2000);
                progressBarAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.start();
                    }
                });
            }
        }

        // Below API 11 the animator stays null, so the bar is shown without animation.
        if (progressBarAnimator != null)
            progressBarAnimator.start();
    }

    /**
     * A single dialog instance is reused. If it is showing, it is cancelled first and then shown
     * again with the new title. The message is always the fixed "please wait" string.
     */
    public void showProgressDialog(String message){

        if (progressDialog != null && progressDialog.isShowing())
            hideProgressDialog();

        if (progressDialog == null)
            progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(message);
        progressDialog.setMessage(getResources().getString(R.string.live_logging_progress_dialog_message_please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    public void hideProgressDialog(){
        if (progressDialog != null)
            progressDialog.cancel();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.live_logging_legendview_layout_item_1:
                toggleSensorTypeVisibility(1);
                break;
            case R.id.live_logging_legendview_layout_item_2:
                toggleSensorTypeVisibility(2);
                break;
            case R.id.live_logging_view_layout_start_stop:
                viewListener.onStartStopLogging();
                break;
        }


    }

    /**
     * Does nothing when no type is known. With one type, tapping either slot forces slot 1 on.
     * With two types, the tapped slot flips, and if both end up off, the other slot is turned back
     * on. Example: with slot 1 already off, tapping slot 2 turns it off, so slot 1 is re-enabled
     * and the result is 1 on, 2 off.
     */
    private void toggleSensorTypeVisibility(int legendViewCount){

        if (sensorTypeMap != null) {
            if (sensorTypeMap.size() == 1) { //only one graph displayed, no handling for invisible - set it always visible
               legendViewSensorType1Enabled = true;
               updateFirstLegend();
            }else if (sensorTypeMap.size() == 2){
                switch (legendViewCount) {
                    case 1:
                        legendViewSensorType1Enabled = !legendViewSensorType1Enabled;
                        updateFirstLegend();
                        if (!legendViewSensorType1Enabled && !legendViewSensorType2Enabled){
                           legendViewSensorType2Enabled = true;
                           updateSecondLegend();
                        }
                        break;
                    case 2:
                        legendViewSensorType2Enabled = !legendViewSensorType2Enabled;
                        updateSecondLegend();
                        if (!legendViewSensorType1Enabled && !legendViewSensorType2Enabled){
                           legendViewSensorType1Enabled = true;
                           updateFirstLegend();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Maps slot 1 to series index 0, the first value label and the first legend layout.
     */
    private void updateFirstLegend(){
         if (sensorTypeMap != null) {
              if (legendViewSensorType1Enabled) //make visible
                  updateLegendElementView(sensorValue1TextView, true, 0,legendViewType1);
              else
                  updateLegendElementView(sensorValue1TextView, false, 0,legendViewType1); // make invisible
         }
    }

    /**
     * Maps slot 2 to series index 1, the second value label and the second legend layout.
     */
    private void updateSecondLegend(){
        Log.e(TAG,"updateSecondLegend");
        if (sensorTypeMap != null) {
            if (legendViewSensorType2Enabled) //make visible
                updateLegendElementView(sensorValue2TextView, true, 1,legendViewType2);
            else
                updateLegendElementView(sensorValue2TextView, false, 1,legendViewType2); // make invisible
        }
    }


    /**
     * INVISIBLE hides the label but keeps its space in the layout. On show, the background is
     * rebuilt from the sensor type at serieIndex, and the chart series at that same index is shown
     * or hidden.
     */
    private void updateLegendElementView(TextView target,boolean visibility,int serieIndex,RelativeLayout targetLayout){
        target.setVisibility(visibility?VISIBLE:INVISIBLE);
        if(visibility)
            targetLayout.setBackground(SensorTypeToGUIMappings.GetTypeSelectorDrawable(SensorType.fromInt(sensorTypeMap.get(serieIndex).getID()),getResources()));
        else
            targetLayout.setBackground(getResources().getDrawable(R.drawable.logger_layout_selector_disabled));

        ((CartesianSeries)chartView.getSeries().get(serieIndex)).setVisible(visibility); //hide/show graph
    }

    public void onPause(){
        // The animator is set to null so that the next showStopButton builds and starts a new one.
        // firstValueReceived is reset only when an animator existed. The restarting listener is
        // removed first, since cancel also ends the set.
        if (progressBarAnimator!= null) {
            progressBarAnimator.removeAllListeners();
            progressBarAnimator.cancel();
            progressBarAnimator = null;
            progressBar.setProgress(0);
            firstValueReceived = false;

        }
    }

    /**
     * Empties every series list but keeps the types, legends and series, so later values go into
     * the same slots. setup must have run first, because the loop reads liveValueLists.
     */
    public void clearOldValues() {
        for (List<LiveLoggingValue> liveValues : liveValueLists){
            liveValues.clear();
        }
    }

    /**
     * Closes any earlier alert and the progress dialog first, so only this alert is showing. Only
     * the OK button reports onUserConfirmedDisconnect. Both parameters are string resource ids.
     */
    public void showAlertDialog(int devDisconnectedTitleID, int devDisconnectedMessageID) {
        cancelAlertDialog();
        hideProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(devDisconnectedMessageID));
        builder.setTitle(devDisconnectedTitleID);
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
     * Setting the field to null makes repeated calls do nothing.
     */
    public void cancelAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Along with setRotation and setNaturalOrientation, this must be called before setup for the
     * axis label spacing to use the real screen size.
     */
    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setNaturalOrientation(int naturalOrientation) {
        this.naturalOrientation = naturalOrientation;
    }

    /**
     * Returns widthPixels when the screen is currently landscape, meaning a landscape-natural
     * device at 0 or 180 degrees or a portrait-natural device at 90 or 270 degrees. Otherwise it
     * returns heightPixels. Example: a portrait-natural phone at ROTATION_90 gets widthPixels.
     */
    public int getSizeInPixelForChartViewsHorizontalAxis() {

        if (displayMetrics == null)
            return 0;

        // for screen rotations
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && naturalOrientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && naturalOrientation == Configuration.ORIENTATION_PORTRAIT))
            return displayMetrics.widthPixels;
        else
            return displayMetrics.heightPixels;
    }

    /**
     * The null check allows this to be called before inflation has finished.
     */
    public void updateDeviceAliasView(String deviceAlias) {
        if (topToolbar != null)
            topToolbar.setSubtitle(deviceAlias);
    }

    /**
     * Hides the second value label only when exactly one type is known. Otherwise it leaves the
     * label as it is.
     */
    public void setUpLegendValueView() {
        if (sensorTypeMap != null){
            if (sensorTypeMap.size() == 1) //only one graph displayed
                sensorValue2TextView.setVisibility(GONE);
         }
    }
}
