/*
 * Walks the activity through pause, resume, recreate, saved state, permission answers, touches and
 * long clicks using the controller held by Phone. Each test checks what a step leaves in settings,
 * listeners, receivers, files and the window. soundEnabled and allowBackground are read from the
 * class, while satelliteEnabled, optionsMenu and lastCellKey belong to the instance. A recreated
 * activity therefore has to get its values back from preferences or saved state. Timed checks
 * advance the main looper with idleFor.
 */
package com.example.myandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    @Test
    public void satelliteAndSoundChosenInTheMenuSurvivePauseAndRecreate() throws Exception {
        phone = Phone.launch();
        Menu menu = (Menu) Phone.get(phone.app, "optionsMenu");
        // Satellite goes through the menu by id, while Sound calls its handler directly with the
        // item Phone finds.
        menu.performIdentifierAction(R.id.menuSatellite, 0);
        phone.app.onMenuSound(Phone.menuItem(menu, "Sound"));
        phone.controller.pause();
        phone.controller.recreate();
        phone.controller.resume();
        phone.idle();

        CellTracker again = phone.controller.get();
        // recreate builds a new instance, so the values checked below must come through saved
        // state or preferences.
        assertNotEquals(phone.app, again);
        assertEquals(true, Phone.get(again, "satelliteEnabled"));
        assertEquals(true, Phone.get(CellTracker.class, "soundEnabled"));
        assertTrue(again.getPreferences(0).getBoolean("Sound", false));
        // Map type 4 is what the satellite choice leaves on the recreated map.
        assertEquals(4, ((com.google.android.gms.maps.SupportMapFragment) again.getSupportFragmentManager()
                .findFragmentById(R.id.map)).map.mapType);
    }

    @Test
    public void instanceStateCarriesTheSettingsAndMissingPreferencesKeepThem() throws Exception {
        phone = Phone.prepare(Manifest.permission.ACCESS_FINE_LOCATION);
        Bundle saved = new Bundle();
        saved.putFloat("Zoom", 15f);
        saved.putBoolean("Terrain", true);
        saved.putBoolean("Background", true);
        saved.putBoolean("Sound", true);
        // The bundle reaches onCreate as saved state; with no preferences stored, zoom 15, Terrain
        // as map type 3, Background and Sound all come from it.
        phone.controller.setup(saved);
        phone.idle();
        assertEquals(15f, phone.map().zoom, 0);
        assertEquals(3, phone.map().mapType);
        assertEquals(true, Phone.get(CellTracker.class, "allowBackground"));
        assertEquals(true, Phone.get(CellTracker.class, "soundEnabled"));

        phone.map().zoom = 9f;
        Bundle out = new Bundle();
        // The saved bundle holds the map's current zoom of 9, not the restored 15, and all twelve
        // keys below.
        phone.controller.saveInstanceState(out);
        assertEquals(9f, out.getFloat("Zoom"), 0);
        for (String key : new String[] {"Satellite", "Terrain", "Center", "CellWrite", "GpsWrite", "Circles",
                "Fused", "Network", "Background", "Sound", "Latitude", "Longitude"}) {
            assertTrue(key, out.containsKey(key));
        }
        assertTrue(out.getBoolean("Terrain"));
    }

    @Test
    public void pauseStopsListenersUnlessBackgroundIsAllowedAndResumeRedraws() throws Exception {
        phone = Phone.launch();
        phone.controller.pause();
        // Pausing without background leave removes every location listener and the battery
        // receiver; resuming registers exactly one of each again.
        assertTrue(locationListeners().isEmpty());
        assertEquals(0, batteryReceivers());
        phone.controller.resume();
        assertEquals(1, locationListeners().size());
        assertEquals(1, batteryReceivers());

        phone.app.onMenuAllowBackground(Phone.menuItem((Menu) Phone.get(phone.app, "optionsMenu"), "AllowBackground"));
        phone.controller.pause();
        assertEquals("CellTracker will continue to run in the background", ShadowToast.getTextOfLatestToast());
        assertEquals(1, locationListeners().size());
        assertEquals(1, batteryReceivers());
        String before = phone.line(1);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(100, 200);
        shadowOf(phone.telephony()).getListener().onCellLocationChanged(cell);
        assertEquals("frozen while paused", before, phone.line(1));
        phone.controller.resume();
        assertTrue(phone.line(1), phone.line(1).contains("200"));

        phone.controller.pause().stop().destroy();
        // Destroy removes the listeners even though background is allowed.
        assertTrue(locationListeners().isEmpty());
    }

    @Test
    public void permissionAnswersStartServicesAndLoggingOrClearTheirFlag() throws Exception {
        phone = Phone.launch(new String[0]);
        // Launched with no permissions, the app asks for coarse, fine and write in that order and
        // leaves my-location off.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(phone.app).getLastRequestedPermission().requestedPermissions);
        assertFalse(phone.map().myLocationEnabled);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(0, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        assertTrue(phone.map().myLocationEnabled);

        answer(0, Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertEquals(false, Phone.get(CellTracker.class, "coarseLocationAllowed"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ACCESS_COARSE_LOCATION"));

        File cellDir = new File(Environment.getExternalStorageDirectory(), "CellTracker/cell");
        // Only request code 0 is handled here: code 7 creates nothing, while code 0 with write
        // granted creates the cell directory holding one file.
        answer(7, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        assertFalse("other request codes go to the superclass", cellDir.exists());
        answer(0, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, cellDir.listFiles().length);
    }

    @Test
    public void touchesAreThrottledAndKeepTheScreenBrightUntilDimmed() throws Exception {
        phone = Phone.launch();
        // 61 s after resume, the window brightness has dropped to 0.
        idleFor(61_000);
        assertEquals("dimmed 60 s after resume", 0f, brightness(), 0);
        Phone.set(CellTracker.class, "debugLogging", true);
        Phone.set(phone.app, "lastCellKey", 7);

        phone.touch(100_000);
        // The touch sets brightness back to -1, resets lastCellKey to -1 and starts a connectivity
        // check, whose 200 OK log is awaited.
        assertEquals(-1f, brightness(), 0);
        assertEquals(-1, Phone.get(phone.app, "lastCellKey"));
        phone.await("connectivity test through the stand-in", () -> ShadowLog.getLogsForTag("doPingBackground")
                .stream().anyMatch(l -> l.msg.equals("http://www.google.com/ 200 OK")));
        idleFor(3_900);
        // The touch's cell-info poll is still pending at 3.9 s and has run by 4.1 s.
        assertEquals(true, Phone.get(phone.app, "cellInfoCallPending"));
        idleFor(200);
        assertEquals("cell-info poll ran 4 s after the touch", false, Phone.get(phone.app, "cellInfoCallPending"));
        idleFor(56_000);
        // About 60 s after the touch, the window dims again.
        assertEquals(0f, brightness(), 0);

        phone.touch(100_500);
        // A touch 500 ms after the last one is ignored; one 5 s later brightens the screen.
        assertEquals("second touch within a second", 0f, brightness(), 0);
        phone.touch(105_000);
        assertEquals(-1f, brightness(), 0);

        phone.app.findViewById(R.id.txt_message_11).performLongClick();
        assertEquals("long click on line 11 dims at once", 0f, brightness(), 0);
        phone.touch(110_000);
        assertEquals("no brightening within 1 s of a manual dim", 0f, brightness(), 0);

        boolean showing = phone.app.getActionBar().isShowing();
        phone.app.findViewById(R.id.txt_message_2).performLongClick();
        phone.idle();
        assertEquals(!showing, phone.app.getActionBar().isShowing());
        phone.app.findViewById(R.id.txt_message_2).performLongClick();
        phone.idle();
        assertEquals(showing, phone.app.getActionBar().isShowing());
    }


    private void answer(int requestCode, String permission, int result) {
        // Calls the result handler directly with one permission and one result, as if the dialog
        // had been answered, then idles.
        phone.app.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {result});
        phone.idle();
    }


    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private float brightness() {
        // -1 is the window's no-override value, which leaves the system brightness in force; 0 is
        // the lowest.
        return phone.app.getWindow().getAttributes().screenBrightness;
    }


    private java.util.List<android.location.LocationListener> locationListeners() {
        return shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners();
    }

    private int batteryReceivers() {
        // Counts registered receivers whose filter matches a battery change, so 1 means one live
        // battery receiver.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size();
    }
}
