/*
 * Computes sunrise, solar transit, sunset and moon age for one instant and place, and finds the
 * device position through Android location providers. Callers fill LocalTime and LocalTimeOffset
 * with set(Calendar) and the coordinates with setLocation, then call calc or calcFuture, which
 * write the results into public fields. Times move between Unix milliseconds and Julian days, and
 * results carry the local offset, so the hour, minute and second helpers read them as local clock
 * time. The nested Locator asks the network provider first, falls back to GPS, stops once a fix
 * arrives and reschedules itself through a Handler.
 */
package com.selbelio;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;

public class Astronomy {

    static final String TAG = " Astronomy";
    private final static boolean LOGD_en = true; //Debug log
    private final static boolean LOG_en = false; // Log

    public long LocalTimeOffset = 0;    // calendar time offset
    public long LocalTime = 0;          // local time in msec
    public float Longitude = 0;
    public float Latitude = 0;

    /**
     * Julian day of the Unix epoch, so getJulianFromMsec(0) returns 2440587.5 and each day of
     * milliseconds adds 1.0.
     */
    private static final double JULIAN_START = 2440587.5;

    public static final double MoonPeriod = 29.530588853;
    public long SunRise;
    public long SunSet;
    public long SunTransit;
    public float MoonAge;

    public interface LocatorListener {
        void onChangePosition(float lon, float lat);
    }

    /**
     * Must run before calc; for a zone at UTC+2 with DST active (+1 h), LocalTimeOffset becomes
     * 10,800,000 ms and LocalTime is the UTC instant shifted by that amount.
     */
    void set(Calendar cal) {
        LocalTimeOffset = cal.get(Calendar.ZONE_OFFSET) +
                cal.get(Calendar.DST_OFFSET);  // time offset

        LocalTime = cal.getTimeInMillis() + LocalTimeOffset; // calendar time

    }

    public void setLocation(float lon, float lat) {
        Longitude = lon;
        Latitude = lat;
    }

    static double getJulianFromMsec(long msec) {
        return ((double) msec / 86400000.0) + JULIAN_START;
    }

    static long getMsecFromJulian(double j) {
        // Adding 0.5 before the cast rounds to the nearest millisecond for non-negative results,
        // since the cast truncates toward zero.
        return (long) (((j - JULIAN_START) * 86400000.0) + 0.5);
    }

    /**
     * Each unit is taken modulo its range with no zone applied, so 3,723,000 ms gives hour 1,
     * minute 2, second 3; the value must already be local.
     */
    public static int getHourFromMsec(long msec) {
        return (int) ((msec / (60 * 60 * 1000)) % 24);
    }

    public static int getMinuteFromMsec(long msec) {
        return (int) ((msec / (60 * 1000)) % 60);
    }

    public static int getSecFromMsec(long msec) {
        return (int) ((msec / 1000) % 60);
    }

    public static double sin_deg(double fi) {
        return Math.sin(fi / 180.0 * Math.PI);
    }

    public static double cos_deg(double fi) {
        return Math.cos(fi / 180.0 * Math.PI);
    }

    /**
     * Returns NaN for arguments outside -1..1, which calc uses to detect that the sun never rises
     * or sets.
     */
    public static double asin_deg(double x) {
        return Math.asin(x) * 180.0 / Math.PI;

    }

    public static double acos_deg(double x) {
        return Math.acos(x) * 180.0 / Math.PI;
    }

    /**
     * Calc sun and moon time
     *
     * @param offsetTime - time offset in msec
     */

    public void calc(long offsetTime) {

        double Jcalc; // Julian calendar
        long Tcalc; // Time in msec for calculation

        // Removes the local offset to get UTC, then adds offsetTime so calcFuture can ask for the
        // next day.
        Tcalc = LocalTime - LocalTimeOffset + offsetTime;

        Jcalc = getJulianFromMsec(Tcalc);

        double lw = -Longitude;  // longitude counted positive to the west

        // Adding 0.4999999999 and truncating rounds positive values to the nearest whole day since
        // the 2000 epoch; Jcalc 2451545.5 at longitude 0 gives n = 0 and Js = 2451545.0009.
        long n = (long) (Jcalc - 2451545.0 - 0.0009 - lw / 360 + 0.4999999999);
        double Js = 2451545.0009 + lw / 360 + n;
        double M = 0, prevM = -1E66;
        double C = 0;

        double lambda = 0.0;
        double Jtransit = Js;

        // M, C and lambda depend on the transit date, which depends on them, so they are
        // re-evaluated up to 15 times, stopping early once M repeats exactly.
        for (int i = 0; i < 15; ++i) {
            M = (357.5291 + 0.98560028 * (Jtransit - 2451545.0)) % 360.0;
            C = 1.9148 * sin_deg(M) + 0.0200 * sin_deg(2 * M) + 0.0003 * sin_deg(3 * M);
            lambda = (102.9372 + M + C + 180.0) % 360.0;
            Jtransit = Js + 0.0053 * sin_deg(M) - 0.0069 * sin_deg(2 * lambda);
            if (prevM == M) break;
            prevM = M;
        }

        // Solar declination from the ecliptic longitude and an axial tilt of 23.45 degrees.
        double declination = asin_deg(sin_deg(lambda) * sin_deg(23.45));
        double Jss, Jset, Jrise;

        // Hour angle at which the sun's centre is 0.83 degrees below the horizon; at high
        // latitudes the acos argument leaves -1..1 and the result is NaN.
        Jss = 2451545.0009 +
                (acos_deg((sin_deg(-0.83) - sin_deg(Latitude) * sin_deg(declination)) / (cos_deg(Latitude) * cos_deg(declination))) + lw) / 360.0
                + n;

        Jset = Jss + 0.0053 * sin_deg(M) - 0.0069 * sin_deg(2 * lambda);
        // Sunrise is the mirror of sunset about the transit time.
        Jrise = Jtransit - (Jset - Jtransit);

        if (Double.isNaN(Jset) || Double.isInfinite(Jset) ||
                Double.isNaN(Jtransit) || Double.isInfinite(Jtransit)) {
            SunRise = SunSet = SunTransit = 0L;
            // polar day or night: SunRise = 1 marks the polar day
            boolean polarDay = !(Latitude > 0);
            // day places n within a 365.2475-day year; for days 91 to 273 the choice flips, so
            // northern latitudes get polar day and southern ones polar night.
            int day = (int) (n % 365.2475);
            if (day > 90 && day < 365.2475 * 3 / 4)
                polarDay = !polarDay;

            if (polarDay)
                SunRise = 1;

        } else {
            // Adding LocalTimeOffset puts results on the same local scale as LocalTime.
            SunRise = getMsecFromJulian(Jrise) + LocalTimeOffset;
            SunSet = getMsecFromJulian(Jset) + LocalTimeOffset;
            SunTransit = getMsecFromJulian(Jtransit) + LocalTimeOffset;

        }


        long sinceNewMoon = Tcalc - 1322201460000L; // reference new moon, 2011-11-25 06:11 UTC
        double d = (sinceNewMoon / 86400000.0);
        // Java's % keeps the dividend's sign, so times before the reference give a negative
        // remainder moved into 0..MoonPeriod; -1 day becomes about 28.53.
        d = (d % MoonPeriod);
        if (d < 0)
            d += MoonPeriod;
        MoonAge = (float) d;

    }

    public void calc() {
        calc(0L);
    }

    /**
     * Reports the next occurrence of each event: if any of today's events lies before LocalTime it
     * recomputes for 24 hours later and keeps today's values still ahead. SunSet > 0 skips this in
     * polar conditions, and MoonAge is restored so it describes the current instant.
     */
    public void calcFuture() {
        calc(0L);
        long r = SunRise, s = SunSet, t = SunTransit, lt = LocalTime;
        float ag = MoonAge;
        if (SunSet > 0 && (r < lt || t < lt || s < lt)) {
            calc(24L * 3600L * 1000L);
            if (r >= lt)
                SunRise = r;
            if (s >= lt)
                SunSet = s;
            if (t >= lt)
                SunTransit = t;
        }
        MoonAge = ag;
    }

    /**
     * location support
     */

    public static class Locator implements LocationListener {

        protected final static int LOCATION_TIMEOUT_GPS = 10 * 60 * 1000; // 10 min
        protected final static int LOCATION_TIMEOUT_NETWORK = 30 * 1000; // 30 sec
        protected final static int LOCATION_REPEAT = 180 * 60 * 1000; // 3 hours
        protected final static int MSG_OFF = 1;
        protected final static int MSG_REPEAT = 2;

        /**
         * Shared by every Locator; a cached fix counts as fresh only within LOCATION_REPEAT of
         * this time.
         */
        static long sLastLocationTime = 0;

        protected LocationManager mLocationManager;
        protected LocatorListener mListener = null;
        public float Longitude = 0;
        private float mStartLongitude = 0;
        public float Latitude = 0;
        public boolean DataIsValid = false;
        private float mStartLatitude = 0;
        public float UpdateAngle = 0.1f;

        /**
         * Built with the no-argument constructor, so messages run on the looper of the thread
         * creating the Locator.
         */
        protected Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_OFF:
                        mHandler.removeMessages(MSG_OFF);
                        // A network timeout moves on to GPS; a GPS timeout stops and retries after
                        // LOCATION_REPEAT.
                        if (LocationManager.NETWORK_PROVIDER.equals(mLastProvider))
                            startProvider(LocationManager.GPS_PROVIDER);
                        else {
                            stop();
                            mHandler.sendEmptyMessageDelayed(MSG_REPEAT, LOCATION_REPEAT);
                        }
                        break;
                    case MSG_REPEAT:
                        mHandler.removeMessages(MSG_REPEAT);
                        // Clearing the shared time makes start() ignore any cached fix and request
                        // updates.
                        sLastLocationTime = 0;
                        start();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        protected boolean mStart = false;
        protected String mLastProvider = null;

        public Locator(Context context, LocatorListener listener) {
            mListener = listener;
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // With a cached fix the listener is called from inside the constructor, and
            // onLocationChanged schedules a repeat search even before start().
            getLastLocation();
        }

        private final Location getLastKnownLocation(String provider) {
            Location loc = null;
            try {
                loc = mLocationManager.getLastKnownLocation(provider);
            } catch (Throwable e) {
                Log.e(TAG, "getLastKnownLocation(" + provider + ")", e);
            }
            return loc;

        }

        private final Location getLastLocation() {
            Location loc = getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null)
                loc = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null)
                onLocationChanged(loc);
            return loc;
        }

        protected boolean startProvider(String provider) {
            boolean ret = false;
            // Clearing pending messages first keeps one timeout scheduled, for the provider now in
            // use.
            mHandler.removeMessages(MSG_OFF);
            mHandler.removeMessages(MSG_REPEAT);
            try {
                mLocationManager.requestLocationUpdates(provider, 1000, 1000.0f, this);

                mLastProvider = provider;
                ret = true;
                mHandler.sendEmptyMessageDelayed(MSG_OFF,
                        LocationManager.NETWORK_PROVIDER.equals(provider) ? LOCATION_TIMEOUT_NETWORK : LOCATION_TIMEOUT_GPS);
            } catch (Throwable e) {
                // IllegalArgumentException, raised for a provider the device lacks, is not logged;
                // network failure falls through to GPS, GPS failure retries after LOCATION_REPEAT.
                if (e.getClass() != IllegalArgumentException.class)
                    Log.e(TAG, " startProvider(" + provider + ")", e);

                if (LocationManager.NETWORK_PROVIDER.equals(provider))
                    ret = startProvider(LocationManager.GPS_PROVIDER);
                else
                    mHandler.sendEmptyMessageDelayed(MSG_REPEAT, LOCATION_REPEAT);

            }
            // Tells stop() whether removeUpdates is needed.
            mStart = ret;
            return ret;
        }

        public void start() {

            stop();
            Location last = getLastLocation();
            long newLastLocation = System.currentTimeMillis();
            // Once LOCATION_REPEAT has passed since the last forced search, the time is renewed
            // and a network search starts even if a cached fix exists.
            if (newLastLocation > sLastLocationTime + LOCATION_REPEAT) {
                sLastLocationTime = newLastLocation;
                last = null;
            }
            if (last == null) {
                startProvider(LocationManager.NETWORK_PROVIDER);
            }
        }

        public void stop() {
            if (mStart && mLocationManager != null) {
                mLocationManager.removeUpdates(this);
                mStart = false;
            }
            mHandler.removeMessages(MSG_OFF);
            mHandler.removeMessages(MSG_REPEAT);

        }

        @Override
        public void onLocationChanged(Location location) {
            Latitude = (float) location.getLatitude();
            Longitude = (float) location.getLongitude();
            DataIsValid = true;

            Log.d(TAG, "onLocationChanged() Latitude = " + Latitude + " Longitude=" + Longitude);

            if (mListener != null)
                mListener.onChangePosition(Longitude, Latitude);

            // The start position moves only when latitude or longitude changes by more than
            // UpdateAngle degrees.
            if (Math.abs(Latitude - mStartLatitude) > UpdateAngle ||
                    Math.abs(Longitude - mStartLongitude) > UpdateAngle) {
                mStartLatitude = Latitude;
                mStartLongitude = Longitude;
            }

            // One fix is enough: updates stop and the next search is planned LOCATION_REPEAT
            // later.
            stop();

            mHandler.sendEmptyMessageDelayed(MSG_REPEAT, LOCATION_REPEAT);


        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled(" + provider + ")");
            // Losing the network provider switches to GPS; losing GPS stops without scheduling a
            // retry.
            if (provider.equals(LocationManager.NETWORK_PROVIDER))
                startProvider(LocationManager.GPS_PROVIDER);
            else
                stop();

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled(" + provider + ")");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged(" + provider + "," + status + ")");
        }

    };

}
