package app.cytelin.com.bluedanble.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import app.cytelin.com.bluedanble.bluetooth.RFduinoService;
import app.cytelin.com.bluedanble.remote_service.BlueDANService;

/**
 * Part of the stand-ins (not app code): what Android and the phone would provide under
 * Robolectric, shared by the start class {@link AppStart} and the device tests.
 * <ul>
 * <li>a phone with Bluetooth LE switched on and location on;</li>
 * <li>{@code bindService} reaching real {@link BlueDANService} and {@link RFduinoService} instances,
 * as Android creates a bound service (Robolectric itself only records the call);</li>
 * <li>a stand-in data logger ({@link StandInLogger}) that advertises.</li>
 * </ul>
 */
public final class StandInSetup {

    public static final String LOGGER_MAC_ADDRESS = "C0:FF:EE:4A:01:F3";

    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    private StandInSetup() {
    }

    /**
     * Bluetooth LE on, location on, and the app's two services bindable. Frames are drawn at
     * their vsync time, as on a phone; otherwise an endless animation (the device list's status
     * text pulses) never lets the main looper become idle.
     */
    public static void phoneWithServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setLocationOn(true);
        makeBindable(app, BlueDANService.class);
        makeBindable(app, RFduinoService.class);
    }

    public static void setLocationOn(boolean on) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Creates the service as Android would on the first bind and hands its binder to every
     * {@code bindService} for it; the connection is reported through the main looper.
     */
    private static void makeBindable(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // The service is created here, before any bindService call, whereas Android creates a
        // bound service only when its first client binds.
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
        services.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), controller.get().onBind(intent));
    }

    /**
     * Ends the services of {@link #phoneWithServices()}. The service bus is static and outlives a
     * Robolectric test; the BlueDANService leaves it in onDestroy.
     */
    public static void shutDownServices() {
        for (ServiceController<? extends Service> controller : services) {
            // Android ends a bound service only after its last client unbinds; here it is
            // destroyed whatever is still bound.
            controller.destroy();
        }
        services.clear();
    }

    /**
     * Starts the activity that {@code from} asked for last, as Android does: {@code from} is
     * paused, the new one comes up, then {@code from} is stopped.
     */
    public static ActivityController<? extends Activity> startNextActivity(ActivityController<? extends Activity> from) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        from.pause();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(activityClass, intent).setup();
        from.stop();
        return next;
    }

    /**
     * Goes back from a finished {@code child} to {@code parent}, as Android does: the parent gets
     * the child's result, restarts and resumes, then the child is stopped and destroyed.
     */
    public static void returnToParent(ActivityController<? extends Activity> child, ActivityController<? extends Activity> parent) {
        Activity finished = child.get();
        // Here the parent gets the result before it restarts, whereas Android delivers
        // onActivityResult after the parent's onStart, just before onResume.
        shadowOf(parent.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        child.pause();
        parent.restart().resume();
        child.stop().destroy();
    }

    /**
     * The stand-in logger of the start: a Clima logger at 45.3 %rF and 21.5 °C, advertising.
     */
    public static StandInLogger advertisingClimaLogger() {
        StandInLogger logger = new StandInLogger("CLIMA", "4A01F3", LOGGER_MAC_ADDRESS, 45.3, 21.5);
        logger.startAdvertising();
        return logger;
    }

    /**
     * Lets the main looper run for the given (simulated) time in steps of 10 ms, so that repeating
     * work (advertisements, ticks) runs as often as it would in that time; one idleFor would run
     * each pending task only once. Frames come every 16 ms, and messages queued behind a pending
     * layout pass (e.g. a dialog button's click) wait for the next frame, so idle at least 20 ms.
     */
    public static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long left = millis; left > 0; left -= 10) {
            looper.idleFor(Duration.ofMillis(Math.min(10, left)));
        }
        looper.idle();
    }
}
