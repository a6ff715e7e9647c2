/*
 * Robolectric tests of audio playback driven through the main screen's controls, measured by what
 * reached the shadowed AudioTrack. Each test starts the main screen with startMain, clicks play or
 * moves sliders through their own listeners, and then reads samples from ShadowAudioOutput. That
 * output's buffer is static and shared by all tests, and takePlayed empties it. Each measurement
 * therefore first drains and discards older samples, then times a fresh window and reduces it to
 * an RMS level.
 */
package au.com.belmedor.kathakstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import au.com.belmedor.kathakstudio.host.ShadowAudioOutput;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

public class PlaybackTest extends AppTestBase {

    /**
     * Root-mean-square of the samples; for {3, -4} the sum is 25, 25/2 = 12.5, and the result is
     * about 3.54. An empty array gives 0 rather than the NaN of 0/0.
     */
    static double rms(short[] samples) {
        double sum = 0;
        for (short s : samples) sum += (double) s * s;
        return samples.length == 0 ? 0 : Math.sqrt(sum / samples.length);
    }

    static double playedLevel() throws InterruptedException {
        // The first wait and take throw away samples written before and just after the last
        // change, so the 500 ms window that follows holds only audio made at the new settings.
        Thread.sleep(250);
        ShadowAudioOutput.takePlayed();
        Thread.sleep(500);
        return rms(ShadowAudioOutput.takePlayed());
    }

    static void slide(SeekBar bar, int progress) {
        // The listener is called around setProgress as a touch would, so code in
        // onStartTrackingTouch and onStopTrackingTouch also runs.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void playMixesTanpuraAndLoopAtTheirVolumesAndPauseIsSilent() throws Exception {
        UIMain main = startMain(false).get();
        assertEquals(0, playedLevel(), 0);
        main.findViewById(R.id.play).performClick();
        assertTrue(app.isPlaying);
        double both = playedLevel();
        slide(main.lehraVolumeSlider, 0);
        // Moving the lehra slider to 0 must put 0 into entry 7 of LehraApp.parameters.
        assertEquals(0f, LehraApp.parameters[7], 0);
        double tanpuraOnly = playedLevel();
        slide(main.tanpuraVolumeSlider, 0);
        slide(main.lehraVolumeSlider, 80);
        assertEquals(0.8f, app.lehraVolume, 0.001);
        double loopOnly = playedLevel();
        // Each of the three mixes must be audible above an RMS of 500; the message prints all
        // three levels if one fails.
        assertTrue(both + " " + tanpuraOnly + " " + loopOnly, both > 500 && tanpuraOnly > 500 && loopOnly > 500);
        slide(main.tanpuraVolumeSlider, 0);
        slide(main.lehraVolumeSlider, 0);
        assertEquals(0, playedLevel(), 0);
        // With the lehra volume back up, a second click on play must leave the output silent.
        slide(main.lehraVolumeSlider, 50);
        main.findViewById(R.id.play).performClick();
        assertEquals(0, playedLevel(), 0);
    }

    @Test
    public void theTrackBufferHoldsADevicesLargerMinimum() throws Exception {
        ShadowAudioTrack.setMinBufferSize(12000);
        startMain(false);
        Thread.sleep(250);
        ShadowAudioOutput.takePlayed();
        short[] write;
        while ((write = ShadowAudioOutput.takePlayed()).length == 0) Thread.sleep(10);
        // 12000 rounded up to whole 2048-sample blocks is 6 × 2048 = 12288, since 5 blocks give
        // only 10240.
        assertEquals("rounded up to whole 2048-sample blocks", 12288, write.length);
    }

    static double beatsAdvanced(LehraApp app, int beats) throws InterruptedException {
        float start = app.Engine.GetBeatCounter();
        Thread.sleep(1000);
        // Adding beats before the modulo keeps the result positive when the counter wraps; for
        // start 6.5 and end 1.0 of 7 beats, (1.0 - 6.5 + 7) % 7 = 1.5. This holds only if less
        // than one full cycle passes in the second.
        return (app.Engine.GetBeatCounter() - start + beats) % beats;
    }

    @Test
    public void beatCounterFollowsTheTempoAndTheMatraLabelFollowsIt() throws Exception {
        UIMain main = startMain(false).get();
        main.findViewById(R.id.play).performClick();
        app.instrumentIndex = app.instrumentRecord.indexOf("Sarangi");
        // Picks the Sarangi taal named Rupak, at index 0 or 1, so the cycle length matches the 7
        // passed to beatsAdvanced.
        app.taalIndex = app.taalRecord.get(app.instrumentIndex).get(0).Name.equals("Rupak") ? 0 : 1;
        app.raagIndex = 0;
        app.bpmValue = app.getMinTempo();
        app.UpdateParameters();
        double slow = beatsAdvanced(app, 7);
        app.bpmValue = app.getMinTempo() * 3;
        app.UpdateParameters();
        double fast = beatsAdvanced(app, 7);
        // Tripling the tempo must more than double the beats counted in the same second.
        assertTrue(slow + " " + fast, fast > 2 * slow && slow > 0);
        final TextView matra = (TextView) main.findViewById(R.id.matra);
        idleUntil(() -> Integer.parseInt(matra.getText().toString()) > 1);
    }

    @Test
    public void levelTurnsTheMeterAndAnUnreadableLoopRaisesTheErrorDialog() throws Exception {
        UIMain main = startMain(false).get();
        main.findViewById(R.id.play).performClick();
        Thread.sleep(500);
        assertTrue(app.Engine.GetAudioLevel() > 0);
        // A file that cannot be read must surface as the error dialog with code 1.
        app.Engine.AddLehraFile("/nonexistent.wav", app.instrumentIndex, app.taalIndex, app.raagIndex, new int[] {120}, 1, 16, 1);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Internal audio error (1)".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
