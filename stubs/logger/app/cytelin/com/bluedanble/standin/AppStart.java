package app.cytelin.com.bluedanble.standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.cytelin.com.bluedanble.BLEDeviceListActivity;
import app.cytelin.com.bluedanble.R;

/**
 * The start (a stand-in for the phone's launcher, not app code): with Bluetooth on, the app's
 * services bindable and one stand-in logger advertising (see {@link StandInSetup}), it launches
 * the app's launcher activity and prints the texts the screen shows; then it taps the start
 * button, lets the device list scan, and prints that screen too. Each screen goes to a screenshot
 * PNG in target/. Run: {@code mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @After
    public void tearDown() {
        StandInSetup.shutDownServices();
    }

    @Test
    public void start() throws Exception {
        StandInSetup.phoneWithServices();
        StandInLogger logger = StandInSetup.advertisingClimaLogger();
        System.out.println("Stand-in logger advertising: " + logger);

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(launcherClass, launch).setup();
        StandInSetup.idle(500);
        show(screen.get(), "start-launcher");

        if (!(screen.get() instanceof BLEDeviceListActivity)) {
            screen.get().findViewById(R.id.main_activity_button_start).performClick();
            screen = StandInSetup.startNextActivity(screen);
        }
        // a few advertisements reach the scan
        StandInSetup.idle(3000);
        show(screen.get(), "start-device-list");
    }

    private static void show(Activity activity, String name) throws IOException {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
