/*
 * Prepares the lehra audio on a background thread and reports progress on a scale of 0 to 100.
 * LoadThread creates a new engine and calls loadResourceFiles. While that load fails, it retries
 * up to two times. Each retry copies the tanpura asset into the app's files directory, decodes
 * every .aac asset there that has no .wav yet, and loads again. loadResourceFiles reads a bundled
 * plist, checks each raag's file, registers files with the engine, and rebuilds the app's
 * instrument, taal and raag lists using the same indices. Callers poll the accessor methods for
 * state, progress and a time estimate.
 */
package au.com.belmedor.kathakstudio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

public class LehraResourceLoader
{
	
	private Activity activity = null;
	
	/**
	 * Set to true only by loadResourceFiles after a complete load, and never reset here; the retry
	 * loop in LoadThread polls it.
	 */
	public boolean areResourcesLoaded = false;
	/**
	 * Shared progress total on a 0 to 100 scale. Conversion adds up to 50, and each raag file that
	 * is found adds its share of whatever remains.
	 */
	public float progressValue = 0.0f; 
	
	/**
	 * Created with the loader, so the null checks in the accessors only matter if this field is
	 * cleared later.
	 */
	LoadThread loadTask = new LoadThread();
	
	private int numOfFilesDebug = 0;
	private int fileCounterDebug = 0;
	
	/**
	 * Rebuilt on each load to list the full paths of raag files that were not found.
	 */
	public ArrayList<String> missingFiles = new ArrayList<String>();
	
	/**
	 * Runs a check-only load on its own thread. It rebuilds the app records and missingFiles but
	 * registers nothing with the engine.
	 */
	public class LoadResources implements Runnable
	{
		@Override
		public void run() 
		{
			loadResourceFiles(false);
		}
	}
	
	/**
	 * Holds the status fields that the accessors read; progress and timeEstimate are copied from
	 * progressValue through update.
	 */
	public class LoadThread implements Runnable 
	{
		public boolean isRunning = false;
		public boolean isCompleted = false;
		public double progress = 0.0f;
		public double timeEstimate = 0.0f;
		public boolean isErrorShown = false;
		
		public void update(double progress, double timeEstimate)
		{
			this.progress = progress;
			this.timeEstimate = timeEstimate;
		}

		@Override
		public void run() 
		{				
			// isRunning stays true until the engine has been started, so isRunning and isCompleted
			// never report true at the same time.
			isRunning = true;
			File directory = activity.getApplicationContext().getFileStreamPath("");
			LehraApp lehraApp = (LehraApp)activity.getApplication();
			
			isCompleted = false;
			// A fresh engine is created before any load, so every AddLehraFile and AddTanpuraFile
			// call below goes to this instance.
			lehraApp.Engine  = new LehraAudioEngineWrapper();
			
			{ // try again up to twice if the resources could not be loaded
				progressValue = 0.0f;
				loadResourceFiles(true);			
        	
				int i = 0;
				// Because i++ < 2 compares before incrementing, the body runs for i equal to 0 and
				// 1. That allows at most two repair passes after the first attempt.
				while((!areResourcesLoaded) && (i++ < 2))
				{
					progressValue = 0.0f;
					
					// extract default resources
					AssetManager assetManager = activity.getResources().getAssets();
					// The copy overwrites any existing tanpura file, so a loadResourceFiles call
					// that failed on a missing tanpura can succeed on the next pass.
					copyAsset(assetManager, "tanpura_06_01.wav", directory.getPath() + "/tanpura_06_01.wav");
					
					// convert the aac assets to wav format
					convertFilesToWav(assetManager);
					
					loadResourceFiles(true);
				}
			}
			// The engine is initialised and started even when every retry has failed; isCompleted
			// then reports true while areResourcesLoaded stays false.
			lehraApp.Engine.Initialize();
			lehraApp.startEngine();
        	isCompleted = true;	
        	
			isRunning = false;
		}
	}
	
	public LehraResourceLoader(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Each call starts a new thread running the same LoadThread instance, so concurrent calls
	 * would share its status fields.
	 */
	public void start()
	{
		new Thread(loadTask).start();
	}	
	
	public void reloadResources()
	{
		new Thread(new LoadResources()).start();
	}
	
	/**
	 * Walks every asset name, decodes .aac files that have no .wav in the files directory, and
	 * returns false only when the asset listing or opening throws. The loop accounts for 50
	 * progress points in total.
	 */
	private boolean convertFilesToWav(AssetManager assetManager)
	{
		File directoryFile = activity.getApplicationContext().getFileStreamPath("");
		float convertedFiles = 0.0f;
		float convertSeconds = 0.0f;
		
		try
		{
			String list[] = assetManager.list("");
			// Each listed entry counts, whether or not it is converted. For example, 10 assets
			// give 5 points each, so the loop ends 50 points higher than it started.
			float singleFilePercentage = 50.0f/list.length;
			
			for(int c = 0; c < list.length; c++)
	        {
	            if(list[c].lastIndexOf('.') > 0)
	            {
	            	// The extension is swapped, so an asset named x.aac maps to x.wav in the files
	            	// directory. Names without a dot, or starting with one, are skipped.
	            	String newFileName = directoryFile.getPath() + "/" + list[c].substring(0, list[c].lastIndexOf('.')) + ".wav";
	            	// An existing .wav is never rebuilt. This is why convertAacToWav deletes
	            	// partial output when it fails.
	            	if(list[c].endsWith(".aac")&&(!(new File(newFileName).exists())))
	            	{
		        		AssetFileDescriptor afd = assetManager.openFd(list[c]);
				        long start = System.currentTimeMillis();	            	
		            	convertAacToWav(afd, newFileName);
		            	afd.close();
		            	convertSeconds += (System.currentTimeMillis() - start)/1000.0f;
		            	convertedFiles++;
	            	}
	            }
	            progressValue += singleFilePercentage;
	            // The estimate is the average seconds per converted file times the entries still
	            // left, or 10 seconds per entry before any conversion. For example, 2 files taking
	            // 3 s in total at c = 4 of 10 gives 1.5 × 5 = 7.5 s.
	            loadTask.update(progressValue, (convertedFiles > 0.0f ? convertSeconds/convertedFiles : 10.0f)*(list.length - c - 1));
	        }
		}
		catch (IOException e)
		{
			return false;
		}	
		return true;
	}
	
	private void convertAacToWav(AssetFileDescriptor aacFileAssetDescriptor, String newFileName)
	{	
		// decoded PCM data is written straight to the output file, which is closed on every path
		try (FileOutputStream outputStream = new FileOutputStream(newFileName))
		{
			
			// Only track 0 of the asset is read and decoded.
			MediaExtractor extractor = new MediaExtractor();
			
			extractor.setDataSource(aacFileAssetDescriptor.getFileDescriptor(), aacFileAssetDescriptor.getStartOffset(), 
					aacFileAssetDescriptor.getLength());
			
			MediaFormat format = extractor.getTrackFormat(0);
			
			String mimeType = format.getString(MediaFormat.KEY_MIME);
			MediaCodec codec = MediaCodec.createDecoderByType(mimeType);
			codec.configure(format, null, null, 0);
			codec.start();
			
			// These buffer arrays are indexed by the values returned from the dequeue calls below.
			// The output array must be fetched again when the decoder reports that it changed.
			ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
	        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
	
	        int samplingRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
	
	        boolean isEOS = false;
	        boolean inputEOS = false;
	
	        extractor.selectTrack(0);
	        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	
	        int counter = 0;
	        
	        // Each pass feeds at most one input buffer and drains at most one output buffer, each
	        // with a 10 ms wait. The loop ends only when an output buffer carries the
	        // end-of-stream flag.
	        while (!isEOS)
	        {
	        	counter++;
	            if (!inputEOS)
	            {
	                int inputBufIndex = codec.dequeueInputBuffer(10000);
	                if (inputBufIndex >= 0)
	                {
	                    int sampleSize = extractor.readSampleData(codecInputBuffers[inputBufIndex], 0);
	                    long presentationTimeUs = 0;
	                    // A negative sample size means the extractor has run out. An empty buffer
	                    // flagged as end of stream is queued so the decoder can flush its last
	                    // output.
	                    if (sampleSize < 0)
	                    {
	                        inputEOS = true;
	                        sampleSize = 0;
	                    } 
	                    else
	                    {
	                        presentationTimeUs = extractor.getSampleTime();
	                    }
	                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, inputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
	                    if (!inputEOS)
	                    {
	                        extractor.advance();
	                    }
	                }
	                else
	                {
	                	Log.e("AacConverter", "inputBufIndex " +inputBufIndex);
	                } 
	            }  // !inputEOS
	
	            // A negative result is a status code rather than a buffer index. The branches
	            // below handle the two informational codes and log anything else, such as a
	            // timeout.
	            int res = codec.dequeueOutputBuffer(info, 10000);
	            if (res >= 0)
	            {
	                int outputBufIndex = res;
	                Log.i("AacConverter", "decoding: deqOutputBuffer >=0, counter=" +counter);
	                ByteBuffer outBuf = codecOutputBuffers[outputBufIndex];

	                // Exactly info.size bytes are copied and written as they are; the code adds no
	                // header here. The buffer is then cleared and released so the decoder can
	                // reuse it.
	                byte[] tempData = new byte[info.size];
	                outBuf.get(tempData);
	                outBuf.clear();
	                if(tempData.length > 0)
	                {
	                	outputStream.write(tempData);                                	                                	
	                }
	                codec.releaseOutputBuffer(outputBufIndex, false);
	                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
	                {
	                	Log.i("AacConverter", "saw output EOS.");
	                	isEOS = true;
	                }
	            } 
	            else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
	            {
	                // The old array may refer to buffers the decoder no longer uses, so later
	                // indices are resolved against the new one.
	                codecOutputBuffers = codec.getOutputBuffers();
	                Log.i("AacConverter", "output buffers have changed.");
	                
	            } 
	            else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
	            {
	            	MediaFormat newFormat = codec.getOutputFormat();
	            	Log.i("AacConverter", "output format has changed to " + newFormat);
	            } 
	            else 
	            {
	            	Log.i("AacConverter", "dequeueOutputBuffer returned " + res);
	            }
	        }
	        
	        // The explicit close sits ahead of releasing the codec and extractor. An exception in
	        // the loop skips those releases and goes straight to the catch.
	        outputStream.flush();
	        outputStream.close();

	        codec.stop();
	        codec.release();
	        extractor.release();
		}
		catch(Exception ex)
		{
			// a file cut short by a failed decode or write is removed, so the next pass converts it again
			new File(newFileName).delete();
		}
	}
		
	/**
	 * Returns true and sets areResourcesLoaded only when the tanpura file and every raag file
	 * exist and the plist parses without error. When loadIntoEngine is true, every raag is also
	 * registered with the engine, including those whose file is missing.
	 */
	public boolean loadResourceFiles(boolean loadIntoEngine)
	{
		missingFiles.clear();
		//this will store files in app specific directory
		File directory = activity.getApplicationContext().getFileStreamPath("");
		String wavFileName;
	
		LehraApp lehraApp = (LehraApp)activity.getApplication();
		
		String wavCommonPath = directory.getPath() + "/";
		Log.d("Files", "Tanpura: " + wavCommonPath + "tanpura_06_01.wav");
		
		//check if the file exists yet
		boolean fileExists = (new File(wavCommonPath + "tanpura_06_01.wav")).exists();
		// A missing tanpura file ends the load at once, so the app records and missingFiles are
		// left as they were before this call.
		if(!fileExists)
			return false;
		else
		{
			// add the tanpura file to the engine if requested
			if(loadIntoEngine)
				lehraApp.Engine.AddTanpuraFile(wavCommonPath + "tanpura_06_01.wav");
		}		
		
		boolean loaded = true;	
		try 
		{
			StringBuffer plistBuffer = new StringBuffer(1024);
			InputStream inputStream = activity.getResources().getAssets().open(lehraApp.proUnlocked ? "data_pro.plist" : (lehraApp.studioUnlocked ? "data.plist" : "data_pro.plist"));
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = inputReader.readLine()) != null)
		    {
				plistBuffer.append(line);
			}
		    inputReader.close();

			// The plist root maps instrument names to maps holding TuningCoeff and Taals. Each
			// taal maps to Raags, Beats, tempo limits and an optional Cycles and Hidden.
			HashMap<String, HashMap> rootElement = (HashMap)Plist.objectFromXml(plistBuffer.toString());

			// This first pass only counts raags across all instruments and taals, giving the
			// divisor for each raag's share of progress.
			int raagTotal = 0;
			for(Map.Entry<String, HashMap>  instrumentEntry : rootElement.entrySet())
			{				
				HashMap<String, HashMap> instrument = instrumentEntry.getValue();
				HashMap<String, HashMap> taals = instrument.get("Taals");

				for(Map.Entry<String, HashMap>  taalEntry : taals.entrySet())
				{
					HashMap<String, HashMap> taal = taalEntry.getValue();
			    	HashMap<String, HashMap> raags = taal.get("Raags");

					for(Map.Entry<String, HashMap>  raagEntry : raags.entrySet())
					{
						raagTotal++;
					}
				}
			}
			
			numOfFilesDebug = raagTotal;
			fileCounterDebug = 0;
				
			// Each raag whose wav file exists adds an equal share of whatever progress is left, so
			// a full load ends at 100. For example, after conversion has reached 50 with 25 raags,
			// each found file adds 2. If the plist has no raags, raagTotal is 0 and the share is
			// infinite.
			float partialProgress = (100.0f - progressValue)/raagTotal;

			// These lists are cleared and rebuilt on every load, so their indices follow the order
			// the HashMaps are iterated in. The same instrumentCount, taalCount and raagCount
			// indices are passed to the engine below.
			lehraApp.instrumentRecord.clear();
			lehraApp.taalRecord.clear();
			lehraApp.raagFirstRecord.clear();
			lehraApp.taalFirstRecord.clear();
			lehraApp.raagRecord.clear();

			int instrumentCount = 0;
			for(Map.Entry<String, HashMap>  instrumentHMEntry : rootElement.entrySet())
			{				
				String instrument = instrumentHMEntry.getKey();
				HashMap<String, Object> instrumentItems = instrumentHMEntry.getValue();
				// TuningCoeff is stored as a string in the plist. A missing or non-numeric value
				// throws here and fails the whole load.
				float tuningCoeff = Float.parseFloat((String)instrumentItems.get("TuningCoeff"));
				HashMap<String, HashMap> taals = (HashMap)instrumentItems.get("Taals");
				lehraApp.instrumentRecord.add(instrument);

				int taalCount = 0;
				ArrayList<ArrayList<LehraItem> > raagRecordItem = new ArrayList<ArrayList<LehraItem> >();
				ArrayList<LehraItem> taalsRecordItem = new ArrayList<LehraItem>();
				ArrayList<Integer> raagFirstRecordItem = new ArrayList<Integer>();
				int firstTaalToShow = -1;
				for(Map.Entry<String, HashMap>  taalEntry : taals.entrySet())
				{
					String taalName = taalEntry.getKey();
					HashMap<String, Object> taal = taalEntry.getValue();
					// A missing Hidden key means the item is shown. firstTaalToShow stays at -1
					// when every taal is hidden.
					Boolean taalShow = (Boolean)taal.get("Hidden");
					taalShow = taalShow == null ? true : !taalShow.booleanValue(); 
					firstTaalToShow = (taalShow.booleanValue() && firstTaalToShow < 0 ? taalCount : firstTaalToShow); 
					taalsRecordItem.add(new LehraItem(taalName, taalShow));
					
					Integer beats = (Integer)taal.get("Beats");
					Integer taalTempoMin = (Integer)taal.get("MinTempo");
					Integer taalTempoMax = (Integer)taal.get("MaxTempo");
					Integer taalCycles = (Integer)taal.get("Cycles");
					taalCycles = taalCycles == null ? new Integer(1) : taalCycles;
			    	ArrayList<String> taalTempos = (ArrayList)taal.get("Tempos");
			    	HashMap<String, HashMap> raags = (HashMap)taal.get("Raags");
	
			    	ArrayList<LehraItem> raagRecordSubItem = new ArrayList<LehraItem>();
			    	int firstRaagToShow = -1;
			    	int raagCount = 0;
					for(Map.Entry<String, HashMap>  raagEntry : raags.entrySet())
					{
						String raagName = raagEntry.getKey();
						HashMap<String, Object> raag = raagEntry.getValue();
						
						Boolean raagShow = (Boolean)raag.get("Hidden");
						raagShow = raagShow != null ? !raagShow.booleanValue() : true;
						firstRaagToShow = (raagShow.booleanValue() && firstRaagToShow < 0 ? raagCount : firstRaagToShow);
						raagRecordSubItem.add(new LehraItem(raagName, raagShow));
				
						String fileName = (String)raag.get("FileName");
						Integer tempoMin = (Integer)raag.get("MinTempo");
						Integer tempoMax = (Integer)raag.get("MaxTempo");
				    	ArrayList<String> tempos = (ArrayList)raag.get("Tempos");
	
						Log.d("PLIST", "Taal: " +instrument + "_" + taalName + "_" + raagName);
								
						// A raag without its own MinTempo, MaxTempo or Tempos falls back to the
						// values on its taal. Both limits are stored at the flat index that
						// getIndex builds from the three counters.
						tempoMin = tempoMin == null ? taalTempoMin : tempoMin;
						tempoMax = tempoMax == null ? taalTempoMax : tempoMax;
						lehraApp.tempoMax[lehraApp.getIndex(instrumentCount, taalCount, raagCount)] = tempoMax;
						lehraApp.tempoMin[lehraApp.getIndex(instrumentCount, taalCount, raagCount)] = tempoMin;

						tempos = tempos == null ? taalTempos : tempos;
						
						Object tempoItems [] = tempos.toArray();
						int tempoArr [] = new int[tempoItems.length];
						for(int i = 0; i < tempoItems.length; i++)
						{
							tempoArr[i] = Integer.parseInt((String)tempoItems[i]);
							Log.d("PLIST", "Taal: " +instrument + "_" + taalName + "_" + raagName + "_" + tempoArr[i]);
						}
						// The last seven characters of FileName are replaced with .wav. A name
						// shorter than seven characters throws, and the catch turns that into a
						// failed load.
						wavFileName = wavCommonPath + fileName.substring(0, fileName.length()-7) + ".wav";
						
						//check if the file exists yet
						fileExists = (new File(wavFileName)).exists();
						// A missing file adds no progress, so a partial load ends below 100.
						if(!fileExists)
						{
							loaded = false;
							missingFiles.add(wavFileName);
						}
						else
						{
							progressValue += partialProgress;
							loadTask.update(progressValue, 0);
						}

						if(loadIntoEngine) 
						{
							lehraApp.Engine.AddLehraFile(wavFileName, instrumentCount, taalCount, raagCount, tempoArr, tempoArr.length, beats, taalCycles);
							lehraApp.Engine.SetLehraParams(instrumentCount, taalCount, raagCount, tuningCoeff, taalCycles, beats, tempoArr.length, tempoArr);
						}
						
						fileCounterDebug++;
						raagCount++;
					}
					raagRecordItem.add(raagRecordSubItem);
					raagFirstRecordItem.add(firstRaagToShow);
					taalCount++;
				}
				lehraApp.taalRecord.add(taalsRecordItem);
				lehraApp.raagRecord.add(raagRecordItem);
				lehraApp.taalFirstRecord.add(firstTaalToShow);
				lehraApp.raagFirstRecord.add(raagFirstRecordItem);
				instrumentCount++;
			}
		}
		catch (Exception e) 
		{
			// Any cast, missing key or parse error lands here. Records already rebuilt earlier in
			// this call are kept.
			loaded = false; 
			e.printStackTrace();
		}
		
		if(!loaded)
		{
			return false;
		}		
		// A failed load leaves this flag unchanged rather than setting it to false.
		areResourcesLoaded = true;
		return true;
	}
	
	/**
	 * This accessor and the four below it return a default value when loadTask is null and
	 * otherwise read the field of the same name.
	 */
	public boolean isRunning()
	{
		if(loadTask == null)
			return false;
		return loadTask.isRunning;
	}

	public boolean isCompleted()
	{
		if(loadTask == null)
			return false;
		return loadTask.isCompleted;
	}
	
	public boolean isErrorShown()
	{
		if(loadTask == null)
			return false;
		return loadTask.isErrorShown;
	}
	
	public double progress()
	{
		if(loadTask == null)
			return 0.0;
		return loadTask.progress;
	}

	public double timeEstimate()
	{
		if(loadTask == null)
			return 0.0;
		return loadTask.timeEstimate;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; closing both streams is left to the
	 * caller.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1)
	    {
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Returns false and prints the stack trace on any exception, instead of throwing.
	 */
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath)
	{
	    try
	    {
	        InputStream in = assetManager.open(fromAssetPath);
	        // The file is created first, and the FileOutputStream then truncates any existing
	        // content before the copy.
	        new File(toPath).createNewFile();
	        OutputStream out = new FileOutputStream(toPath);
	        copyFile(in, out);
	        in.close();
	        out.flush();
	        out.close();
	        return true;
	    } catch(Exception e) 
	    {
	        e.printStackTrace();
	        return false;
	    }
	}
}
