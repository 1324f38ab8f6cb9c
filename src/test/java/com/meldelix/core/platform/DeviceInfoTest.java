/*
 * Checks the answers to the engine's DeviceInfo queries against Robolectric's shadows. The queries
 * cover the OS, model, locale, time zone, ids, battery, power saving, display, paths, cores,
 * storage volumes, notifications, touch and audio devices. Battery readings must follow the latest
 * sticky ACTION_BATTERY_CHANGED broadcast. Audio device names join a type name, [out] or [in], and
 * a channel label in parentheses.
 */
package com.meldelix.core.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioSystem;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.evrivel.ue4.GameActivity;

import engine.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void gettersAnswerFromTheDevice() throws Exception {
        GameActivity activity = Host.start();
        // Power save is on, so getPowerSaveMode below answers 1.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // The primary volume has no fs uuid. Its free and total bytes are expected as the figures
        // set just below under StorageManager.UUID_DEFAULT: 1024 free of 4096.
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", activity.getFilesDir(), "Internal", Process.myUserHandle(), "mounted").setFsUuid(null).build());
        shadowOf(activity.getSystemService(StorageStatsManager.class))
                .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 1024, 4096);
        // A removable SD card volume is added as well, yet the listing below must hold a single
        // volume, marked not external.
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "public:179,1", activity.getCacheDir(), "SD card", Process.myUserHandle(), "mounted")
                .setIsRemovable(true).setFsUuid("1234-ABCD").build());

        assertEquals(Build.VERSION.RELEASE, DeviceInfo.getOSVersion());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, DeviceInfo.getDeviceModel());
        assertEquals(Locale.getDefault().toString(), DeviceInfo.getCurrentLocale());
        assertEquals(TimeZone.getDefault().getID(), DeviceInfo.getTimeZone());
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(androidId, DeviceInfo.getDeviceId());
        // The advertising id answers the same value as the Android id.
        assertEquals(androidId, DeviceInfo.getAdvertId());
        assertEquals(42, DeviceInfo.getRemainingBatteryPercentage());
        assertEquals(1, DeviceInfo.getDeviceBatteryChargingMode());
        assertEquals(31.5f, DeviceInfo.getBatteryTemperatureInCelsius(), 0f);
        assertEquals(1, DeviceInfo.getPowerSaveMode());
        assertEquals(1, DeviceInfo.getDisplayCount());
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        // The expected size is the real display size written as width:height, for example 320:470
        // for a 320 by 470 pixel screen.
        assertEquals(size.x + ":" + size.y, DeviceInfo.getMainDisplaySize());
        assertEquals(activity.getFilesDir().getAbsolutePath(), DeviceInfo.getWritablePath());
        assertEquals(Runtime.getRuntime().availableProcessors(), DeviceInfo.getGetCPUNumberOfLogicalCores());
        JSONArray volumes = new JSONArray(DeviceInfo.getDeviceStorageInfos());
        assertEquals(1, volumes.length());
        JSONObject volume = volumes.getJSONObject(0);
        assertEquals(1024, volume.getLong("FreeSizeInBytes"));
        assertEquals(4096, volume.getLong("TotalSizeInBytes"));
        assertFalse(volume.getBoolean("IsExternal"));
        // Free megabytes are the free bytes divided by 1024 twice, so 1024 bytes give 1/1024,
        // about 0.00098 MB.
        assertEquals(1024 / 1024.0 / 1024.0, DeviceInfo.getRemainingStorageSizeMB(), 0);
        assertEquals(1, DeviceInfo.AreRemoteNotificationsEnabled());
        assertNotNull(DeviceInfo.touchInfo());
    }

    @Test
    public void startGoesOnWithoutSharedStorage() {
        // Shared storage reports an unknown state. The start must still succeed, the external
        // directory must be null and the writable path must stay the internal files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        GameActivity activity = Host.start();

        assertNull(DeviceInfo.getExternalDirectory());
        assertEquals(activity.getFilesDir().getAbsolutePath(), DeviceInfo.getWritablePath());
    }

    /**
     * Sends the extras as a sticky battery broadcast, which replaces the previous one, so the
     * readings that follow see it.
     */
    private static void battery(Intent extras) {
        RuntimeEnvironment.getApplication()
                .sendStickyBroadcast(extras.setAction(Intent.ACTION_BATTERY_CHANGED));
    }

    @Test
    public void batteryReadingsFollowTheBroadcast() {
        Host.start();

        // Level 2 of scale 3 is 66 percent, the fraction rounded down. Discharging maps to
        // charging mode 0, and with no temperature extra the temperature answers -1000.
        battery(new Intent().putExtra(BatteryManager.EXTRA_LEVEL, 2).putExtra(BatteryManager.EXTRA_SCALE, 3)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(66, DeviceInfo.getRemainingBatteryPercentage());
        assertEquals(0, DeviceInfo.getDeviceBatteryChargingMode());
        assertEquals(-1000f, DeviceInfo.getBatteryTemperatureInCelsius(), 0f);

        // A zero scale gives 0 percent instead of a division by zero, and a full battery counts as
        // charging mode 1.
        battery(new Intent().putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(0, DeviceInfo.getRemainingBatteryPercentage());
        assertEquals(1, DeviceInfo.getDeviceBatteryChargingMode());
    }

    /** Robolectric's built devices carry no channel masks: the test gives them theirs. */
    private static AudioDeviceInfo device(int type, int... channelMasks) {
        // Builds a device of the given type, then writes the given channel masks into its port's
        // mChannelMasks field by reflection. With no masks the array is empty.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(AudioPort.class, port, "mChannelMasks", channelMasks);
        return device;
    }

    @Test
    public void audioDevicesAreNamedWithTheirChannels() {
        GameActivity activity = Host.start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setOutputDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.CHANNEL_OUT_STEREO),
                device(AudioDeviceInfo.TYPE_USB_DEVICE, AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER)));

        // Each device is written as type, [out] and channels in parentheses, followed by a
        // semicolon. The speaker with mono and stereo masks is labelled Stereo. The USB mask sets
        // the stereo and front-centre bits, so it reads 3 Channels.
        assertEquals("BuiltIn Speaker [out] (Stereo);USB Device [out] (3 Channels);", DeviceInfo.getAudioDeviceNames());
        // The speaker, listed first, is expected as the primary output, and its channel label is
        // also answered on its own.
        assertEquals("BuiltIn Speaker [out] (Stereo)", DeviceInfo.getPrimaryAudioOutputDeviceName());
        assertEquals("Stereo", DeviceInfo.getPrimaryAudioOutputChannels());

        // RECORD_AUDIO is granted before the input device is queried.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioDeviceInfo mic = device(AudioDeviceInfo.TYPE_UNKNOWN);
        // The builder knows output types only: its port is made the built-in microphone.
        Object micPort = ReflectionHelpers.getField(mic, "mPort");
        // The port's type becomes the built-in mic and its role a source, so the device reads as
        // an input.
        ReflectionHelpers.setField(micPort, "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC);
        ReflectionHelpers.setField(AudioPort.class, micPort, "mRole", AudioPort.ROLE_SOURCE);
        shadowOf(audio).setInputDevices(Arrays.asList(mic));
        // No channel masks were given, so the mic reads 0 Channels.
        assertEquals("BuiltIn Mic [in] (0 Channels)", DeviceInfo.getPrimaryAudioInputDeviceName());
    }
}
