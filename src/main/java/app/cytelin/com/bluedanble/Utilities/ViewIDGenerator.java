package app.cytelin.com.bluedanble.Utilities;

import android.view.View;

/**
 * Ids for views created in code.
 */
public class ViewIDGenerator {

    /**
     * A fresh id that is never 0 and stays below 0x00FFFFFF, so it cannot clash with ids from
     * resources. Same contract as View.generateViewId().
     */
    public static int generateViewId() {
        // The platform counter is atomic, so calls from any thread get distinct ids.
        return View.generateViewId();
    }
}
