/*
 * Mutable value object for one fix: plain fields with one getter and one setter each and no
 * checks, so any value is stored as given and unset fields read as zero.
 */
package com.jalnetec.pal.location;

/**
 * One location fix. valid holds a bit for each field that the fix carries.
 */
public class NBLocation {
    private double latitude;
    private double longitude;
    /**
     * Accuracy, altitude and heading are ints, so a caller converting from a fractional source
     * must round or truncate before setting them.
     */
    private int accuracy;
    private int altitude;
    private int heading;
    private float horizontalVelocity;
    private long gpsTime;
    private int numberOfSatellites;
    private int locationType;
    /**
     * Setters never change valid. After setLatitude, the fix still reports latitude as absent
     * until setValid adds its bit. An unset field reads as 0, which a reader cannot tell from a
     * real 0 without checking valid.
     */
    private int valid;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public float getHorizontalVelocity() {
        return horizontalVelocity;
    }

    public void setHorizontalVelocity(float horizontalVelocity) {
        this.horizontalVelocity = horizontalVelocity;
    }

    public long getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public int getNumberOfSatellites() {
        return numberOfSatellites;
    }

    public void setNumberOfSatellites(int numberOfSatellites) {
        this.numberOfSatellites = numberOfSatellites;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }
}
