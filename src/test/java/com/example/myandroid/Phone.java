package com.example.myandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;
import com.example.stubserver.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The phone's side of a test: starts CellTracker from its launcher intent, as the launcher does,
 * with the permissions granted, the stand-in server running and the app pointed at it, and reads
 * back what the app shows and keeps.
 */
final class Phone {
    /** The static settings as the class first had them; each launch starts from them again. */
    private static final Map<Field, Object> STATIC_DEFAULTS = new HashMap<>();

    final StubServer server;
    final File cellTable;
    final ActivityController<CellTracker> controller;
    final CellTracker app;

    private Phone(File cellTable, String[] permissions) throws IOException {
        resetStatics();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(permissions);
        this.cellTable = cellTable;
        server = new StubServer(cellTable);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        controller = Robolectric.buildActivity(CellTracker.class, launcher);
        app = controller.get();
        app.mmapUrl = "http://127.0.0.1:" + server.getPort() + "/glm/mmap";
        app.ipLookupUrl = "http://127.0.0.1:" + server.getPort() + "/ip";
    }

    /** Launches with location, phone and storage granted and an empty lookup table. */
    static Phone launch() throws IOException {
        return launch(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    static Phone launch(String... permissions) throws IOException {
        Phone phone = prepare(permissions);
        phone.controller.setup();
        phone.idle();
        return phone;
    }

    /** Builds the activity and the server without starting the activity. */
    static Phone prepare(String... permissions) throws IOException {
        File table = File.createTempFile("cells", ".csv");
        table.deleteOnExit();
        return new Phone(table, permissions);
    }

    /** Writes a file into the app's CellTracker folder on external storage. */
    static File appFile(String name, String contents) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "CellTracker");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(contents);
        }
        return file;
    }

    /** Puts cells into the stand-in server's table: "mcc,mnc,lac,cid,lat,lon,accuracy" lines. */
    void cells(String... lines) throws IOException {
        Files.write(cellTable.toPath(), String.join("\n", lines).getBytes());
    }

    /** The open cell file: the header line, then one row a line. */
    java.util.List<String> cellLines() throws IOException {
        return Files.readAllLines(((File) get(app, "cellFile")).toPath());
    }

    int cellColumn(String name) throws IOException {
        return java.util.Arrays.asList(cellLines().get(0).split(",", -1)).indexOf(name);
    }

    /** The cell rows whose source column is the given one. */
    java.util.List<String[]> cellRows(String source) throws IOException {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        for (String line : cellLines()) {
            String[] row = line.split(",", -1);
            if (row[1].equals(source)) rows.add(row);
        }
        return rows;
    }

    String line(int n) {
        return line(app, n);
    }

    /** Line n of the given activity (a recreated one is another instance). */
    static String line(CellTracker activity, int n) {
        int id = activity.getResources().getIdentifier("txt_message_" + n, "id", activity.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** A finger on the screen at the given event time. */
    void touch(long eventTime) {
        app.dispatchTouchEvent(MotionEvent.obtain(0, eventTime, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
    }

    /** The item of the app's options menu with this title. */
    static MenuItem menuItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    GoogleMap map() {
        return ((SupportMapFragment) app.getSupportFragmentManager().findFragmentById(R.id.map)).map;
    }

    /** The first marker on the map whose icon's drawable name starts with icon, or null. */
    Marker marker(String icon) {
        for (Marker m : map().markers) {
            if (app.getResources().getResourceEntryName(m.iconResId).startsWith(icon)) return m;
        }
        return null;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void close() {
        server.close();
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
            f.set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the app by name (the one with that many parameters). */
    static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void resetStatics() {
        for (Field f : CellTracker.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            f.setAccessible(true);
            try {
                if (STATIC_DEFAULTS.containsKey(f)) f.set(null, STATIC_DEFAULTS.get(f));
                else STATIC_DEFAULTS.put(f, f.get(null));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Thrown instead of ending the JVM while {@link #trapExit} is in force. */
    static final class Exit extends Error {
        final int status;

        Exit(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    /** Runs the action with process exits caught; returns the exit status, or null if none. */
    @SuppressWarnings("removal")
    static Integer trapExit(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
            return null;
        } catch (Exit e) {
            return e.status;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
