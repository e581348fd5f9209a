/*
 * Turns a LoggerType's resource IDs into a Drawable or a String. A null Resources or an ID of -1
 * yields nothing to show.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class LoggerTypeGUIMappings {

    /**
     * Returns null when resources is null or the small-icon ID is -1; loggerType is read only when
     * resources is non-null.
     */
    public static Drawable getSmallIcon(LoggerType loggerType, Resources resources) {
        int iconId = -1;
        if (resources != null) {
            iconId = loggerType.getSmallIconResource();
        }
        if (iconId != -1) {
            return resources.getDrawable(iconId);
        }
        return null;
    }

    /**
     * Falls back to "-" for a null resources or an ID of -1.
     */
    public static String getMessbereichText(LoggerType loggerType, Resources resources) {
        String messbereichText = "-";
        if (resources != null) {
            int messbereichResource = loggerType.getGUIMessbreicheText();
            if (messbereichResource != -1) {
                messbereichText = resources.getString(messbereichResource);
            }
        }
        return messbereichText;
    }
}
