/*
 * Stand-in for the device's Bluetooth radio, which Robolectric does not emulate: Robolectric
 * shadows under which the adapter broadcasts ACTION_STATE_CHANGED when it is switched on or off,
 * and the LE advertiser answers each advertise request through its AdvertiseCallback.
 */
package com.mr.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

public class Radio {

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // Broadcasts only STATE_ON, at once and without EXTRA_PREVIOUS_STATE; Android first
            // reports STATE_TURNING_ON and sends the change later.
            return super.enable() && broadcast(BluetoothAdapter.STATE_ON);
        }

        @Implementation
        protected boolean disable() {
            return super.disable() && broadcast(BluetoothAdapter.STATE_OFF);
        }

        private static boolean broadcast(int state) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            return true;
        }
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        /** The error code with which the radio refuses to advertise; 0 lets it advertise. */
        public static int failWith;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            if (failWith == 0) {
                // Answers within the call, whatever the settings or data; Android answers
                // asynchronously.
                callback.onStartSuccess(settings);
            } else {
                callback.onStartFailure(failWith);
            }
        }
    }
}
