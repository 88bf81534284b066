/*
 * Feeds cell reports to the running app through the telephony shadow and checks where each one
 * lands: text lines, rows of the CellInfo cell file, timing-advance circles, and cyan base
 * markers. deliver both reports a list and leaves it as the current one. Polls run on the main
 * looper's clock, which later advances, and each poll rereads that list and logs the cells again.
 * Unregistered cells, cells lacking MCC or MNC, and cells with an out-of-range PCI never reach the
 * file or map.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.view.MotionEvent;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class CellInfoTest {
    private static final int CI = 0x1A2B3C1;
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    @Test
    public void registeredLteCellReachesLinesCellFileAndMapAndItsNeighbourIsOnlyLogged() throws Exception {
        phone = Phone.launch();
        // The second cell is unregistered, so it adds no row or circle of its own.
        deliver(lte(true, "260", CI, 101, 5), lte(false, "260", CI + 1, 102, 9));
        assertTrue(phone.line(1), phone.line(1).startsWith("VoLTE1234:" + CI + ":101 (0x1A2B3C1)"));
        assertTrue(phone.line(3), phone.line(3).startsWith("LTE EARFCN 5230 TA  5 "));
        assertTrue(phone.line(11), phone.line(11).startsWith("LTE 310:260 1234:" + CI + " (0x1A2B3C1) 101"));
        assertTrue(phone.line(12), phone.line(12).startsWith("LTE SS 99  RP -95  RQ -9 "));
        List<String[]> rows = phone.cellRows("CellInfo");
        assertEquals(1, rows.size());
        int tac = phone.cellColumn("TAC");
        // TAC, CI and PCI sit in three adjacent columns, starting at the TAC column found from the
        // header.
        assertEquals(Arrays.asList("1234", "" + CI, "101"), Arrays.asList(rows.get(0)).subList(tac, tac + 3));
        Circle circle = phone.map().circles.get(0);
        assertEquals(1, phone.map().circles.size());
        // The radius is the timing advance times 149.853 m: an advance of 5 gives 749.265, which
        // the tag prints as 749 m.
        assertEquals(5 * 149.853, circle.radius, 0.01);
        assertEquals("LTE: 310:260  1234:" + CI + "\nTA 5: 749 m", circle.tag);
    }

    @Test
    public void pollRereadsTheListAfterItsDelayAndIsNeverScheduledTwice() throws Exception {
        phone = Phone.launch(); // the listener's first cell report asked for a poll in 60 s
        deliver(lte(true, "260", CI, 101, 5));
        assertEquals(1, phone.cellRows("CellInfo").size());
        assertTrue(phone.line(12), phone.line(12).contains("(C)"));
        later(60);
        // The 60 s poll rereads the list still held by the shadow and adds a second row.
        assertEquals(2, phone.cellRows("CellInfo").size());
        assertTrue(phone.line(12), phone.line(12).contains("(A)")); // drawn by the poll

        long now = SystemClock.uptimeMillis();
        // This touch asks for a cell-info poll 4 s later.
        phone.app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(phone.telephony()).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-99).build())).build());
        phone.idle();
        later(4); // the touch's poll, not moved by the signal report
        assertEquals(3, phone.cellRows("CellInfo").size());
        // Another 120 s add no row, so neither the touch nor the first poll left a further poll
        // scheduled.
        later(120);
        assertEquals(3, phone.cellRows("CellInfo").size());
    }

    @Test
    public void timingAdvanceCirclesGrowByTheirStepAndLeaveATrail() throws Exception {
        phone = Phone.launch();
        deliver(lte(true, "260", CI, 101, 5));
        deliver(lte(true, "260", CI, 101, 7));
        deliver(lte(true, "260", CI, 101, 7)); // same cell, same advance, same place: no new circle
        CellInfo gsm = CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(100)
                        .setCid(200).setArfcn(128).setBsic(7).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setTimingAdvance(3).build()).build();
        deliver(gsm);
        List<Double> radii = new ArrayList<>();
        for (Circle circle : phone.map().circles) radii.add(Math.round(circle.radius * 1000) / 1000.0);
        // LTE steps of 149.853 m give 749.265 for an advance of 5 and 1048.971 for 7, and the
        // repeated 7 adds no circle; GSM advance 3 gives 1662.0, which is 554 m a step.
        assertEquals(Arrays.asList(749.265, 1048.971, 1662.0), radii);

        shadowOf(phone.telephony()).setSignalStrength(new SignalStrength()); // line 3 is redrawn on the next report
        phone.idle();
        assertTrue(phone.line(3), phone.line(3).startsWith("GSM ARFCN 128 BSIC 7 TA  3 "));
    }

    @Test
    public void emptyListsAndCellsWithoutCodesOrWithABadPciAreDropped() throws Exception {
        phone = Phone.launch();
        // A null list goes straight to the listener, and deliver() with no arguments then sends an
        // empty one.
        shadowOf(phone.telephony()).getListener().onCellInfoChanged(null);
        deliver();
        CellInfo noMcc = CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMnc("260").setLac(100).setCid(200).build())
                .setCellSignalStrength(new CellSignalStrengthGsm()).build();
        deliver(noMcc);
        deliver(lte(true, null, CI, 101, 5));
        // PCI 504 lies just past the 0 to 503 range of LTE physical cell ids.
        deliver(lte(true, "260", CI, 504, 5));
        assertEquals("", phone.line(1));
        assertTrue(phone.line(11), !phone.line(11).startsWith("LTE"));
        assertEquals(0, phone.cellRows("CellInfo").size());
        assertEquals(0, phone.map().circles.size());
    }

    @Test
    public void lteBaseSectorComesFromThePciOrFromTheCiWhenThePciIsZero() throws Exception {
        int ci2 = 0x1A2B305; // low byte 5: sector ((5 - 1) % 3) + 1 = 2
        Phone.appFile("base_station_coordinates.csv", "mcc,mnc,lac,cid,lat,lon\n"
                + "310,260,1234," + CI + ",40.1,-75.2\n310,260,1234," + ci2 + ",40.2,-75.3\n");
        phone = Phone.launch();
        phone.await("the base station table", () -> (int) Phone.get(CellTracker.class, "baseStationCount") == 2);
        deliver(lte(true, "260", CI, 101, 5)); // PCI 101: (101 % 3) + 1 = 3
        // Sector 3 gives the circle_cyan_270 icon; below, sector 2 gives circle_cyan_150.
        assertEquals(Arrays.asList(R.drawable.circle_cyan_270), cyanIcons());
        deliver(lte(true, "260", ci2, 0, 5));
        assertEquals(Arrays.asList(R.drawable.circle_cyan_150), cyanIcons());
        assertEquals(2, phone.map().circles.size()); // the new base marker leaves the circles alone
    }

    private static CellInfo lte(boolean registered, String mnc, int ci, int pci, int ta) {
        CellSignalStrengthLte signal = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-9).setCqi(7)
                .setTimingAdvance(ta).build();
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc(mnc).setTac(1234).setCi(ci)
                        .setPci(pci).setEarfcn(5230).build())
                .setCellSignalStrength(signal).build();
    }


    /** The phone reports its cells (and keeps them for the next poll). */
    private void deliver(CellInfo... cells) {
        // The shadow passes the list to the listener and keeps returning it on later reads, which
        // the polls rely on.
        shadowOf(phone.telephony()).setAllCellInfo(Arrays.asList(cells));
        phone.idle();
    }

    private void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Collects, in the map's marker order, the icons of markers drawn with any of the four cyan
     * drawables.
     */
    private List<Integer> cyanIcons() {
        List<Integer> icons = new ArrayList<>();
        for (Marker marker : phone.map().markers) {
            int icon = marker.iconResId;
            if (icon == R.drawable.circle_cyan || icon == R.drawable.circle_cyan_030
                    || icon == R.drawable.circle_cyan_150 || icon == R.drawable.circle_cyan_270) icons.add(icon);
        }
        return icons;
    }
}
