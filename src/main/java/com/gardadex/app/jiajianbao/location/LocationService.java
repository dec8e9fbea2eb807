/*
 * Started service that finds the device's city once and reports it by broadcast. onStartCommand
 * calls getCity, which checks for a location permission, takes the newest last-known fix across
 * all providers and reverse-geocodes it into a locality. A non-empty city is broadcast only within
 * this app's package, and the service stops itself in every case.
 */
package com.gardadex.app.jiajianbao.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 简介：定位服务
 * <p>
 * 由LoginActivity启动：取最近一次已知位置，用Geocoder解析出城市，
 * 以广播"locationAction"（附加"location" = 城市名）发给首页，然后停止自己。
 * 没有定位权限、没有位置或解析不出城市时不发广播，首页保持"——"。
 */
public class LocationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String city = getCity();
        if (!TextUtils.isEmpty(city)) {
            Intent locationIntent = new Intent("locationAction");
            locationIntent.putExtra("location", city);
            // Only this app listens (HomePageFragment's receiver).
            locationIntent.setPackage(getPackageName());
            sendBroadcast(locationIntent);
        }
        stopSelf();
        // No restart after the system kills it, because the lookup is one-shot and already
        // finished.
        return START_NOT_STICKY;
    }

    /**
     * 当前城市，无权限、无位置或解析失败时返回null
     */
    private String getCity() {
        if (!hasLocationPermission()) {
            return null;
        }
        Location location = getLastKnownLocation();
        if (location == null) {
            return null;
        }
        try {
            // Locale.CHINA asks the geocoder for Chinese names, and only the first result is used;
            // its locality can itself be null, which onStartCommand treats as no city.
            Geocoder geocoder = new Geocoder(this, Locale.CHINA);
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            // Thrown when the geocoding service is unreachable or unavailable; the service then
            // returns null and sends nothing.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // Thrown for a latitude or longitude outside the valid range.
            e.printStackTrace();
        }
        return null;
    }

    private boolean hasLocationPermission() {
        // Runtime permissions exist from API 23 on; older versions grant them at install time.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        // Either fine or coarse location is enough for the lookup.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 所有提供者中最新的一次已知位置
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        // Passing false includes disabled providers, whose last fix can still be read.
        for (String provider : locationManager.getProviders(false)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix wins: a GPS fix at 1000 ms and a network fix at 2000 ms give the
                // network one.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // Only coarse location is granted and this provider needs fine location.
            } catch (IllegalArgumentException e) {
                // Printed and skipped, so the remaining providers are still tried.
                e.printStackTrace();
            }
        }
        return best;
    }
}
