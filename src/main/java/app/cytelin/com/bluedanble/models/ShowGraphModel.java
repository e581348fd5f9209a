package app.cytelin.com.bluedanble.models;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Surface;

import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.LiveLoggingValue;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;

import com.telerik.android.common.ObservableCollection;
import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.CategoricalSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Holds the chart data for live logging: one value list per sensor type, the chart series bound to
 * those lists, and the display state the view reads.
 */
public class ShowGraphModel {

	private OnlineLogFile onlineLogFile;

	// Daten fuer unsere chartseries
	private ArrayList<List<LiveLoggingValue>> allSerieses;
	// sortiert wie die allSerieses
	private ArrayList<SensorType> sensorTypeMap;

	// Liste der Series
	private  ArrayList<CategoricalSeries> lineSeries;

	// displaymetrics speichern, gleich zu beginn des live loggings. so haben
	// wir in der view direkten zugriff, ohne umwege ber activity/service
	private DisplayMetrics displayMetrics;

	// rotation merken, begin live logging
	private int rotation;

	// und wie ausrichtung zurck nach default. nur landscape und portrait sind
	// zulssig. also evtl noch anpassungen notwendig
	private int naturalOrientation;

	// momentanes paket welches vom live logging service angezeigt wird
	private int currentPaketNummer = -1;

	public OnlineLogFile getOnlineLogFile() {

		return onlineLogFile;
	}

	public void setOnlineLogFile(OnlineLogFile onlineLogFile) {

		this.onlineLogFile = onlineLogFile;
	}

	public ArrayList<SensorType> getSensorTypeMap() {

		return sensorTypeMap;
	}

	/**
	 * Values arrive interleaved, one per sensor type per row, so row i covers indices i to
	 * i+seriesSize-1. With 3 sensors and 9 values there are 3 rows. The size of values must be a
	 * multiple of seriesSize, or i+k runs past the end.
	 */
	public void addTimedOnlineValues(ArrayList<TimedOnlineValue> values,
	                                 long deltaTimeToLastValues) {

		// The order matters: the type map must exist before the series lists, because
		// initSeriesValueLists makes one list per map entry.
		initLoggerTypeMap(values);
		initSeriesValueLists();

		// folgende zeilen zuerst befllen
		int seriesSize = allSerieses.size();
		for (int i = 0; i < values.size(); i += seriesSize) {
			// Every value in a row gets the timestamp of the row's first value, so all series
			// share the same category positions.
			Calendar TSDateLine = new GregorianCalendar();
			// utktime frei von abweichung
			TSDateLine.setTime(new Date(values.get(i).getUtcTime()));

			for (int k = 0; k < seriesSize; k++) {
                // SONA values are stored divided by 10, for example a raw 253 becomes 25.3. The
                // second pass below divides them the same way.
                if(values.get(i + k).getSensorType() != SensorType.SONA) {
                    // zeitstempel ergibt sich aus timestamp von erstem live logging value
                    allSerieses.get(k).add(
                            new LiveLoggingValue("Oct", values.get(i + k).getValue(),
                                    TSDateLine));
                }
                // es is sonAR. also generell durch 10 teilen
                else {
                    allSerieses.get(k).add(
                            new LiveLoggingValue("Oct", values.get(i + k).getValue() / 10.0,
                                    TSDateLine));
                }
			}

		}

		// wenn timeoffset kleiner sekunde eine sekunde, daten so eintragen dass
		// komplett nahtlos wird.
		if (seriesSize > 0 && deltaTimeToLastValues / seriesSize == 1) {
			for (int i = 0; i < values.size(); i += seriesSize) {
				Calendar TSDateLine = new GregorianCalendar();

				// utktime frei von abweichung
				TSDateLine.setTime(new Date(values.get(i).getUtcTime() + 1));

				for (int k = 0; k < seriesSize; k++) {
					// zeitstempel ergibt sich aus timestamp von erstem live
					// logging value
					allSerieses.get(k).add(
					  new LiveLoggingValue("Oct", values.get(i + k).getSensorType() != SensorType.SONA ? values.get(i + k).getValue() : values.get(i + k).getValue() / 10.0,
					                       TSDateLine));

				}

			}
		}
	}

	/**
	 * kuemmert sich darum das allSerieses init ist,
	 * 
	 */
	private void initSeriesValueLists() {

		// clearSeriesData leaves the list empty, so an empty one is filled again as well.
		if (allSerieses == null || allSerieses.isEmpty()) {
			allSerieses = new ArrayList<List<LiveLoggingValue>>();

            for (SensorType aSensorTypeMap : sensorTypeMap) {
                // ObservableCollection lets a chart series bound to this list see values as they
                // are added.
                allSerieses.add(new ObservableCollection<LiveLoggingValue>());
            }
		}
	}

	/**
	 * Takes the distinct sensor types in order from the first row of the first batch, stopping at
	 * the first repeat. Later batches never change the map, so it assumes every batch uses the
	 * same type order.
	 */
	private void initLoggerTypeMap(ArrayList<TimedOnlineValue> values) {
		// wir koennen die logger type map erst init, wenn wir erste daten
		// bekommen

		if (sensorTypeMap == null) {
			sensorTypeMap = new ArrayList<SensorType>();

			for (TimedOnlineValue value : values) {
				SensorType sensorType = value.getSensorType();

				if (!sensorTypeMap.contains(sensorType)) {
					sensorTypeMap.add(sensorType);
				} else {
					break;
				}
			}
		}
	}

	public ArrayList<List<LiveLoggingValue>> getAllSerieses() {

		return allSerieses;
	}
	 
	/**
	 * Series j is bound to list j, so sensorTypeMap and allSerieses must keep the same order. Each
	 * call appends new series to lineSeries, so a second call without clearSeriesData repeats
	 * them.
	 */
	public ArrayList<CategoricalSeries> bindAndGetLineSeriesForTelerikChart(Resources resources){

        int j = 0;

        for (SensorType sensorType : sensorTypeMap) {
            initTelerikChartLineSerie(allSerieses.get(j), sensorType.toString(),
                    resources, sensorType);
            j++;
        }
		
		return  lineSeries;
	}

	/**
	 * responssible fr line series
	 *
	 * 
	 */
	private void initTelerikChartLineSerie(final List<LiveLoggingValue> list,
	                                       final String legendName, Resources resources, SensorType sensorType) {

		if (lineSeries == null) {
			lineSeries = new ArrayList<CategoricalSeries>();
		}
		
		// AXL is drawn as bars. Every other type is drawn as a line.
		if(sensorType != SensorType.AXL) {
			LineSeries lineSerie = new LineSeries();
			// These binding names must match the property names that LiveLoggingValue exposes.
			lineSerie.setCategoryBinding(new PropertyNameDataPointBinding("Date"));
			lineSerie.setValueBinding(new PropertyNameDataPointBinding("Result"));
			lineSerie.setData(list);
			lineSerie.setShowLabels(false);
			lineSerie.setLegendTitle(legendName);
			lineSerie.setStrokeThickness(resources
			 .getDimension(R.dimen.live_logging_view_graph_stroke_thickness));
			
			lineSeries.add(lineSerie);
		}
		else {
			BarSeries lineSerie = new BarSeries();
			lineSerie.setCategoryBinding(new PropertyNameDataPointBinding("Date"));
			lineSerie.setValueBinding(new PropertyNameDataPointBinding("Result"));
			lineSerie.setData(list);
			
			lineSerie.setLegendTitle(legendName);
			lineSerie.setStrokeWidth(1);
			lineSeries.add(lineSerie);
		}
	}

	/**
	 * Sets the log file's date range from the first and last point of the first series. An empty
	 * first list throws at get(0), and a null onlineLogFile throws as well.
	 */
	public void updateOurOnlineLogFile() {

		if (allSerieses != null && allSerieses.size() > 0
		    && allSerieses.get(0) != null) {

			// fromdate nun ist first eintrag
			onlineLogFile.setFromDate(new DateTime(allSerieses.get(0).get(0)
			                                                  .getDate()
			                                                  .getTimeInMillis()));

			int chartPoints = allSerieses.get(0).size();

			// todate nun letzter eintrag der ersten series
			onlineLogFile.setToDate(new DateTime(allSerieses.get(0)
			                                                .get(chartPoints - 1)
			                                                .getDate()
			                                                .getTimeInMillis()));
		}

	}

	public long getCount() {

		if (allSerieses != null && allSerieses.size() > 0 && allSerieses.get(0) != null) {
			return allSerieses.get(0).size();
		}

		return 0;
	}

    /**
     * Works out landscape from the rotation and the device's natural orientation. A quarter turn
     * from natural portrait counts as landscape. Any other rotation value gives false.
     */
    private boolean checkIfLandscapeCurrentRotation() {
        boolean isCurrLandscape = false;

        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (naturalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                isCurrLandscape = true;
            }
        } else if (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) {
            if (naturalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                isCurrLandscape = true;
            }
        }
        return isCurrLandscape;
    }


    /**
     * Returns the pixel length of the horizontal axis, taken from the metrics saved at the start.
     * In landscape that length is heightPixels, so the saved metrics are taken to be in portrait.
     * displayMetrics must be set first.
     */
    public int getSizeInPixelForChartViewsHorizontalAxis() {
        boolean isLandscape = checkIfLandscapeCurrentRotation();

        if(isLandscape){
            return displayMetrics.heightPixels;
        }
        else{
            return displayMetrics.widthPixels;
        }
    }

	public void setDisplayMetrics(DisplayMetrics displayMetrics) {

		this.displayMetrics = displayMetrics;
	}

	public DisplayMetrics getDisplayMetrics() {

		return displayMetrics;
	}

	public int getRotation() {

		return rotation;
	}

	public void setRotation(int rotation) {

		this.rotation = rotation;
	}

	public void setNaturalOrientation(int naturalOrientation) {

		this.naturalOrientation = naturalOrientation;
	}

	public int getCurrentPaketNummer() {

		return currentPaketNummer;
	}

	public void setCurrentPaketNummer(int currentPaketNummer) {

		this.currentPaketNummer = currentPaketNummer;
	}



	/**
	 * Lists that do not exist yet, before any data or series, are left alone. The type map is
	 * kept, so the next batch reuses it.
	 */
	public void clearSeriesData() {
		if (allSerieses != null) {
			allSerieses.clear();
		}
		if (lineSeries != null) {
			lineSeries.clear();
		}
		// -1 means no packet is shown yet.
		currentPaketNummer = -1;
	}
}
