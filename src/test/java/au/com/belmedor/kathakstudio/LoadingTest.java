/*
 * Tests LoadingActivity together with its LehraResourceLoader: the tamper alert, the first
 * conversion of every .aac asset to .wav and the catalogue records it fills, the move to UIMain,
 * skipping conversion on a second start, missing files and a decoder that fails partway, and
 * stopping the progress timer when the screen is left early. Each test reaches the loader through
 * the reflection helper in AppTestBase and waits for it with idleUntil.
 */
package au.com.belmedor.kathakstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Timer;

public class LoadingTest extends AppTestBase {

    @Test
    public void tamperCheckShowsTheMismatchAlert() throws Exception {
        LoadingActivity loading = load();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.signature_mismatch), shadowOf(alert).getMessage().toString());
        assertEquals(null, loading.loadTimer);
    }

    @Test
    public void firstLoadConvertsEveryAssetFillsTheRecordsAndOpensUIMain() throws Exception {
        final LoadingActivity loading = org.robolectric.Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Ticking before the loader finishes shows progress such as "42% completed" in the debug
        // text.
        loading.loadTimerEvent();
        String status = ((android.widget.TextView) loading.findViewById(R.id.debugText)).getText().toString();
        assertTrue(status, status.matches("\\d+% completed.*"));
        idleUntil(() -> loader(loading).isCompleted());
        File dir = app.getFileStreamPath("");
        assertTrue(new File(dir, "tanpura_06_01.wav").length() > 0);
        for (String asset : app.getAssets().list(""))
            if (asset.endsWith(".aac"))
                assertTrue(asset, new File(dir, asset.replace(".aac", ".wav")).length() > 44100);
        assertTrue(loader(loading).areResourcesLoaded);
        assertEquals(100.0, loader(loading).progress(), 0.01);
        assertEquals(2, app.instrumentRecord.size());
        int harmonium = app.instrumentRecord.indexOf("Harmonium");
        assertEquals(2, app.taalRecord.get(harmonium).size());
        // The test picks indices by name instead of assuming list order. The raag check then
        // expects Bhairav's tempo maximum of 240 and the other raag's minimum of 60.
        int teentaal = app.taalRecord.get(harmonium).get(0).Name.equals("Teentaal") ? 0 : 1;
        int bhairav = app.raagRecord.get(harmonium).get(teentaal).get(0).Name.equals("Bhairav") ? 0 : 1;
        assertEquals(240, app.tempoMax[app.getIndex(harmonium, teentaal, bhairav)]);
        assertEquals(60, app.tempoMin[app.getIndex(harmonium, teentaal, 1 - bhairav)]);
        assertEquals(1 - bhairav, (int) app.raagFirstRecord.get(harmonium).get(teentaal));
        assertEquals(teentaal, (int) app.taalFirstRecord.get(harmonium));

        // With the load done and a fresh timer, one tick must start UIMain and finish this screen.
        // A new LoadingActivity must finish at once, because the engine is already loaded.
        loading.loadTimer = new Timer();
        loading.loadTimerEvent();
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(UIMain.class.getName(), next.getComponent().getClassName());
        assertTrue("back from UIMain does not come here", loading.isFinishing());
        assertTrue("nor to a screen that found the engine loaded",
                org.robolectric.Robolectric.buildActivity(LoadingActivity.class).setup().get().isFinishing());

        File converted = new File(dir, "sarangi_rupak_bhupali.wav");
        // The timestamp of 1000 ms marks the file. Finding it unchanged after the second load
        // shows the file was not rewritten.
        converted.setLastModified(1000);
        // Clearing the flag makes the next LoadingActivity run the loader again instead of
        // finishing at once.
        app.isAudioEngineInitialized = false;
        load();
        assertEquals("a second start converts nothing again", 1000, converted.lastModified());
    }

    @Test
    public void anAbsentCatalogueFileIsListedAndShownAsMissing() throws Exception {
        LoadingActivity loading = load();
        File absent = new File(app.getFileStreamPath(""), "harmonium_jhaptaal_kafi.wav");
        // Removing one catalogue file makes a check without conversion fail and list exactly that
        // path.
        assertTrue(absent.delete());
        assertFalse(loader(loading).loadResourceFiles(false));
        assertEquals(java.util.Arrays.asList(absent.getPath()), loader(loading).missingFiles);
        int shown = ShadowDialog.getShownDialogs().size();
        loading.loadTimer = new Timer();
        loading.loadTimerEvent();
        // Two ticks must still add only one dialog and cancel the timer. The message is "Missing
        // files:" followed by each path and a tab.
        loading.loadTimerEvent();
        assertEquals("one dialog, however many ticks", shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(isCancelled(loading.loadTimer));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Missing files:" + absent.getPath() + "\t", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void aDecodeThatFailsPartwayLeavesNoWavAndTheFilesAreListedMissing() throws Exception {
        // Registers a fake AAC decoder. Its first call consumes the input and emits 4096 zero
        // bytes; every later call throws, so each conversion fails after partial output.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 512 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    int calls;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Moving the position to the limit marks all input as consumed.
                        in.position(in.limit());
                        if (++calls > 1) throw new IllegalStateException("decoder error");
                        out.put(new byte[4096]);
                    }
                }));
        LoadingActivity loading = load();
        File dir = app.getFileStreamPath("");
        for (String asset : app.getAssets().list(""))
            if (asset.endsWith(".aac"))
                assertFalse(asset, new File(dir, asset.replace(".aac", ".wav")).exists());
        assertFalse(loader(loading).areResourcesLoaded);
        // No partial .wav may remain, the resources are not marked loaded, and five files are
        // listed as missing.
        assertEquals(5, loader(loading).missingFiles.size());
    }

    @Test
    public void leavingBeforeTheLoadEndsStopsTheProgressTimer() throws Exception {
        ActivityController<LoadingActivity> controller = org.robolectric.Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity loading = controller.get();
        loading.loadTimer = new Timer();
        // Destroying the screen before the load ends must cancel its timer. The test then waits
        // for the loader so it does not run on into the next test.
        controller.pause().stop().destroy();
        assertTrue(isCancelled(loading.loadTimer));
        idleUntil(() -> loader(loading).isCompleted());
    }
}
