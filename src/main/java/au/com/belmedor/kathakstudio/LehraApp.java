/*
 * Holds the app-wide playback state (selected instrument, taal and raag, tempo, pitch, volumes,
 * unlock flags) and the nested lists of selectable items, and runs a background thread that
 * renders audio through the engine wrapper into an AudioTrack. The selectors read the nested
 * records using instrumentIndex, taalIndex and raagIndex, and return an empty value and show an
 * error dialog when an index is out of range. UpdateParameters copies the current fields into the
 * static parameters array that the audio thread hands to Engine.ProcessAudio on every block, so
 * field changes reach the audio only after it is called. onCreate must run before startEngine
 * because it allocates that array, and Engine must be assigned before the thread starts.
 */
package au.com.belmedor.kathakstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;

import java.util.ArrayList;

public class LehraApp extends Application {

	public LehraAudioEngineWrapper Engine;
	public boolean isAudioEngineInitialized = false;
	/**
	 * Volatile so the audio thread's loop sees the false written by onTerminate on another thread
	 * and stops.
	 */
	public volatile boolean isRunning = true;
	public boolean isPlaying = false;
	public float pitchCoeff = 1;
	public int bpmValue = 90;
	public int raagIndex = 0;
	public int taalIndex = 0;
	public int instrumentIndex = 0;
	public float lehraVolume = 0.5f;
	public float tanpuraVolume = 0.5f;
	public boolean studioUnlocked = false;
	public boolean proUnlocked = false;

	public ArrayList<String> instrumentRecord = new ArrayList<String>();
	/**
	 * Indexed by instrument, then taal; raagRecord adds a raag level, and the two First records
	 * mirror those shapes with one index per list.
	 */
	public ArrayList<ArrayList<LehraItem>> taalRecord = new ArrayList<ArrayList<LehraItem>>();
	public ArrayList<ArrayList<ArrayList<LehraItem>>> raagRecord = new ArrayList<ArrayList<ArrayList<LehraItem>>>();
	public ArrayList<Integer> taalFirstRecord = new ArrayList<Integer>();
	public ArrayList<ArrayList<Integer>> raagFirstRecord = new ArrayList<ArrayList<Integer>>();
	/**
	 * Indexed through getIndex, so lookups stay in bounds only for instrument below 4, taal below
	 * 10 and raag below 9.
	 */
	public int[] tempoMax = new int[10 * 9 * 4];
	public int[] tempoMin = new int[10 * 9 * 4];

	/**
	 * Set by startEngine and cleared by the audio thread on exit, so only one render thread runs
	 * at a time.
	 */
	boolean isEngineStarted = false;

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onCreate() {
		super.onCreate();

		//initialize params array
		parameters = new float[8];

		// The unlock flags persist in private preferences; a missing key reads as locked.
		SharedPreferences sharedPref = getSharedPreferences("settings.xml", MODE_PRIVATE);
		studioUnlocked = sharedPref.getBoolean("StudioUnlocked", false);
		proUnlocked = sharedPref.getBoolean("ProUnlocked", false);
		Log.d("****************** ", "sharedPref.getBoolean " + sharedPref.getBoolean("ProUnlocked", false));
	}

	public void onTerminate() {
		super.onTerminate();
		isRunning = false;
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	public int getCurrentIndex() {
		return getIndex(instrumentIndex, taalIndex, raagIndex);
	}

	public int getMaxTempo() {
		return tempoMax[getCurrentIndex()];
	}

	public int getMinTempo() {
		return tempoMin[getCurrentIndex()];
	}

	/**
	 * Width of the allowed tempo range, for example max 180 and min 60 give 120.
	 */
	public int getTempoValue() {
		return getMaxTempo() - getMinTempo();
	}

	/**
	 * Flattens the three indices with 90 slots per instrument and 9 per taal: instrument 1, taal
	 * 2, raag 3 gives 90 + 18 + 3 = 111.
	 */
	public int getIndex(int instrument, int taal, int raag) {
		return instrument * 10 * 9 + taal * 9 + raag;
	}

	public int updateTaalCount(Activity activity) {
		if (taalRecord.size() > instrumentIndex) {
			return taalRecord.get(instrumentIndex).size();
		} else {
			showDebugError(activity, "updateTaalCount");
			return 0;
		}
	}

	/**
	 * Checks each nesting level in turn so a short outer list reports a different tag than a short
	 * inner list.
	 */
	public int updateRaagCount(Activity activity) {
		if (raagRecord.size() <= instrumentIndex) {
			showDebugError(activity, "updateRaagCount1");
			return 0;
		}

		if (raagRecord.get(instrumentIndex).size() > taalIndex) {
			return raagRecord.get(instrumentIndex).get(taalIndex).size();
		} else {
			showDebugError(activity, "updateRaagCount2");
			return 0;
		}
	}

	public String getInstrumentName(Activity activity) {
		if (instrumentRecord.size() > instrumentIndex)
			return instrumentRecord.get(instrumentIndex);
		else {
			showDebugError(activity, "getInstrumentName");
			return "";
		}
	}

	public String getTaalName(Activity activity) {
		if (taalRecord.size() <= instrumentIndex) {
			showDebugError(activity, "getInstrumentName1");
			return "";
		}

		if (taalRecord.get(instrumentIndex).size() > taalIndex)
			return taalRecord.get(instrumentIndex).get(taalIndex).Name;
		else {
			showDebugError(activity, "getInstrumentName2");
			return "";
		}
	}

	public String getRaagName(Activity activity) {
		if (raagRecord.size() <= instrumentIndex) {
			showDebugError(activity, "getRaagName1");
			return "";
		}

		if (raagRecord.get(instrumentIndex).size() <= taalIndex) {
			showDebugError(activity, "getRaagName2");
			return "";
		}

		if (raagRecord.get(instrumentIndex).get(taalIndex).size() > raagIndex)
			return raagRecord.get(instrumentIndex).get(taalIndex).get(raagIndex).Name;
		else {
			showDebugError(activity, "getRaagName3");
			return "";
		}
	}

	public LehraItem[] getRaagItems(Activity activity) {
		if (raagRecord.size() <= instrumentIndex) {
			showDebugError(activity, "getRaagItems1");
			return new LehraItem[0];
		}

		if (raagRecord.get(instrumentIndex).size() <= taalIndex) {
			showDebugError(activity, "getRaagItems2");
			return new LehraItem[0];
		}
		// Copies the current instrument and taal's raag list into a new array.
		return raagRecord.get(instrumentIndex).get(taalIndex).toArray(new LehraItem[]{});
	}

	public LehraItem[] getTaalItems(Activity activity) {
		if (taalRecord.size() <= instrumentIndex) {
			showDebugError(activity, "getTaalItems");
			return new LehraItem[0];
		}
		return taalRecord.get(instrumentIndex).toArray(new LehraItem[]{});
	}

	/**
	 * Returns 0 on a bad index, which is also a valid index, so callers cannot tell the cases
	 * apart except by the dialog.
	 */
	public int getFirstRaagIndex(Activity activity) {

		if (raagFirstRecord.size() <= instrumentIndex) {
			showDebugError(activity, "getFirstRaagIndex1");
			return 0;
		}

		if (raagFirstRecord.get(instrumentIndex).size() <= taalIndex) {
			showDebugError(activity, "getFirstRaagIndex2");
			return 0;
		}

		return raagFirstRecord.get(instrumentIndex).get(taalIndex);
	}

	public int getFirstTaalIndex(Activity activity) {
		if (taalFirstRecord.size() <= instrumentIndex) {
			showDebugError(activity, "getFirstRaagIndex1");
			return 0;
		}
		return taalFirstRecord.get(instrumentIndex);
	}

	/**
	 * Builds one line dumping the current indices and the size of every nested record, prefixed by
	 * the caller's tag, e.g. "getRaagName1-Current:0,2,1;Instruments:3;Taals:4,5,;Raags:[..]...",
	 * so mismatched shapes can be read off; needs an Activity to host the dialog.
	 */
	public void showDebugError(Activity activity, String where) {
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle("Error");
		StringBuilder d = new StringBuilder();
		d.append("-Current:");
		d.append(instrumentIndex);
		d.append(",");
		d.append(taalIndex);
		d.append(",");
		d.append(raagIndex);
		d.append(";");

		d.append("Instruments:" + instrumentRecord.size());
		d.append(";");

		d.append("Taals:");
		for (ArrayList<LehraItem> taalList : taalRecord) {
			d.append(taalList.size());
			d.append(",");
		}
		d.append(";");

		d.append("Raags:");
		for (ArrayList<ArrayList<LehraItem>> instRaagList : raagRecord) {
			d.append("[");
			for (ArrayList<LehraItem> raagList : instRaagList) {
				d.append(raagList.size());
				d.append(",");
			}
			d.append("]");
		}

		d.append(";");
		d.append("FirstTaals:");
		for (int firstTaal : taalFirstRecord) {
			d.append(firstTaal);
			d.append(",");
		}
		d.append(";");

		d.append("FirstRaags:");
		for (ArrayList<Integer> instFirstRaagList : raagFirstRecord) {
			d.append("[");
			for (int firstRaag : instFirstRaagList) {
				d.append(firstRaag);
				d.append(",");
			}
			d.append("]");
		}

		alertDialog.setMessage(where + d.toString());
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();

	}

	/**
	 * Shared with the audio thread; slot 0 is the play flag (1 or 0), then pitch, bpm, raag, taal,
	 * instrument, tanpura volume, lehra volume.
	 */
	static float[] parameters;

	static long read_io;
	static long write_io;
	static int read_buf_index;
	static int write_buf_index;
	static int buffersAvailable;

	public void UpdateParameters() {
		if (isPlaying)
			parameters[0] = 1;
		else
			parameters[0] = 0;

		parameters[1] = pitchCoeff;
		parameters[2] = bpmValue;
		parameters[3] = raagIndex;
		parameters[4] = taalIndex;
		parameters[5] = instrumentIndex;
		parameters[6] = tanpuraVolume;
		parameters[7] = lehraVolume;
		Log.d("UPDATE", "pitchCoeff:" + pitchCoeff);
	}

	public void startEngine() {

		if (isEngineStarted)
			return;

		isRunning = true;
		isPlaying = false;
		final int buffsize;
		int minBufferSizeInBytes = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.d("AUDIO", "BUFFSIZE:" + minBufferSizeInBytes);
		// Buffer is at least 8192 and otherwise rounded up to a multiple of 2048, e.g. 9000 leaves
		// remainder 808 and becomes 8192 + 2048 = 10240.
		if (minBufferSizeInBytes <= 8192)
			buffsize = 8192;
		else {
			int remainder = minBufferSizeInBytes % 2048;
			if (remainder == 0) {
				buffsize = minBufferSizeInBytes;
			} else {
				buffsize = (minBufferSizeInBytes - remainder) + 2048;
			}
		}
		// Number of 2048-sample blocks per buffer, 4 for 8192.
		final int buffx = buffsize / 2048;
		// Seeds the shared array before the thread first reads it.
		UpdateParameters();

		Thread myThread = new Thread() {
			public void run() {
				setPriority(Thread.MAX_PRIORITY);

				short[] output = new short[buffsize];
				AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize,
				                                       AudioTrack.MODE_STREAM);
				audioTrack.play();
				// fill the buffer in 2048-sample blocks, then push it to the track
				while (isRunning) {
					// Each call renders 2048 samples into output starting at offset i * 2048.
					for (int i = 0; i < buffx; i++)
						Engine.ProcessAudio(output, 2048, i * 2048, parameters);
					// In stream mode this write blocks until the track accepts the data, which
					// paces the loop to playback speed.
					audioTrack.write(output, 0, buffsize);
				}
				// Reached once isRunning turns false; the track is released and the flag cleared
				// so startEngine can start a new thread.
				audioTrack.stop();
				audioTrack.release();
				isEngineStarted = false;
			}
		};
		myThread.start();
		// Set on the calling thread right after start, so a second call returns early.
		isEngineStarted = true;
	}

}
