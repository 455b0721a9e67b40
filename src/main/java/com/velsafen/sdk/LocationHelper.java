/*
 * Reads the device's last known location from up to two location providers and turns a coordinate
 * pair into a country code. findLastKnownLocation stores the LocationManager in a static field
 * that isLocationEnabled reads later, so isLocationEnabled returns false until a lookup has run.
 * getCountryCode tries the platform Geocoder first, falls back to an HTTPS request that returns
 * JSON, and caches the result in RequestState. Both availability checks also depend on
 * SdkState.lastLocation, which this class only reads.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocationHelper implements LocationListener {
    /**
     * Static, so every instance shares it; it stays null until findLastKnownLocation runs.
     */
    private static LocationManager locationManager;
    private final Context context;
    private boolean fallbackProviderEnabled = false;
    private boolean preferredProviderEnabled = false;
    private boolean canGetLocation = false;
    /**
     * Copied from a non-null last known location; both stay 0.0 until one is found.
     */
    private double latitude;
    private double longitude;

    public LocationHelper(Context context) {
        this.context = context;
    }

    public final Location findLastKnownLocation() {
        Location lastKnownLocation = null;
        try {
            locationManager = (LocationManager) context.getSystemService(AesCipher.decrypt(""));
            fallbackProviderEnabled = locationManager.isProviderEnabled(AesCipher.decrypt(""));
            preferredProviderEnabled = locationManager.isProviderEnabled(AesCipher.decrypt(""));
            if (fallbackProviderEnabled || preferredProviderEnabled) {
                canGetLocation = true;
                if (preferredProviderEnabled) {
                    // Updates are requested with a 100 ms minimum interval and a 10 m minimum
                    // distance, but the cached fix is read right after, so this method never waits
                    // for a new one.
                    locationManager.requestLocationUpdates(AesCipher.decrypt(""), 100, 10, this);
                    if (locationManager != null) {
                        lastKnownLocation = locationManager.getLastKnownLocation(AesCipher.decrypt(""));
                        if (lastKnownLocation != null) {
                            this.latitude = lastKnownLocation.getLatitude();
                            this.longitude = lastKnownLocation.getLongitude();
                        }
                    }
                }
                // Only try the second provider when the first one gave no location
                if (fallbackProviderEnabled && lastKnownLocation == null) {
                    locationManager.requestLocationUpdates(AesCipher.decrypt(""), 100, 10, this);
                    if (locationManager != null) {
                        lastKnownLocation = locationManager.getLastKnownLocation(AesCipher.decrypt(""));
                        if (lastKnownLocation != null) {
                            this.latitude = lastKnownLocation.getLatitude();
                            this.longitude = lastKnownLocation.getLongitude();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and the location found so far, usually null, is still
            // returned.
            e.printStackTrace();
        }
        return lastKnownLocation;
    }

    public final boolean isLocationEnabled() {
        // True only when SdkState.lastLocation is set, an earlier findLastKnownLocation call has
        // stored a manager, and at least one of the two providers is enabled.
        return isServiceAvailable() && locationManager != null && (locationManager.isProviderEnabled(AesCipher.decrypt("")) || locationManager.isProviderEnabled(AesCipher.decrypt("")));
    }

    public static boolean isServiceAvailable() {
        return SdkState.lastLocation != null;
    }

    /**
     * When SdkState.locationDescription is empty, the code is resolved afresh and stored in
     * RequestState. Otherwise the stored RequestState value is returned and the coordinates are
     * ignored, so any two coordinate pairs give the same cached code.
     */
    public final String getCountryCode(double latitude, double longitude) {
        String countryCode = "";
        if (TextUtils.isEmpty(SdkState.locationDescription)) {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                // Asks for at most one address; that address's country code may itself be null or
                // empty, which the check below treats the same as no result.
                List<Address> fromLocation = geocoder.getFromLocation(latitude, longitude, 1);
                if (fromLocation != null && !fromLocation.isEmpty()) {
                    countryCode = fromLocation.get(0).getCountryCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
                countryCode = "";
            }
            if (TextUtils.isEmpty(countryCode)) {
                // The network lookup returns an empty string when its request or parsing fails, so
                // an empty code can still be stored.
                countryCode = lookupCountryCode(latitude, longitude);
            }
            RequestState.getInstance().countryCode = countryCode;
        } else {
            countryCode = RequestState.getInstance().countryCode;
        }
        return countryCode;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // The first update removes this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
    }

    @Override
    public final void onProviderDisabled(String str) {
    }

    @Override
    public final void onProviderEnabled(String str) {
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }

    // Resolves the country code through a web request when the device geocoder gives none
    private static String lookupCountryCode(double latitude, double longitude) {
        String countryCode = "";
        // Latitude and longitude sit between three decoded fragments and are appended in Java's
        // default double form, for example 51.5 and -0.12.
        String lookupUrl = new StringBuilder(AesCipher.decrypt("")).append(latitude).append(AesCipher.decrypt("")).append(longitude).append(AesCipher.decrypt("")).toString();
        JSONObject jSONObject = new JSONObject();
        StringBuilder stringBuilder = new StringBuilder();
        try {
            URL url = new URL(lookupUrl);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod(AesCipher.decrypt(""));
            httpsURLConnection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
            httpsURLConnection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
            // Five-second connect and read limits bound this blocking call, which on Android must
            // run off the main thread.
            httpsURLConnection.setConnectTimeout(5000);
            httpsURLConnection.setReadTimeout(5000);
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            InputStream inputStream = httpsURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Lines are joined with carriage returns, which the JSON parser treats as
                // whitespace.
                stringBuilder.append(readLine).append('\r');
            }
            bufferedReader.close();
        } catch (Exception e) {
            // A failed request leaves the buffer empty, the parse below then fails, jSONObject
            // stays the empty object, the status lookup throws, and an empty code is returned.
            e.printStackTrace();
        }
        try {
            jSONObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        try {
            // Continues only when the decoded status field equals the decoded expected value,
            // ignoring case.
            if (AesCipher.decrypt("").equalsIgnoreCase(jSONObject.getString(AesCipher.decrypt("")))) {
                jSONObject.getString(AesCipher.decrypt(""));
                // Reads entries from index 1 up to length minus 3, so with 5 entries only indices
                // 1 and 2 are read.
                for (int i = 1; i < ((JSONArray) jSONObject.get(AesCipher.decrypt(""))).length() - 2; i++) {
                    JSONArray jSONArray = ((JSONArray) jSONObject.get(AesCipher.decrypt(""))).getJSONObject(i).getJSONArray(AesCipher.decrypt(""));
                    int i2 = 0;
                    while (i2 < jSONArray.length()) {
                        // An element whose decoded list field starts with the decoded target
                        // string sets the code; later matches overwrite earlier ones, so the last
                        // match wins.
                        countryCode = ((JSONArray) ((JSONObject) jSONArray.get(i2)).get(AesCipher.decrypt(""))).getString(0).compareTo(AesCipher.decrypt("")) == 0 ? ((JSONObject) jSONArray.get(i2)).getString(AesCipher.decrypt("")) : countryCode;
                        i2++;
                    }
                }
            }
        } catch (JSONException e22) {
            e22.printStackTrace();
        }
        return countryCode;
    }
}
