/*
 * Answers device queries through static methods: notification settings, phone radio, battery,
 * screen, memory, storage, CPU, GPU, audio devices, input devices, locale, time zone and
 * identifiers. initialize must run first, because it stores the Context, a DisplayMetrics
 * snapshot, the app's file paths and the ids of attached input devices in static fields that later
 * queries read. Most queries catch exceptions and return a sentinel such as -1, 0, "" or "Unknown"
 * instead of throwing. Storage results leave as a JSON array string built from one map per volume.
 * Audio device names join a type label, a direction tag and a channel label built from the ORed
 * channel masks, and CPU details come from /proc/cpuinfo, parsed once and cached, and from
 * per-core sysfs frequency files.
 */
package com.meldelix.core.platform;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device information
 */

public class DeviceInfo {
	
	/**
	 * Sentinel returned by the GPU, CPU and audio queries when a value cannot be read; callers
	 * compare against this exact text.
	 */
	private final static String unknownValue = "Unknown";
	/**
	 * Set only by initialize, and every system-service lookup goes through it, so a query made
	 * before initialize hits a null context; most methods catch that and return their sentinel,
	 * while plain ones such as getDeviceId and isTablet throw.
	 */
	private static Context context;
    /**
     * Snapshot of the default display taken once in initialize and read only by isTablet; the
     * other display queries fill a fresh DisplayMetrics on each call, so they reflect changes made
     * after initialize.
     */
    private static DisplayMetrics metrics;

    /**
     * Lazy cache of /proc/cpuinfo lines, null until getCpuInfoMap first runs; if that read fails
     * the map stays empty but non-null and the file is never read again.
     */
    private static Map<String, String> cpuInfoMap;

    private static final String CPUProcessorKey = "processor";
    /**
     * Key of the "Hardware" line in /proc/cpuinfo, whose value feeds both getCPUProcessorName and
     * getCPUManufacturerName.
     */
    private static final String CPUHardwareKey = "Hardware";
    
    /**
     * These three keys become the JSON field names of each volume object in getDeviceStorageInfos,
     * so renaming one changes the output format that readers of that string depend on.
     */
    private static final String StorageInfoFreeSizeInBytesKey = "FreeSizeInBytes";
    private static final String StorageInfoTotalSizeInBytesKey = "TotalSizeInBytes";
    private static final String StorageInfoIsExternalKey = "IsExternal";

    /**
     * Input device ids sorted by initializeInputDeviceData; each category check there is
     * independent, so a device whose sources include both keyboard and mouse bits lands in both
     * lists, and devices attached after initialize are never added.
     */
    private static List<Integer> sKeyboardDeviceIds;
    private static List<Integer> sMouseDeviceIds;
    private static List<Integer> sTouchDeviceIds;
    private static List<Integer> sGameControllerDeviceIds;

    /**
     * Absolute paths captured in initialize; both stay null until it runs, and the external one
     * also stays null when no external files directory exists.
     */
    private static String sFileDirectory;
    private static String sExternalDirectory;

    /**
     * Sentinel both for a missing temperature extra and for the value
     * getBatteryTemperatureInCelsius returns when no reading exists; callers must compare against
     * -1000 rather than treat it as a temperature.
     */
    private static final int INVALID_BATTERY_TEMPERATURE_VALUE = -1000;

	/**
     *  Stores the context, display metrics, file paths and input device data
     */
    public static void initialize(Context context, Activity activity) {
        // Must run before any other method, since every query reads these statics.
        // Without shared external storage the external directory stays null.
        DeviceInfo.context = context;
        // getMetrics fills this object in place from the default display; isTablet later reads its
        // pixel counts and dpi values.
        metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        //Obtain paths for game files
        sFileDirectory = activity.getFilesDir().getAbsolutePath();
        // Passing null asks for the app's top-level external files directory rather than a typed
        // subfolder.
        File externalFilesDir = activity.getExternalFilesDir(null);
        sExternalDirectory = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;

        //Obtain input device information
        initializeInputDeviceData();
    }

    //Obtain input device info and store it on construction
    private static void initializeInputDeviceData() {
        // Lists only devices attached at this moment; nothing listens for later connections.
        InputManager inputManager = (InputManager)context.getSystemService(Context.INPUT_SERVICE);

        // Fresh lists each time, so calling initialize again replaces the previous ids instead of
        // appending duplicates.
        sKeyboardDeviceIds = new ArrayList<Integer>();
        sMouseDeviceIds = new ArrayList<Integer>();
        sTouchDeviceIds = new ArrayList<Integer>();
        sGameControllerDeviceIds = new ArrayList<Integer>();

        int[] inputDeviceIds = inputManager.getInputDeviceIds();

        for(int deviceId : inputDeviceIds) {
            InputDevice device = InputDevice.getDevice(deviceId);
            // getSources is a bit field in which each source constant combines a class bit with a
            // device bit, so each test masks with the whole constant and compares for equality,
            // requiring every bit of that constant to be present.
            int source = device.getSources();
            String deviceName = device.getName();

            //The device is a keyboard, if the cursor matches the unique keyboard values,
            //and the keyboard type is traditional alphanumeric
            if(((source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) &&
               ((source & InputDevice.SOURCE_CLASS_BUTTON) == InputDevice.SOURCE_CLASS_BUTTON) &&
                device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                // Requiring KEYBOARD_TYPE_ALPHABETIC leaves out key devices that report keyboard
                // sources but only have a few keys.
                sKeyboardDeviceIds.add(deviceId);
            }

            //The device is a mouse, if the cursor matches the unique mouse values
            if((source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE){
                sMouseDeviceIds.add(deviceId);
            }

            //The device is a touchscreen, if the cursor matches the unique touchscreen values
            if((source & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
                sTouchDeviceIds.add(deviceId);
            }

            //The device is a game controller, if the cursor matches the unique game controller values
            if((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                sGameControllerDeviceIds.add(deviceId);
            }
        }
    }

    /**
     *  Are Remote Notifications Enabled
     *  @return 1 if the user has enabled notifications, 0 if not and -1 on error
     */
	public static int AreRemoteNotificationsEnabled()
	{
		// Reads the app-level notification switch through NotificationManagerCompat;
		// AreNotificationsDisplayed makes the same call, so both methods return the same value.
		try
		{
			return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
		}
		catch(Exception e)
		{
            return -1;
		}
	}
	
	/** 
	 *  Are Public Notifications Enabled
	 * 	@return 1 if the user has enabled notifications, 0 if not and -1 on error
	 */
	public static int AreNotificationsDisplayed()
	{
		try
		{
			// Same query as AreRemoteNotificationsEnabled; -1 only when the lookup throws, for
			// example with no context stored yet.
			return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;	
		}
		catch(Exception e)
		{
            return -1;
		}
	}
	
	/**
	 *  Device Type
	 *  @return 0 if the device has no phone radio, 1 otherwise and -1 on error
	 */
	public static int getDeviceType()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// PHONE_TYPE_NONE marks a device with no voice radio and gives 0; any other phone type
			// gives 1.
			return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? 0 : 1;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

    /**
     *  Battery Charging Mode
     *  @return 1 if the battery is charging or full, 0 otherwise and -1 on error
     */
    public static int getDeviceBatteryChargingMode()
    {
        try
        {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without registering anything, so nothing has to be unregistered; if it is null,
            // getIntExtra throws and the catch returns -1.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            // Are we charging / charged?
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A missing status extra reads as -1, which matches neither state and gives 0.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            return isCharging ? 1 : 0;
        }
        catch(Throwable e)
        {
            Log.e("getDeviceBatteryChargingMode", Log.getStackTraceString(e));
            return -1;
        }
    }

    public static boolean isTablet() {
        // Pixels divided by dots per inch give physical inches; 720 by 1280 px at 320 dpi is 2.25
        // by 4.0 in, a 4.59 in diagonal, so false, while 1600 by 2560 px at 240 dpi gives about
        // 12.6 in, so true.
        float xInches = metrics.widthPixels / metrics.xdpi;
        float yInches = metrics.heightPixels / metrics.ydpi;
        double diagonal = Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2));
        return diagonal >= 6.0;
    }
	
	/**
	 *  Screen Density
	 *  @return Returns the logical display density of the default display
	 */
	public static double screenDpi()
	{
        // Returns DisplayMetrics.density, the scale factor relative to 160 dpi, for example 2.0 on
        // a 320 dpi screen, not a dots-per-inch count; getDisplayDpi returns the dpi value.
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.density;
        }
        catch(Exception e)
        {
            return 0;
        }
	}
	
    public static int screenHeight() {
        try {
            // Display.getMetrics reports the area available to the app, so this can be smaller
            // than the panel size that getMainDisplaySize reads with getRealSize.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;
        } catch(Exception e) {
            return 0;
        }
    }

	public static int screenWidth() {
        try {
            // Fresh metrics on every call, so the width follows the current rotation; 0 means the
            // lookup threw.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        } catch(Exception e) {
            return 0;
        }
    }

	
	/**
	 *  Device OS Version
	 *  @return Return the Android release version
	 */
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 *  Device Manufacturer
	 *  @return Returns the device manufacturer
	 */
	public static String getManufacturer()
	{
		return Build.MANUFACTURER;
	}
	
	/**
	 *  Device Model
	 * 	@return Returns the device manufacturer followed by the device model
	 */
	public static String getDeviceModel()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	/**
	 *  Current Device Memory Use Returns the device current memory used in megabytes (MB)
	 */
	public static double getCurrentMemoryMB() {
        double result = 0;

        try {
            ActivityManager actManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            // availMem counts memory the system considers available, including reclaimable cache,
            // so the difference below is device-wide use, not this app's footprint.
            long availableBytes = memInfo.availMem;
            long totalBytes = memInfo.totalMem;
            long usedBytes = totalBytes - availableBytes;

            result = Long.valueOf(usedBytes).doubleValue();
        } catch(Exception e) {
            return -1;
        }

        // Bytes to megabytes by two divisions by 1024; 3221225472 used bytes gives 3072.0, while a
        // failure returns -1 before this scaling.
        return result / 1024.0 / 1024.0;
    }
	
	/**
	 *  Total Device Memory Return the total device memory in megabytes (MB)
	 */
	public static double getDeviceMemoryMB()
	{
		double result = 0;
		
		try
		{
			ActivityManager actManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memInfo);
			long totalBytes = memInfo.totalMem;
			result = Long.valueOf(totalBytes).doubleValue();
		}
		catch(Exception e)
		{
			return -1;
		}
		
		// Same scaling as getCurrentMemoryMB; 8589934592 total bytes gives 8192.0.
		return result / 1024.0 / 1024.0;
	}

	/**
	 * 	Current Locale Returns the default locale as a java.util.Locale name.
	 */
	public static String getCurrentLocale()
	{
		// Locale.toString uses the language_COUNTRY form such as "en_US", not a BCP 47 tag such as
		// "en-US".
		return Locale.getDefault().toString();
	}

	/**
	 *	Returns the advertisement ID of the device, if available
	 *	@return The device's id
	 */
	public static String getAdvertId() {

		try {
			// getAdvertisingIdInfo talks to Google Play services and throws when called on the
			// main thread or when those services are unavailable; either case drops to the
			// ANDROID_ID fallback, so callers cannot tell which kind of id they received.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			return adInfo.getId();
		} catch (Exception ex) {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}

	/**
	 * 	Limit advertisement tracking flag
	 *	@return 1 in case the Limit Ad Tracking setting is turned off, 0 if it is turned on, -1 if unknown
	 */
	public static int isAdvertisingTrackingEnabled() {

		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			int enabled = -1;
			if (adInfo != null) {
				// The flag is inverted: limit tracking on gives 0 and off gives 1, while a null
				// info keeps -1.
				enabled = adInfo.isLimitAdTrackingEnabled()?0:1;
			}
			return enabled;
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 *	Returns the Android ID of the device
	 *  @return A string representing the Device id
	 */
	public static String getDeviceId() {
		// Returns the Settings.Secure ANDROID_ID string, the same value getAdvertId falls back to
		// when no advertising id is available.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/** 
	 *  Connected Carrier Name
	 *  @return The user’s current cellular phone carrier name
	 */
	public static String getCarrierName()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// getNetworkOperatorName gives the registered network's name, which is empty when the
			// device is not registered; an exception also gives "".
			return tm.getNetworkOperatorName();
		}
		catch(Exception e)
		{
			return "";
		}
	}

    /**
     *  Current Time Zone
     *  @return Returns the ID of the default time zone
     */
    public static String getTimeZone() {
        // Returns an IANA zone id such as "Europe/Berlin" rather than an offset.
        return TimeZone.getDefault().getID();

    }

    /**
     * Returns the writable path on the user's device
     * @return A string representing the location where files should be written
     */
    public static String getWritablePath() {
        // Null until initialize has run.
        return sFileDirectory;
    }

    /**
     * Returns the external writable path on the user's device
     * @return A string representing the location where external files should be written
     */
    public static String getExternalDirectory() {
        // Null until initialize has run, and null after it when no external files directory was
        // available.
        return sExternalDirectory;
    }


    /**
     * Retrieves information about the devices storage capacity and what portion is free
     * @return A string describing the devices storage information
     */
    public static String getDeviceStorageInfos() {
        try {
            // Storage Infos array will be converted to JSON string
            List<Map<String, Object>> deviceStorageInfos = new ArrayList<>();

            // Each service failure returns "", which callers can tell apart from "[]", the result
            // when no volume is listed.
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            if( storageStatsManager == null ){
                Log.e("GetDeviceStorageInfos", "storageStatsManager is null");
                return "";
            }

            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if( storageManager == null ){
                Log.e("GetDeviceStorageInfos", "storageManager is null");
                return "";
            }

            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();

            for( StorageVolume storageVolume : storageVolumes ){
                // A null UUID marks the primary shared storage, which StorageStatsManager
                // addresses as UUID_DEFAULT. A portable card's short id, such as "1234-ABCD", is no
                // UUID, and StorageStatsManager cannot address it: such a volume is left out.
                UUID volumeUuid;
                try {
                    volumeUuid = ( storageVolume.getUuid() == null ) ? StorageManager.UUID_DEFAULT : UUID.fromString(storageVolume.getUuid());
                } catch (IllegalArgumentException e) {
                    continue;
                }
                Map<String, Object> deviceStorageInfo = new HashMap<>();

                // getFreeBytes and getTotalBytes can throw for a volume they cannot resolve; the
                // outer catch then returns "" for the whole call instead of skipping only that
                // volume.
                deviceStorageInfo.put(StorageInfoFreeSizeInBytesKey, storageStatsManager.getFreeBytes(volumeUuid));
                deviceStorageInfo.put(StorageInfoTotalSizeInBytesKey, storageStatsManager.getTotalBytes(volumeUuid));
                // IsExternal records isRemovable, so the primary internal volume gives false and a
                // removable card gives true; one entry looks like
                // {"FreeSizeInBytes":1073741824,"TotalSizeInBytes":4294967296,"IsExternal":false},
                // with field order not fixed because the map is a HashMap.
                deviceStorageInfo.put(StorageInfoIsExternalKey, storageVolume.isRemovable());
                deviceStorageInfos.add(deviceStorageInfo);
            }

            // An empty list still converts, to "[]".
            return convertListToJsonString(deviceStorageInfos);
        } catch(Throwable e) {
            Log.e("getDeviceStorageInfos", Log.getStackTraceString(e));
            return "";
        }
    }


    /**
     * Retrieves the free storage over all storage volumes in megabytes
     * @return A double indicating the device's free storage in megabytes, -1 on error
     */
    public static double getRemainingStorageSizeMB() {
        double result = 0;

        try {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            if( storageStatsManager == null ){
                Log.e("RemainingMemoryMB", "storageStatsManager is null");
                return -1;
            }

            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if( storageManager == null ){
                Log.e("RemainingMemoryMB", "storageManager is null");
                return -1;
            }

            // Accumulated as long; the sum is converted to double and scaled to megabytes only
            // after every volume is read.
            long freeBytes = 0;

            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();

            for( StorageVolume storageVolume : storageVolumes ){
                UUID volumeUuid;
                try {
                    volumeUuid = ( storageVolume.getUuid() == null ) ? StorageManager.UUID_DEFAULT : UUID.fromString(storageVolume.getUuid());
                } catch (IllegalArgumentException e) {
                    // A portable card's short id is no UUID, as in getDeviceStorageInfos.
                    continue;
                }

                // Sums free bytes over every volume that has a UUID. 2147483648 bytes internal
                // plus 1073741824 bytes on an adopted card gives 3072 MB.
                freeBytes += storageStatsManager.getFreeBytes(volumeUuid);
            }

            result = Long.valueOf(freeBytes).doubleValue();
        } catch(Exception e) {
            // Any exception, including one volume whose stats cannot be read, makes the whole
            // result -1 rather than a partial sum.
            return -1;
        }

        return result / 1024.0 / 1024.0;
    }
	
	/** 
	 *  Video Card Manufacturer name
	 */
	public static String getGPUManufacturer()
	{
		try
		{
			// glGetString reads from the OpenGL ES context current on the calling thread, so this
			// needs to run on a thread that has one; the catch only covers failures that throw.
			return GLES20.glGetString(GLES20.GL_VENDOR);
		}
		catch(Throwable e)
		{
			Log.e("getGPUManufacturer", Log.getStackTraceString(e));
            return unknownValue;
		}
	}
	
	/** 
	 *  Video Card Name
	 */
	public static String getGPUName()
	{
		try
		{
			// Same GL context requirement as getGPUManufacturer; returns the renderer string.
			return GLES20.glGetString(GLES20.GL_RENDERER);
		}
		catch(Throwable e)
		{
			Log.e("getGPUName", Log.getStackTraceString(e));
			return unknownValue;
		}
	}
	
	
	public static String getAudioDeviceNames()
	{
		try
		{
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Inputs and outputs are listed together, each name followed by ";", so the result
            // ends with a separator, for example "BuiltIn Speaker [out] (Stereo);"; no devices
            // gives "".
            AudioDeviceInfo[] deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS | AudioManager.GET_DEVICES_OUTPUTS);

            StringBuilder devices = new StringBuilder();

            for(AudioDeviceInfo deviceinfo : deviceInfos) {
                devices.append(generateAudioDeviceName(deviceinfo)).append(";");
            }

			return devices.toString();
		}
		catch(Throwable e)
		{
			Log.e("AudioDeviceNames", Log.getStackTraceString(e));
            return "";
		}
	}

    /**
     * Counts set bits by testing the lowest bit and shifting right; 12, binary 1100, gives 2, and
     * 0 gives 0.
     */
    private static int numberOfChannels(int channels) {
        int result = 0;
        while (channels > 0 ) {
            result += ((channels & 1) > 0 ? 1 : 0);
            channels >>= 1;
        }
        return result;
    }

    /**
     * Only an exact match with one of the named CHANNEL_OUT layouts gives its name; any other mask
     * falls to the count label, so 12 gives "Stereo", a three-bit mask that matches no layout
     * gives "3 Channels", and an empty mask gives "0 Channels".
     */
    private static String convertAudioChannelMaskToString(int channelMask) {
        StringBuilder channelLabelBuilder = new StringBuilder();
        int numberOfChannels = numberOfChannels(channelMask);

        channelLabelBuilder.append(numberOfChannels).append(" Channels");

        switch(channelMask) {
            case AudioFormat.CHANNEL_OUT_MONO:
                return "Mono";
            case AudioFormat.CHANNEL_OUT_STEREO:
                return "Stereo";
            case AudioFormat.CHANNEL_OUT_QUAD:
                return "Quad";
            case AudioFormat.CHANNEL_OUT_SURROUND:
                return "Surround";
            case AudioFormat.CHANNEL_OUT_5POINT1:
                return "5.1";
            case AudioFormat.CHANNEL_OUT_7POINT1:
                return "7.1";
            case AudioFormat.CHANNEL_OUT_7POINT1_SURROUND:
                return "7.1 Surround";
            default:
                return channelLabelBuilder.toString();
        }
    }

    public static int getDisplayCount(){
		try
		{
            DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            // Counts every logical display DisplayManager reports, such as the built-in screen
            // plus a connected external or virtual display; 0 means the lookup threw.
            return displayManager.getDisplays().length;
		}
		catch(Throwable e)
		{
			Log.e("getDisplayCount", Log.getStackTraceString(e));
            return 0;
		}
	}
	
	public static int getDisplayDpi(){
		try
		{
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // densityDpi is the density bucket the system uses, such as 420, not the measured xdpi
            // or ydpi.
            return metrics.densityDpi;
		}
		catch(Throwable e)
		{
			Log.e("getDisplayDpi", Log.getStackTraceString(e));
            return 0;
		}
	}
	
	public static float getDisplayRefreshRate(){
		try
		{
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            // Refresh rate of the default display's current mode in frames per second, for example
            // 60.0 or 120.0.
            return wm.getDefaultDisplay().getRefreshRate();
		}
		catch(Throwable e)
		{
			Log.e("getDisplayRefreshRate", Log.getStackTraceString(e));
			return 0;
		}
	}

    public static String getPrimaryAudioOutputDeviceName() {
        try {
            // Null when no output device can be found, which falls through to unknownValue.
            AudioDeviceInfo devInfo = getPrimaryAudioOutputDeviceInfo();

            if(devInfo != null) {
                return generateAudioDeviceName(devInfo);
            }

        } catch(Throwable e) {
            Log.e("PrimaryAudioOutDevice", Log.getStackTraceString(e));
        }

        return unknownValue;
    }

    public static String getPrimaryAudioInputDeviceName() {
        try {
            // Null when RECORD_AUDIO is not granted or no ranked input exists, giving
            // unknownValue; a failure building the probe recorder is caught here.
            AudioDeviceInfo devInfo = getPrimaryAudioInputDeviceInfo();

            if(devInfo != null) {
                return generateAudioDeviceName(devInfo);
            }

        } catch(Throwable e) {
            Log.e("PrimaryAudioInDevice", Log.getStackTraceString(e));
        }

        return unknownValue;
    }

    public static String getPrimaryAudioOutputChannels() {
        try {
            // Returns "" when no output device is found and unknownValue only when an exception is
            // thrown.
            AudioDeviceInfo devInfo = getPrimaryAudioOutputDeviceInfo();
            String result = "";

            if(devInfo != null) {
                int[] channelMasks = devInfo.getChannelMasks();
                int channelMask = 0;

                // OR of every supported mask, so masks 4 and 12 combine to 12 and give "Stereo".
                for (int mask : channelMasks) {
                    channelMask |= mask;
                }
                
                String channelString = convertAudioChannelMaskToString(channelMask);

                if(channelString.length() > 0) {
                    result = channelString;
                }
            }

            return result;
        } catch(Throwable e) {
            Log.e("PrimaryAudioOutChannels", Log.getStackTraceString(e));
        }

        return unknownValue;
    }

    public static String getCPUProcessorName() {
        try {
            Map<String, String> cpuInfo = getCpuInfoMap();
            // With no Hardware line in the cpuinfo this falls through to unknownValue.
            if(cpuInfo.containsKey(CPUHardwareKey)) {
                return cpuInfo.get(CPUHardwareKey);
            }
        } catch (Throwable e) {
            Log.e("CPUProcessorName", Log.getStackTraceString(e));
        }

        return unknownValue;
    }

    public static String getCPUManufacturerName() {
        try {
            Map<String, String> cpuInfo = getCpuInfoMap();

            String hardwareName = "" ;
            if(cpuInfo.containsKey(CPUHardwareKey)) {
                hardwareName = cpuInfo.get(CPUHardwareKey);
            }

            // Takes the first whitespace-separated word, so "Soc Model 7" gives "Soc"; with no
            // Hardware line the empty string splits into one empty part, so the result is ""
            // rather than unknownValue.
            String[] parts = hardwareName.trim().split("\\s+");
            if(parts.length>0){
                return parts[0];
            }
        } catch (Throwable e) {
            Log.e("CPUProcessorName", Log.getStackTraceString(e));
        }

        return unknownValue;
    }

    public static String getCPUArchitectureName() {
        try {
            // The JVM's os.arch property, such as "aarch64" on 64-bit ARM.
            return System.getProperty("os.arch");
        } catch (Throwable e) {
            Log.e("CPUArchitectureName", Log.getStackTraceString(e));
            return unknownValue;
        }
    }

    public static int getCPUMaxClockSpeedInMhz() {
        try {
            // One frequency file per logical core, numbered from cpu0 up to this count minus one.
            int coreCount = getGetCPUNumberOfLogicalCores();
            int max = -1;

            for(int i = 0; i  < coreCount; i++) {
                // cpuinfo_max_freq holds kilohertz, so integer division by 1000 gives MHz,
                // truncated: 2841600 becomes 2841; the loop keeps the largest over all cores.
                File cpuInfoMaxFreqFile = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
                // A core whose file cannot be opened or parsed throws, and the catch returns 0 for
                // the whole method, discarding cores already read.
                Scanner scanner = new Scanner(cpuInfoMaxFreqFile);

                while(scanner.hasNextLine()) {
                    String line = scanner.nextLine().trim();
                    int clockSpeedInMhz = Integer.parseInt(line) / 1000;
                    max = Math.max(max, clockSpeedInMhz);
                }

                scanner.close();
            }
            return max;

        } catch (Throwable e) {
            Log.e("CPUNumberOfLogicalCores", Log.getStackTraceString(e));
            return 0;
        }

    }

    public static int getGetCPUNumberOfLogicalCores() {
        try {
            // Processors available to the JVM at this moment, which can change over time.
            return Runtime.getRuntime().availableProcessors();
        } catch (Throwable e) {
            Log.e("CPUNumberOfLogicalCores", Log.getStackTraceString(e));
            return 0;
        }
    }

    //PRIVATE HELPER FUNCTIONS
    private static String parseVersion(final String version) {
        // Returns the first space-separated token that contains a dot, so "OpenGL ES 3.2 build 1"
        // gives "3.2"; with no such token the whole input comes back.
        final String[] splitBySpace = version.split(" ");

        for (final String s : splitBySpace) {
            if (s.contains(".")) {
                return s;
            }
        }
        return version;
    }

    public static String getOpenGLVersion()
    {
        try {
            // The GL_VERSION string starts with "OpenGL ES" followed by the version number, which
            // parseVersion extracts; a null string throws inside parseVersion and the catch
            // returns unknownValue.
            return parseVersion(GLES20.glGetString(GLES20.GL_VERSION));
        } catch(Throwable e) {
            Log.e("getGPUName", Log.getStackTraceString(e));
            return unknownValue;
        }
    }

    public static String[] keyboardInfo() {
        // Resolves the ids sorted in initialize to current device names.
        return getDeviceNames(sKeyboardDeviceIds);
    }

    public static String[] mouseInfo() {
        return getDeviceNames(sMouseDeviceIds);
    }

    public static String[] touchInfo() {
        return getDeviceNames(sTouchDeviceIds);
    }

    public static String[] gameControllerInfo() {
        return getDeviceNames(sGameControllerDeviceIds);
    }

    /**
     * Ids are looked up again at call time, and a device removed since initialize yields null and
     * is skipped, so the array can be shorter than the id list; duplicate names are kept.
     */
    private static String[] getDeviceNames(List<Integer> deviceIds) {
        List<String> deviceNames = new ArrayList<String>();

        for(Integer curId : deviceIds) {
            InputDevice inputDevice = InputDevice.getDevice(curId);
            if(inputDevice != null) {
                String name = inputDevice.getName();
                deviceNames.add(name);
            }
        }

        return deviceNames.toArray(new String[deviceNames.size()]);
    }

    public static String getMainDisplaySize() {
        try {
            Point displaySize = new Point();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            // getRealSize reports the full panel size including system bars, in the current
            // rotation, formatted as "width:height" such as "1080:2400"; a non-positive dimension
            // gives "".
            wm.getDefaultDisplay().getRealSize(displaySize);
            if (displaySize.x > 0 && displaySize.y > 0) {
                return displaySize.x + ":" + displaySize.y;
            } else {
                return "";
            }
        } catch(Throwable e) {
            Log.e("getMainDisplaySize", Log.getStackTraceString(e));
        }

        return "";
    }



    public static String getMainDisplayNotchFrame() {
        return "";
    }

    public static AudioDeviceInfo getPrimaryAudioInputDeviceInfo() {
        // Opening a recorder needs the RECORD_AUDIO permission
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        AudioDeviceInfo devInfo = null;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int minBuffer = 1024;
        // A recorder on the MIC source is built only to read which device the system routes it to;
        // it is never started and is released before any return from this point, while a failure
        // in build propagates to the caller.
        AudioRecord recorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setBufferSizeInBytes(minBuffer)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Routing methods exist from Android N; an unstarted recorder can report no routed
            // device, and the preferred device is null unless one was set, so both can fail and
            // the later fallbacks apply.
            devInfo = recorder.getRoutedDevice();
            if (devInfo == null) {
                devInfo = recorder.getPreferredDevice();
            }
        }

        recorder.release();

        if (devInfo != null) {
            return devInfo;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses the device of the first recording currently active on the system, if any.
            List<AudioRecordingConfiguration> activeRecordConfigs = audioManager.getActiveRecordingConfigurations();
            if (activeRecordConfigs.size() > 0)
                return activeRecordConfigs.get(0).getAudioDevice();
        }

        devInfo = null;
        // Last resort: ranks all inputs with getPriorityForAudioDevice; with a built-in mic (index
        // 7) and a wired headset (index 2) the headset wins, and null is returned when no input
        // type is ranked.
        AudioDeviceInfo[] deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

        int priority = -1;
        int bestPriority = -1;
        for (AudioDeviceInfo deviceInfo : deviceInfos) {
            priority = getPriorityForAudioDevice(deviceInfo);
            // The first ranked device sets bestPriority, and later ones replace it only with a
            // strictly lower index, so among equal types the first listed is kept.
            if ((priority >= 0) && (priority < bestPriority || bestPriority < 0)) {
                bestPriority = priority;
                devInfo = deviceInfo;
            }
        }

        return devInfo;
    }

    private static AudioDeviceInfo getPrimaryAudioOutputDeviceInfo() {
        AudioDeviceInfo devInfo = null;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int audioSessionId = audioManager.generateAudioSessionId();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build();

        int minBufferSize = 1024;
        // A streaming track with media attributes and a stereo mask is built only to see where
        // media playback would be routed; it is never played and is released right after the
        // routing lookup.
        AudioTrack track = new AudioTrack(
                audioAttributes, audioFormat, minBufferSize, AudioTrack.MODE_STREAM, audioSessionId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            devInfo = track.getRoutedDevice();
            if (devInfo == null) {
                devInfo = track.getPreferredDevice();
            }
        }

        track.release();

        if (devInfo != null) {
            return devInfo;
        } else {
            // Same ranking as the input fallback; wired headphones at index 3 beat the built-in
            // speaker at index 5.
            AudioDeviceInfo[] deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            int priority = -1;
            int bestPriority = -1;
            devInfo = null;
            for (AudioDeviceInfo deviceInfo : deviceInfos) {
                priority = getPriorityForAudioDevice(deviceInfo);
                if ((priority >= 0) && (priority < bestPriority || bestPriority < 0)) {
                    bestPriority = priority;
                    devInfo = deviceInfo;
                }
            }
        }

        return devInfo;
    }

    // Score of audio device capabilities.
    private static int getPriorityForAudioDevice(AudioDeviceInfo deviceInfo) {

        // List index is the priority, lower being better, from Bluetooth A2DP at 0 to built-in mic
        // at 7; devType is boxed, so indexOf searches by value and returns -1 for unlisted types,
        // which both callers skip.
        ArrayList<Integer> priorityArray = new ArrayList<Integer>();
        priorityArray.add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        priorityArray.add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        priorityArray.add(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        priorityArray.add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        priorityArray.add(AudioDeviceInfo.TYPE_USB_HEADSET);
        priorityArray.add(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        priorityArray.add(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        priorityArray.add(AudioDeviceInfo.TYPE_BUILTIN_MIC);

        final int devType = deviceInfo.getType();
        return priorityArray.indexOf(devType);
    }

    public static int getRemainingBatteryPercentage() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Same sticky battery intent as getDeviceBatteryChargingMode; a null intent leaves
            // level and scale at -1.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            // A zero scale returns 0 before dividing; otherwise level 57 of scale 100 gives 57, 2
            // of 3 gives 66 after truncation, and any result outside 0 to 100 gives 0.
            if (scale == 0) {
                return 0;
            } else {
                double percent = ((double) level / (double) scale) * 100.0;
                if (percent >= 0 && percent <= 100) {
                    return (int) percent;
                } else {
                    return 0;
                }
            }
        } catch (Throwable e) {
            Log.e("getRemainingBatteryPercentage", Log.getStackTraceString(e));
        }

        return 0;
    }

    public static int getThermalState() {
        // Thermal state is not reported; -1 means unknown.
        return -1;
    }

    public static float getBatteryTemperatureInCelsius() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryTemperature = context.registerReceiver(null, ifilter);
            // Both start at the sentinel, so a null intent or missing extra returns -1000.
            int value = INVALID_BATTERY_TEMPERATURE_VALUE;
            float result = INVALID_BATTERY_TEMPERATURE_VALUE;

            if( batteryTemperature != null ) {
                value = batteryTemperature.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, INVALID_BATTERY_TEMPERATURE_VALUE);
            }

            if( value != INVALID_BATTERY_TEMPERATURE_VALUE ) {
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2.
                result = (float) value / 10.0f;
            }

            return result;
        } catch (Throwable e) {
            Log.e("getTemperatureInCelsius", Log.getStackTraceString(e));
        }
        // Reached only after an exception.
        return INVALID_BATTERY_TEMPERATURE_VALUE;
    }

    public static int getPowerSaveMode() {
        try {
            // Retrieve power save status.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // isPowerSaveMode needs Lollipop or later; older releases and a null service both
                // give -1, while 1 means battery saver is on.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    return pm.isPowerSaveMode() ? 1 : 0;
                }
            }
        } catch (Throwable e) {
            Log.e("getPowerSaveMode", Log.getStackTraceString(e));
            return -1;
        }
        return -1;
    }

    /**
     * Maps an AudioDeviceInfo type constant to a display label; any type not listed, or hearing
     * aids below Android O, gives "Unknown Audio Device".
     */
    private static String convertAudioDeviceTypeToString(int audioDeviceType) {
        switch(audioDeviceType) {
            case AudioDeviceInfo.TYPE_AUX_LINE:                 return "Aux Line";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:           return "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:            return "Bluetooth SCO";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:         return "BuiltIn Ear Piece";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:              return "BuiltIn Mic";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:          return "BuiltIn Speaker";
            case AudioDeviceInfo.TYPE_DOCK:                     return "Dock";
            case AudioDeviceInfo.TYPE_FM:                       return "FM";
            case AudioDeviceInfo.TYPE_FM_TUNER:                 return "FM Tuner";
            case AudioDeviceInfo.TYPE_HDMI:                     return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:                 return "HDMI ARC";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:              return "Line Analog";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:             return "Line Digital";
            case AudioDeviceInfo.TYPE_TELEPHONY:                return "Telephony";
            case AudioDeviceInfo.TYPE_TV_TUNER:                 return "TV Tuner";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:            return "USB Accessory";
            case AudioDeviceInfo.TYPE_USB_DEVICE:               return "USB Device";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:         return "Wired Headphones";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:            return "Wired Headset";

            case AudioDeviceInfo.TYPE_BUS:                      return "Bus";
            case AudioDeviceInfo.TYPE_IP:                       return "IP";
            case AudioDeviceInfo.TYPE_USB_HEADSET:              return "USB Headset";
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            switch(audioDeviceType){
                case AudioDeviceInfo.TYPE_HEARING_AID:return "Hearing Aid";
            }
        }

        return "Unknown Audio Device";
    }

    /**
     * Builds "type [in|out] (channels)", so a speaker whose masks are 4 and 12 becomes "BuiltIn
     * Speaker [out] (Stereo)".
     */
    private static String generateAudioDeviceName(AudioDeviceInfo deviceInfo) {
        StringBuilder nameBuilder = new StringBuilder();
        int deviceType = deviceInfo.getType();
        String deviceTypeString = convertAudioDeviceTypeToString(deviceType);
        nameBuilder.append(deviceTypeString);

        // isSource is true for capture devices such as microphones, giving " [in]".
        String inOrOutMode = deviceInfo.isSource() ? " [in]" : " [out]";
        nameBuilder.append(inOrOutMode);

        int[] channelMasks = deviceInfo.getChannelMasks();
        int channelMask = 0;

        for (int mask : channelMasks) {
            channelMask |= mask;
        }

        String channelLabelString = convertAudioChannelMaskToString(channelMask);

        if(channelLabelString.length() > 0) {
            nameBuilder.append(" (").append(channelLabelString).append(")");
        }

        return nameBuilder.toString();
    }

    private static Map<String, String> getCpuInfoMap() {
        if(cpuInfoMap == null) {
            cpuInfoMap = new HashMap<String, String>();
            try {
                Scanner s = new Scanner(new File("/proc/cpuinfo"));
                while (s.hasNextLine()) {
                    // Splits on ": ", so "Hardware\t: value" yields key "Hardware" after trimming;
                    // lines without that separator are skipped, and repeated keys such as one
                    // "processor" line per core overwrite earlier ones, so the map keeps the last
                    // core's values.
                    String[] vals = s.nextLine().split(": ");
                    if (vals.length > 1) {
                        cpuInfoMap.put(vals[0].trim(), vals[1].trim());
                    }
                }
                // Closed after the loop; if reading throws first, the catch only logs and the map
                // keeps whatever lines were stored so far.
                s.close();
            } catch(Exception e) {
                Log.e("getCpuInfoMap", Log.getStackTraceString(e));
            }
        }
        return cpuInfoMap;
    }

    /**
     * A null list gives "" and an empty list gives "[]".
     */
    private static String convertListToJsonString(List<Map<String, Object>> infos) {
        if (infos == null) {
            return "";
        }

        // Converts each map to a JSONObject
        List<JSONObject> jsonObjects = new ArrayList<>();
        for (Map<String, Object> info : infos) {
             // JSONObject built from a map writes Long values as JSON numbers and Boolean values
             // as true or false.
             jsonObjects.add(new JSONObject( info ));
        }

        return new JSONArray(jsonObjects).toString();
    }
}
