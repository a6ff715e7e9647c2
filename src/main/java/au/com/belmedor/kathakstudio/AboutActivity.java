/*
 * Shows the app name followed by a space and the package's version name. If the package lookup
 * throws, the version stays empty and the name is shown with a trailing space.
 */
package au.com.belmedor.kathakstudio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex) { }
        ((TextView) findViewById(R.id.aboutText)).setText(getString(R.string.app_name) + " " + version);
    }
}
