// Stand-in for the AMap location SDK: one fix as the client reports it, or an error code.
package com.amap.api.location;

public class AMapLocation {
    private final int errorCode;
    private final int locationType;
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final long time;
    private final boolean mock;

    AMapLocation(int errorCode, int locationType, double latitude, double longitude, float accuracy, long time, boolean mock) {
        this.errorCode = errorCode;
        this.locationType = locationType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
        this.mock = mock;
    }

    public int getErrorCode() { return errorCode; }
    public int getLocationType() { return locationType; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getAccuracy() { return accuracy; }
    public long getTime() { return time; }
    public boolean isMock() { return mock; }

    /** The stand-in has no reverse geocoding: the app falls back to the coordinates. */
    public String getAddress() { return null; }

    /** Fixes come straight from the device's providers, so they are WGS-84. */
    public String getCoordType() { return "WGS84"; }
}
