/*
 * Static lookups that turn a SensorType into what the screens show: a localized name, chart and
 * data-point colors, a unit suffix, and selector and icon drawables. The methods that take
 * Resources, except the unit-aware GetGuiName, fall back when Resources is null. They then return
 * the enum name, Color.MAGENTA or a null drawable instead of throwing. TEMP, PT100 and TK share
 * one name, colors and drawables. Types without assets of their own share generic color and
 * selector entries.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.cytelin.com.bluedanble.R;

public class SensorTypeToGUIMappings {

    /**
     * Starts from the enum name and replaces it with a localized string only when Resources is
     * available. The switch lists all thirteen constants, so the default branch only catches
     * constants that are not listed.
     */
    public static String GetGuiName(SensorType type, Resources resources){

        String result=type.toString();

        if(resources!=null) {
            switch (type) {
                case TEMP:
                case PT100:
                case TK:
                    result = resources.getString(R.string.sensortype_gui_string_temp);
                    break;
                case MOISTURE:
                    result = resources.getString(R.string.sensortype_gui_string_moisture);
                    break;
                case SONA:
                    result = resources.getString(R.string.sensortype_gui_string_sona);
                    break;
                case AXL:
                    result = resources.getString(R.string.sensortype_gui_string_axl);
                    break;
                case IMPULS:
                    result = resources.getString(R.string.sensortype_gui_string_impuls);
                    break;
                case MOTION:
                    result = resources.getString(R.string.sensortype_gui_string_motion);
                    break;
                case PRESSURE:
                    result = resources.getString(R.string.sensortype_gui_string_pressure);
                    break;
                case SHOCK:
                    result = resources.getString(R.string.sensortype_gui_string_shock);
                    break;
                case VIBRATION:
                    result = resources.getString(R.string.sensortype_gui_string_vibration);
                    break;
                case VOLT:
                    result = resources.getString(R.string.sensortype_gui_string_volt);
                    break;
                case NONE:
                    result = resources.getString(R.string.sensortype_gui_string_none);
                    break;
                default:
                    result = type.toString();
                    break;
            }
        }

        return result;
    }

    /**
     * Only VOLT with a non-null unit takes the unit into account. "V" is tested before "A", so
     * "VA" gives the volt name, "mA" the ampere name, and "W" the plain name "VOLT". This branch
     * calls resources with no null check, so it needs non-null Resources.
     */
    public static String GetGuiName(SensorType type, Resources resources, String unit){

        String result;

        if(type==SensorType.VOLT && unit!=null){

            if (unit.contains("V")) {
                result = resources.getString(R.string.sensortype_gui_string_volt);
            }else if (unit.contains("A")) {
                result = resources.getString(R.string.sensortype_gui_string_ampere);
            }
            else {
                result = type.toString();
            }
        }
        else{
            result=GetGuiName(type,resources);
        }

        return result;
    }

    /**
     * Without Resources, every type gets MAGENTA. With Resources, NONE is black, IMPULS, MOTION,
     * PRESSURE, SHOCK and VIBRATION share ColorPrimary, and the other types get their own chart
     * colors.
     */
    public static int GetGuiColor(SensorType type, Resources resources) {
        int result=Color.MAGENTA;

        if(resources!=null) {
            switch (type) {
                case NONE:
                    result = Color.BLACK;
                    break;
                case TEMP:
                case PT100:
                case TK:
                    result = resources.getColor(R.color.TempChartColor);
                    break;
                case MOISTURE:
                    result = resources.getColor(R.color.MoistureChartColor);
                    break;
                case SONA:
                    result = resources.getColor(R.color.SonaChartColor);
                    break;
                case AXL:
                    result = resources.getColor(R.color.AxlChartColor);
                    break;
                case IMPULS:
                case MOTION:
                case PRESSURE:
                case SHOCK:
                case VIBRATION:
                    result = resources.getColor(R.color.ColorPrimary);
                    break;
                case VOLT:
                    result = resources.getColor(R.color.VoltChartColor);
                    break;
                default:
                    result = Color.MAGENTA;
                    break;
            }
        }

        return result;
    }

    /**
     * Needs no Resources. Only the temperature types (°C), MOISTURE (%), SONA (cm) and AXL (g)
     * have a suffix; all others, VOLT included, return an empty string.
     */
    public static String GetUnitText(SensorType type){

        String result="";

        switch (type){
            case TEMP:
            case TK:
            case PT100:
                result="°C";
                break;
            case IMPULS:
                result="";
                break;
            case MOISTURE:
                result="%";
                break;
            case VOLT:
                result="";
                break;
            case SONA:
                result="cm";
                break;
            case AXL:
                result="g";
                break;
            case PRESSURE:
                result="";
                break;
            case MOTION:
                result="";
                break;
            case SHOCK:
                result="";
                break;
            case VIBRATION:
                result="";
                break;
            case NONE:
                result="";
                break;
        }

        return result;
    }

    /**
     * The value -1 means "no drawable". It stays -1 when Resources is null, so the later
     * getDrawable call is only reached with non-null Resources.
     */
    public static Drawable GetTypeSelectorDrawable(SensorType type, Resources resources){

        Drawable result=null;

        int resourceID=-1;

        if(resources!=null)
        {
            switch (type){
                case NONE:
                case IMPULS:
                case PRESSURE:
                case SHOCK:
                case VIBRATION:
                case MOTION:
                    // Types without their own selector share the generic logger layout selector.
                    resourceID=R.drawable.logger_layout_selector;
                    break;
                case TEMP:
                case TK:
                case PT100:
                    resourceID=R.drawable.logger_layout_selector_temp;
                    break;
                case MOISTURE:
                    resourceID=R.drawable.logger_layout_selector_moisture;
                    break;
                case VOLT:
                    resourceID=R.drawable.logger_layout_selector_volt;
                    break;
                case SONA:
                    resourceID=R.drawable.logger_layout_selector_sona;
                    break;
                case AXL:
                    resourceID=R.drawable.logger_layout_selector_axl;
                    break;
                default:
                    resourceID=-1;
                    break;
            }
        }

        if(resourceID!=-1){
            result=resources.getDrawable(resourceID);
        }

        return result;
    }

    /**
     * Only the temperature types, MOISTURE, SONA and AXL have an icon; every other type, and any
     * call with null Resources, returns null, which callers must handle.
     */
    public static Drawable GetTypeIconDrawable(SensorType type, Resources resources){

        Drawable result=null;

        int resourceID=-1;

        if(resources!=null)
        {
            switch (type){
                case TEMP:
                case TK:
                case PT100:
                    resourceID=R.drawable.temp_white;
                    break;
                case MOISTURE:
                    resourceID=R.drawable.feuchte_white;
                    break;
                case SONA:
                    resourceID=R.drawable.sona_white;
                    break;
                case AXL:
                    resourceID=R.drawable.axl_white;
                    break;
                default:
                    resourceID=-1;
                    break;
            }
        }

        if(resourceID!=-1){
            result=resources.getDrawable(resourceID);
        }

        return result;
    }

    /**
     * Same mapping as GetGuiColor, except that NONE and the five generic types use
     * ColorPrimaryDarkest instead of black and ColorPrimary.
     */
    public static int GetGuiDataPointIndicatorColor(SensorType type, Resources resources) {

        int result=Color.MAGENTA;

        if(resources!=null) {
            switch (type) {
                case NONE:
                    result = resources.getColor(R.color.ColorPrimaryDarkest);
                    break;
                case TEMP:
                case TK:
                case PT100:
                    result = resources.getColor(R.color.TempChartColor);
                    break;
                case MOISTURE:
                    result = resources.getColor(R.color.MoistureChartColor);
                    break;
                case SONA:
                    result = resources.getColor(R.color.SonaChartColor);
                    break;
                case AXL:
                    result = resources.getColor(R.color.AxlChartColor);
                    break;
                case IMPULS:
                case MOTION:
                case PRESSURE:
                case SHOCK:
                case VIBRATION:
                    result = resources.getColor(R.color.ColorPrimaryDarkest);
                    break;
                case VOLT:
                    result = resources.getColor(R.color.VoltChartColor);
                    break;
                default:
                    result = Color.MAGENTA;
                    break;
            }
        }

        return result;
    }
}
