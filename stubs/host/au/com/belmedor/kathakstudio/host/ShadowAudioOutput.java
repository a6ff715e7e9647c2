/*
 * The device's speaker, for Robolectric, where AudioTrack.write(short[]) plays nothing: a shadow
 * registered in robolectric.properties that takes the samples, paces them like a device at the
 * app's 44100 Hz, and keeps the last 30 seconds so that the start can save them as a WAV file.
 */
package au.com.belmedor.kathakstudio.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {
    static final int RATE = 44100;
    private static final short[] played = new short[RATE * 30];
    private static int playedCount;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        synchronized (played) {
            for (int i = 0; i < sizeInShorts; i++)
                played[(playedCount++) % played.length] = audioData[offsetInShorts + i];
        }
        try {
            Thread.sleep(sizeInShorts * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }

    /** The samples played since the last call, oldest first (at most the last 30 seconds). */
    public static short[] takePlayed() {
        synchronized (played) {
            int count = Math.min(playedCount, played.length);
            short[] out = new short[count];
            for (int i = 0; i < count; i++)
                out[i] = played[(playedCount - count + i) % played.length];
            playedCount = 0;
            return out;
        }
    }

    /** Writes samples as a 16-bit mono WAV file. */
    public static void saveWav(short[] samples, File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples.length * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(RATE));
        out.writeInt(Integer.reverseBytes(RATE * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples.length * 2));
        for (short s : samples) out.writeShort(Short.reverseBytes(s));
        out.close();
    }
}
