/*
 * Lets a Cordova web app control the Bluetooth adapter and advertise an iBeacon, and reports
 * adapter and discovery state back to the page by running JavaScript in the WebView. Each
 * JavaScript call arrives in execute. Until initPlugin has run, execute refuses every action
 * except initPlugin. initPlugin captures the activity and web view, reads the adapter, sets
 * capability flags on the page and registers two broadcast receivers. The receivers, the advertise
 * callbacks and several actions all report through sendJS. onDestroy undoes the registrations and
 * stops any running advertisement.
 */
package com.mr.MrBluetoothPlugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class MrBluetoothPlugin extends CordovaPlugin {

    Context appContext;
    /**
     * Static, so it is shared by every instance. initPlugin sets it, and both sendJS and the
     * transmitter's context read it.
     */
    private static CordovaWebView myWebView;
    private Activity cordovaActivity;
    /**
     * Used when startBroadcasting gets no usable fourth argument. It goes into the beacon's
     * one-byte power field (p:24-24 in the layout).
     */
    private int DEFAULT_TX_POWER = -115;
    /**
     * Seconds of discoverability requested when turnVisibilityOn is called with zero or a negative
     * number.
     */
    private int defaultVisibilityDuration = 120;
    /**
     * Set only at the end of initPlugin. execute, onDestroy and sendJS all depend on the fields
     * initPlugin fills, so this flag gates them.
     */
    private boolean isInit = false;
    private boolean bleCompatible = false;
    /**
     * True on API 21 and above. bleCompatible is only set when this is true, so bleCompatible
     * being true implies this is true.
     */
    private boolean broadcastVersionCompatibile = false;
    private BluetoothAdapter mBluetoothAdapter;
    private BeaconTransmitter beaconTransmitter;
    private BeaconManager beaconManager;

    /**
     * Event names passed to cordova.fireWindowEvent, so the page listens for them on window.
     */
    private static String DID_POWERED_ON = "MrBluetoothPlugin.poweredOn";
    private static String DID_POWERED_OFF = "MrBluetoothPlugin.poweredOff";
    private static String START_ADVERTISING_KO = "MrBluetoothPlugin.startAdvertisingKo";
    private static String DID_STOP_ADVERTISING = "MrBluetoothPlugin.didStopAdvertising";
    private static String DID_START_ADVERTISING = "MrBluetoothPlugin.didStartAdvertising";
    private static String DID_FAIL_ADVERTISING = "MrBluetoothPlugin.didFailDiscovery";
    private static String DID_START_DISCOVERY = "MrBluetoothPlugin.didStartDiscovery";
    private static String DID_FINISH_DISCOVERY = "MrBluetoothPlugin.didFinishDiscovery";

    public static final int SEARCH_REQ_CODE = 0;
    public static final int PERMISSION_DENIED_ERROR = 111;
    private static final String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(this.isInit){
            cordovaActivity.unregisterReceiver(mReceiver);
            cordovaActivity.unregisterReceiver(mScanFinish);
            if(beaconTransmitter != null){
                beaconTransmitter.stopAdvertising();
            }
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Runs its body once. A second call is a no-op because isInit is already true.
     */
    private void initPlugin(){
        if(!this.isInit){

            this.cordovaActivity = cordova.getActivity();
            this.appContext = cordovaActivity.getApplicationContext();
            MrBluetoothPlugin.myWebView = this.webView;

            BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            // getAdapter returns null on devices without Bluetooth. enableBT and disableBT check
            // for null. In startBroadcasting, the null case is caught by the outer catch and
            // becomes ERR_START_BROADCASTING.
            mBluetoothAdapter = manager.getAdapter();

            if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                // Reports only the state at init time. Later on/off changes come from mReceiver.
                sendJS("javascript:cordova.fireWindowEvent('" + DID_POWERED_ON + "');");
            }

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

            // mScanFinish acts only on the discovery started and finished actions. The other two
            // actions in this filter produce no event.
            IntentFilter scanFilter = new IntentFilter();
            scanFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            scanFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            scanFilter.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            scanFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);


            // BLE advertising needs API 21 (Lollipop), which matches the @TargetApi on
            // startBroadcasting.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                this.broadcastVersionCompatibile = true;
                sendJS("javascript:cordova.plugins.MrBluetoothPlugin.ANDROID_BROADCAST_SUPPORT = true;");
                sendJS("javascript:cordova.plugins.MrBluetoothPlugin.ANDROID_VALID_VERSION = true;");
            }

            // BLE support needs both the API level flag and the system feature. startBroadcasting
            // checks both flags before advertising.
            if (this.broadcastVersionCompatibile && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
                this.bleCompatible = true;
                sendJS("javascript:cordova.plugins.MrBluetoothPlugin.ANDROID_BROADCAST_SUPPORT = true;");
                sendJS("javascript:cordova.plugins.MrBluetoothPlugin.ANDROID_BLE_SUPPORT = true;");
            }

            // Registration happens after the flags are sent. From here on, the receivers may call
            // sendJS, which needs cordovaActivity and myWebView, both already set above.
            cordovaActivity.registerReceiver(mReceiver, filter);
            cordovaActivity.registerReceiver(mScanFinish, scanFilter);

            // Set last, so a throw earlier in the method leaves the plugin uninitialised and
            // execute keeps rejecting other actions.
            this.isInit = true;
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void startBroadcasting(final CallbackContext callbackContext, String uuid, String major, String minor, Integer txPower){
        try{
            if(!mBluetoothAdapter.isEnabled()){
                // enable() returns before the adapter is actually on. The call does not wait for
                // STATE_ON.
                mBluetoothAdapter.enable();
            }

            // Drops any previous transmitter so that only one advertisement runs. When
            // beaconTransmitter is null, the stop call throws, the empty catch swallows it, and
            // the field stays null.
            try{ 
                beaconTransmitter.stopAdvertising();
                beaconTransmitter = null;
            } catch (Exception e){}

            // execute always passes a value, so this default only applies to other callers.
            if (txPower == null){
                txPower = this.DEFAULT_TX_POWER;
            }

            // Advertising is only tried when initPlugin found both API level 21 or higher and the
            // BLE system feature. Otherwise the call fails.
            if(beaconTransmitter == null && this.broadcastVersionCompatibile && this.bleCompatible) {

                // In the layout below, m:2-3=0215 matches those two bytes, and the three i: ranges
                // hold id1 (16 bytes, the UUID), id2 and id3 (2 bytes each). p:24-24 holds
                // txPower. The manufacturer id 0x004C is written into the advertisement.
                Beacon beacon = new Beacon.Builder()
                        .setId1(uuid)
                        .setId2(major)
                        .setId3(minor)
                        .setManufacturer(0x004C)
                        .setTxPower(txPower)
                        .build();

                // iBeacon layout
                BeaconParser beaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

                // The transmitter is built from the web view's context, so it depends on myWebView
                // having been set by initPlugin.
                beaconTransmitter = new BeaconTransmitter(myWebView.getContext(), beaconParser);
                // Low-latency mode advertises at the highest frequency the platform offers.
                beaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
                // Exactly one of the two callbacks answers the JavaScript call, each after firing
                // its window event.
                beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
                    @Override
                    public void onStartFailure(int errorCode) {
                        sendJS("javascript:cordova.fireWindowEvent('" + DID_FAIL_ADVERTISING + "');");
                        Log.e("Whitelist", "Advertisement start failed with code: " + errorCode);
                        // The page receives the literal code START_ADVERTISING_KO, while the
                        // window event uses the DID_FAIL_ADVERTISING name.
                        callbackContext.error("START_ADVERTISING_KO");
                    }

                    @Override
                    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                        sendJS("javascript:cordova.fireWindowEvent('" + DID_START_ADVERTISING + "');");
                        Log.i("Whitelist", "Advertisement start succeeded.");
                        callbackContext.success();
                    }
                });
            } else {
                // Reached when initPlugin found API level 21 or higher missing, or BLE missing.
                callbackContext.error("ERR_START_BROADCASTING");
            }
        } catch (Exception e){
            callbackContext.error("ERR_START_BROADCASTING");
        }
    }

    /**
     * Reports success even when nothing was advertising. The stop event fires only if a
     * transmitter existed.
     */
    private void stopBroadcasting(CallbackContext callbackContext){
        if(beaconTransmitter != null){
            beaconTransmitter.stopAdvertising();
            sendJS("javascript:cordova.fireWindowEvent('" + DID_STOP_ADVERTISING + "');");
            beaconTransmitter = null;
        }
        callbackContext.success();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String uuid;
        String major;
        String minor;
        Integer txPower;

        if(this.isInit){
            if (action.equals("promptBT")) {
                this.promptBT(callbackContext);
            } else if (action.equals("enableBT")) {
                this.enableBT(callbackContext);
            } else if (action.equals("turnVisibilityOn")) {
                try{
                    // getInt throws JSONException when the argument is missing or not numeric. The
                    // catch below sends that message as the error.
                    Integer duration = args.getInt(0);
                    if (duration <= 0){
                        this.turnVisibilityOn(callbackContext, this.defaultVisibilityDuration);
                    } else {
                        this.turnVisibilityOn(callbackContext, duration);   
                    }
                } catch(Exception e){
                    callbackContext.error(e.getMessage());
                }
            } else if (action.equals("disableBT")) {
                this.disableBT(callbackContext);
            } else if(action.equals("startBroadcasting")){
                try {
                    uuid = args.getString(0);
                    major = args.getString(1);
                    minor = args.getString(2);
                    
                    txPower = DEFAULT_TX_POWER;
                    try{
                        // The fourth argument is optional. If it is missing or not an int, the
                        // exception is swallowed and txPower keeps -115.
                        txPower = args.getInt(3);                        
                    } catch(Exception e){}

                    // Dashes are stripped, so a UUID written as 8-4-4-4-12 becomes 32 hex
                    // characters before it is used as id1.
                    startBroadcasting(callbackContext, uuid.replaceAll("-", ""), major, minor, txPower);

                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            } else if(action.equals("stopBroadcasting")){
                this.stopBroadcasting(callbackContext);
            } else if (action.equals("initPlugin")) {
                // Repeat init calls succeed without re-registering the receivers.
                callbackContext.success();
            } else{
                callbackContext.error("INVALID_CALL");
            }
        } else {
            if (action.equals("initPlugin")) {
                this.initPlugin();
                callbackContext.success();
            } else{
                callbackContext.error("NOT_INTIALIZED");
            }
        }

        // Returning true for every action means Cordova never reports an unknown action itself.
        // Unknown names get INVALID_CALL through the callback instead.
        return true;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, ERROR is used. Neither case matches ERROR, nor the
                // TURNING_ON or TURNING_OFF states, so those fire no event.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        sendJS("javascript:cordova.fireWindowEvent('" + DID_POWERED_ON + "');");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        sendJS("javascript:cordova.fireWindowEvent('" + DID_POWERED_OFF + "');");
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver mScanFinish = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both checks run on every intent. At most one can match, because an intent has a
            // single action.
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                sendJS("javascript:cordova.fireWindowEvent('" + DID_FINISH_DISCOVERY + "');");
            }
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                sendJS("javascript:cordova.fireWindowEvent('" + DID_START_DISCOVERY + "');");
            }
        }
    };

    private void sendJS(final String js) {
        // WebView calls must run on the UI thread. Receivers and advertise callbacks call this
        // from wherever they run, so it is posted there. This needs cordovaActivity and myWebView,
        // which are only set by initPlugin.
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myWebView.loadUrl(js);
            }
        });
    }

    private void promptBT(CallbackContext callbackContext){
        Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Opens the system enable dialog. Success is sent right away, not after the user decides;
        // the result arrives later as a power event.
        cordovaActivity.startActivity(turnOnIntent);
        callbackContext.success();
    }

    private void turnVisibilityOn(CallbackContext callbackContext, Integer duration){
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // The extra is in seconds. For example, a call with 0 reaches here as 120.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
        cordovaActivity.startActivity(discoverableIntent);
        callbackContext.success();
    }

    private void enableBT(CallbackContext callbackContext){
        if(this.mBluetoothAdapter != null){
            if(!this.mBluetoothAdapter.isEnabled()){
                // Success means the request was made, not that the adapter is on. The actual
                // change is reported later through mReceiver.
                this.mBluetoothAdapter.enable();
            }
            callbackContext.success();
        } else{
            callbackContext.error("NO_BLUETOOTH_ADAPTER");
        }   
    }

    private void disableBT(CallbackContext callbackContext){
        if(this.mBluetoothAdapter != null){
            if(this.mBluetoothAdapter.isEnabled()){
                // Like enableBT, this replies before the adapter is off. DID_POWERED_OFF follows
                // through mReceiver once the state reaches STATE_OFF.
                this.mBluetoothAdapter.disable();
            }
            callbackContext.success();
        } else{
            callbackContext.error("NO_BLUETOOTH_ADAPTER");
        }   
    }
}
