package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    @Test
    public void gsmReportAndDataChangeReachLinesToastToneAndCellFile() throws Exception {
        phone = Phone.launch();
        gsmCell();
        shadowOf(phone.telephony()).setSignalStrength(gsm(-73, 3)); // ASU 20
        phone.idle();
        assertTrue(phone.line(2), phone.line(2).startsWith("GSM  dBm -73 BER 3"));
        assertEquals(Arrays.asList("SSI"), sources());
        // The gsmSS column holds the ASU value, 20 here, not the dBm figure: 2 × 20 - 113 = -73.
        assertEquals("20", phone.cellRows("SSI").get(0)[phone.cellColumn("gsmSS")]);

        // The options menu is reached through the app's private field; only the item titled Sound
        // is passed to onMenuSound, and with it on the data change below plays a tone.
        Menu menu = (Menu) Phone.get(phone.app, "optionsMenu");
        for (int i = 0; i < menu.size(); i++) {
            if ("Sound".contentEquals(menu.getItem(i).getTitle())) phone.app.onMenuSound(menu.getItem(i));
        }
        shadowOf(phone.telephony()).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_LTE);
        phone.idle();
        // The app's own name for the LTE network type is fetched, so the expected texts follow
        // whatever that method returns.
        String lte = (String) Phone.call(phone.app, "decodeNetworkType", TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("DATA connected " + lte, ShadowToast.getTextOfLatestToast());
        // The first tone played has type 91.
        assertEquals(91, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(phone.line(3), phone.line(3).startsWith("EVDo N/A --- " + lte));
        assertTrue(phone.line(11), phone.line(11).startsWith("4G "));
        assertTrue(phone.line(12), phone.line(12).startsWith("4G " + lte));
        assertEquals(Arrays.asList("SSI", "Data"), sources());
    }

    @Test
    public void readingsBecomeDbmOrFallBackToUnknown() throws Exception {
        phone = Phone.launch();
        gsmCell();
        int max = Integer.MAX_VALUE;
        // Three unusable reports: negative ASU and BER, both at MAX_VALUE through the overridden
        // getters, and a plain report with both readings at MAX_VALUE.
        for (SignalStrength unknown : Arrays.asList(junk(-5, -1, -61), junk(max, max, -63), gsm(max, max))) {
            // A valid reading first, so each unusable report that follows is a change and not a
            // repeat the app would skip.
            shadowOf(phone.telephony()).setSignalStrength(gsm(-51, 0)); // ASU 31: 2 * 31 - 113
            phone.idle();
            assertTrue(phone.line(2), phone.line(2).startsWith("GSM  dBm -51 BER 0"));
            shadowOf(phone.telephony()).setSignalStrength(unknown);
            phone.idle();
            assertTrue(phone.line(2), phone.line(2).startsWith("GSM  N/A"));
            List<String[]> rows = phone.cellRows("SSI");
            String[] last = rows.get(rows.size() - 1);
            assertEquals("", last[phone.cellColumn("gsmSS")] + last[phone.cellColumn("gsmBER")]); // 99 is written as empty
        }

        CdmaCellLocation cdma = new CdmaCellLocation();
        // 40 × 14400 and -75 × 14400 place the CDMA base at 40 and -75, with system ID 4139 and
        // network ID 22.
        cdma.setCellLocationData(4321, 40 * 14400, -75 * 14400, 4139, 22);
        shadowOf(phone.telephony()).setCellLocation(cdma);
        // EVDO SNR 9 is out of range, so the platform reports MAX_VALUE and the app -1.
        shadowOf(phone.telephony()).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(-85, -90, -80, -70, 9),
                new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        phone.idle();
        assertTrue(phone.line(2), phone.line(2).startsWith("CDMA dBm  -85  EcIo -9.0"));
        assertTrue(phone.line(3), phone.line(3).startsWith("EvDo dBm  -80 EcIo -70 SNR -1 "));
        List<String[]> rows = phone.cellRows("SSI");
        assertEquals("-70", rows.get(rows.size() - 1)[phone.cellColumn("EvDo_Ecio")]); // Ec/Io is negative
    }

    @Test
    public void nullAndRepeatedReportsAreIgnoredUpToEightTimes() throws Exception {
        phone = Phone.launch();
        gsmCell();
        // A null report writes no row.
        shadowOf(phone.telephony()).getListener().onSignalStrengthsChanged(null);
        phone.idle();
        assertEquals(Collections.emptyList(), sources());
        SignalStrength same = gsm(-73, 3);
        // Of these nine identical reports the first writes a row and the other eight are skipped
        // as repeats.
        for (int i = 0; i < 9; i++) shadowOf(phone.telephony()).setSignalStrength(same);
        phone.idle();
        assertEquals(1, phone.cellRows("SSI").size());
        shadowOf(phone.telephony()).setSignalStrength(same); // the ninth repeat is taken
        phone.idle();
        assertEquals(2, phone.cellRows("SSI").size());
    }

    @Test
    public void lteValuesReachLines11And12AndLeavingLteResetsThem() throws Exception {
        phone = Phone.launch();
        shadowOf(phone.telephony()).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_LTE);
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setTac(1234)
                        .setCi(27440065).setPci(101).setEarfcn(5230).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-9).build())
                .build();
        shadowOf(phone.telephony()).setAllCellInfo(Collections.singletonList(cell));
        shadowOf(phone.telephony()).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).setRsrq(-11)
                        .setCqi(9).build())).build());
        phone.idle();
        assertTrue(phone.line(11), phone.line(11).startsWith("LTE 310:260 1234:27440065 "));
        assertTrue(phone.line(12), phone.line(12).startsWith("LTE SS 99 RP -100 RQ -11 SN     * CQ 9"));

        shadowOf(phone.telephony()).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED,
                TelephonyManager.NETWORK_TYPE_HSPA);
        phone.idle();
        assertTrue(phone.line(11), phone.line(11).startsWith("3G "));
        assertTrue(phone.line(12), phone.line(12).startsWith("3G "));
        // The second Data row, written on leaving LTE, has -1 in its first three LTE columns and
        // the last two empty.
        String[] data = phone.cellRows("Data").get(1);
        assertEquals(Arrays.asList("-1", "-1", "-1", "", ""),
                Arrays.asList(data).subList(phone.cellColumn("lteSS"), phone.cellColumn("lteCqi") + 1));
    }


    /** The phone first reports the GSM cell it is on. */
    private void gsmCell() {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(100, 200);
        shadowOf(phone.telephony()).setCellLocation(cell);
        phone.idle();
    }

    private static SignalStrength gsm(int rssi, int ber) {
        // Only the GSM part carries readings; the timing advance is MAX_VALUE and the other
        // technologies keep their defaults.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, ber, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    /** A report whose GSM getters give what a faulty radio may give; rssi tells reports apart. */
    private static SignalStrength junk(int asu, int ber, int rssi) {
        // The report is built from a GSM reading with this rssi, and the GSM getters are then
        // overridden to return the given ASU and BER.
        return new SignalStrength(gsm(rssi, 0)) {
            @Override
            public int getGsmSignalStrength() {
                return asu;
            }

            @Override
            public int getGsmBitErrorRate() {
                return ber;
            }
        };
    }

    /** Sources of the rows after the header and the Resume row, leaving out Base rows. */
    private List<String> sources() throws Exception {
        List<String> sources = new ArrayList<>();
        // Starting at index 2 skips the header and the Resume row written when the app started.
        for (String line : phone.cellLines().subList(2, phone.cellLines().size())) {
            String source = line.split(",", -1)[1];
            if (!source.equals("Base")) sources.add(source);
        }
        return sources;
    }
}
