package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SensorTypeToGUIMappings;
import app.cytelin.com.bluedanble.events.GUIEventOnlineLogFileChanged;
import app.cytelin.com.bluedanble.models.ShowGraphModel;

import com.squareup.otto.Subscribe;
import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;
import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.behaviors.ChartTooltipBehavior;
import com.telerik.widget.chart.visualization.behaviors.ChartZoomStrategy;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.CategoricalSeries;
import com.telerik.widget.palettes.ChartPalette;
import com.telerik.widget.palettes.PaletteEntry;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * <p/>
 * Represents the chart for the live log functionality
 */


public class ShowGraphView extends RelativeLayout implements Toolbar.OnMenuItemClickListener,
        View.OnClickListener {

    private static final String TAG = ShowGraphView.class.getSimpleName();

    private RadCartesianChartView chartView; // Chartview
    private TextView legendViewText1; // textview for line 1 on chartview
    private TextView legendViewText2; // textview for line 2 on chartview
    private RelativeLayout legendViewType1; // background frame for textview of line 1
    private RelativeLayout legendViewType2; // background frame for textview of line 2

    private AlertDialog alertDialog; // internal alert dialog instance
    private ProgressDialog progressDialog; // internal progress dialog instance
    private Toolbar toolbar; // toolbar instance
    private TextView emptyDataTextView; // Textview if no data is returned
    private ShowGraphModel model; // associated model

    private TextView modusView; // textview for showing the log mode
    private TextView messreihenNameView; // textview for showing the name of the MessReihe
    private TextView dateFromToView; // textview for showing the time range of the log
    private TextView aliasNameView;// textview for showing the Alias of the Logger
    private TextView serialNumberView; // textview for showing the MessReihe serial numer
    private TextView loggerType; // textview for showing the logger type
    private LinearLayout metaInfoLayout; // layout containing MessReihe information

    // variables to save the activation/deactivation state of the single lines in the chartview.
    private boolean legendViewSensorType1Enabled = true;// first chartview slot is enabled in the beginning
    private boolean legendViewSensorType2Enabled = true;// second chartview slot is enabled in the beginning

    private ViewListener viewListener; // internal view listener

    /**
     * Listener to get GUI events from this view.
     */
    public interface ViewListener {
        void onSettings();
    }

    public ShowGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // find toolbar
        toolbar = (Toolbar) this.findViewById(R.id.show_graph_log_activity_toolbar);
        toolbar.setTitle(R.string.show_graph_activity_title);
        toolbar.setOnMenuItemClickListener(this);

        // get members
        emptyDataTextView = (TextView) findViewById(R.id.activity_show_graph_empty_chart_view);
        chartView = (RadCartesianChartView) findViewById(R.id.show_graph_log_chart_view);
        legendViewType1 = (RelativeLayout) findViewById(R.id.show_graph_legendview_layout_item_1);
        legendViewType1.setOnClickListener(this);

        legendViewText1 = (TextView) findViewById(R.id.show_graph_legendview_text_item_1);
        legendViewType2 = (RelativeLayout) findViewById(R.id.show_graph_legendview_layout_item_2);
        legendViewType2.setOnClickListener(this);

        legendViewText2 = (TextView) findViewById(R.id.show_graph_legendview_text_item_2);

        metaInfoLayout = (LinearLayout) findViewById(R.id.show_graph_meta_info);
        modusView = (TextView) findViewById(R.id.activity_show_graph_item_modus);
        messreihenNameView = (TextView) findViewById(R.id.activity_show_graph_messreihenname);
        dateFromToView = (TextView) findViewById(R.id.activity_show_graph_from_date);
        aliasNameView = (TextView) findViewById(R.id.activity_show_graph_item_name);
        serialNumberView = (TextView) findViewById(R.id.activity_show_graph_item_serialnumber);
        loggerType = (TextView) findViewById(R.id.activity_show_graph_item_logger_type);
    }

    /**
     * Setter for the view listener.
     *
     * @param viewListener listener, which handles various GUI events, e. g. tap on settings button
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Called when a menu button has been tapped.
     *
     * @param menuItem tapped menu item
     * @return true if you handled the callback
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_settings) {
            // Throws if no listener was set. The handled click is reported as consumed.
            this.viewListener.onSettings();
            return true;
        }

        return false;
    }

    /**
     * This method updates various TextFields, which show information about the current active MessReihe.
     * Metainfo: Mode, MessReihe Name, Log-date, Alias, serial number, logger type
     */
    public void updateMetaInfoTextView() {
        if (model != null) {
            OnlineLogFile onLineLogFile = model.getOnlineLogFile();
            if (onLineLogFile != null) {
                // Looked up again by id instead of using metaInfoLayout, which refers to the same
                // resource.
                LinearLayout metaLayout = (LinearLayout) findViewById(R.id.show_graph_meta_info);
                metaLayout.setVisibility(VISIBLE);
                switch (onLineLogFile.getSourceType()) {
                    case DEVICE:
                        // For DEVICE logs modusView gets the text of its layout.
                        modusView.setText(R.string.logfile_source_type_device);
                        messreihenNameView.setText(" " + onLineLogFile.getMessReihenName());
                        messreihenNameView.setVisibility(View.VISIBLE);
                        break;
                    case ONLINE:
                        modusView.setText(onLineLogFile.getSourceType().toString()
                                + this.getResources().getString(R.string.hyphen));
                        // For ONLINE logs the series name is hidden; the DEVICE case shows it again.
                        messreihenNameView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

                // Both dates are assumed non-null; a missing from or to date throws here.
                this.dateFromToView.setText(TimeUtils.formateDateTimeForGUI(onLineLogFile.getFromDate().getMillis())
                        + " - " + TimeUtils.formateDateTimeForGUI(onLineLogFile.getToDate().getMillis()));
                this.aliasNameView.setText(onLineLogFile.getAlias());
                this.serialNumberView.setText(onLineLogFile.getSerialNumber());
                this.loggerType.setText(this.getResources().getString(onLineLogFile.getLoggerType().getGUINameResource()));

            } else {
                this.metaInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This method starts the diagram creation for the current chartview.
     * In a first step the provided sensortype is checked and then the corresponding slot in the legend is updated.
     * Afterwards the colors of the chartview itself are updated.
     * Furthermore the time axis of the chart is scaled to show the right number of labels on it.
     */
    public void showOnlineLogViewChart(OnlineLogFile onLineLogFile) {
        if (this.chartView != null) {
            // Uses the model directly, so setModel must have been called before this method. A
            // null result means there is no data, and the chart is hidden behind an alert.
            ArrayList<CategoricalSeries> lineSeries = this.model.bindAndGetLineSeriesForTelerikChart(this.getResources());

            if (lineSeries != null) {
                for (CategoricalSeries line : lineSeries) {
                    // Series are appended without clearing the chart first. The legend toggles
                    // find a series by its position in this list, so calling this method again
                    // adds duplicates and shifts what indexes 0 and 1 refer to.
                    this.chartView.getSeries().add(line);
                }

                // Change the color of the lines of the chart.
                ChartPalette palette = this.chartView.getPalette().clone();
                ArrayList<SensorType> sensorMap = this.model.getSensorTypeMap();

                // check if current chart has data for first line
                if (sensorMap.size() >= 1) {
                    SensorType type1 = sensorMap.get(0);
                    prepareLegendViewEntrySlot1(type1);
                    setColorForLine(palette, type1, 0);
                }

                // check if current chart has data for second line
                if (sensorMap.size() >= 2) {
                    SensorType type2 = sensorMap.get(1);
                    prepareLegendViewEntrySlot2(type2);
                    setColorForLine(palette,type2, 1);
                }
                this.chartView.setPalette(palette);
                DateTimeContinuousAxis dateTimeAxis = new DateTimeContinuousAxis();
                // This ROTATE mode is overwritten with MULTI_LINE in every branch below.
                dateTimeAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);
                dateTimeAxis.setDateTimeFormat(DateFormat.getTimeInstance(DateFormat.MEDIUM));
                int size = this.model.getSizeInPixelForChartViewsHorizontalAxis();
                Log.e(TAG, "WIDTH="+size);
                // Span of the log in whole seconds; the integer division truncates, so a 90.5 s
                // range counts as 90. It alone picks which time unit the axis labels step in.
                long timeDiffInSeconds = (onLineLogFile.getToDate().getMillis() - onLineLogFile.getFromDate().getMillis())/1000;
                int allowedFittingLabels;
                if (timeDiffInSeconds > (24*60*60)) {
                    // About one label per 100 pixels of axis width, so a 1000 px axis allows 10
                    // labels. An axis narrower than 100 px still allows one, so the division on
                    // the next line never divides by 0.
                    allowedFittingLabels = Math.max(size / 100, 1);
                    dateTimeAxis.setMajorStepUnit(TimeInterval.DAY);
                    // Step in days is whole days of data divided by the labels that fit, never
                    // below 1. Example: 30 days on 1000 px gives 30 / 10 = 3, a label every third
                    // day.
                    dateTimeAxis.setMajorStep(Math.max((timeDiffInSeconds / (24 * 60 * 60)) / allowedFittingLabels, 1));
                    dateTimeAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
                }else if (timeDiffInSeconds > (12*60*60)) {
                    allowedFittingLabels = Math.max(size / 100, 1);
                    dateTimeAxis.setMajorStepUnit(TimeInterval.HOUR);
                    // Spans over 12 hours up to one day step in hours. Example: 20 hours on 800 px
                    // gives 20 / 8 = 2 hours per label.
                    dateTimeAxis.setMajorStep(Math.max((timeDiffInSeconds / (60 * 60)) / allowedFittingLabels, 1));
                    dateTimeAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
                }else if (timeDiffInSeconds > (60*60)) {
                    allowedFittingLabels = Math.max(size / 100, 1);
                    dateTimeAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    // Example: 3 hours is 180 minutes, and on 600 px that is 180 / 6 = 30 minutes
                    // per label.
                    dateTimeAxis.setMajorStep(Math.max((timeDiffInSeconds / 60) / allowedFittingLabels, 1));
                    dateTimeAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
                } else if (timeDiffInSeconds > (5*60)) {
                    allowedFittingLabels = Math.max(size/100, 1);
                    dateTimeAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    // Same minute stepping as the branch above, for spans over 5 minutes up to one
                    // hour. Example: 40 minutes on 1000 px gives 40 / 10 = 4, and 8 minutes on
                    // 1000 px rounds down to 0 and is lifted to 1.
                    dateTimeAxis.setMajorStep(Math.max((timeDiffInSeconds / 60) / allowedFittingLabels, 1));
                    dateTimeAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
                } else {
                    allowedFittingLabels = Math.max(size / 100, 1);
                    dateTimeAxis.setMajorStepUnit(TimeInterval.SECOND);
                    // Spans of 5 minutes or less step in seconds. Example: 300 s on 1000 px gives
                    // a label every 30 s; a zero-length log still gets a step of 1.
                    dateTimeAxis.setMajorStep(Math.max(timeDiffInSeconds / allowedFittingLabels, 1));
                    dateTimeAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
                }
                this.chartView.setHorizontalAxis(dateTimeAxis);
                LinearAxis verticalAxis = new LinearAxis();
                this.chartView.setVerticalAxis(verticalAxis);

                ChartPanAndZoomBehavior panAndZoomBehavior = new ChartPanAndZoomBehavior();
                panAndZoomBehavior.setZoomStrategy(ChartZoomStrategy.IMMEDIATE);
                // Passing 3 as a raw mode value; this number is not explained here.
                panAndZoomBehavior.setPanMode(3);
                panAndZoomBehavior.setZoomMode(3);

                this.chartView.getBehaviors().add(panAndZoomBehavior);

                ChartTooltipBehavior behavior = new ChartTooltipBehavior(this.getContext());
                this.chartView.getBehaviors().add(behavior);
            }else{
                this.showAlertDialog(R.string.dialog_confirm_no_data_title, R.string.dialog_confirm_no_data_message);
                this.chartView.setVisibility(GONE);
            }
        }
    }

    /**
     * This method updates the second slot of the legendview with entries corresponding to the sensortype.
     * First the entry is shown. Then the corresponding background is set, then the corresponding text and finally the icon are set.
     *
     * @param sensorType type to assign to the second slot.
     */
    private void prepareLegendViewEntrySlot2(SensorType sensorType){
        Drawable backgroundDrawableForSensorType = SensorTypeToGUIMappings.GetTypeSelectorDrawable(sensorType, this.getResources());
        Drawable iconDrawableForSensorType = SensorTypeToGUIMappings.GetTypeIconDrawable(sensorType, this.getResources());
        this.legendViewType2.setVisibility(VISIBLE);
        if (backgroundDrawableForSensorType != null) {
            this.legendViewType2.setBackground(backgroundDrawableForSensorType);
        }
        this.legendViewText2.setText(SensorTypeToGUIMappings.GetGuiName(sensorType, this.getResources()));
        this.legendViewText2.setCompoundDrawablesWithIntrinsicBounds(iconDrawableForSensorType, null, null, null);
    }

    /**
     * This method updates the first slot of the legendview with entries corresponding to the sensortype.
     * First the corresponding background is set and the entry is shown, then the corresponding text and finally the icon are set.
     *
     * @param sensorType type to assign to the first slot.
     */
    private void prepareLegendViewEntrySlot1(SensorType sensorType) {
        Drawable backgroundDrawableForSensorType = SensorTypeToGUIMappings.GetTypeSelectorDrawable(sensorType, this.getResources());
        Drawable iconDrawableForSensorType = SensorTypeToGUIMappings.GetTypeIconDrawable(sensorType, this.getResources());
        if (backgroundDrawableForSensorType != null) {
            this.legendViewType1.setBackground(backgroundDrawableForSensorType);
        }
        this.legendViewType1.setVisibility(VISIBLE);
        this.legendViewText1.setText(SensorTypeToGUIMappings.GetGuiName(sensorType, this.getResources()));
        this.legendViewText1.setCompoundDrawablesWithIntrinsicBounds(iconDrawableForSensorType, null, null, null);
    }

    /**
     * This method will set the color in the trace-View for the sensorType line in the slot palette.
     *
     * @param palette       current palette, which is set in the process
     * @param sensorType    type for which color is to be assigned
     * @param indexInSeries index in slot
     */
    private void setColorForLine(ChartPalette palette, SensorType sensorType, int indexInSeries) {
        // AXL is drawn with the "Bar" palette family, and only its fill is set. Every other type
        // is drawn as a line, so it gets a stroke colour and point-indicator colours.
        if (sensorType != SensorType.AXL) {
            PaletteEntry paletteEntry = palette.getEntry("Line", indexInSeries);
            int guiColor = SensorTypeToGUIMappings.GetGuiColor(sensorType, this.getResources());
            paletteEntry.setStroke(guiColor);

            PaletteEntry dataPointPaletteEntry = palette.getEntry("DataPointIndicators", indexInSeries);
            // The data points are filled with their own mapped colour.
            int dataPointColor = SensorTypeToGUIMappings.GetGuiDataPointIndicatorColor(sensorType, this.getResources());
            dataPointPaletteEntry.setAdditionalFill(guiColor);
            dataPointPaletteEntry.setFill(dataPointColor);
        } else {
            PaletteEntry paletteEntry = palette.getEntry("Bar", indexInSeries);
            paletteEntry.setFill(SensorTypeToGUIMappings.GetGuiColor(sensorType, this.getResources()));
        }
    }

    /**
     * Sets the current model for this view.
     *
     * @param model the model
     */
    public void setModel(ShowGraphModel model) {
        this.model = model;
    }


    /**
     * This method handles key presses on the tab-items for the current chartview.
     * If a tab is pressed the visibility of the corresponding line is toggled.
     *
     * @param view corresponding view
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.show_graph_legendview_layout_item_1:
                toggleSensorTypeVisibility(1);
                break;
            case R.id.show_graph_legendview_layout_item_2:
                toggleSensorTypeVisibility(2);
                break;
            default:
                break;
        }
    }
    /**
     * This method controls the visibility of the certain traces for the current chartview.
     * In any case there must be at least one trace.
     * If only one trace is shown on the chartview, this trace can't be hidden.
     * If two traces are shown and both would end up hidden, the other line will automatically be set visible.
     *
     * @param itemSlot current pressed item
     */
    private void toggleSensorTypeVisibility(int itemSlot){
        // The slot indexes follow the order of the map the chart was built from.
        ArrayList<SensorType> sensorTypeMap = this.model.getSensorTypeMap();
        if (sensorTypeMap != null){

            // With a single sensor, its line cannot be hidden: slot 1 is forced back to enabled on
            // every tap.
            if (sensorTypeMap.size() == 1){
                this.legendViewSensorType1Enabled = true;
                updateFirstLegend(sensorTypeMap);
            }else if(sensorTypeMap.size() == 2){
                switch (itemSlot){
                    case 1:
                        this.legendViewSensorType1Enabled = !this.legendViewSensorType1Enabled;
                        updateFirstLegend(sensorTypeMap);

                        // Both lines may never be hidden together. Hiding line 1 while line 2 is
                        // already off turns line 2 back on.
                        if (!legendViewSensorType1Enabled && !legendViewSensorType2Enabled){
                            this.legendViewSensorType2Enabled = true;
                            updateSecondLegend(sensorTypeMap);
                        }
                        break;
                    case 2:
                        this.legendViewSensorType2Enabled = !this.legendViewSensorType2Enabled;
                        updateSecondLegend(sensorTypeMap);

                        // The mirror rule for slot 2: hiding it while line 1 is off re-enables
                        // line 1.
                        if (!legendViewSensorType1Enabled && !legendViewSensorType2Enabled){
                            this.legendViewSensorType1Enabled = true;
                            updateFirstLegend(sensorTypeMap);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * This method updates the first slot of the legend-view and calls the updateLegendElementView()-method with the new state of the legendView.
     *
     * @param sensorTypeMap current sensortype map aka, which traces are currently shown
     */
    private void updateFirstLegend(ArrayList<SensorType> sensorTypeMap){
        if (sensorTypeMap != null){

            if (this.legendViewSensorType1Enabled){
                updateLegendElementView(true, 0, this.legendViewType1, sensorTypeMap);
            }else{
                updateLegendElementView(false, 0, this.legendViewType1, sensorTypeMap);
            }
        }
    }

    /**
     * This method updates the second slot of the legend-view and calls the updateLegendElementView()-method with the new state of the legendView.
     *
     * @param sensorTypeMap current sensortype map aka, which traces are currently shown
     */
    private void updateSecondLegend(ArrayList<SensorType> sensorTypeMap){
        if (sensorTypeMap != null){

            if (this.legendViewSensorType2Enabled){
                updateLegendElementView(true, 1, this.legendViewType2, sensorTypeMap);
            }else{
                updateLegendElementView(false, 1, this.legendViewType2, sensorTypeMap);
            }
        }
    }

    /**
     * This method updates the background of the current element based on the provided state.
     * If the current element is visible, then the visibility of the corresponding trace is invoked,
     * otherwise, if the current element is invisible, the corresponding trace will be hidden.
     *
     * @param sensorTypeVisibility true, if the corresponding trace is to be shown, otherwise false
     * @param elementIndex         slot index, which elements is to be updated
     * @param targetLayout         layout which is to be updated
     * @param sensorTypeMap        current sensortype map aka, which traces are currently shown
     */
    private void updateLegendElementView(boolean sensorTypeVisibility, int elementIndex, RelativeLayout targetLayout, ArrayList<SensorType> sensorTypeMap) {
        // Enabled slots get the sensor type's selector drawable and disabled ones get the shared
        // disabled drawable. The series index must match the slot index, which ties it to the
        // insertion order in showOnlineLogViewChart.
        targetLayout.setBackground((sensorTypeVisibility ? SensorTypeToGUIMappings.GetTypeSelectorDrawable(SensorType.fromInt(sensorTypeMap.get(elementIndex).getID()), this.getResources()) : this.getResources().getDrawable(R.drawable.logger_layout_selector_disabled)));
        CartesianSeries lineSeries = (CartesianSeries) this.chartView.getSeries().get(elementIndex);
        lineSeries.setVisible(sensorTypeVisibility);
    }

    /**
     * Shows a progressdialog on the screen.
     *
     * @param titleResource   intermediate title
     * @param messageResource intermediate message
     * @param maxPercentage   maximum progress value
     */
    public void showProgressDialog(int titleResource, int messageResource, int maxPercentage) {
        if (progressDialog != null) {
            // Any earlier dialog is cancelled first, so at most one progress dialog is tracked at
            // a time.
            this.cancelProgressBar();
        }
        this.progressDialog = new ProgressDialog(this.getContext());
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setTitle(titleResource);
        this.progressDialog.setMessage(this.getResources().getString(messageResource));
        this.progressDialog.setMax(maxPercentage);
        this.progressDialog.setProgress(0);
        this.progressDialog.setCancelable(true);
        this.progressDialog.show();
        // The message view can only be looked up after show(), because that is when the dialog
        // builds its content. The null check covers layouts that lack android.R.id.message.
        TextView progressDialogMessageTextView = ((TextView) progressDialog.findViewById(android.R.id.message));
        if (progressDialogMessageTextView != null) {
            progressDialogMessageTextView.setTextAppearance(this.getContext(), R.style.TextAppearance_Medium);
        }
    }

    /**
     * Cancel an active progressdialog
     */
    public void cancelProgressBar() {
        if (progressDialog != null) {
            this.progressDialog.cancel();
        }
    }

    /**
     * Update the progress info on the current view
     *
     * @param percentage    indicating the progress in percent
     * @param messageString new message to be shown
     */
    public void updateProgressDialog(int percentage, String messageString) {
        // Updates are dropped once the dialog has been dismissed or cancelled.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            this.progressDialog.setProgress(percentage);
            if (messageString != null) {
                this.progressDialog.setMessage(messageString);
            }
        }
    }

    /**
     * Shows an alert dialog with a message.
     *
     * @param titleResource   title resource
     * @param messageResource message resource
     */
    public void showAlertDialog(int titleResource, int messageResource) {
        // Dismisses any earlier alert so they don't stack up and the field always holds the one on
        // screen.
        cancelAlertDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(getResources().getString(messageResource));
        builder.setTitle(titleResource);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Cancels an alertdialong
     */
    public void cancelAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Drops the reference to the chart view
     */
    public void clearChart(){
        // After this, showOnlineLogViewChart does nothing. updateLegendElementView would throw,
        // though, if a legend tap came in.
        chartView = null;
    }

    /**
     * Currently has no effect
     */
    public void recreateGraph(){

    }

    /**
     * Otto calls this on bus posts only while the view is registered through registerBusEvents.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void answerGUIEventOnlineLogFileChanged(GUIEventOnlineLogFileChanged e) {
        updateMetaInfoTextView();
    }

    /**
     * Register for the otto bus
     */
    public void registerBusEvents() {
        BlueDANBLEApplication.getBus().register(this);
    }

    /**
     * Unregister from the otto bus
     */
    public void unRegisterFromBusEvents() {
        BlueDANBLEApplication.getBus().unregister(this);
    }
}
