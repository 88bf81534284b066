package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    @Test
    public void batteryAndConnectivityChangesRedrawTheirLines() throws Exception {
        operators("310260", "310260");
        String stub = launchWithoutPublicIp();
        send(battery(37, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        // 37 of 50 is 74%, 4123 mV prints as 4.123 V and 312 as 31.2 C; the SIM suffix names the
        // operator for 310260.
        assertTrue(phone.line(10), phone.line(10).startsWith("USB 74% 4.123 V 31.2 C  (SIM: T-Mobile)"));

        phone.app.ipLookupUrl = stub;
        // A network that went away while the change was announced: it is listed but has no info.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .addNetwork(ShadowNetwork.newInstance(7), null);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.await("public IP on line 9", () -> phone.line(9).matches("IP \\S+ 127\\.0\\.0\\.1 .$"));
    }

    @Test
    public void batteryPercentComesFromLevelAndScale() throws Exception {
        phone = Phone.launch();
        // 1 of 3 shows as 33%, with the fraction dropped.
        send(battery(1, 3));
        assertTrue(phone.line(10).startsWith("BAT 33% "));
        send(battery(42, 0));
        assertTrue("no scale: the level is the percent", phone.line(10).startsWith("BAT 42% "));
        // Without a scale, a level of 150 is not shown as is but as 50%.
        send(battery(150, 0));
        assertTrue(phone.line(10).startsWith("BAT 50% "));
        // power connected and disconnected are ignored, not logged as unknown
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(ShadowLog.getLogsForTag("onReceive").isEmpty());
    }

    @Test
    public void lowBatteryWritesItsRowAndStopsAfterTheToast() throws Exception {
        phone = Phone.launch();
        File cells = (File) Phone.get(phone.app, "cellFile");
        send(battery(9, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 3500));
        // 9 of 100 and 3500 mV give the toast text 9% 3.5 V; a second toast with the Exiting
        // prefix follows it.
        assertTrue(ShadowToast.showedToast("Battery low (9% 3.5 V)"));
        assertEquals("Exiting: Battery low (9% 3.5 V)", ShadowToast.getTextOfLatestToast());
        List<String> rows = Files.readAllLines(cells.toPath());
        assertTrue(rows.get(rows.size() - 1).contains(",Blow,"));
        // cellFileStream is null once the Blow row is written, so the cell file was closed before
        // any exit.
        assertNull(Phone.get(phone.app, "cellFileStream"));
        // The exit falls after 9 s and by 11 s; trapExit returns null when the idled span ends
        // without an exit, and returns the exit status when there is one.
        assertNull("no exit before the toast can be read",
                Phone.trapExit(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))));
        assertEquals(Integer.valueOf(0),
                Phone.trapExit(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))));
    }

    @Test
    public void ipLineShowsTheSimCodesOnlyWhenTheyDiffer() throws Exception {
        operators("310260", "310260");
        launchWithoutPublicIp();
        // With SIM and network both 310260, only one MCC:MNC pair is shown, followed by a single
        // last character.
        assertTrue(phone.line(9), phone.line(9).matches("IP \\S* ?MCC:MNC 310:260 .$"));

        operators("310410", "310260");
        // Pause and resume make the app read the operator codes again; with the SIM on 310410, the
        // network pair comes first and the SIM pair follows, marked (SIM).
        phone.controller.pause().resume();
        phone.idle();
        assertTrue(phone.line(9), phone.line(9).matches("IP \\S* ?MCC:MNC 310:260 310:410 \\(SIM\\) .$"));
    }

    @Test
    public void airplaneModeToastsAndRestartsTheListenersWithTheReceiverKept() throws Exception {
        phone = Phone.launch();
        // Set before the broadcast so the restart it causes shows the setting in force, as a
        // network-provider location request.
        Phone.set(CellTracker.class, "allowWiFiCell", true);
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertEquals("AIRPLANE_MODE ON", ShadowToast.getTextOfLatestToast());
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse("started again with the setting now in force",
                shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertEquals("AIRPLANE_MODE OFF", ShadowToast.getTextOfLatestToast());
        send(battery(80, 100));
        assertTrue("the receiver still gets broadcasts", phone.line(10).startsWith("BAT 80% "));
    }

    /** Launches with the public-IP lookup unanswered; returns the stand-in's lookup URL. */
    private String launchWithoutPublicIp() throws Exception {
        // prepare grants all four permissions but leaves setup to the caller, so the lookup URL
        // can be changed before the activity starts.
        phone = Phone.prepare(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        String url = phone.app.ipLookupUrl;
        // Port 1 on loopback gives no answer, so the start-up lookup fails and logs under
        // getCurrentIP, which the await below waits for.
        phone.app.ipLookupUrl = "http://127.0.0.1:1/ip";
        phone.controller.setup();
        phone.await("the failed lookup", () -> !ShadowLog.getLogsForTag("getCurrentIP").isEmpty());
        return url;
    }

    private void operators(String sim, String network) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(sim);
        shadowOf(tm).setNetworkOperator(network);
    }

    private static Intent battery(int level, int scale) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level);
        // A scale of 0 or less leaves EXTRA_SCALE out entirely, which is the no-scale case tested
        // above.
        return scale > 0 ? intent.putExtra(BatteryManager.EXTRA_SCALE, scale) : intent;
    }

    /** Sends the broadcast as the system does; battery changes are sticky. */
    private void send(Intent intent) {
        // Battery changes go out sticky like the system's, so a receiver registered later still
        // gets the last one.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        } else {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
        phone.idle();
    }
}
