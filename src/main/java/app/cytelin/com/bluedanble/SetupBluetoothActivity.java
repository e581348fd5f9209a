/*
 * Displays the Bluetooth setup layout; the activity holds no state and does nothing beyond setting
 * that content view.
 */
package app.cytelin.com.bluedanble;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SetupBluetoothActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_bluetooth);
    }
}
