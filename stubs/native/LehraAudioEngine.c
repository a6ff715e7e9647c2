/*
 * Stand-in for libLehraAudioEngineAndroid, another maker's native audio engine that cannot be had:
 * a small mixer with the JNI names of LehraAudioEngineWrapper. It plays the tanpura (a 16-bit mono
 * WAV) resampled by 1 / pitch coefficient, plus the selected loop (raw 16-bit mono PCM) read at
 * bpm / its first listed tempo, by plain linear interpolation: there is no time-stretching, so a
 * loop's pitch moves with its tempo.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS (4 * 10 * 9)

typedef struct { short *data; long length; int beats, cycles, tempo, added; } Loop;

typedef struct {
    short *tanpura; long tanpuraLength; double tanpuraPos;
    Loop loops[SLOTS]; double loopPos; int slot;
    float level, beat; int error;
} Engine;

static short *readAll(const char *path, long skip, long *samples) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long bytes = ftell(f) - skip;
    if (bytes < 2) { fclose(f); return NULL; }
    short *data = malloc(bytes);
    fseek(f, skip, SEEK_SET);
    *samples = fread(data, 2, bytes / 2, f);
    fclose(f);
    return data;
}

/* offset of the samples of a WAV file's "data" chunk */
static long wavDataOffset(const char *path) {
    FILE *f = fopen(path, "rb");
    unsigned char h[8];
    long pos = 12;
    if (!f) return 44;
    while (fseek(f, pos, SEEK_SET) == 0 && fread(h, 1, 8, f) == 8) {
        long size = h[4] | h[5] << 8 | h[6] << 16 | (long)h[7] << 24;
        if (memcmp(h, "data", 4) == 0) { fclose(f); return pos + 8; }
        pos += 8 + size + (size & 1);
    }
    fclose(f);
    return 44;
}

static float sampleAt(const short *data, long length, double pos) {
    long i = (long)pos;
    float frac = (float)(pos - i);
    return data[i] * (1 - frac) + data[(i + 1) % length] * frac;
}

/* the loop of an instrument, taal and raag, numbered as LehraApp.getIndex does; NULL out of range */
static Loop *loopAt(Engine *e, int instrument, int taal, int raag) {
    int slot = instrument * 90 + taal * 9 + raag;
    return slot < 0 || slot >= SLOTS ? NULL : &e->loops[slot];
}

JNIEXPORT jlong JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_createLehraAudioEngine(JNIEnv *env, jobject self) {
    return (jlong)(intptr_t)calloc(1, sizeof(Engine));
}

JNIEXPORT void JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_destroyNativeClasses(JNIEnv *env, jobject self) {
    /* the handle is not passed: the engine in use stays, as the audio thread may still read it */
}

JNIEXPORT void JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_initializeNative(JNIEnv *env, jobject self, jlong ptr) {
    Engine *e = (Engine *)(intptr_t)ptr;
    e->tanpuraPos = e->loopPos = 0;
}

JNIEXPORT void JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_AddTanpuraFileNative(JNIEnv *env, jobject self, jlong ptr, jstring path) {
    Engine *e = (Engine *)(intptr_t)ptr;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    free(e->tanpura);
    e->tanpura = readAll(p, wavDataOffset(p), &e->tanpuraLength);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_AddLehraFileNative(JNIEnv *env, jobject self, jlong ptr,
        jstring path, jint instrument, jint taal, jint raag, jintArray tempos, jint tempoCount, jint beats, jint cycles) {
    Loop *l = loopAt((Engine *)(intptr_t)ptr, instrument, taal, raag);
    if (!l) return;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    free(l->data);
    l->data = readAll(p, 0, &l->length);
    (*env)->ReleaseStringUTFChars(env, path, p);
    l->added = 1;
}

JNIEXPORT void JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_SetLehraParamsNative(JNIEnv *env, jobject self, jlong ptr,
        jint instrument, jint taal, jint raag, jfloat tuningCoeff, jint cycles, jint beats, jint tempoCount, jintArray tempos) {
    Loop *l = loopAt((Engine *)(intptr_t)ptr, instrument, taal, raag);
    if (!l) return;
    l->beats = beats;
    l->cycles = cycles;
    l->tempo = 0;
    if (tempoCount > 0) (*env)->GetIntArrayRegion(env, tempos, 0, 1, &l->tempo);
}

JNIEXPORT void JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_ProcessAudioNative(JNIEnv *env, jobject self, jlong ptr,
        jshortArray buffer, jint count, jint offset, jfloatArray parameters) {
    Engine *e = (Engine *)(intptr_t)ptr;
    float p[8];
    (*env)->GetFloatArrayRegion(env, parameters, 0, 8, p);
    Loop *l = loopAt(e, (int)p[5], (int)p[4], (int)p[3]);
    if (!l) l = e->loops;
    if (l - e->loops != e->slot) { e->slot = l - e->loops; e->loopPos = 0; }
    e->error = l->added && !l->data ? 1 : 0;
    short *out = malloc(count * sizeof(short));
    float peak = 0;
    int playing = p[0] != 0;
    double tanpuraStep = p[1] > 0 ? 1.0 / p[1] : 1.0;
    double loopStep = l->tempo > 0 ? p[2] / l->tempo : 1.0;
    for (int i = 0; i < count; i++) {
        float v = 0;
        if (playing && e->tanpura) {
            v += p[6] * sampleAt(e->tanpura, e->tanpuraLength, e->tanpuraPos);
            e->tanpuraPos = fmod(e->tanpuraPos + tanpuraStep, e->tanpuraLength);
        }
        if (playing && l->data) {
            v += p[7] * sampleAt(l->data, l->length, e->loopPos);
            e->loopPos = fmod(e->loopPos + loopStep, l->length);
        }
        if (v > 32767) v = 32767;
        if (v < -32768) v = -32768;
        out[i] = (short)v;
        if (fabsf(v) > peak) peak = fabsf(v);
    }
    (*env)->SetShortArrayRegion(env, buffer, offset, count, out);
    free(out);
    /* full scale reaches the meter's end: UIMain shows level * 0.12, capped at 2.8 */
    e->level = peak / 32768.0f * (2.8f / 0.12f);
    if (l->data && l->beats > 0) {
        double beatsInLoop = (double)l->beats * (l->cycles > 0 ? l->cycles : 1);
        e->beat = (float)fmod(e->loopPos / l->length * beatsInLoop, l->beats);
    }
}

JNIEXPORT jfloat JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_GetAudioLevelNative(JNIEnv *env, jobject self, jlong ptr) {
    return ((Engine *)(intptr_t)ptr)->level;
}

JNIEXPORT jfloat JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_GetBeatCounterNative(JNIEnv *env, jobject self, jlong ptr) {
    return ((Engine *)(intptr_t)ptr)->beat;
}

JNIEXPORT jint JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_GetErrorFlagNative(JNIEnv *env, jobject self, jlong ptr) {
    return ((Engine *)(intptr_t)ptr)->error;
}
