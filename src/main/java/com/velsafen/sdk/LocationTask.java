/*
 * Async task that takes the location already held in SdkState, saves it in RequestState as a
 * latitude–separator–longitude string, and then hands off to one follow-up. The targets are
 * checked in order: a TransactionTask run through ConfigUtils.executeTask, then a VerifyFgsPinTask
 * listener, then a SecureSocketTask that is sent the URL with the stored location appended, plus
 * the FGS passcode when FGS activation is on.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

final class LocationTask extends AsyncTask {
    private final int maxAttempts = 7;
    private final int attemptDelayMillis = 1000;
    private Context context;
    private Location location = null;
    private VerifyFgsPinTask listener;
    private SecureSocketTask callback;
    private String url;
    private TransactionTask resultHandler;
    /**
     * Evaluated once at construction from SdkState.lastLocation.
     */
    private boolean ready = isServiceReady();
    private boolean cancelled = false;
    private boolean initialized = false;

    public LocationTask(Context context, SecureSocketTask callback, String url) {
        this.context = context;
        this.callback = callback;
        this.url = url;
    }

    public LocationTask(Context context) {
        this.context = context;
    }

    public LocationTask(Context context, TransactionTask resultHandler) {
        this.context = context;
        this.resultHandler = resultHandler;
    }

    private static boolean isServiceReady() {
        return SdkState.lastLocation != null;
    }

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final Object doInBackground(Object... objects) {
        // Does no lookup of its own and returns whatever SdkState.lastLocation holds, possibly
        // null.
        return SdkState.lastLocation;
    }

    @Override
    protected final void onPostExecute(Object o) {
        this.location = (Location) o;
        // Only the first non-null target runs; with a null location the follow-up still runs and
        // the previously stored string is kept.
        if (this.resultHandler != null) {
            if (this.location != null) {
                new StringBuilder(AesCipher.decrypt("")).append(this.location.getLongitude()).append(AesCipher.decrypt("")).append(this.location.getLatitude()).toString();
                storeCoordinates(this.location.getLatitude(), this.location.getLongitude());
            }
            ConfigUtils.executeTask(this.resultHandler);
        } else if (this.listener != null) {
            if (this.location != null) {
                storeCoordinates(this.location.getLatitude(), this.location.getLongitude());
            }
            ConfigUtils.executeTask(this.listener);
        } else if (this.callback != null) {
            if (this.location != null) {
                storeCoordinates(this.location.getLatitude(), this.location.getLongitude());
            }
            // Appends whatever RequestState.lastLocation holds, which is still the value from an
            // earlier run when this run had no location.
            this.url = new StringBuilder(String.valueOf(this.url)).append(AesCipher.decrypt("")).append(RequestState.getInstance().lastLocation).toString();
            if (VelsafenInterface.getInstance().isActivatedWithFGS(this.context)) {
                this.url = new StringBuilder(String.valueOf(this.url)).append(AesCipher.decrypt("")).append(RequestState.getInstance().fgsPasscode).toString();
            }
            this.callback.sendMessage(this.url);
        }
    }

    private static void storeCoordinates(double latitude, double longitude) {
        // Stores latitude first, then a decoded separator, then longitude, for example 51.5,
        // separator, -0.12.
        RequestState.getInstance().lastLocation = new StringBuilder(String.valueOf(latitude)).append(AesCipher.decrypt("")).append(longitude).toString();
    }
}
