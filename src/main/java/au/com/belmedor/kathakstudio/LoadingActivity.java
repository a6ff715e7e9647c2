/*
 * Shows resource-loading progress while a LehraResourceLoader runs, then opens UIMain once loading
 * has finished. onCreate first checks the app's signing certificate and package name. Only if both
 * match does it start a 20 ms Timer, whose ticks are moved to the UI thread and handled by
 * loadTimerEvent. That handler either updates the progress bar and percentage label or, when the
 * loader reports completion, cancels the timer and starts UIMain. onResume starts the loader and
 * skips loading entirely when the application object already holds an initialized engine.
 */
package au.com.belmedor.kathakstudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity is mainly for the display of the loading progress of the app.
 *
 * The resources are loaded by LehraResourceLoader, whose progress is polled by loadTimer
 * every 20 milliseconds.
 */

public class LoadingActivity extends AppCompatActivity {

    /**
     * Updated on every timer tick with the loader's progress truncated to an int; the null check
     * in loadTimerEvent covers ticks before the view is bound.
     */
    public ProgressBar loadingProgress = null;
    private TextView statusLabel;
    private TextView debugLabel;
    /**
     * Created only after the signature check passes, so it stays null when the mismatch alert is
     * shown instead.
     */
    Timer loadTimer;

    /**
     * Built as a field initializer with this activity, but it is only started from onResume, and
     * only while it is not already running.
     */
    private LehraResourceLoader loadTask = new LehraResourceLoader(this);
    /**
     * Only read in onResume, where true means checking the loader's outcome instead of starting
     * it.
     */
    public boolean isCompleted = false;
    /**
     * Ensures the completion or error branch runs once, because ticks already queued on the UI
     * thread can still arrive after the timer is cancelled.
     */
    boolean isLoadCompleted = false;
    public static final int apkExpansionFileVersion	=	2;
    private int mState;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);


        // Keeps the display awake for the length of the load.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        //Set to portrait mode always.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        statusLabel = (TextView) findViewById(R.id.statusLabel);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
        // MULTIPLY blends the drawable's own colors with dark gray, so the bar keeps its shape and
        // only its color changes.
        loadingProgress.getProgressDrawable().setColorFilter(
                Color.DKGRAY, PorterDuff.Mode.MULTIPLY);

        debugLabel = (TextView) findViewById(R.id.debugText);



        //Check if the app installer package is compromised.
        checkSignature(this.getApplicationContext());
    }

    /**
     * Gate for loading: on a match it schedules the polling timer, on a mismatch it shows an alert
     * whose only button ends the process, and if this package cannot be looked up it ends the
     * process at once.
     */
    public void checkSignature(Context context)
    {
        try {
            // GET_SIGNATURES fills the signatures array; only the first entry is compared below.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            // toCharsString renders the certificate as text so it can be compared with the stored
            // constant.
            String sig = info.signatures[0].toCharsString().trim();
            String original_sig = "308205873082036fa003020102021500a46986c45846eb7b72e6e063cd407e176a0ffc14300d06092a864886f70d01010b05003074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964301e170d3138313132313036323435315a170d3438313132313036323435315a3074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f696430820222300d06092a864886f70d01010105000382020f003082020a0282020100c880720404a6198d002a6dc6f4cc65a5fecdb912246b3263554ec0995ebc3a47b3e262fa8be29b7a588b165afcbb0f3e6b91e3c93af3ea87ea5dcfd0725fe2d2aba775375523dfd0f07a2fd248f5788a9adeaf5aa3583d2140cc00ba0f7c89aac99bd13e99420c3aeabd50074fa34bc49b4e211649be479875be931095be4a8108317e863a613ca579477c36b33b0a4e405e4a3e53b8d8e41cad1e2056efd6382b0034e571406332244246d1d07b741c059e3087511108546e5f215ee099737b81b7dd82695a7133609291fd2446aad42b55f3e522ce9e0bb25c0d4e0bc5bab1720481dcbe190488a010c5dca6a41e4fc42dc3c5c4c6abdfad0b0b1772dcfd13b7633e123af8776ec87a3e79595fca508930ae65fc6fb82ee42d807e84fdedceeb3625e366ca95c319f0db49ade4c3f48ac7b61106e41695a0e5fb0785ae03815ceaa79c34065618bfa2e356fd2179d93d61f1c3e3eb27a9c2456837ca2b9386ac9e609b83bdfad951037634d6e5ad8a56e178d59f041999bb749bca97e89a0344b3f1f8acd4929d24f433cfca6021cc330892597893445fb205f75bcc5b52bdec84835359514ec672965b42d268c122008ecdc7e285526cadcc19374cc89f75102b3dc474fd844907c45ae36e8b6599e6bdb7c8a9d23fb82de3ce43a705cd2e6718cf39ba8c02ff9d0dffdb16f1825e12ef0e8a70ed486262362f28e54570af0203010001a310300e300c0603551d13040530030101ff300d06092a864886f70d01010b0500038202010065e70e3b7cecbf3bf80546ee8e8e148b568c2b76abbe974e6264256873c1fcd572ff1e48dc279f7f6e430261fa052e6123e5dcf3d5a079b8e0f77a07bb33c0b5b1df178e3bf4fc657a88d97587d70038a5457814b829a68efda5cd6306f693947f8c44090ac4444462c23c6d195018bcb4214f55a927a2a693c61438f16979003e0db12b2e54607252ecb42463e1dbfb67c3bc8a55126beb6f46442cbf69f92f51bdeb8e969151abc917d6b5f0631a878addfe1681edfd42a2662455ba64ac244fe6fc61bf237883870185c557c7af9e8aeaaedd52250d003f055cb9fbce6ca3bdb6cb85286e2e36f89d01cbe0c5c623454332b445fe6455cecb5dfe239ec5f2b4db7cd183c07de92a20c35b16432df7f6cc45a99b05daf440ea6236e51f9cb1b44abf963bcddd274b72db8fa23e45d06940e186ebc9108210c2123f77b8229fd7fbd67a4c33b5ef1e49a52a2c92123dcff6070cb90d7d80251b2aa877b3614f049e1e456f8c408a3448a2d0d244abd4edf6dcadff74e6ffd663b0cecb4064ed234e5668bd4c652549cebd977d30a97210be3d41aa63c6c4a61a61ac0d801056991b79a82b841967eb9e35a905181224ca2a5b3384560af4d57c960ee8b8d63fb4308866faa2126783038277c679d61d2a84252004563e18bf300661803a9a65888da85837ccddb827d8dca34d1853684e3a286f22137e71eb3b0a3dd0a799b5";
            // Both conditions must hold: the certificate text must match exactly, and the running
            // package name must match the app_package_name string resource, ignoring case.
            if (sig.trim().equals(original_sig.toString().trim())
                    && getPackageName().equalsIgnoreCase(getResources().getString(R.string.app_package_name)))  {
                loadTimer = new Timer();
                // Delay 0 and period 20 ms, so the first tick is immediate. TimerTask runs on the
                // Timer's own thread, and runOnUiThread moves each tick to the main thread because
                // loadTimerEvent changes views.
                loadTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadTimerEvent();
                            }
                        });
                    }
                }, 0, 20);
            }
            else {
                showAlert();
            }

        } catch (PackageManager.NameNotFoundException e) {

            // Raised when this app's own package name cannot be found; the process is ended at
            // once, with no dialog.
            android.os.Process.killProcess(android.os.Process.myPid());

        }

    }
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
        }

    }
    /**
     * Dismissing with OK also ends the process, so a failed check never reaches loading.
     */
    private void showAlert()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(LoadingActivity.this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(getResources().getString(R.string.signature_mismatch));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        alertDialog.show();
    }
    /**
     * Runs on the UI thread every 20 ms. It reads the loader's isCompleted, progress,
     * timeEstimate, isErrorShown and missingFiles to choose between updating the display, opening
     * UIMain, or listing missing files in a dialog.
     */
    public void loadTimerEvent()
    {
        try {
            if (loadTask.isCompleted() == false)
            {
                if (loadingProgress != null) {

                    // The cast truncates, so a progress of 42.7 sets the bar to 42.
                    loadingProgress.setProgress((int)loadTask.progress());

                }
                if (debugLabel != null) {
                    float timePercent = (float) loadTask.progress();
                    // Only the label is clamped to 100; the progress bar above receives the
                    // unclamped value.
                    if (timePercent > 100) timePercent = 100;
                    // Example labels: 150 gives "2 minutes left", because 150/60 = 2.5 truncates
                    // to 2. Exactly 60 falls to the seconds branch as "60 seconds left", and 0
                    // shows only the percentage.
                    int timeLeftSeconds = (int) loadTask.timeEstimate();
                    String timeLeftDisplay = "";
                    if (timeLeftSeconds> 60 ) {
                        timeLeftDisplay = (int)timePercent + "% completed, " + (int)(timeLeftSeconds/60f) + " minutes left";
                    }
                    else if (timeLeftSeconds < 1) {
                        timeLeftDisplay = (int)timePercent+ "% completed ";
                    }
                    else
                    {
                        timeLeftDisplay = (int)timePercent + "% completed, " + timeLeftSeconds + " seconds left";

                    }
                    debugLabel.setText(timeLeftDisplay);

                }


            }
            else
            {

                // The cast requires the application class to be LehraApp.
                final LehraApp appData = (LehraApp)getApplication();
                //Stop the timer event.

                if (!loadTask.isErrorShown() && loadTask.missingFiles.size() == 0) {
                    if (isLoadCompleted == false) {
                        isLoadCompleted = true;
                        // Cancelling stops future ticks but not runnables already posted, which is
                        // why isLoadCompleted is set first.
                        loadTimer.cancel();
                        // Lets onResume send the user straight to UIMain on later visits instead
                        // of loading again.
                        appData.isAudioEngineInitialized = true;
                        Log.d("LOAD", "COMPLETED.");


                        //Activate UIMain



                        Intent intent = new Intent(this, UIMain.class);

                        // This activity is finished here, so going back from UIMain does not
                        // return to it and open UIMain again.
                        startActivity(intent);
                        finish();

                    }


                }
                else if (isLoadCompleted == false)
                    {

                    // Reached when the loader has flagged an error or reported any missing file;
                    // the timer is cancelled and the dialog is shown once, as in the branch above.
                    isLoadCompleted = true;
                    loadTimer.cancel();
                    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle("Error");
                    StringBuilder errorMessages = new StringBuilder();
                    // Each name is followed by a tab, so ["a.wav","b.wav"] yields "Missing
                    // files:a.wav\tb.wav\t".
                    for(String s: loadTask.missingFiles){
                        errorMessages.append(s);
                        errorMessages.append("\t");
                    }
                    alertDialog.setMessage("Missing files:" + errorMessages.toString());
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception during a tick is printed and swallowed, so the timer keeps firing.
            e.printStackTrace();
        }


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_loading, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTimer != null)
            loadTimer.cancel();
        if (loadTask != null)
        {
            loadTask.isRunning();

        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing())
        {
            if (loadTask != null)
            {
                loadTask.isRunning();

            }
        }

    }
    @Override
    protected void onResume()
    {
        super.onResume();

        // Decides between three paths: reuse an already initialized engine, report the outcome of
        // a finished load, or start the loader.
        final LehraApp appData = (LehraApp)getApplication();

        //Check if the audio engine is already initialized. Completely Avoid loading the resource
        //twice.
        if (appData.isAudioEngineInitialized && appData.Engine != null)
        {
            // An initialized engine may not be running yet, so it is started before UIMain opens.
            if (appData.isEngineStarted == false) appData.startEngine();

            Intent intent = new Intent(this, UIMain.class);

            startActivity(intent);
            finish();
            // Returning here keeps the loader from being started a second time.
            return;
        }


        if (isCompleted)
        {
            // The error dialog is shown only if the engine is not initialized and the loader is
            // absent, flagged an error, or reported missing files.
            if (!appData.isAudioEngineInitialized && (loadTask == null || loadTask.isErrorShown() || loadTask.missingFiles.size() != 0)) {

                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Error");
                StringBuilder errorMessages = new StringBuilder();
                for(String s: loadTask.missingFiles){
                    errorMessages.append(s);
                    errorMessages.append("\t");
                }
                alertDialog.setMessage("Missing files:" + errorMessages.toString());
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

            }
            else {
                // Marks the engine initialized, so later resumes take the early path above.
                appData.isAudioEngineInitialized = true;
                Log.d("LOAD", "COMPLETED.");


                //Activate UIMain
                Intent intent = new Intent(this, UIMain.class);

                startActivity(intent);
            }

        }
        else if (!(loadTask.isRunning()))
        {

            // Started only when not already running, so resuming partway through a load does not
            // restart it.
            loadTask.start();

        }

    }

}
