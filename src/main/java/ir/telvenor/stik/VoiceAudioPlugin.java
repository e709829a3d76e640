/*
 * Routes voice audio for a Capacitor web app. Start puts the device into communication mode, saves
 * the speakerphone state and call volume, raises the call volume toward the media volume and picks
 * an output device; stop puts the saved state back. Both plugin calls post their work to the
 * shared main-looper handler, and the device callback is delivered on that same handler, so begin
 * and the routing it triggers run on the main thread. The active flag limits setup to once per
 * start/stop pair and makes end do nothing when no session is active.
 */
package ir.telvenor.stik;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "VoiceAudio")
public class VoiceAudioPlugin extends Plugin {

    private AudioDeviceCallback deviceCallback;
    /**
     * True from the first begin that gets an AudioManager until the next end; device callbacks
     * only re-route while it is set.
     */
    private boolean active = false;
    private boolean savedSpeaker = false;
    /**
     * A value of -1 means nothing was saved, so end skips the volume restore.
     */
    private int savedCallVolume = -1;
    private final Handler main = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void start(PluginCall call) {
        main.post(() -> {
            try {
                // Any exception from begin becomes a rejection that carries its message.
                begin();
                call.resolve();
            } catch (Exception e) {
                call.reject("audio routing failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // Stop always resolves, even when end throws or no session was active.
            try { end(); } catch (Exception ignored) {}
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Without this, a destroyed plugin could leave the communication mode and routing as begin
        // set them.
        try { end(); } catch (Exception ignored) {}
        super.handleOnDestroy();
    }

    private AudioManager am() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Set only by the pre-Android 12 path, so SCO is stopped only when this plugin started it.
     */
    private boolean scoStarted = false;

    private void begin() {
        AudioManager am = am();
        if (am == null) return;

        if (!active) {
            active = true;
            // These are saved only on the first begin, so a repeated start keeps the pre-start
            // values for end to restore.
            savedSpeaker = am.isSpeakerphoneOn();
            savedCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            matchCallVolume(am);
            // دکمه‌های صدا در این حالت صدای تماس را تنظیم کنند.
            if (getActivity() != null) {
                getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }
            deviceCallback = new AudioDeviceCallback() {
                @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                    if (active) route(am());
                }
                @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                    if (active) route(am());
                }
            };
            // Delivered on the main handler; any device being added or removed re-runs the
            // routing.
            am.registerAudioDeviceCallback(deviceCallback, main);
        }
        // The mode and route are applied again on every start, even when a session is already
        // active.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        route(am);
    }

    private void end() {
        if (!active) return;
        // The flag is cleared before the AudioManager lookup, so even a null manager leaves the
        // session marked inactive.
        active = false;
        AudioManager am = am();
        if (am == null) return;

        if (deviceCallback != null) am.unregisterAudioDeviceCallback(deviceCallback);
        deviceCallback = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice();
        }
        if (scoStarted) {
            try { am.setBluetoothScoOn(false); am.stopBluetoothSco(); } catch (Exception ignored) {}
            scoStarted = false;
        }
        am.setSpeakerphoneOn(savedSpeaker);
        am.setMode(AudioManager.MODE_NORMAL);

        // صدای تماس را به مقدار قبلی برگردان.
        if (savedCallVolume >= 0) {
            // Flag 0 sets the volume without showing the system volume UI.
            try { am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedCallVolume, 0); } catch (Exception ignored) {}
        }
        savedCallVolume = -1;
        // کنترل دکمه‌های صدا را به حالت پیش‌فرض برگردان.
        if (getActivity() != null) {
            getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }

    // صدای تماس را هم‌نسبت با صدای موسیقی تنظیم می‌کند؛ فقط بالا می‌برد، هرگز پایین نمی‌آورد.
    private void matchCallVolume(AudioManager am) {
        try {
            int musicMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int callMax  = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            if (musicMax <= 0 || callMax <= 0) return;
            float frac = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / musicMax;
            // Example: music at 5 of 15 gives frac 0.333; with a call maximum of 7 this is
            // round(2.33) = 2. The floor of 1 keeps the result above zero.
            int want = Math.max(1, Math.round(callMax * frac));
            if (want > am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, want, 0);
            }
        } catch (Exception ignored) {}
    }

    private void route(AudioManager am) {
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // اولویت: بلوتوث > هندزفری سیم‌دار/USB > هدفون سیمی > بلندگو.
            List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
            AudioDeviceInfo best = null;
            int bestRank = -1;
            // The comparison is strictly greater, so among equal ranks the first device listed
            // wins. A rank-0 device still beats the starting -1, so any non-empty list yields a
            // choice.
            for (AudioDeviceInfo d : devices) {
                int r = rank(d.getType());
                if (r > bestRank) { bestRank = r; best = d; }
            }
            if (best != null) am.setCommunicationDevice(best);
            return;
        }

        // نسخه‌های پیش از Android 12: مسیریابی دستی با SCO و بلندگو.
        boolean wiredOrUSBOut = false, btOut = false;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || t == AudioDeviceInfo.TYPE_USB_HEADSET) wiredOrUSBOut = true;
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) btOut = true;
        }
        // On this path a wired or USB device wins over Bluetooth, so SCO starts only when no wired
        // or USB device is present.
        if (btOut && !wiredOrUSBOut) {
            // فقط بلوتوث وصل است: SCO را روشن کن.
            try {
                // If this throws, btOut is cleared, so the speaker check below treats Bluetooth as
                // absent.
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                scoStarted = true;
            } catch (Exception e) { btOut = false; }
        } else if (scoStarted) {
            try {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            } catch (Exception ignored) {}
            scoStarted = false;
        }
        // بلندگو فقط وقتی روشن است که هیچ هندزفری سیمی یا بلوتوثی وصل نباشد.
        am.setSpeakerphoneOn(!wiredOrUSBOut && !btOut);
    }

    /**
     * Types not listed, such as the earpiece, rank 0 and are chosen only when no ranked device is
     * available.
     */
    private static int rank(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:  return 1;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_USB_HEADSET:      return 3;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return 2;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:      return 4;
            default:                                    return 0;
        }
    }
}
