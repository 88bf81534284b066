// Stand-in for the Google Maps UI settings: eight on/off switches of the map's controls and
// gestures. The app's calls do not show which switch each is, so they keep their one-letter
// names; each setter x(boolean) stores its value in the field x.
package com.google.android.gms.maps;

public class UiSettings {
    public boolean a = true;
    public boolean b = true;
    public boolean c = true;
    public boolean d = true;
    public boolean e = true;
    public boolean f = true;
    public boolean g = true;
    public boolean h = true;

    public void a(boolean on) { a = on; }
    public void b(boolean on) { b = on; }
    public void c(boolean on) { c = on; }
    public void d(boolean on) { d = on; }
    public void e(boolean on) { e = on; }
    public void f(boolean on) { f = on; }
    public void g(boolean on) { g = on; }
    public void h(boolean on) { h = on; }
}
