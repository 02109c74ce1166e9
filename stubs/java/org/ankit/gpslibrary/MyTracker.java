// Stand-in for org.ankit.gpslibrary.MyTracker (library not served here): reads the device's last
// known position from android.location.LocationManager (0.0 when unknown or not permitted) and fills
// the address fields from android.location.Geocoder when it can.
package org.ankit.gpslibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MyTracker {

    public String address;
    public String cityName;
    public String state;
    public String countryName;
    public String countryCode;
    public String ipAddress;
    /** Android 6+ gives apps no hardware address, so this stays null. */
    public String macAddress;

    private Location location;

    public MyTracker(Context context) {
        location = lastKnownLocation(context);
        if (location != null) {
            readAddress(context, location);
        }
        ipAddress = localIpAddress();
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    /** The last known position, or null when there is none. */
    public Location getLocation() {
        return location;
    }

    private static Location lastKnownLocation(Context context) {
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private void readAddress(Context context, Location l) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                Address a = list.get(0);
                address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                cityName = a.getLocality();
                state = a.getAdminArea();
                countryName = a.getCountryName();
                countryCode = a.getCountryCode();
            }
        } catch (Exception e) {
            // no geocoder answer: the address fields stay null
        }
    }

    private static String localIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interface list: ipAddress stays null
        }
        return null;
    }
}
