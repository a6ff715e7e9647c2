/*
 * Wraps a native audio engine from the "LehraAudioEngineAndroid" library behind a Java object that
 * holds the handle returned by createLehraAudioEngine. Each public method passes its arguments,
 * together with the stored handle, to a matching native method and returns any result unchanged.
 * The handle is the only state the methods share. Both destroy and finalize reset it to zero.
 */
package au.com.evrevio.audioengine.audioenginewrapper;

public class LehraAudioEngineWrapper {
    /**
     * Handle from createLehraAudioEngine, passed first to every native call except
     * destroyNativeClasses; zero means teardown has already run.
     */
    private long audioEnginePtr;
    private boolean isInitialized;

    static {
        // Loads the native library once, when the class is initialised, so the native methods are
        // bound before any instance exists.
        System.loadLibrary("LehraAudioEngineAndroid");
    }

    public LehraAudioEngineWrapper() {
        audioEnginePtr = createLehraAudioEngine();
    }

    /**
     * The native teardown is called without the handle. Zeroing the field afterwards makes
     * finalize skip a second teardown.
     */
    public void destroy() {
        destroyNativeClasses();
        audioEnginePtr = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs the same teardown when the object is garbage collected, unless destroy() already has.
        if (audioEnginePtr != 0)
            destroyNativeClasses();
        audioEnginePtr = 0;
    }

    public void Initialize() {
        initializeNative(audioEnginePtr);
    }

    public void AddLehraFile(String lehraFileFullPath, int instrument, int taal, int raag, int[] tempos,
                             int tempoCount, int beats, int cycles) {
        AddLehraFileNative(audioEnginePtr, lehraFileFullPath, instrument, taal, raag, tempos,
                tempoCount, beats, cycles);
    }

    public void SetLehraParams(int instrument, int taal, int raag, float tuningCoeff, int cycles, int beats, int tempoCount, int[] tempos) {
        SetLehraParamsNative(audioEnginePtr, instrument, taal, raag, tuningCoeff, cycles, beats, tempoCount, tempos);
    }

    public void AddTanpuraFile(String tanpuraFileFullPath) {
        AddTanpuraFileNative(audioEnginePtr, tanpuraFileFullPath);
    }

    /**
     * The buffer, sampleCount, offset and params values are passed through unchecked, so any
     * bounds on them are enforced only by the native side.
     */
    public void ProcessAudio(short[] buffer, int sampleCount, int offset, float[] params) {
        ProcessAudioNative(audioEnginePtr, buffer, sampleCount, offset, params);
    }

    public void UpdateParameters(float[] params) {
        UpdateParamsNative(audioEnginePtr, params);
    }

    public void StartAudio() {
        StartAudioEngine(audioEnginePtr);
    }

    public float GetAudioLevel() {
        return GetAudioLevelNative(audioEnginePtr);
    }

    public int GetErrorFlag() {
        return GetErrorFlagNative(audioEnginePtr);
    }

    public float GetBeatCounter() {
        return GetBeatCounterNative(audioEnginePtr);
    }

    /**
     * Every native method below takes the handle explicitly except createLehraAudioEngine, which
     * produces it, and destroyNativeClasses.
     */
    public native long createLehraAudioEngine();
    public native void destroyNativeClasses();
    public native void initializeNative(long ptr);
    public native void AddLehraFileNative(long ptr, String lehraFileFullPath, int instrument, int taal, int raag, int[] tempos,
                                          int tempoCount, int beats, int cycles);

    public native void SetLehraParamsNative(long ptr, int instrument, int taal, int raag, float tuningCoeff, int cycles, int beats, int tempoCount, int[] tempos);
    public native void AddTanpuraFileNative(long ptr, String tanpuraFileFullPath);
    public native void ProcessAudioNative(long ptr, short[] buffer, int sampleCount, int offset, float[] params);
    public native void UpdateParamsNative(long ptr, float[] params);
    public native void StartAudioEngine(long ptr);
    public native float GetAudioLevelNative(long ptr);
    public native int GetErrorFlagNative(long ptr);

    public native float GetBeatCounterNative(long ptr);
}
