// Stand-in for Google Play services' Api token (what GoogleApiClient.Builder.addApi takes).
package com.google.android.gms.common.api;

public class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
