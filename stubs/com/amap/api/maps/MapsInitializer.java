// Stand-in for the AMap SDK's MapsInitializer (the map SDK is not served here): records the key
// and protocol; the stand-in map needs neither.
package com.amap.api.maps;

public final class MapsInitializer {
    private static String apiKey;
    private static int protocol = 1;

    private MapsInitializer() {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void setProtocol(int value) {
        protocol = value;
    }
}
