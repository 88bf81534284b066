/*
 * Starts the app's launcher activity once inside Robolectric from a plain main method and turns
 * the outcome into the process exit code. main hands the nested Host class to JUnitCore. Host's
 * single test grants permissions, starts a StubServer over a cell table in target, routes the
 * JVM's HTTP proxy and two activity URLs to that server, and seeds a last GPS fix. Only after all
 * that does it run setup on the activity. It then prints the twelve text lines and the map's
 * state, and draws the window into a PNG.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import com.example.stubserver.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher would, with Robolectric as the phone, outside the test run.
 * Run with: mvn -q test-compile exec:exec
 * Prints what the app shows and saves a picture of its window as target/celltracker.png.
 * Exits non-zero if the start failed.
 */
public final class Launch {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure f : result.getFailures()) {
            System.err.println("Launch failed: " + f.getTestHeader());
            System.err.println(f.getTrace());
        }
        // JUnit reports a run of zero tests as successful, so the count must also be exactly one;
        // otherwise a Host whose test never ran would exit 0 with nothing launched.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    /** The host's part, run inside Robolectric's sandbox. Not a test: surefire does not pick it up. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        /**
         * Any exception or AssertionError thrown here becomes a JUnit failure, which main turns
         * into exit status 1.
         */
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE);

            // The stand-in lookup and public-IP server, with an empty cell table, and the JVM's proxy
            File table = new File(System.getProperty("user.dir"), "target/cells.csv");
            table.getParentFile().mkdirs();
            // Append mode creates the table when it is absent without truncating any rows it
            // already has.
            new FileOutputStream(table, true).close();
            StubServer server = new StubServer(table);
            String base = "http://127.0.0.1:" + server.getPort();
            // These properties give HTTP connections made through java.net a JVM-wide proxy, so
            // plain HTTP requests for other hosts reach the StubServer's port as well; HTTPS is
            // not covered by them.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

            // The phone's last GPS fix, which the map is centred on when it is ready
            Location lastFix = new Location(LocationManager.GPS_PROVIDER);
            lastFix.setLatitude(52.52);
            lastFix.setLongitude(13.405);
            lastFix.setAccuracy(10f);
            lastFix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, lastFix);

            // Resolved from the manifest's MAIN/LAUNCHER entry as a launcher would; null means
            // there is none, and the AssertionError turns that into a failed launch.
            Intent launcherIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launcherIntent == null) {
                throw new AssertionError("no MAIN/LAUNCHER activity in the manifest of " + app.getPackageName());
            }
            ActivityController<CellTracker> controller = Robolectric.buildActivity(CellTracker.class, launcherIntent);
            // get() returns the instance before any lifecycle step has run, which is what lets the
            // two URLs below be set ahead of onCreate; set after setup(), they would come too late
            // for anything read during start-up.
            CellTracker activity = controller.get();

            activity.mmapUrl = base + "/glm/mmap";
            activity.ipLookupUrl = base + "/ip";

            // Runs create, start, post-create, resume and visible in that order, leaving the
            // activity resumed with its window attached.
            controller.setup();
            System.out.println("CellTracker started: " + activity.getComponentName().flattenToShortString()
                    + ", title \"" + activity.getTitle() + "\"");

            // Runs the tasks that start-up left queued on the main looper, so the lines and map
            // read below reflect them.
            shadowOf(Looper.getMainLooper()).idle();
            int[] ids = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3, R.id.txt_message_4,
                    R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7, R.id.txt_message_8,
                    R.id.txt_message_9, R.id.txt_message_10, R.id.txt_message_11, R.id.txt_message_12};
            for (int i = 0; i < ids.length; i++) {
                System.out.println("line " + (i + 1) + ": " + ((TextView) activity.findViewById(ids[i])).getText());
            }
            // A null map is printed as not ready instead of being dereferenced.
            GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.map)).map;
            System.out.println("map: " + (map == null ? "not ready" : "type " + map.mapType + ", zoom " + map.zoom
                    + ", centre " + map.cameraTarget + ", my location " + map.myLocationEnabled
                    + ", markers " + map.markers.size() + ", circles " + map.circles.size()));

            File png = new File(System.getProperty("user.dir"), "target/celltracker.png");
            saveWindow(activity.getWindow().getDecorView(), png);
            System.out.println("Window saved: " + png.getPath());
            server.close();
        }

        private static void saveWindow(View decor, File png) throws Exception {
            int w = decor.getWidth();
            int h = decor.getHeight();
            // A decor view that was never laid out reports 0 by 0, and createBitmap rejects a zero
            // size, so it is measured with EXACTLY specs and laid out at the display's widthPixels
            // by heightPixels.
            if (w == 0 || h == 0) {
                DisplayMetrics dm = decor.getResources().getDisplayMetrics();
                w = dm.widthPixels;
                h = dm.heightPixels;
                decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, w, h);
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // compress reports failure by returning false rather than throwing, so this check
                // turns it into an error; try-with-resources closes the stream either way.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new AssertionError("PNG encoding failed");
                }
            }
        }
    }
}
