// Stand-in for Telerik UI for Android (com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding); not the real library.
package com.telerik.widget.chart.engine.databinding;

import java.lang.reflect.Method;

/**
 * Reads one property of a data item through its public getter: the property "Result" is read
 * with getResult().
 */
public class PropertyNameDataPointBinding {

    private final String propertyName;
    // the getter found last, reused for items of the same class
    private Method getter;

    public PropertyNameDataPointBinding(String propertyName) {
        this.propertyName = propertyName;
    }

    public Object getValue(Object instance) {
        try {
            if (getter == null || !getter.getDeclaringClass().isInstance(instance)) {
                getter = instance.getClass().getMethod("get" + propertyName);
            }
            return getter.invoke(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot read property " + propertyName + " of " + instance, e);
        }
    }
}
