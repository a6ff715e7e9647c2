package au.com.belmedor.kathakstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belmedor.kathakstudio.host.ShadowAudioOutput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The app's start (README): launches LoadingActivity with the launcher intent on Robolectric, as
 * a device would, lets the loader run, prints what the screen shows and saves what was played to
 * target/played.wav. Run by `mvn -B test -Dtest=LaunchApp`, not by the plain test run.
 */
public class LaunchApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
        idleUntil(() -> loader(loading).isCompleted());
        System.out.println("== Screen: " + loading.getClass().getSimpleName());
        print(loading.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        ShadowAudioOutput.saveWav(ShadowAudioOutput.takePlayed(), new File("target/played.wav"));
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
