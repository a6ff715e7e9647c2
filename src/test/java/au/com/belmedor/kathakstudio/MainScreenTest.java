/*
 * Tests the main screen on UIMain, opened offline through startMain: tempo buttons, slider and tap
 * tempo within their limits; pitch labels and coefficient; catalogue popups; the screen saver;
 * settings saved on stop and read back; and the menu's screens. Helpers read label text, send raw
 * touch events, hold a button while advancing the main looper, and open a popup and pick an item
 * by calling its listener directly.
 */
package au.com.belmedor.kathakstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

public class MainScreenTest extends AppTestBase {

    static String text(UIMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void touch(View view, int action) {
        // The event has down time, event time, coordinates and meta state all set to zero.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Presses, then for the given real time advances the main looper by 100 ms of virtual time
     * every 20 ms of real time, then releases. This lets both real timer threads and posted tasks
     * run.
     */
    static void hold(View button, long millis) throws InterruptedException {
        touch(button, MotionEvent.ACTION_DOWN);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        touch(button, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Menu popup(UIMain main, int id) {
        main.findViewById(id).performClick();
        // The click opens the popup; the shadow returns the most recently shown one.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    static void choose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the click listener directly, so even a disabled item is chosen. The tests pass
        // list positions as item ids.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void tempoButtonsSliderAndTapStayWithinTheRange() throws Exception {
        UIMain main = startMain(false).get();
        int bpm = app.bpmValue;
        View minus = main.findViewById(R.id.minus), plus = main.findViewById(R.id.plus);
        hold(plus, 100);
        // A 100 ms hold adds exactly one to the value, the label and parameters[2].
        assertEquals(bpm + 1, app.bpmValue);
        assertEquals(String.valueOf(bpm + 1), text(main, R.id.bpm));
        assertEquals(bpm + 1, LehraApp.parameters[2], 0);
        hold(minus, 100);
        hold(minus, 1700);
        // From bpm+1, a short minus hold gives bpm, and a 1700 ms hold must repeat at least three
        // times, reaching bpm-3 or lower.
        assertTrue("minus repeats on a second hold", app.bpmValue <= bpm - 3);
        View.OnTouchListener listener = shadowOf(plus).getOnTouchListener();
        // Reads the listener's private plusTimer after a press to check that release cancels it.
        java.lang.reflect.Field field = listener.getClass().getDeclaredField("plusTimer");
        field.setAccessible(true);
        touch(plus, MotionEvent.ACTION_DOWN);
        java.util.Timer repeat = (java.util.Timer) field.get(listener);
        touch(plus, MotionEvent.ACTION_UP);
        assertTrue("a release stops the repeat timer", isCancelled(repeat));

        // Sliding to 210 and to 0 must clamp to the max and min tempo, and plus or minus held at a
        // limit must not pass it.
        PlaybackTest.slide(main.tempoSlider, 210);
        assertEquals(app.getMaxTempo(), app.bpmValue);
        hold(plus, 100);
        assertEquals(app.getMaxTempo(), app.bpmValue);
        PlaybackTest.slide(main.tempoSlider, 0);
        assertEquals(app.getMinTempo(), app.bpmValue);
        hold(minus, 100);
        assertEquals(app.getMinTempo(), app.bpmValue);
        assertEquals(String.valueOf(app.getMinTempo()), text(main, R.id.bpmText));

        // Four taps 500 ms apart give 60000 / 500 = 120 bpm. Click and sleep overhead can only
        // lengthen the gap, hence the lower bound of 100.
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.tapTempoText).performClick();
            Thread.sleep(500);
        }
        assertTrue(String.valueOf(app.bpmValue), app.bpmValue >= 100 && app.bpmValue <= 120);
        assertEquals(String.valueOf(app.bpmValue), text(main, R.id.bpm));
    }

    @Test
    public void pitchSemitonesAndCentsSetTheLabelsAndTheCoefficient() throws Exception {
        UIMain main = startMain(false).get();
        assertEquals("B", text(main, R.id.semitone));
        main.findViewById(R.id.nextPitch).performClick();
        assertEquals("C", text(main, R.id.semitone));
        assertEquals("130.81 Hz", text(main, R.id.pitchlabel));
        // The coefficient is 146.83 divided by the chosen pitch's frequency; one cent up also
        // divides by 2^(1/1200).
        assertEquals(146.83f / 130.81f, app.pitchCoeff, 1e-4);
        main.findViewById(R.id.plusPitch).performClick();
        assertEquals("1", text(main, R.id.centlabel));
        assertEquals(146.83f / (130.81f * (float) Math.pow(2, 1 / 1200.0)), app.pitchCoeff, 1e-4);
        main.pitchSlider.setProgress(0);
        // With the slider at 0, minus shows -100 cents.
        main.findViewById(R.id.minusPitch).performClick();
        assertEquals("-100", text(main, R.id.centlabel));
        for (int i = 0; i < 12; i++) main.findViewById(R.id.nextPitch).performClick();
        // Twelve steps up from C must show F# with the cents reset to 0. Twelve steps down must
        // then show G, whose coefficient 146.83 / 98 also lands in parameters[1].
        assertEquals("F#", text(main, R.id.semitone));
        assertEquals("0", text(main, R.id.centlabel));
        for (int i = 0; i < 12; i++) main.findViewById(R.id.previousPitch).performClick();
        assertEquals("G", text(main, R.id.semitone));
        assertEquals(146.83f / 98f, LehraApp.parameters[1], 1e-4);
    }

    @Test
    public void popupsListTheCatalogueAndAChoiceTakesTheFirstVisibleAndKeepsTheTempo() throws Exception {
        UIMain main = startMain(false).get();
        int harmonium = app.instrumentRecord.indexOf("Harmonium");
        // Two instruments are listed. Choosing Harmonium shows Teentaal and Yaman as the first
        // visible taal and raag.
        assertEquals(2, popup(main, R.id.instrumenttext).size());
        choose(harmonium);
        assertEquals("Harmonium", text(main, R.id.instrumenttext));
        assertEquals("Teentaal", text(main, R.id.taaltext));
        assertEquals("Yaman", text(main, R.id.raagtext));
        Menu taals = popup(main, R.id.taaltext);
        int jhaptaal = taals.getItem(0).getTitle().equals("Jhaptaal") ? 0 : 1;
        // In the taal and raag menus, Jhaptaal and Bhairav are found by title and must be
        // disabled; the other entry must be enabled.
        assertFalse(taals.findItem(jhaptaal).isEnabled());
        assertTrue(taals.findItem(1 - jhaptaal).isEnabled());
        Menu raags = popup(main, R.id.raagtext);
        int bhairav = raags.getItem(0).getTitle().equals("Bhairav") ? 0 : 1;
        assertFalse(raags.findItem(bhairav).isEnabled());
        // 300 is above Bhairav's maximum of 240, so choosing it must clamp the tempo and its label
        // to 240.
        app.bpmValue = 300;
        choose(bhairav);
        assertEquals("Bhairav", text(main, R.id.raagtext));
        assertEquals(240, app.bpmValue);
        assertEquals("240", text(main, R.id.bpm));
        popup(main, R.id.taaltext);
        // Choosing the disabled Jhaptaal through its listener must still switch the raag to Kafi
        // and put Jhaptaal's index into parameters[4].
        choose(jhaptaal);
        assertEquals("Kafi", text(main, R.id.raagtext));
        assertEquals(jhaptaal, LehraApp.parameters[4], 0);
    }

    @Test
    public void screenSaverShowsAfterIdleMinutesWhilePlayingAndATapHidesIt() throws Exception {
        UIMain main = startMain(false).get();
        // Calls the private screenSaverTimerEvent by reflection instead of waiting minutes for the
        // timer.
        java.lang.reflect.Method tick = UIMain.class.getDeclaredMethod("screenSaverTimerEvent");
        tick.setAccessible(true);
        View saver = main.findViewById(R.id.screenSaver);
        for (int i = 0; i < 3; i++) tick.invoke(main);
        // Three ticks while stopped leave the saver hidden. After play, three ticks show it with
        // the current tempo, and a tap hides it again.
        assertEquals(View.INVISIBLE, saver.getVisibility());
        main.findViewById(R.id.play).performClick();
        for (int i = 0; i < 3; i++) tick.invoke(main);
        assertEquals(View.VISIBLE, saver.getVisibility());
        assertEquals(String.valueOf(app.bpmValue), text(main, R.id.bpmText));
        saver.performClick();
        assertEquals(View.INVISIBLE, saver.getVisibility());
    }

    @Test
    public void settingsAreSavedOnStopAndReadBackByANewScreen() throws Exception {
        ActivityController<UIMain> controller = startMain(false);
        UIMain main = controller.get();
        // Moves to C with one cent up, sets volume 50, instrument 0 and one bpm more. Stopping
        // must cancel both timers.
        main.findViewById(R.id.nextPitch).performClick();
        main.plusPitch(null);
        PlaybackTest.slide(main.lehraVolumeSlider, 50);
        popup(main, R.id.instrumenttext);
        choose(0);
        main.increaseBPM(null);
        int bpm = app.bpmValue;
        String hz = text(main, R.id.pitchlabel);
        float coeff = app.pitchCoeff;
        controller.pause().stop().destroy();
        assertTrue(isCancelled(main.playTimer) && isCancelled(main.screenSaverTimer));
        SharedPreferences settings = app.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        // The assertions expect C stored as semitone 5, one cent as 101, and a volume of 50 as
        // 0.5.
        assertEquals(5, settings.getInt("TunerSemitone", -1));
        assertEquals(101, settings.getInt("FineTunerValue", -1));
        assertEquals(bpm, settings.getInt("Tempo", -1));
        assertEquals(0.5f, settings.getFloat("LehraVolume", -1), 0.001);
        assertEquals(0, settings.getInt("SelectedInstrument", -1));

        // Overwrites the app's values, so the new screen passes only if it reads them back from
        // settings.
        app.bpmValue = 0;
        app.instrumentIndex = 1;
        // Built without an intent and tracked, so its timers are cancelled after the test.
        UIMain again = track(org.robolectric.Robolectric.buildActivity(UIMain.class).setup().get());
        assertEquals("C", text(again, R.id.semitone));
        assertEquals("1", text(again, R.id.centlabel));
        assertEquals(hz, text(again, R.id.pitchlabel));
        assertEquals(coeff, app.pitchCoeff, 0.0001);
        assertEquals(bpm, app.bpmValue);
        assertEquals(0, app.instrumentIndex);
        assertEquals(50, again.lehraVolumeSlider.getProgress());
    }

    @Test
    public void menuOpensPurchaseArtistAndAbout() throws Exception {
        UIMain main = startMain(false).get();
        Class<?>[] screens = {UpgradeActivity.class, ArtistActivity.class, AboutActivity.class};
        // Menu items 0, 1 and 2 must open Upgrade, Artist and About in that order.
        for (int i = 0; i < 3; i++) {
            popup(main, R.id.menu);
            choose(i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        ArtistActivity artist = org.robolectric.Robolectric.buildActivity(ArtistActivity.class).setup().get();
        assertEquals(app.getString(R.string.artist_credit), ((TextView) artist.findViewById(R.id.artistText)).getText().toString());
        AboutActivity about = org.robolectric.Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The about text is the app name, a space, then the version name.
        assertEquals("Kathak Studio 1.0", ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
    }
}
