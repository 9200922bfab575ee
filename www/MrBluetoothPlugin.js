var exec = require('cordova/exec');
var SERVICE = 'MrBluetoothPlugin';

module.exports = {
    initPlugin: function (success, error) { exec(success, error, SERVICE, 'initPlugin', []); },
    promptBT: function (success, error) { exec(success, error, SERVICE, 'promptBT', []); },
    enableBT: function (success, error) { exec(success, error, SERVICE, 'enableBT', []); },
    disableBT: function (success, error) { exec(success, error, SERVICE, 'disableBT', []); },
    turnVisibilityOn: function (duration, success, error) {
        exec(success, error, SERVICE, 'turnVisibilityOn', [duration]);
    },
    startBroadcasting: function (uuid, major, minor, txPower, success, error) {
        exec(success, error, SERVICE, 'startBroadcasting', [uuid, major, minor, txPower]);
    },
    stopBroadcasting: function (success, error) { exec(success, error, SERVICE, 'stopBroadcasting', []); }
};
