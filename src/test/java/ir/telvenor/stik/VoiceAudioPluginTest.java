/*
 * Exercises the VoiceAudio plugin's start and stop from the page, against Robolectric's
 * ShadowAudioManager. Each test starts the app, sets the music and call volumes, and offers
 * communication or output devices through the shadow. It then checks the route, mode, volume-key
 * stream and call volume that start and stop leave. The expectations pin down the plugin: a ranked
 * device choice, routing that follows devices as they come and go, state saved by the first start
 * and put back by stop, and an older path before Android 12.
 */
package ir.telvenor.stik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VoiceAudioPluginTest {

    /**
     * Rebuilt before every test. audio is the shadow of am and is used to inject the devices the
     * manager reports.
     */
    private Page page;
    private AudioManager am;
    private ShadowAudioManager audio;

    @Before
    public void startApp() {
        page = new Page();
        am = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        audio = shadowOf(am);
        // Music at 7 of 15, the call stream at 1 of 7.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
    }

    /**
     * Builds a device with only its type set, which is all that routing by type reads.
     */
    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /**
     * start and stop assert success, so a rejected call fails the test here rather than at a later
     * check.
     */
    private void start() throws Exception {
        assertTrue(page.call("VoiceAudio", "start").getBoolean("success"));
    }

    private void stop() throws Exception {
        assertTrue(page.call("VoiceAudio", "stop").getBoolean("success"));
    }

    /**
     * Throws NullPointerException when no communication device is set, so call it only after a
     * start that routed.
     */
    private int routedType() {
        return am.getCommunicationDevice().getType();
    }

    @Test
    public void startRoutesToBluetoothHandsTheVolumeKeysToTheCallAndRaisesItsVolume() throws Exception {
        audio.setAvailableCommunicationDevices(Arrays.asList(
            device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
        start();
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, routedType());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(AudioManager.STREAM_VOICE_CALL, page.activity.getVolumeControlStream());
        // round(7 × 7/15) = 3
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // The raise never lowers the volume. A call volume of 5 set by hand is above round(7 ×
        // 7/15) = 3, so the next start keeps 5.
        stop();
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        start();
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void aHeadsetOutranksHeadphonesAndAnUnrankedDeviceAloneIsStillChosen() throws Exception {
        // Headphones come first in the list, so the headset winning shows a ranking rather than
        // list order.
        audio.setAvailableCommunicationDevices(Arrays.asList(
            device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
        start();
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, routedType());

        // A second start without stop chooses again from the new list, and a lone hearing aid is
        // still taken.
        audio.setAvailableCommunicationDevices(Collections.singletonList(device(AudioDeviceInfo.TYPE_HEARING_AID)));
        start();
        assertEquals(AudioDeviceInfo.TYPE_HEARING_AID, routedType());
    }

    @Test
    public void routingFollowsDevicesThatComeAndGoAfterStart() throws Exception {
        audio.setAvailableCommunicationDevices(Collections.singletonList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        start();
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_BLE_HEADSET);
        // With true, the shadow announces the new device. idle lets the resulting callback run on
        // the main looper before the route is read.
        audio.addAvailableCommunicationDevice(headset, true);
        Page.idle();
        assertEquals(AudioDeviceInfo.TYPE_BLE_HEADSET, routedType());

        // Removing the headset falls back to the speaker, the only device left.
        audio.removeAvailableCommunicationDevice(headset, true);
        Page.idle();
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, routedType());
    }

    @Test
    public void aSecondStartKeepsWhatTheFirstSaved() throws Exception {
        // The first start saves speakerphone on and call volume 1. The second start comes after
        // speakerphone was turned off and must not save again, so stop puts back on and 1, not the
        // raised 3.
        am.setSpeakerphoneOn(true);
        start();
        am.setSpeakerphoneOn(false);
        start();
        stop();
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void beforeAndroid12BluetoothAloneGetsScoAWiredHeadsetWinsAndNoHeadsetUsesTheSpeaker() throws Exception {
        // SDK_INT is a static final field. It is changed by reflection to R, Android 11, to take
        // the older path, and the finally sets it back to VANILLA_ICE_CREAM for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            // On this path the choice reads output devices, not communication devices.
            audio.setOutputDevices(Collections.singletonList(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
            start();
            assertTrue(am.isBluetoothScoOn());
            assertFalse(am.isSpeakerphoneOn());

            // With a wired headset also present, SCO is turned off and the speaker stays off.
            audio.setOutputDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
            start();
            assertFalse(am.isBluetoothScoOn());
            assertFalse(am.isSpeakerphoneOn());

            // With no output devices at all, the speaker is turned on.
            audio.setOutputDevices(Collections.emptyList());
            start();
            assertTrue(am.isSpeakerphoneOn());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void aFailureWhileRoutingRejectsTheCall() throws Exception {
        // A null entry in the device list makes routing throw inside start. The rejection keeps a
        // fixed prefix ahead of the exception's text.
        audio.setAvailableCommunicationDevices(Collections.singletonList(null));
        JSONObject result = page.call("VoiceAudio", "start");
        assertFalse(result.getBoolean("success"));
        assertTrue(result.toString(), result.getJSONObject("error").getString("message").startsWith("audio routing failed: "));
    }

    @Test
    public void stopUndoesStartAndStopsFollowingDevices() throws Exception {
        am.setSpeakerphoneOn(true);
        audio.setAvailableCommunicationDevices(Collections.singletonList(device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
        start();
        stop();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, page.activity.getVolumeControlStream());
        assertNull(am.getCommunicationDevice());

        // A device announced after stop must not be routed to, which shows that stop stopped
        // following devices.
        audio.addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
        Page.idle();
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void stopWithoutStartResolvesAndChangesNothing() throws Exception {
        // The plugin is never asked to set ringtone mode here, so any change would mean stop
        // restored state that no start had saved.
        am.setMode(AudioManager.MODE_RINGTONE);
        stop();
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
