/*
 * NumberPicker whose range is read from unprefixed "min" and "max" layout attributes, each
 * defaulting to 0.
 */
package app.cytelin.com.bluedanble.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EsysNumberPicker extends NumberPicker {

    /**
     * Built from code with no attributes, the picker keeps NumberPicker's default range.
     */
    public EsysNumberPicker(Context context) {
        super(context);
    }

    public EsysNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributeSet(attrs);
    }

    public EsysNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributeSet(attrs);
    }

    /**
     * The lookups pass a null namespace, so the attributes must be written without a prefix. Min
     * is set before max.
     */
    private void processAttributeSet(AttributeSet attrs) {
        this.setMinValue(attrs.getAttributeIntValue(null, "min", 0));
        this.setMaxValue(attrs.getAttributeIntValue(null, "max", 0));
    }

}
