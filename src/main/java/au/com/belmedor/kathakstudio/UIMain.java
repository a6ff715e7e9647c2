/*
 * Drives the main accompaniment screen. It restores tempo, pitch, volume and instrument/taal/raag
 * choices from settings, starts the audio engine held by the LehraApp application object, and
 * pushes user changes to it through UpdateParameters. A 10 ms timer copies the engine's beat
 * counter, audio level and error flag into the labels and volume meter through a short delay
 * buffer. A one-minute timer counts idle minutes so a screen saver can fade in during playback.
 * When the 'Upgraded' preference is unset, a trial gate runs: online it queries in-app purchases,
 * and when offline or when nothing is owned it keeps a three-day countdown and reports the seconds
 * left to a server, then on expiry shows a blocking dialog that pauses audio.
 */
package au.com.belmedor.kathakstudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.belmedor.iap.HttpRequest;
import au.com.belmedor.iap.IabHelper;
import au.com.belmedor.iap.IabResult;
import au.com.belmedor.iap.Inventory;
import au.com.belmedor.iap.Purchase;
import au.com.belmedor.iap.SecurityUtils;
import au.com.belmedor.iap.SkuDetails;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Tempo, volumes, selections and the play flag are written to the LehraApp object, and then
 * UpdateParameters is called; the fields here mostly hold views and display copies.
 */
public class UIMain extends AppCompatActivity {

    LehraApp AppMain;
    SeekBar tempoSlider,pitchSlider;
    SeekBar lehraVolumeSlider,tanpuraVolumeSlider;
    TextView pitchFreqLbl,pitchSymbolLbl,instrumentLbl,beatLbl,tempoLabel,taalLbl,raagLbl,centLbl;
    /**
     * Idle tracking in whole minutes: screenSaverCounter advances once per minute tick, and each
     * interaction copies it into lastEvent, so their difference is the number of quiet ticks.
     */
    long screenSaverCounter=0,lastEvent=0;
    VolumeMeter volumeMeter;
    /**
     * onCreate sets the tap bounds to 120 and 2000 milliseconds, so only intervals strictly
     * between them count as taps.
     */
    long lastTapTempoEvent,minTapTempoInterval,maxTapTempoInterval;
    boolean isTapTempoOn=false;
    /**
     * Accepted tap intervals in seconds; only the five most recent are kept for the average.
     */
    ArrayList<Double> tapTempoEvents=new ArrayList<Double>();
    Timer playTimer,screenSaverTimer;
    TextView screenSaverBeatLbl,screenSaverTempoLbl;
    ImageButton playButton,minusButton,plusButton;
    float volumeImageScale=1;
    int taalCount,raagCount;
    /**
     * Write position shared by the two 30-slot ring buffers below; it wraps to 0 after slot 29.
     */
    int beatCounterMemIndex=0;
    float[] audioLevelMem;
    int[] beatCounterMem;
    RelativeLayout rlUIMain;
    /**
     * Parallel with pitchRecords: index 0..11 maps a semitone name to its base frequency in Hz,
     * and pitchIndex selects the entry.
     */
    String[] pitchRecordsStr={"G","G#","A","A#","B","C","C#","D","D#","E","F","F#"};
    float[] pitchRecords={98, 103.83f, 110,  116.54f, 123.47f, 130.81f, 138.59f, 146.83f, 155.56f, 164.81f, 174.61f, 185};
    /**
     * centTable[i] holds the ratio 2^((i-100)/1200), so index 100 is 1.0 and the 0..200 fine-tune
     * slider spans one semitone down to one semitone up.
     */
    float[] centTable;
    int instrumentCount=2,pitchIndex;
    int pitchFinetune;
    float pitchFreq;
    /**
     * Holds the same twelve values as pitchRecords plus one neighbour at each end, so
     * pitchFreqs[pitchIndex+1] equals pitchRecords[pitchIndex].
     */
    float[] pitchFreqs;
    /**
     * Last engine error code already shown, so each new nonzero code opens one dialog rather than
     * one per timer tick.
     */
    int errorFlag=0;

    //////////
    private static long THREE_DAYS_FOR_TIMER;
    /**
     * Static, so the expiry dialog reference is not tied to one activity instance; updateUI
     * cancels one that is still showing before building another.
     */
    private static AlertDialog ad;

    /**
     * True from onCreate until the first onResume, which reads it to avoid running the trial check
     * a second time.
     */
    private boolean onCreateCalled = false;
    CountDownTimer timer;
    String TAG = "IAP";
    IabHelper mHelper = null;// The helper object
    /**
     * Item ids sent to the store query; prices[i] receives the price of itemIds[i].
     */
    String[] itemIds = {"au.com.belmedor.kathakstudio"};
    String studioId = "au.com.belmedor.kathakstudio";
    String proId = "au.com.belmedor.kathakstudio";
    ArrayList<Purchase> storedPurchases = new ArrayList<Purchase>();
    String[] prices = {"-","-"};
    //////////


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when the asynchronous inventory query ends. For each item id it records the price
        // and the purchase, which may be null. An owned purchase goes to handlePurchasedItem. For
        // an unowned one, the trial countdown is started or resumed unless 'Upgraded' is already
        // stored.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.e(TAG, "result: " + result);

            // On failure nothing is recorded and no trial countdown starts; the user only sees the
            // message.
            if (result.isFailure()) {
                complain("Oops! There is a problem with getting the available upgrades. Try again later!",
                        result.getMessage() + "", null);
                return;
            }

            SkuDetails skuDetails = null;
            Purchase itemPurchase = null;

            for (int i = 0; i < itemIds.length; i++) {

                skuDetails = inventory.getSkuDetails(itemIds[i]);
                itemPurchase = inventory.getPurchase(itemIds[i]);
                // A null purchase is added too, so the list gets one entry per item on every query
                // run.
                storedPurchases.add(itemPurchase);
                Log.e(TAG, "Query inventory was successful. details " + skuDetails + " itemPurchase " + itemPurchase);

                if(skuDetails != null){
                    // prices has two slots while itemIds has one, so the second slot stays '-'.
                    prices[i] = skuDetails.getPrice();
                }

                if (itemPurchase != null) {
                    // A non-null purchase is checked again with hasPurchase before it is applied.
                    boolean has_purchased = inventory.hasPurchase(itemIds[i]);
                    if(has_purchased)
                    {
                        handlePurchasedItem(itemPurchase);
                    }
                } else {
                    // Not owned: the trial runs only if no earlier purchase check or server reply
                    // has stored 'Upgraded'.
                    SharedPreferences settings_check = getPreferences(MODE_PRIVATE);
                    String upgraded = settings_check.getString("Upgraded", null);
                    if(upgraded == null){
                        registerTimer();
                    }
                }
            }

            Log.e(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    //////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trial gate runs first. With 'Upgraded' unset, the app either asks the store (online)
        // or resumes the countdown (offline). Offline, a stored 'Expired' flag goes straight to
        // the expiry dialog instead.
        super.onCreate(savedInstanceState);
        onCreateCalled = true;
        AppMain=(LehraApp)this.getApplication();
        SharedPreferences settings_check = getPreferences(MODE_PRIVATE);
        String is_upgraded = settings_check.getString("Upgraded", null);
        if(is_upgraded == null){
            if(GlobalClass.isConnectedToInternet(this)){
                //inventory Loader
                inventoryDetails();

            }else{
                String n_upgraded = settings_check.getString("Upgraded", null);
                String is_expired = settings_check.getString("Expired", null);
                if(n_upgraded == null){	//user not upgraded to pro version
                    if(is_expired == null){ // trial not marked as expired yet
                        registerTimer();		//register the timer if not yet set
                    }else{
                        updateUI();		//update the UI if the trial period has expired
                    }
                }
            }
        }
        // The keep-screen-on flag holds the display awake while this activity is visible, so idle
        // display is left to the screen saver view.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_uimain);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //////////
        if (AppMain.isEngineStarted==false || AppMain.Engine==null)
			AppMain.startEngine();
		// The engine is created only when the app object reports it missing. It is initialized
		// only when both the initialized flag and isRunning are false, so an onCreate while
		// isRunning is true does not initialize it again.
		if (AppMain.isAudioEngineInitialized==false && AppMain.isRunning==false)
		    AppMain.Engine.Initialize();
		// Resource files are loaded only while raagRecord is empty, so a repeat onCreate keeps the
		// already filled lists.
		if (AppMain.raagRecord.size()==0)
            (new LehraResourceLoader(this)).loadResourceFiles(false);
        minTapTempoInterval=120;
        maxTapTempoInterval=2000;
        //////////
        tempoLabel=(TextView)this.findViewById(R.id.bpm);
        pitchFreqLbl=(TextView)this.findViewById(R.id.pitchlabel);
        pitchSymbolLbl=(TextView)this.findViewById(R.id.semitone);
        centLbl=(TextView)this.findViewById(R.id.centlabel);
        instrumentLbl=(TextView)this.findViewById(R.id.instrumenttext);
        taalLbl=(TextView)this.findViewById(R.id.taaltext);
        raagLbl=(TextView)this.findViewById(R.id.raagtext);
        beatLbl=(TextView)this.findViewById(R.id.matra);
        volumeMeter=(VolumeMeter)this.findViewById(R.id.volumeMeter);
        screenSaverTempoLbl=(TextView)this.findViewById(R.id.bpmText);
        screenSaverBeatLbl=(TextView)this.findViewById(R.id.beatText);
        // Font loading is best effort: any failure leaves the default typeface and startup
        // continues.
        try
        {
            Typeface font=Typeface.createFromAsset(getAssets(),"Hero.otf");
            screenSaverTempoLbl.setTypeface(font);
            screenSaverBeatLbl.setTypeface(font);
            ((TextView)this.findViewById(R.id.textView15)).setTypeface(font);
            ((TextView)this.findViewById(R.id.textView17)).setTypeface(font);
            tempoLabel.setTypeface(font);
            beatLbl.setTypeface(font);
            ((TextView)this.findViewById(R.id.bpmtext2)).setTypeface(font);
            ((TextView)this.findViewById(R.id.matratext2)).setTypeface(font);
            ((TextView)this.findViewById(R.id.tapTempoText)).setTypeface(font);
        }
        catch (Exception ex) { }
        minusButton=(ImageButton)this.findViewById(R.id.minus);
        plusButton=(ImageButton)this.findViewById(R.id.plus);
        playButton=(ImageButton)this.findViewById(R.id.play);
        //////////
        final SharedPreferences settings=AppMain.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        // First-run defaults: semitone index 4 (B), fine-tune 100 (no cent offset), 90 bpm, and
        // both volumes at half.
        pitchIndex=settings.getInt("TunerSemitone", 4);
        pitchFinetune=settings.getInt("FineTunerValue", 100);
        AppMain.bpmValue = settings.getInt("Tempo", 90);
        AppMain.lehraVolume=settings.getFloat("LehraVolume", 0.5f);
        AppMain.tanpuraVolume=settings.getFloat("TanpuraVolume", 0.5f);
        AppMain.instrumentIndex=settings.getInt("SelectedInstrument",1);
        AppMain.taalIndex=settings.getInt("SelectedTaal",AppMain.getFirstTaalIndex(this));
        AppMain.raagIndex=settings.getInt("SelectedRaag",AppMain.getFirstRaagIndex(this));
        //////////
        beatCounterMem=new int[30];
        audioLevelMem=new float[30];
        int i;
        for (i=0; i<beatCounterMem.length; i++)
        {
            beatCounterMem[i]=0;
            audioLevelMem[i]=0;
        }
        pitchFreqs=new float[]{92.5f, 98, 103.83f, 110,  116.54f, 123.47f, 130.81f, 138.59f, 146.83f, 155.56f, 164.81f, 174.61f, 185, 196 };
        // Fills 201 ratios for -100..+100 cents; for example, i=0 gives about 0.9439 and i=200
        // about 1.0595.
        centTable=new float[201];
        for (i=0; i<201; i++)
            centTable[i]=(float)Math.pow(2, (i-100)/1200.0f);
        //////////
        calculationForInstrumentRecord();
        updateInstrumentCatRelatedUI();
        //////////
        pitchFreq= calculatePitch(pitchFinetune);
        //////////

        tempoSlider=(SeekBar)this.findViewById(R.id.temposlider);
        // The tempo slider has 210 steps across the current tempo range.
        tempoSlider.setMax(210);

        final int currentIndex = AppMain.getCurrentIndex();
        // Maps bpm to a step as (bpm - tempoMin) * 210 / getTempoValue(); for instance, tempoMin
        // 40 with getTempoValue() 210 turns 90 bpm into step 50.
        i = (int)((AppMain.bpmValue- AppMain.tempoMin[currentIndex])*210.0f/AppMain.getTempoValue());
        tempoSlider.setProgress(i);
        tempoSlider.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        tempoLabel.setText(String.valueOf(AppMain.bpmValue));
        screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
        tempoSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean isTouched=false;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags between start and stop tracking change the tempo. The setProgress
                // calls from the plus/minus buttons and tap tempo also fire this callback, and
                // recomputing bpm from the truncated step would shift the value they just set.
                if (isTouched==false) return;
                lastEvent=screenSaverCounter;
                try
                {
                    int currentIndex = AppMain.getCurrentIndex();
                    // Inverse of the mapping in onCreate, truncated to whole bpm: step 50 with
                    // tempoMin 40 and getTempoValue() 210 gives 40 + 50 = 90.
                    int bpm= AppMain.tempoMin[currentIndex]+(int)((progress/210.0f)* AppMain.getTempoValue());
                    AppMain.bpmValue = bpm;

                    Log.d("BPM","INCREASEBPM progress:" + String.valueOf(progress) +" bpm:"+String.valueOf(AppMain.bpmValue));
                    tempoLabel.setText(String.valueOf(AppMain.bpmValue));
                    screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
                    AppMain.UpdateParameters();
                }
                catch (Exception ex) { reportError(ex); }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTouched=true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTouched=false;
            }
        });
        //////////
        pitchSlider=(SeekBar)this.findViewById(R.id.finetuner);
        // 200 steps, one per cent, centred on 100 for the plain semitone.
        pitchSlider.setMax(200);
        pitchSlider.setProgress(pitchFinetune);
        pitchSlider.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        pitchSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // There is no touch guard here, so programmatic setProgress calls also land here
                // and recompute pitchFreq and the cent label from the new position.
                lastEvent=screenSaverCounter;
                pitchFreq = calculatePitch(progress);
                pitchFinetune = progress;

                updatePitchRelatedUI(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //////////
        lehraVolumeSlider=(SeekBar)this.findViewById(R.id.lehravolume);
        lehraVolumeSlider.setMax(100);
        // Volumes are stored as floats from 0 to 1 and shown as steps from 0 to 100; 0.5 becomes
        // step 50, and step 37 becomes 0.37.
        lehraVolumeSlider.setProgress((int)(AppMain.lehraVolume*100));
        lehraVolumeSlider.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        lehraVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastEvent=screenSaverCounter;
                try
                {
                    // Reads the application object again and returns quietly if it is null,
                    // instead of using the AppMain field.
                    LehraApp AppMain=(LehraApp)getApplication();
                    if (AppMain==null) return;
                    AppMain.lehraVolume=progress*0.01f;
                    AppMain.UpdateParameters();
                }
                catch (Exception ex) { reportError(ex); }
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        //////////
        tanpuraVolumeSlider=(SeekBar)this.findViewById(R.id.tanpuravolume);
        tanpuraVolumeSlider.setMax(100);
        tanpuraVolumeSlider.setProgress((int)(AppMain.tanpuraVolume*100));
        tanpuraVolumeSlider.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        tanpuraVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastEvent=screenSaverCounter;
                LehraApp AppMain=(LehraApp)getApplication();
                if (AppMain==null) return;
                AppMain.tanpuraVolume=progress * 0.01f;
                AppMain.UpdateParameters();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //////////
        int savedFinetune=pitchFinetune;
        updatePitchRelatedUI(false);
        pitchSlider.setProgress(savedFinetune);
        //////////
        playTimer =new Timer();
        // Fires every 10 ms on a timer thread, so the work is posted to the UI thread, where the
        // views may be changed.
        playTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uiTimerEvent();
                    }
                });
            }
        },0,10);
        //////////
        screenSaverTimer=new Timer();
        screenSaverTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        screenSaverTimerEvent();
                    }
                });
            }
        },60*1000,60*1000);
        //////////
        minusButton.setOnTouchListener(new View.OnTouchListener() {
            // Per-button repeat state: startTime marks the press, isActive tells queued ticks
            // whether the finger is still down, and isRunning prevents a second schedule during
            // the same press.
            Timer minusTimer=new Timer();
            long startTime;
            boolean isActive=false;
            boolean isRunning=false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    startTime=SystemClock.elapsedRealtime();
                    isActive=true;
                    // One step happens at once on press. The repeating task starts immediately but
                    // only steps once the press has lasted over 1000 ms, then roughly every 300
                    // ms.
                    decreaseBPM(null);
                    if (isRunning) return true;
                    minusTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isActive==false)
                                        return;
                                    long current=SystemClock.elapsedRealtime();
                                    if (current-startTime>1000)
                                        decreaseBPM(null);
                                }
                            });
                        }
                    }, 0, 300);
                    isRunning=true;
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    isActive=false;
                    // the repeat stops with the release; the next press schedules it again
                    minusTimer.cancel();
                    // A cancelled java.util.Timer rejects new schedules, so the next press needs a
                    // fresh Timer.
                    minusTimer=new Timer();
                    isRunning=false;
                    return true;
                }
                return false;
            }
        });
        // Same press-and-hold logic as the minus button, stepping the tempo up.
        plusButton.setOnTouchListener(new View.OnTouchListener() {
            Timer plusTimer=new Timer();
            long startTime;
            boolean isActive=false;
            boolean isRunning=false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    startTime=SystemClock.elapsedRealtime();
                    increaseBPM(null);
                    isActive=true;
                    if (isRunning) return true;
                    plusTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isActive==false)
                                        return;
                                    long current=SystemClock.elapsedRealtime();
                                    if (current-startTime>1000)
                                        increaseBPM(null);
                                }
                            });
                        }
                    }, 0, 300);
                    isRunning=true;
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    isActive=false;
                    // the repeat stops with the release; the next press schedules it again
                    plusTimer.cancel();
                    plusTimer=new Timer();
                    isRunning=false;
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Starts or resumes the three-day trial countdown (259200000 ms = 3 × 24 × 3600 × 1000) and
     * reports the seconds left to the server. The first call stores InstallDate and the ThreeDays
     * end time; later calls compute the time left from those stored values. When the countdown
     * finishes, updateUI shows the expiry dialog.
     */
    private void registerTimer() {
        THREE_DAYS_FOR_TIMER = 259200000;
        SharedPreferences condition_check = getPreferences(MODE_PRIVATE);											//get preference objects
        String install_date = condition_check.getString("InstallDate", null);										//get installation date from preferences
        String over = condition_check.getString("ThreeDays", null);
        String is_pro = condition_check.getString("Upgraded", null);											//check if user has upgraded to pro version
        // First run: the end time is fixed now and stored, so later launches measure against it
        // instead of granting a fresh three days.
        if(install_date == null){
            SharedPreferences.Editor editor3 = getPreferences(MODE_PRIVATE).edit();// preference object editor
            long date = System.currentTimeMillis();
            editor3.putString("InstallDate", date+"");				//store the current time as installation date
            editor3.putString("ThreeDays", "" + (date + 259200000));
            editor3.commit();														//commit the values to preference

            timer = new CountDownTimer(THREE_DAYS_FOR_TIMER,1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    updateUI();
                }

            }.start();

            // Sends the full span as seconds text, '259200.0', which
            // call_API_To_Register_To_Server cuts at the '.'.
            double secondValue = 259200000 / 1000.0;
            String dataToBeSent = secondValue+"";			//seconds left before the trial runs out
            call_API_To_Register_To_Server(dataToBeSent, false);
        }else{													//install date has been stored previously
            long initial_install_date;
            initial_install_date = Long.parseLong(install_date);	//parse the installation date value to long

            long current_date = System.currentTimeMillis();
            long remaining_time = 0;
            long days = 0;
            long over_long;
            if(over != null){
                over_long = Long.parseLong(over);
            }else{
                // Fallback when only InstallDate is stored: a fresh three-day window counted from
                // now.
                over_long = System.currentTimeMillis() + 259200000;
            }

            // Example: with the end at install plus 259200000 and a check one day after install,
            // 172800000 ms remain, giving '172800.0' seconds and days = 1.
            remaining_time = over_long - current_date;	//remaining period for trial usage in milliseconds
            double remaining_time_in_seconds_decimal = remaining_time / 1000.0;
            long diff = current_date - initial_install_date;//difference between installation time and time checking was invoked in milliseconds
            days = diff / (24*60*60*1000);				//number of days elapsed from installation and time checking was invoked

            // The static span now holds the time left, which is negative once the stored end time
            // has passed.
            THREE_DAYS_FOR_TIMER = remaining_time;
            //cancel any previously created timers
            if(timer != null){						//check if timer was initiated previously
                timer.cancel();
            }

            timer = new CountDownTimer(THREE_DAYS_FOR_TIMER,1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    updateUI();
                }

            }.start();

            if(is_pro == null){						//check whether user has upgraded to pro version
                String dataToBeSent = (remaining_time_in_seconds_decimal)+"";
                // The flag passed on is true when the install is 3 or more days old, or when the
                // clock reads earlier than the install. It only matters offline, where it opens
                // the expiry dialog directly.
                if(days < 3 && days >= 0){//check if the number of days has exceeded trial days
                    call_API_To_Register_To_Server(dataToBeSent, false);
                }else{
                    call_API_To_Register_To_Server(dataToBeSent, true);
                }

            }

        }
    }

    /**
     * Sends the device id, platform, SDK level, package name and whole seconds left to the trial
     * server, encrypted with a key built here, on a background task. The reply is handled on the
     * UI thread. Offline, no request is made, and condition_met alone decides whether the expiry
     * dialog appears.
     */
    private void call_API_To_Register_To_Server(final String seconds_l, final boolean condition_met) {

        // Drops the fraction: '172800.0' becomes '172800' and '-3600.5' becomes '-3600'. The
        // callers pass the text of a double, which contains a '.'.
        final String seconds_left = seconds_l.substring(0,seconds_l.indexOf('.'));


        final String apiToCall = "http://api.rhythm-app.example/API/checkPro5Days";
        String yKey = "Y";
        String kKey = "K";
        String jKey = "j";
        String nKey = "n";
        String mKey = "M";
        String dKey = "D";
        String hKey = "h";
        // The key handed to SecurityUtils.encrypt is assembled from short literals and the string
        // helpers below, so changing any piece or helper changes the key.
        String modifyKey = yKey+manipulateString(5)+kKey+reverseString("s1Ba")+jKey.toUpperCase()+nKey+reverseString2("1mcq")+manipulateString(9)+mKey+manipulateString(3)+dKey+manipulateString(5)+hKey;

        final String decryptionKey = modifyKey;

        if(GlobalClass.isConnectedToInternet(this))
        {
            try {
                new AsyncTask<Void, Void, String>() {
                    boolean isErrorShown = false;

                    @Override
                    protected String doInBackground(Void... params) {

                        String responseStr = "";

                        int retry = 0;
                        String message;
                        // At most two attempts. An exception sets the error flag, keeps its
                        // message as the result and retries; the first response read is returned
                        // at once.
                        while (retry++ < 2) {

                            isErrorShown = false;

                            try {
                                JSONObject json = new JSONObject();

                                json.put("device_id", SecurityUtils.getUniquePsuedoID());
                                json.put("platform", "Android");
                                json.put("osversion", String.valueOf(Build.VERSION.SDK_INT));
                                json.put("package_name", "au.com.belmedor.kathakstudio");
                                json.put("seconds_left", seconds_left);

                                String encodedString = SecurityUtils.encrypt(json.toString(), decryptionKey);
                                HttpRequest request = new HttpRequest(apiToCall).preparePost().withData(encodedString);
                                responseStr = request.sendAndReadString();

                            } catch (Exception e) {
                                isErrorShown = true;
                                e.printStackTrace();
                                message = e.getMessage();
                                responseStr = message;

                                continue;
                            }

                            return responseStr;

                        }

                        return responseStr;

                    }

                    @Override
                    protected void onPostExecute(String result) {

                        try {
                            // isErrorShown is true only if the last attempt threw, and then result
                            // holds that exception's message.
                            if (isErrorShown) {
                                complain(result, " code=3", null);
                            } else {

                                JSONObject json = new JSONObject(result);
                                // Only success == 1 with a data object leads to action; a missing
                                // or null success field ends without any message.
                                if (json.has("success") && !json.isNull("success")) {
                                    if (json.getInt("success") == 1) {

                                        if (json.has("data") && !json.isNull("data")) {
                                            JSONObject data = json.getJSONObject("data");

                                            boolean is_expired = false;

                                            if (data.has("is_expired") && !data.isNull("is_expired")) {
                                                is_expired = data.getBoolean("is_expired");
                                            }

                                            // Nothing changes unless the reply marks the trial
                                            // expired and includes is_pro. A pro reply stores
                                            // 'Upgraded', so later launches skip the trial check;
                                            // otherwise the expiry dialog opens.
                                            if (is_expired && data.has("is_pro") && !data.isNull("is_pro")) {
                                                if (data.getBoolean("is_pro")) {
                                                    SharedPreferences.Editor editor2 = getPreferences(MODE_PRIVATE).edit();
                                                    editor2.putString("Upgraded", "true");
                                                    editor2.commit();
                                                } else {
                                                    updateUI();
                                                }

                                            }
                                        }

                                    } else {
                                        // Reached when success is present but is not 1.
                                        complain("Oops! There is a problem ! Try again later or contact support at support@rhythm-app.example!", "  code=5", null);

                                    }
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            complain("Oops! There is a problem! Try again later or contact support at support@rhythm-app.example!", "  code=5", ex);
                        }
                    }
                }.execute();

            } catch (Exception ex) {
                ex.printStackTrace();
                complain("Oops! There is a problem ! Try again later or contact support at support@rhythm-app.example!", " code=6", ex);
            }

        }else{
            // Offline, no server reply can arrive, so the local day count decides.
            if (condition_met) {
                updateUI();
            }
        }
    }

    /**
     * Builds the store public key from literal pieces and the string helpers, then creates the
     * billing helper. On successful setup it starts the asynchronous inventory query handled by
     * mGotInventoryListener. A setup failure only shows a message, so in that case no trial
     * countdown starts from here.
     */
    private void inventoryDetails() {
        String base64EncodedPublicKey1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApco8MqIUHdwEe2k"
                + reverseString("4PdIJylBaNh6fNbknwECJ0TtAOJzbXQgA5HhbtLJWKmGhq6a/cQRZzQbx93EjUf3") + replaceString("tgKi8BCOsf6lgbMfhNB9iFua34X6tWWWWWHR4P7eYPJBAwiyP4EDCBAtYctnQ09b9BxKJBUaRPb+v/rOB7DcU6Tg6Uq0LjaNnML") + "RkO/AaFnkE0/bJ0RFji4hKxEMSPSkliqzjkRoS5EhxhPSFEzYqnL1NqcOZPXJKKm9KvN87" + replaceString2("3d8RIKniYOyO3QWWQFWgH2aNNmWAXa3rx6GpHS2qrj23843Lm2/e+Y2zBjQIDAQAB");


        Log.e(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey1);
        mHelper.enableDebugLogging(true);

        Log.e(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.e(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Oops! There is a problem with in-app billing. Try again later!", " code=1", null);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.e(TAG, "Setup successful. Querying inventory.");

                mHelper.queryInventoryAsync(true, Arrays.asList(itemIds), mGotInventoryListener);
            }
        });

    }

    /**
     * Stores 'Upgraded' only when the purchase sku matches and the matching unlock flag on
     * LehraApp is already true. studioId and proId hold the same text, so either test can write
     * it, and with neither flag set an owned item stores nothing here.
     */
    private void handlePurchasedItem(Purchase purchase) {
        LehraApp AppMain = (LehraApp) getApplication();

        if(purchase.getSku().equals(studioId) && AppMain.studioUnlocked)
        {

            SharedPreferences.Editor editor3 = getPreferences(MODE_PRIVATE).edit();
            editor3.putString("Upgraded", "true");
            editor3.commit();

        }
        if(purchase.getSku().equals(proId) && AppMain.proUnlocked)
        {
            SharedPreferences.Editor editor3 = getPreferences(MODE_PRIVATE).edit();
            editor3.putString("Upgraded", "true");
            editor3.commit();
        }
    }

    /**
     * Ends the trial on screen. It stops the countdown, stores 'Expired' so offline launches come
     * straight here, shows a non-cancelable dialog and pauses playback. Purchase and Restore both
     * close this activity and open UpgradeActivity; Cancel only closes this activity.
     */
    private void updateUI() {
        //cancel timer if not finished in case if timer is initiated
        if(timer != null){						//check if timer was initiated previously
            timer.cancel();
        }

        SharedPreferences.Editor editor3 = getPreferences(MODE_PRIVATE).edit();
        editor3.putString("Expired", "true");
        editor3.commit();

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog, null);

        Typeface typeFace=Typeface.createFromAsset(getAssets(),"CenturyGothic.ttf");
        TextView text = (TextView) dialogLayout.findViewById(R.id.txt_trial);
        TextView text1 = (TextView) dialogLayout.findViewById(R.id.txt_purchase);
        TextView text2 = (TextView) dialogLayout.findViewById(R.id.btn_purchase);
        TextView text3 = (TextView) dialogLayout.findViewById(R.id.btn_restore);
        TextView text4 = (TextView) dialogLayout.findViewById(R.id.btn_cancel);
        text.setTypeface(typeFace);
        text1.setTypeface(typeFace);
        text2.setTypeface(typeFace);
        text3.setTypeface(typeFace);
        text4.setTypeface(typeFace);

        // Keeps at most one expiry dialog on screen when several paths call this method.
        if(ad != null && ad.isShowing()){
            ad.cancel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        // setCancelable(false) blocks dismissal by the back button, so only the three buttons
        // close the dialog.
        ad = builder.show();
        pauseAudioOnAlertShow();
        text2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(UIMain.this,UpgradeActivity.class);
                ad.cancel();
                finish();
                UIMain.this.startActivity(intent);

            }
        });

        text3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Intent intent=new Intent(UIMain.this,UpgradeActivity.class);
                ad.cancel();
                finish();
                UIMain.this.startActivity(intent);

            }
        });
        text4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ad.cancel();
                finish();


            }
        });

    }
    /**
     * Joins the message, the code suffix and, when an exception is given, its full stack trace,
     * then shows the result through alert.
     */
    void complain(String messageId, String code, Exception e) {
        Log.e(TAG, "**** TrivialDrive Error: " + messageId);
        String message = messageId + code;
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            message = message + sw.toString();
        }
        alert(message);
    }

    void alert(String message) {

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.e(TAG, "Showing alert dialog: " + message);
        try{
            // Skipped while the activity is finishing; any other failure to show the dialog is
            // only printed.
            if( !UIMain.this.isFinishing()){
                bld.create().show();
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Substitutes fixed text for two marker substrings in order; the second replacement also sees
     * text produced by the first.
     */
    private String replaceString(String str){
        String return_string_plus = str.replace("WWWWW", "Nx7Nksu1mBgVWdw+W");
        String return_string_final = return_string_plus.replace("DCBA", "BE27JsROVowTF+e17jNfn72QNc");

        return return_string_final;
    }

    /**
     * Same two-step marker substitution as replaceString, with its own markers.
     */
    private String replaceString2(String str){
        String return_string_plus = str.replace("QWWQFW", "hdRaRd7");
        String return_string_final = return_string_plus.replace("qrj23843", "zjox7Azp");

        return return_string_final;
    }

    private String reverseString(String string){
        return new StringBuilder(string).reverse().toString();
    }

    /**
     * Works like reverseString, then upper-cases the result.
     */
    private String reverseString2(String string){
        return new StringBuilder(string).reverse().toString().toUpperCase();
    }

    /**
     * Numbers below 9 give an empty string, and other numbers give their value minus 2 as text; 12
     * gives '10'.
     */
    private String manipulateString(int string){
        if(string < 9){
            return "";
        }else{
            return String.valueOf(string - 2);
        }
    }

    ///////////
    @Override
    protected void onStart()
    {
        super.onStart();
    }


    ///////////
    private void screenSaverTimerEvent()
    {
        // Fades the screen saver in over one second once at least two minute ticks have passed
        // without input, while it is hidden and audio is playing. Example: last touch at counter
        // 5; the tick that reads 7 shows it, and the counter then becomes 8.
        View screenSaver=this.findViewById(R.id.screenSaver);
        if (screenSaverCounter-lastEvent>1 && screenSaver.getVisibility()==View.INVISIBLE && AppMain.isPlaying==true)
        {
            screenSaver.setVisibility(View.VISIBLE);
            AlphaAnimation animation=new AlphaAnimation(0, 1);
            animation.setDuration(1000);
            screenSaver.startAnimation(animation);
        }
        screenSaverCounter+=1;
    }

    ///////////
    private void uiTimerEvent()
    {
        // Each 10 ms tick stores the engine's level and beat in the ring buffers and shows the
        // entry it overwrites, which was written 30 ticks earlier (about 300 ms at the nominal
        // rate).
        try
        {
            float audioLevel= AppMain.Engine.GetAudioLevel()*0.12f;
            // Floors 1 plus the engine value, so 2.7 becomes 3 and 0.0 becomes 1.
            int beatCounter=(int)Math.floor(1.0+AppMain.Engine.GetBeatCounter());
            // values are shown one buffer cycle later than they are read
            float oldAudioMem=audioLevelMem[beatCounterMemIndex];
            audioLevelMem[beatCounterMemIndex]=audioLevel;
            int oldBeatCounter=beatCounterMem[beatCounterMemIndex];
            beatCounterMem[beatCounterMemIndex++]=beatCounter;
            if (beatCounterMemIndex>=beatCounterMem.length) beatCounterMemIndex=0;
            beatLbl.setText(String.valueOf(oldBeatCounter));
            screenSaverBeatLbl.setText(String.valueOf(oldBeatCounter));
            //
            audioLevel=(oldAudioMem>2.8f)?2.8f:oldAudioMem;
            // The level is clamped at 2.8, then scaled by 180/3.14 into the meter angle: 2.8 gives
            // about 160.5 and 1.0 about 57.3.
            audioLevel=(audioLevel * 180)/ 3.14f;
            volumeMeter.setAngle(audioLevel);
            //
            int errorFlag= AppMain.Engine.GetErrorFlag();
            // A zero flag, or the same code as last time, shows nothing. A return to zero does not
            // reset the stored code, so that code appearing again later stays silent.
            if (errorFlag!=0 && errorFlag!=this.errorFlag)
            {
                this.errorFlag=errorFlag;
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Internal audio error ("+this.errorFlag+")");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }
        catch (Exception ex) { reportError(ex); }
    }

    ///////////
    @Override
    protected void onDestroy()
    {

        // isRunning is cleared so a later onCreate may initialize the engine again. Both timers
        // are cancelled so they stop posting work for this destroyed activity.
        super.onDestroy();
        AppMain.isRunning = false;
        playTimer.cancel();
        screenSaverTimer.cancel();
    }

    ///////////

    @Override
    protected void onStop()
    {
        // Saves the screen state under the same 'settings.xml' keys that onCreate reads; commit
        // writes synchronously.
        super.onStop();
        SharedPreferences settings=AppMain.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor set=settings.edit();
        set.putInt("TunerSemitone", pitchIndex);
        set.putInt("FineTunerValue",pitchFinetune);
        set.putInt("Tempo", AppMain.bpmValue);
        set.putFloat("LehraVolume", AppMain.lehraVolume);
        set.putFloat("TanpuraVolume", AppMain.tanpuraVolume);
        set.putInt("SelectedInstrument",AppMain.instrumentIndex);
        set.putInt("SelectedTaal", AppMain.taalIndex);
        set.putInt("SelectedRaag",AppMain.raagIndex);
        set.commit();
    }
    ///////////
    private float calculatePitch(float progressVal){
        return pitchFreqs[pitchIndex+1]*centTable[(int)progressVal];
    }
    /**
     * With fromPitchChange false (semitone changed, or startup), pitchFreq is reset to the plain
     * semitone and the slider is recentred at 100. With true, the caller has already set
     * pitchFreq. Both paths push pitchCoeff = 146.83 / pitchFreq, which is 1.0 at D and about
     * 1.189 at B (123.47 Hz).
     */
    private void updatePitchRelatedUI(boolean fromPitchChange) {
        if(fromPitchChange){
            pitchFreqLbl.setText(String.format("%.2f Hz", pitchFreq));
        }else{
            pitchFreq = pitchRecords[pitchIndex];
            pitchFreqLbl.setText(String.format("%.2f Hz", pitchFreq));
            pitchSymbolLbl.setText(pitchRecordsStr[pitchIndex]);
            pitchFinetune = 100;
            // When the position changes, this setProgress also fires the fine-tune listener, which
            // recomputes pitchFreq at progress 100 and runs the true branch.
            pitchSlider.setProgress(100);
        }
        try
        {
            centLbl.setText(String.valueOf(pitchSlider.getProgress()-100));
            AppMain.pitchCoeff=146.83f/pitchFreq;
            AppMain.UpdateParameters();
        }
        catch (Exception ex) { reportError(ex); }
    }
    ///////////
    private float dpToPx(int dp) {
        // Returns dp times the display density; 10 dp at density 2.0 gives 20 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getApplicationContext().getResources().getDisplayMetrics());
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        px = dp * dm.density;
        return px;
    }
    ///////////
    public void increaseBPM(View view)
    {
        // Raises the tempo by 1 up to the current record's maximum, then moves the slider to the
        // matching step. The slider listener ignores this change because no drag is in progress.
        lastEvent=screenSaverCounter;
        try
        {
            int bpm=0;
            if(AppMain.bpmValue < AppMain.tempoMax[AppMain.getCurrentIndex()]){
                bpm=  ++ AppMain.bpmValue;
            }else{
                bpm= AppMain.getMaxTempo();
                AppMain.bpmValue = bpm;
            }

            int progress=(int)((AppMain.bpmValue- AppMain.getMinTempo())*210.0f/AppMain.getTempoValue());

            Log.d("BPM","INCREASEBPM progress:" + String.valueOf(progress) +" bpm:"+String.valueOf(bpm));
            tempoSlider.setProgress(progress);
            tempoLabel.setText(String.valueOf(bpm));
            screenSaverTempoLbl.setText(String.valueOf(bpm));
            AppMain.UpdateParameters();
        }
        catch (Exception ex) { reportError(ex); }
    }
    ////////
    public void decreaseBPM(View view)
    {
        // Lowers the tempo by 1 down to getMinTempo(), then syncs the slider, labels and engine
        // the same way as increaseBPM.
        try            {
            lastEvent=screenSaverCounter;
            int bpm=0;
            if(AppMain.bpmValue > AppMain.getMinTempo()){
                bpm= -- AppMain.bpmValue;
            }else{
                bpm = AppMain.getMinTempo();
                AppMain.bpmValue = bpm;
            }
            int progress=(int)((AppMain.bpmValue- AppMain.getMinTempo())*210.0f/AppMain.getTempoValue());

            tempoSlider.setProgress(progress);
            tempoLabel.setText(String.valueOf(bpm));
            screenSaverTempoLbl.setText(String.valueOf(bpm));
            AppMain.UpdateParameters();
        }
        catch (Exception ex) { reportError(ex); }
    }
    ////////

    public void reportError(Exception ex)
    {
        // Shows the full stack trace of a caught UI error in a dialog with an OK button; a failure
        // to show it is only printed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        StringWriter sw=new StringWriter();
        PrintWriter pw=new PrintWriter(sw);
        ex.printStackTrace(pw);
        builder.setMessage(sw.toString());
        builder.setNeutralButton("OK", null);
        Log.d("UIERROR", "Showing alert dialog");
        try{
            builder.create().show();
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }
    ////////
    public void screenSaverPressed(View view)
    {
        // A tap on the screen saver hides it and counts as input.
        lastEvent=screenSaverCounter;
        view.setVisibility(View.INVISIBLE);
    }
    ////////
    public void playPressed(View view)
    {
        // Toggles the shared isPlaying flag, swaps the button image to match and pushes the
        // change.
        try
        {
            lastEvent=screenSaverCounter;
            if(!AppMain.isPlaying){
                AppMain.isPlaying=true;
                playButton.setImageResource(R.drawable.pause);

            }else{
                AppMain.isPlaying=false;
                playButton.setImageResource(R.drawable.play);
            }
            AppMain.UpdateParameters();
        }
        catch (Exception ex) { reportError(ex); }

    }
    ////////

    private void pauseAudioOnAlertShow()
    {
        // Stops playback when the expiry dialog appears; unlike playPressed, it never starts
        // audio.
        try
        {
            lastEvent=screenSaverCounter;
            if(AppMain.isPlaying){
                AppMain.isPlaying=false;
                playButton.setImageResource(R.drawable.play);

            }

            AppMain.UpdateParameters();
        }
        catch (Exception ex) { reportError(ex); }

    }
    ////////
   public void nextPitch(View view)
    {
        // Steps to the next semitone, held at 11 (F#), then resets the fine-tune through
        // updatePitchRelatedUI(false).
        lastEvent=screenSaverCounter;
        if(pitchIndex >= 11){
            pitchIndex = 11;
        }else{
            pitchIndex++;
        }
        updatePitchRelatedUI(false);
    }
    ////
    public void previousPitch(View view)
    {
        // Steps to the previous semitone, held at 0 (G).
        lastEvent=screenSaverCounter;
        if(pitchIndex <= 0){
            pitchIndex=0;
        }else{
            pitchIndex--;
        }
        updatePitchRelatedUI(false);

    }
    /**
     * Moves the fine-tune up one cent, held at 200. pitchFreq is computed here first, and
     * setProgress then triggers the slider listener, which computes it again from the same step.
     */
    public void plusPitch(View view){
        lastEvent=screenSaverCounter;
        float progress = pitchSlider.getProgress();
        if(progress <= 199){
            progress++;
        }else{
            progress = 200;
        }
        pitchFreq= calculatePitch(progress);
        pitchSlider.setProgress((int)progress);
        updatePitchRelatedUI(true);
    }

    /**
     * Moves the fine-tune down one cent, held at 0.
     */
    public void minusPitch(View view){
        lastEvent=screenSaverCounter;
        float progress = pitchSlider.getProgress();
        if(progress >= 1){
            progress--;
        }else{
            progress = 0;
        }
        pitchFreq= calculatePitch(progress);
        pitchSlider.setProgress((int)progress);
        updatePitchRelatedUI(true);
    }

    ////
    private void calculationForInstrumentRecord(){
        // Refreshes the taal and raag counts for the current selection, resets an out-of-range
        // index to 0, and clamps bpm into [getMinTempo(), getMaxTempo()]. Example: 250 bpm with a
        // maximum of 200 becomes 200, and both labels show 200.
        try
        {
            taalCount = AppMain.updateTaalCount(this);
            if (AppMain.taalIndex>=taalCount)
                AppMain.taalIndex=0;

            raagCount = AppMain.updateRaagCount(this);
            if (AppMain.raagIndex>=raagCount)
                AppMain.raagIndex=0;

            int maxTempo = AppMain.getMaxTempo();
            if(AppMain.bpmValue > maxTempo){
                AppMain.bpmValue = maxTempo;
                tempoLabel.setText(String.valueOf(maxTempo));
                screenSaverTempoLbl.setText(String.valueOf(maxTempo));
            }

            int minTempo = AppMain.getMinTempo();
            if(AppMain.bpmValue < minTempo){
                AppMain.bpmValue = minTempo;
                tempoLabel.setText(String.valueOf(minTempo));
                screenSaverTempoLbl.setText(String.valueOf(minTempo));
            }

            //update the tempo slider to reflect the tempo changes
            int progress = (int)((AppMain.bpmValue- AppMain.getMinTempo())*210.0f/ AppMain.getTempoValue());
            if(tempoSlider!= null){
                tempoSlider.setProgress(progress);
            }


        }
        catch (Exception ex) { reportError(ex); }
    }
    /**
     * Sets the labels from LehraApp for the current indices, then pushes the engine parameters.
     */
    private void updateInstrumentCatRelatedUI(){
        try
        {
            instrumentLbl.setText(AppMain.getInstrumentName(this));
            taalLbl.setText(AppMain.getTaalName(this));
            raagLbl.setText(AppMain.getRaagName(this));
            AppMain.UpdateParameters();
        }
        catch (Exception ex) { reportError(ex); }
    }
    /**
     * The first tap only stores a time; each later tap measures the gap. A gap strictly between
     * 120 and 2000 ms is kept in seconds, and from the second kept gap onward the mean of up to
     * five gives bpm = 60 / mean, clamped to the tempo range. Taps 500 ms apart give 60/0.5 = 120
     * bpm. A gap outside the bounds empties the list, so averaging starts over.
     */
    public void tapTempoPressed(View view)
    {
        try
        {
            lastEvent=screenSaverCounter;
            if (isTapTempoOn==false)
            {
                lastTapTempoEvent=System.currentTimeMillis();
                isTapTempoOn=true;
                return;
            }
            long currentTapTempoEvent=System.currentTimeMillis();
            long difference=currentTapTempoEvent-lastTapTempoEvent;
            if (difference<maxTapTempoInterval && difference>minTapTempoInterval)
            {
                double diffTime=difference/1000.0;
                tapTempoEvents.add(diffTime);
                if (tapTempoEvents.size()>1)
                {
                    if (tapTempoEvents.size()>5)
                        tapTempoEvents.remove(0);
                    double avgBPM=0;
                    for (Double value: tapTempoEvents)
                        avgBPM+=value;
                    avgBPM/=tapTempoEvents.size();
                    avgBPM=60/avgBPM;
                    AppMain.bpmValue=(int)avgBPM;
                    if (AppMain.bpmValue>AppMain.getMaxTempo())
                        AppMain.bpmValue=AppMain.getMaxTempo();
                    if (AppMain.bpmValue<AppMain.getMinTempo())
                        AppMain.bpmValue=AppMain.getMinTempo();
                    int progress=(int)((AppMain.bpmValue- AppMain.getMinTempo())*210.0f/AppMain.getTempoValue());
                    tempoSlider.setProgress(progress);
                    tempoLabel.setText(String.valueOf(AppMain.bpmValue));
                    screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
                    AppMain.UpdateParameters();
                }
            }
            else
                tapTempoEvents.clear();
            // Updated even after a rejected gap, so the next tap measures from this one.
            lastTapTempoEvent=currentTapTempoEvent;
        }
        catch (Exception ex) { reportError(ex); }
    }
    ////
    public void raagPressed(View view)
    {
        // Lists raag items with item ids equal to their list index and greys out disabled ones.
        // Picking one sets raagIndex to that index and refreshes the selection.
        try
        {
            lastEvent=screenSaverCounter;
            PopupMenu popup = new PopupMenu(this,view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    lastEvent=screenSaverCounter;
                    AppMain.raagIndex=item.getItemId();
                    calculationForInstrumentRecord();
                    updateInstrumentCatRelatedUI();
                    return true;
                }
            });
            LehraItem[] items=AppMain.getRaagItems(this);
            for (int i=0; i<items.length; i++)
                popup.getMenu().add(Menu.NONE, i, i, items[i].Name).setEnabled(items[i].Enabled);
            popup.show();
        }
        catch (Exception ex) { reportError(ex); }
    }
    ////
    public void taalPressed(View view)
    {
        try
        {
            lastEvent=screenSaverCounter;
            PopupMenu popup = new PopupMenu(this,view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    lastEvent=screenSaverCounter;
                    // A new taal resets the raag to its first entry, which is checked again
                    // against the refreshed raag count.
                    AppMain.taalIndex=item.getItemId();
                    AppMain.raagIndex=AppMain.getFirstRaagIndex(UIMain.this);
                    calculationForInstrumentRecord();
                    if (AppMain.raagIndex>=raagCount)
                        AppMain.raagIndex=0;
                    updateInstrumentCatRelatedUI();
                    return true;
                }
            });
            LehraItem[] items=AppMain.getTaalItems(this);
            for (int i=0; i<items.length; i++)
            {
                popup.getMenu().add(Menu.NONE, i, i, items[i].Name).setEnabled(items[i].Enabled);
                Log.d("TAAL ************* ",items[i].Name+" "+items[i].Enabled);
            }
            popup.show();
        }
        catch (Exception ex) { reportError(ex); }
    }
    ////
    public void instrumentPressed(View view)
    {
        try
        {
            lastEvent=screenSaverCounter;
            PopupMenu popup = new PopupMenu(this,view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    lastEvent=screenSaverCounter;
                    // A new instrument resets both taal and raag to their first entries before the
                    // counts are refreshed and checked.
                    AppMain.instrumentIndex=item.getItemId();
                    AppMain.taalIndex=AppMain.getFirstTaalIndex(UIMain.this);
                    AppMain.raagIndex=AppMain.getFirstRaagIndex(UIMain.this);
                    calculationForInstrumentRecord();
                    if (AppMain.taalIndex>=taalCount)
                        AppMain.taalIndex=0;
                    if (AppMain.raagIndex>=raagCount)
                        AppMain.raagIndex=0;
                    updateInstrumentCatRelatedUI();
                    return true;
                }
            });

            // Instruments are listed by position in instrumentRecord, and that position becomes
            // instrumentIndex.
            for (int i = 0; i< AppMain.instrumentRecord.size(); i++)
                popup.getMenu().add(Menu.NONE, i, i, AppMain.instrumentRecord.get(i));
            popup.show();
        }
        catch (Exception ex) { reportError(ex); }
    }
    public void menuPressed(View view)
    {
        try
        {
            lastEvent=screenSaverCounter;
            // Menu ids are the array positions: 0 opens UpgradeActivity, 1 opens ArtistActivity,
            // and any other id opens AboutActivity.
            String[] menulist={"Purchase","Artist","About"};
            PopupMenu popup = new PopupMenu(this,view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item)
                {
                    if (item.getItemId() == 0) {
                        Intent intent = new Intent(UIMain.this, UpgradeActivity.class);
                        UIMain.this.startActivity(intent);
                    }else if(item.getItemId() == 1){
                        Intent intent = new Intent(UIMain.this, ArtistActivity.class);
                        UIMain.this.startActivity(intent);
                    }else{
                        Intent intent = new Intent(UIMain.this, AboutActivity.class);
                        UIMain.this.startActivity(intent);
                    }
                    return true;
                }
            });

            for (int i = 0; i< menulist.length; i++)
                popup.getMenu().add(Menu.NONE, i, i, menulist[i]);
            popup.show();
        }
        catch (Exception ex) { reportError(ex); }
    }
    //////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_uimain, menu);
        return true;
    }
    //////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings entry is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //////////
    private float calculateVolumeImageScale(){
        // Always returns a fixed scale of 1.
        return 1;
    }
    //////////
    @Override
    protected void onPause(){
        // The trial countdown stops while paused; a later trial check can start a new one through
        // registerTimer.
        super.onPause();
        if (timer!=null)
            timer.cancel();

    }
    @Override
    protected void onResume(){
        super.onResume();
        // skip the check right after onCreate, which already ran it
        if (!onCreateCalled) {
            // On resumes after the first, the trial check is repeated: online with a fresh store
            // query, offline by calling registerTimer directly. Unlike onCreate, the offline path
            // does not look at 'Expired'.
            SharedPreferences settings_check = getPreferences(MODE_PRIVATE);
            String is_upgraded = settings_check.getString("Upgraded", null);
            if(is_upgraded == null){
                if(GlobalClass.isConnectedToInternet(this)){
                    //inventory Loader
                    inventoryDetails();

                }else{
                    String n_upgraded = settings_check.getString("Upgraded", null);
                    if(n_upgraded == null){	//user not upgraded to pro version
                        registerTimer();		//register the timer if not yet set
                    }
                }
            }
        }
        // Cleared so that every later resume runs the check.
        onCreateCalled = false;
    }

}
