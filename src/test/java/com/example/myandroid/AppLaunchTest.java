package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    @Test
    public void launchesFromTheLauncherWithMapLinesAndBaseStationTable() throws Exception {
        // Written before launch because the table is read as the app starts; its single data row
        // is why the count awaited below is 1.
        Phone.appFile("base_station_coordinates.csv", "mcc,mnc,lac,cid,lat,lon\n310,260,100,200,40.1,-75.2\n");
        phone = Phone.launch();
        assertTrue(phone.app.getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED));
        for (int n = 1; n <= 12; n++) assertNotNull(phone.line(n));
        assertEquals(phone.app.getString(R.string.Godot), phone.line(4));
        GoogleMap map = phone.map();
        assertTrue("map-ready callback ran", map.myLocationEnabled);
        assertEquals(11.0f, map.zoom, 0);
        phone.await("the base station table", () -> (int) Phone.get(CellTracker.class, "baseStationCount") == 1);
    }
}
