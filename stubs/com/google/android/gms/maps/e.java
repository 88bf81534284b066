// Stand-in for the Google Maps map-ready callback (obfuscated name maps.e).
package com.google.android.gms.maps;

public interface e {
    /** Called with the map once it is ready. */
    void a(c map);
}
