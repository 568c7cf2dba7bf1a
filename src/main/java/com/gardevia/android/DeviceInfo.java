/*
 * Collects device, telephony, network, hardware and installed-package facts for the surrounding
 * SDK through static methods that mostly take a Context. Most methods query a platform service,
 * call a hidden API by reflection, or read a /proc or /sys file or command output, and they
 * usually swallow failures and return null, -1, 0, an empty string or "Unknown" instead of
 * throwing. Several results are memoized in static fields, so the first stored value is reused for
 * the rest of the process and never refreshed. getUniqueId chains the MAC, device-id, serial and
 * Android-id readers and persists what it builds through AppConfig. The dual-SIM readers merge the
 * single-id readers with the reflective lookups in getTelephonyIds.
 */
package com.gardevia.android;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Package-private, final and made up only of static members, so callers use it as
 * DeviceInfo.getX(context) and never need an instance.
 */
final class DeviceInfo {

    /**
     * Filled by getUniqueId, either from the value AppConfig stored or from a freshly built one;
     * an empty value counts as absent there and triggers another resolution.
     */
    private static String uniqueId = null;
    /**
     * Assigned only when a non-zero address was found, so a failed lookup leaves it null and the
     * next getMacAddress call tries again.
     */
    private static String macAddress = null;
    /**
     * Follows the same rule as macAddress: it is cached only after the all-zero address has been
     * ruled out.
     */
    private static String bluetoothAddress = null;
    /**
     * Set on the first getLocaleInfo call even when no locale could be read, so later calls return
     * that same object with whatever fields it got.
     */
    private static LocaleInfo localeInfo = null;
    /**
     * Zero means not yet resolved; getSdkInt stores only positive levels, so a failed read is
     * retried on every call.
     */
    private static int sdkInt = 0;
    private static Properties properties = null;
    /**
     * Shared by getSensorCount and getSensorInfo, which load it once from SensorManager; indexes
     * passed to getSensorInfo refer to positions in this list.
     */
    private static List sensors = null;
    /**
     * Created before any lookup runs, so even a fully failed lookup leaves a cached object with
     * null fields, and getTelephonyIds never repeats the lookup.
     */
    private static TelephonyIds telephonyIds = null;
    /**
     * Holds only an id that parsed as a positive number; a rejected id leaves it null and
     * getDeviceId queries TelephonyManager again next time.
     */
    private static String deviceId = null;
    /**
     * Caches whatever mode 3 returned; a null result is not kept, so a later call asks again.
     */
    private static String subscriberId = null;

    /**
     * Reaches the process's Application without a Context by reflectively calling
     * ActivityThread.currentActivityThread() and then getApplication() on the returned object. If
     * the first call returns null, the getClass() call throws and the catch turns that into a null
     * result, as does any other reflection failure.
     */
    static Application currentApplication() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentActivityThread");
            Object currentActivityThread = method.invoke(null); //static method
            Method getApplication = currentActivityThread.getClass().getMethod("getApplication");
            return (Application) getApplication.invoke(currentActivityThread);
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * Reads a meta-data entry from this app's own manifest, converting any value type to a string
     * with toString and trimming it. A missing bundle, a missing key and a blank value all give
     * null, so callers only ever see a non-empty string or null.
     */
    private static String readMetaData(Context context, String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null) {
                return null;
            }

            Object obj = applicationInfo.metaData.get(key);
            if (obj == null) {
                return null;
            }

            String str = obj.toString();
            if (str == null) {
                return null;
            }

            // Trimming before the length check means a value made only of spaces is treated as
            // absent.
            str = str.trim();
            if (str.length() <= 0) {
                return null;
            }

            return str;
        } catch (Throwable t) {
            // ignore
        }

        return null;
    }

    /**
     * Same lookup as readMetaData for the app key, but a missing key is also reported through
     * AppInfo.log; the null still goes back to the caller.
     */
    static String getAppKey(Context context) {
        String value = readMetaData(context, "GARDEVIA_APPKEY");
        if (value == null) {
            AppInfo.log("Could not read GARDEVIA_APPKEY meta-data from AndroidManifest.xml.");
        }

        return value;
    }

    /**
     * Returns null when the channel entry is missing or blank; there is no default channel.
     */
    static String getChannel(Context context) {
        return readMetaData(context, "GARDEVIA_CHANNEL");
    }

    /**
     * Location stays enabled by default; only an explicit "off" or "false" turns it off. The value
     * is lowercased first, so "OFF" and "False" also disable it, while "no" or "0" leave it
     * enabled.
     */
    static boolean isLocationEnabled(Context context) {
        boolean locationEnabled = true;
        try {
            String value = readMetaData(context, "GARDEVIA_LOCATION");
            if (value != null) {
                value = value.toLowerCase(Locale.getDefault());
                if (value.equals("off") || value.equals("false")) {
                    locationEnabled = false;
                }
            }
        } catch (Throwable t) {
            // ignore
        }

        return locationEnabled;
    }

    /**
     * Scans the APK's zip entries for one named exactly META-INF/CERT.LS, reads at most its first
     * 512 bytes with one read call, and gives them to CertParser together with a reference parsed
     * from the bare name's UTF-8 bytes. The parser's output, decoded as UTF-8, becomes the result.
     * Any exception prints a stack trace and leaves the result null, and the zip file is closed in
     * finally on every path.
     */
    private static String readCertificate(File apkFile) {
        String certificate = null;
        ZipFile zf = null;
        try {
            zf = new ZipFile(apkFile);

            Enumeration entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.getName().equals("META-INF/CERT.LS")) {
                    InputStream is = zf.getInputStream(entry);
                    byte[] data = new byte[512];
                    // Only what this single read returns is used; the unread tail of the 512-byte
                    // buffer keeps its zero bytes.
                    int len = is.read(data);
                    if (len > 0) {
                        CertParser cp = CertParser.parse(data);
                        cp.setReference(CertParser.parse("CERT.LS".getBytes("UTF-8")));
                        certificate = new String(cp.getData(), "UTF-8");
                        // Stops scanning after the first matching entry that produced bytes; an
                        // empty read lets the loop continue.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return certificate;
    }

    /**
     * Resolves this app's own APK path through getApkFile and passes it to readCertificate; a
     * failed package lookup or an exception gives null.
     */
    static String getCertificate(Context context) {
        try {
            File apkFile = getApkFile(context, context.getPackageName());
            if (apkFile == null) {
                return null;
            }

            return readCertificate(apkFile);
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * Returns -1 when the package info cannot be read.
     */
    static int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (Throwable t) {
            // ignore
        }

        return -1;
    }

    static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (Throwable t) {
            // ignore
        }

        return null;
    }

    /**
     * loadLabel resolves the application's label, which may be a string resource, using the same
     * PackageManager.
     */
    static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pinfo.applicationInfo.loadLabel(pm).toString();
        } catch (Throwable t) {
            // ignore
        }

        return null;
    }

    /**
     * Any exception from getting the service or reading the connection info, including a null
     * manager, is logged as a missing ACCESS_WIFI_STATE permission and gives null.
     */
    static WifiInfo getWifiInfo(Context context) {
        WifiInfo wifiInfo = null;
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wm.getConnectionInfo();
        } catch (Exception e) {
            // ignore -- app doesn't have permission ACCESS_WIFI_STATE
            AppInfo.log("Application does not have permission ACCESS_WIFI_STATE.");
        }

        return wifiInfo;
    }

    /**
     * Returns the raw text of /proc/net/arp with every line newline-terminated. An unreadable file
     * gives an empty string, and a read that fails partway keeps the lines already appended.
     */
    static String getArpTable() {
        String content = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                content += line + "\n";
            }
            br.close();
        } catch (Exception e) {
            // ignore
        }

        return content;
    }

    /**
     * Returns the current cell location, or null without ACCESS_COARSE_LOCATION.
     */
    static CellLocation getCellLocation(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // The permission is checked through PackageManager before TelephonyManager is used, so
            // an app without the grant gets null without a SecurityException.
            if (pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }

            return tm.getCellLocation();
        } catch (Exception e) {
            // ignore, probable permission problem
        }

        return null;
    }

    /**
     * Uses the same permission and service checks as getCellLocation and returns the list from
     * getNeighboringCellInfo as it is, or null.
     */
    static List getNeighboringCells(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }

            return tm.getNeighboringCellInfo();
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * First tries per-subscription hidden APIs: it reads the CDMA_SUBSCRIPTION_UNKNOWN and
     * CDMA_SUBSCRIPTION_NV constants from the internal Phone class and passes each as the int
     * argument of TelephonyManager's getDeviceId(int) and getSubscriberId(int), storing the first
     * result as primary and the second as secondary. If any step throws, it falls back to the
     * default TelephonyManager for the primary ids and to a second telephony service, named by the
     * internal PhoneFactory, for the secondary ids.
     */
    private static TelephonyIds getTelephonyIds(Context context) {
        if (telephonyIds != null) {
            return telephonyIds;
        }

        // Assigning the cache before the lookups means that whatever the lookups leave behind,
        // including all-null fields, is what every later call returns.
        telephonyIds = new TelephonyIds();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Obtain constants from com.android.internal.telephony.Phone
            Class phoneClass = Class.forName("com.android.internal.telephony.Phone");
            Field cdmaSubscriptionUnknownField = phoneClass.getField("CDMA_SUBSCRIPTION_UNKNOWN");
            cdmaSubscriptionUnknownField.setAccessible(true);
            Integer cdmaGsmSubscriptionUnknown = (Integer) cdmaSubscriptionUnknownField.get(null);

            Field cdmaSubscriptionNvField = phoneClass.getField("CDMA_SUBSCRIPTION_NV");
            cdmaSubscriptionNvField.setAccessible(true);
            Integer cdmaGsmSubscriptionNv = (Integer) cdmaSubscriptionNvField.get(null);

            // getDeviceId(int phoneId)
            // Returns the unique device ID of phoneId, for example, the IMEI for GSM and the MEID or ESN for CDMA phones.
            Method getDeviceId = TelephonyManager.class.getDeclaredMethod("getDeviceId", int.class);
            // Ids stored here survive if a later reflective call throws; the fallback then
            // overwrites the primary ids but may leave an earlier secondary value in place.
            telephonyIds.deviceId = (String) getDeviceId.invoke(tm, cdmaGsmSubscriptionUnknown);
            telephonyIds.secondaryDeviceId = (String) getDeviceId.invoke(tm, cdmaGsmSubscriptionNv);

            // getSubscriberId(int subId)
            // Retrieves the serial number of the subscriber (if applicable) on the given subscription.
            // For example, the IMSI for a GSM phone.
            Method getSubscriberId = TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class);
            telephonyIds.subscriberId = (String) getSubscriberId.invoke(tm, cdmaGsmSubscriptionUnknown);
            telephonyIds.secondarySubscriberId = (String) getSubscriberId.invoke(tm, cdmaGsmSubscriptionNv);
        } catch (Throwable t) {
            // Fall back to the default phone service and the second phone service of a dual-SIM device.
            try {
                // The fallback reads the primary ids from the default service first, so they are
                // kept even when the second-service lookup below fails.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyIds.subscriberId = tm.getSubscriberId();
                telephonyIds.deviceId = tm.getDeviceId();

                Class phoneFactoryClass = Class.forName("com.android.internal.telephony.PhoneFactory");
                Method method = phoneFactoryClass.getMethod("getServiceName", String.class, int.class);
                // getServiceName is static, so the receiver passed to invoke is ignored; slot
                // index 1 asks for the second phone's service name.
                String telephonyServiceName = (String) method.invoke(phoneFactoryClass, Context.TELEPHONY_SERVICE, 1);
                // If no service has that name, getSystemService gives null and the next call
                // throws into the catch, leaving the secondary ids as they were.
                tm = (TelephonyManager) context.getSystemService(telephonyServiceName);
                telephonyIds.secondarySubscriberId = tm.getSubscriberId();
                telephonyIds.secondaryDeviceId = tm.getDeviceId();
            } catch (Throwable t1) {
                // ignore, probable permission problem
            }
        }

        return telephonyIds;
    }

    /**
     * The mode selects what is read: 1 is the network operator, 2 the device id, 3 the subscriber
     * id, 4 the SIM serial number and 6 the SIM operator; any other mode returns null. An
     * exception, for example a SecurityException, is logged as a missing READ_PHONE_STATE
     * permission and gives null.
     */
    private static String getTelephonyValue(Context context, int mode) {
        String value = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return value;
            }

            switch (mode) {
                case 1:
                    String networkOperator = tm.getNetworkOperator();
                    String networkOperatorName = tm.getNetworkOperatorName();
                    // The operator code must parse as a positive int before the result is built:
                    // "12345" with name "Carrier" gives "[12345]Carrier", while an empty code, a
                    // non-numeric one or "00000" gives null.
                    if (!AppInfo.isEmpty(networkOperator)) {
                        try {
                            int no = Integer.parseInt(networkOperator);
                            if (no > 0) {
                                value = String.format("[%s]%s", networkOperator, networkOperatorName);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    break;
                case 2:
                    value = tm.getDeviceId();
                    break;
                case 3:
                    value = tm.getSubscriberId();
                    break;
                case 4:
                    value = tm.getSimSerialNumber();
                    break;
                case 6:
                    String simOperator = tm.getSimOperator();
                    String simOperatorName = tm.getSimOperatorName();
                    // Uses the same numeric check and "[code]name" format as mode 1, applied to
                    // the SIM's operator instead of the registered network.
                    if (!AppInfo.isEmpty(simOperator)) {
                        try {
                            int no = Integer.parseInt(simOperator);
                            if (no > 0) {
                                value = String.format("[%s]%s", simOperator, simOperatorName);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // ignore -- app doesn't have permission READ_PHONE_STATE
            AppInfo.log("Application does not have permission READ_PHONE_STATE.");
        }

        return value;
    }

    /**
     * Returns the unique device ID, for example, the IMEI for GSM and the MEID
     * or ESN for CDMA phones.
     */
    static String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }

        // Mode 2 reads TelephonyManager.getDeviceId; null there means no permission, no service or
        // no id.
        String id = getTelephonyValue(context, 2);
        if (id != null) {
            id = id.trim();
            try {
                // Only ids that parse as a positive long are kept: "356938035643809" is kept, an
                // id containing hex letters fails to parse and becomes null, and "000000000000000"
                // parses to 0 and becomes null.
                if (Long.parseLong(id) <= 0) {
                    id = null;
                }
            } catch (Exception e) {
                id = null;
            }

            // Runs only when the raw id was non-null, so a rejected id stores null here and the
            // next call queries the telephony service again.
            deviceId = id;
        }

        return id;
    }

    /**
     * Returns the unique device ID, for example, the IMEI for GSM and the MEID
     * or ESN for CDMA phones. Support multiple SIM card.
     */
    static String[] getDeviceIds(Context context) {
        String id1 = null;
        String id2 = null;
        try {
            String id = getDeviceId(context);
            if (id != null) {
                id1 = id;
            }

            // Slot 0 is the validated single id when there is one. When the reflective primary id
            // equals it, slot 1 takes the reflective secondary id; when it differs, slot 1 takes
            // the reflective primary and the secondary is ignored. For example id1 "111" with
            // reflective ids "111" and "222" gives {"111","222"}, and reflective primary "333"
            // gives {"111","333"}. With no single id, reflective primary "333" fills only slot 0
            // and slot 1 stays null.
            TelephonyIds tIds = getTelephonyIds(context);
            if (tIds != null) {
                if (tIds.deviceId != null) {
                    if (id1 == null) {
                        id1 = tIds.deviceId;
                    } else if (tIds.deviceId.equals(id1)) {
                        id2 = tIds.secondaryDeviceId;
                    } else {
                        id2 = tIds.deviceId;
                    }
                } else if (tIds.secondaryDeviceId != null) {
                    if (id1 == null) {
                        id1 = tIds.secondaryDeviceId;
                    } else if (!tIds.secondaryDeviceId.equals(id1)) {
                        id2 = tIds.secondaryDeviceId;
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }

        // The array has two slots whatever happens above, and either may be null.
        String[] ids = new String[2];
        ids[0] = id1;
        ids[1] = id2;
        return ids;
    }

    static String getSimSerialNumber(Context context) {
        // Not cached, so every call reads the SIM serial number from TelephonyManager again.
        return getTelephonyValue(context, 4);
    }

    static String getSubscriberId(Context context) {
        if (subscriberId != null) {
            return subscriberId;
        }

        // The cache is assigned only after a null check on the field, so a null result here is
        // retried on the next call.
        subscriberId = getTelephonyValue(context, 3);
        return subscriberId;
    }

    /**
     * Merges subscriber ids with the same rules as getDeviceIds: slot 0 from getSubscriberId when
     * present, slot 1 from the reflective ids when they differ. Unlike device ids, no numeric
     * check is applied.
     */
    static String[] getSubscriberIds(Context context) {
        String id1 = null;
        String id2 = null;
        try {
            String id = getSubscriberId(context);
            if (id != null) {
                id1 = id;
            }

            TelephonyIds tIds = getTelephonyIds(context);
            if (tIds != null) {
                if (tIds.subscriberId != null) {
                    if (id1 == null) {
                        id1 = tIds.subscriberId;
                    } else if (tIds.subscriberId.equals(id1)) {
                        id2 = tIds.secondarySubscriberId;
                    } else {
                        id2 = tIds.subscriberId;
                    }
                } else if (tIds.secondarySubscriberId != null) {
                    if (id1 == null) {
                        id1 = tIds.secondarySubscriberId;
                    } else if (!tIds.secondarySubscriberId.equals(id1)) {
                        id2 = tIds.secondarySubscriberId;
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }

        String[] ids = new String[2];
        ids[0] = id1;
        ids[1] = id2;
        return ids;
    }

    /**
     * Returns three slots: the registered network operator and the SIM operator, each as
     * "[code]name" or null, and "mcc,mnc" from the resource configuration.
     */
    static String[] getNetworkOperators(Context context) {
        String[] operators = new String[3];
        operators[0] = getTelephonyValue(context, 1);
        operators[1] = getTelephonyValue(context, 6);

        try {
            Configuration config = context.getResources().getConfiguration();
            if (config != null) {
                // mcc and mnc are ints, so leading zeros are lost: mcc 310 with mnc "04" gives
                // "310,4". An mcc of 0 leaves the slot null.
                if (config.mcc > 0 && config.mnc >= 0) {
                    operators[2] = config.mcc + "," + config.mnc;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return operators;
    }

    /**
     * Prefers the MAC reported by WifiInfo and falls back to the eth0 hardware address read
     * reflectively when that is null or shorter than 4 characters. The result is normalized and
     * cached only if it is not the all-zero address.
     */
    static String getMacAddress(Context context) {
        if (macAddress != null) {
            return macAddress;
        }

        String macAddr = null;
        try {
            WifiInfo wifiInfo = getWifiInfo(context);
            if (wifiInfo != null) {
                macAddr = wifiInfo.getMacAddress();
            }

            NetworkInterface intf = null;
            StringBuffer buf = null;

            // fall back to the hardware address of eth0
            if (macAddr == null || macAddr.length() < 4) {
                intf = NetworkInterface.getByName("eth0");
                if (intf != null) {
                    buf = new StringBuffer();

                    Class netClass = Class.forName("java.net.NetworkInterface");
                    Method method = netClass.getMethod("getHardwareAddress");
                    // If eth0 reports no hardware address, the loop below throws on the null array
                    // and the catch keeps the WifiInfo value, possibly null.
                    byte[] aMac = (byte[]) method.invoke(intf);
                    for (int idx = 0; idx < aMac.length; idx++) {
                        // Each byte becomes two lowercase hex digits, with negative bytes printed
                        // as their unsigned value, and a colon follows every byte except the last:
                        // {0x0a, (byte) 0xbc} gives "0a:bc".
                        buf.append(String.format("%02x%s", aMac[idx], (idx < (aMac.length - 1)) ? ":" : ""));
                    }
                    macAddr = buf.toString();
                }
            }
        } catch (Exception ex) {
            // ignore
        }

        // The zero-address comparison runs before trimming and lowercasing, so only that exact
        // string is rejected.
        if (macAddr != null && !macAddr.equals("00:00:00:00:00:00")) {
            macAddr = macAddr.trim();
            // 17 characters is the length of six colon-separated octets such as
            // "aa:bb:cc:dd:ee:ff"; anything longer is cut to that length.
            if (macAddr.length() > 17) {
                macAddr = macAddr.substring(0, 17);
            }
            macAddr = macAddr.toLowerCase();

            macAddress = macAddr;
        }

        // Returns the field, not macAddr, so a rejected or missing address gives null here.
        return macAddress;
    }
    
    /**
     * With the BLUETOOTH permission granted it asks the default adapter for its address; otherwise
     * it reads the "bluetooth_address" secure setting. The result is normalized and cached the
     * same way as the MAC address.
     */
    static String getBluetoothAddress(Context context) {
        if (bluetoothAddress != null) {
            return bluetoothAddress;
        }

        String address = "";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    address = adapter.getAddress();
                }
            } else {
                address = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
            }
        } catch (Exception e) {
            // ignore
        }

        // Same normalization as getMacAddress: the exact all-zero string is rejected, then the
        // value is trimmed, cut to 17 characters and lowercased before it is cached.
        if (address != null && !address.equals("00:00:00:00:00:00")) {
            address = address.trim();
            if (address.length() > 17) {
                address = address.substring(0, 17);
            }
            address = address.toLowerCase();

            bluetoothAddress = address;
        }
        
        return bluetoothAddress;
    }    

    /**
     * Reads ANDROID_ID from secure settings and trims it; nothing is cached, and any exception
     * gives null.
     */
    static String getAndroidId(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null) {
                id = id.trim();
            }
        } catch (Exception e) {
            // ignore
        }

        return id;
    }

    /**
     * hardware serial number
     */
    private static String getSerialNumber() {
        String serial = null;

        try {
            // Calls the hidden SystemProperties.get(String) by reflection for "ro.serialno"; the
            // receiver passed to invoke is ignored for this static method, and any reflection
            // failure leaves serial null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");

        } catch (Exception ignored) {
            // ignore
        }

        if (serial != null) {
            serial = serial.trim();
        }

        return serial;
    }

    /**
     * Returns the stored unique id, or builds one from the MAC address, IMEI,
     * serial number and Android ID (falling back to a random UUID) and stores it.
     */
    static String getUniqueId(Context context) {
        // Resolution order is the in-memory field, then the value AppConfig stored, then a freshly
        // built id.
        if (AppInfo.isEmpty(uniqueId)) {
            uniqueId = AppConfig.loadUniqueId(context);
            if (AppInfo.isEmpty(uniqueId)) {
                String macAddr = getMacAddress(context);
                String imei = getDeviceId(context);
                String androidId = getAndroidId(context);
                String serialNumber = getSerialNumber();

                if (!AppInfo.isEmpty(macAddr)) {
                    uniqueId = "M" + macAddr;
                    if (!AppInfo.isEmpty(imei)) {
                        uniqueId += "I" + imei;
                    } else if (!AppInfo.isEmpty(serialNumber)) {
                        uniqueId += "S" + serialNumber;
                    } else if (!AppInfo.isEmpty(androidId)) {
                        uniqueId += "A" + androidId;
                    }
                }

                // Each later block runs only when the earlier ones produced nothing, and each
                // leading source appends at most one of the sources ranked after it.
                if (AppInfo.isEmpty(uniqueId) && !AppInfo.isEmpty(imei)) {
                    uniqueId = "I" + imei;
                    if (!AppInfo.isEmpty(serialNumber)) {
                        uniqueId += "S" + serialNumber;
                    } else if (!AppInfo.isEmpty(androidId)) {
                        uniqueId += "A" + androidId;
                    }
                }

                if (AppInfo.isEmpty(uniqueId) && !AppInfo.isEmpty(serialNumber)) {
                    uniqueId = "S" + serialNumber;
                    if (!AppInfo.isEmpty(androidId)) {
                        uniqueId += "A" + androidId;
                    }
                }

                if (AppInfo.isEmpty(uniqueId) && !AppInfo.isEmpty(androidId)) {
                    uniqueId = "A" + androidId;
                }

                // A random UUID differs on every fresh build, so only the AppConfig copy keeps
                // such an id stable across launches.
                if (AppInfo.isEmpty(uniqueId)) {
                    uniqueId = UUID.randomUUID().toString();
                    uniqueId = "U" + uniqueId;
                }

                // Saved only when built here; a value loaded from AppConfig is not written back.
                if (!AppInfo.isEmpty(uniqueId)) {
                    AppConfig.saveUniqueId(context, uniqueId);
                }
            }
        }

        // The placeholder goes into the field but is not passed to AppConfig.saveUniqueId.
        if (AppInfo.isEmpty(uniqueId)) {
            uniqueId = "Unknown";
        }

        return uniqueId;
    }

    static LocaleInfo getLocaleInfo(Context context) {
        if (localeInfo != null) {
            return localeInfo;
        }

        // Assigned before the reads below, so if one of them throws, the exception reaches the
        // caller and later calls get this partly filled object.
        localeInfo = new LocaleInfo();
        Configuration config = new Configuration();
        // Reads the system-wide configuration into a fresh Configuration instead of using this
        // Context's resources.
        Settings.System.getConfiguration(context.getContentResolver(), config);
        if (config.locale != null) {
            localeInfo.country = config.locale.getCountry();
            // The full locale string keeps language and region, for example "en_US".
            localeInfo.locale = config.locale.toString();

            // Calendar.getInstance(locale) uses the device's default time zone; the locale does
            // not choose the zone, so the offset is the device's.
            Calendar calendar = Calendar.getInstance(config.locale);
            if (calendar != null) {
                TimeZone timeZone = calendar.getTimeZone();
                if (timeZone != null) {
                    // Integer division truncates toward zero and daylight saving is not included:
                    // a raw offset of 19800000 ms (5h30) gives 5 and -12600000 ms (-3h30) gives
                    // -3.
                    localeInfo.timeZoneOffset = timeZone.getRawOffset() / (3600 * 1000);
                }
            }
        } else {
            Locale defaultLocale = Locale.getDefault();
            // The default-locale fallback runs only when Constants.defaultLocaleFallback is set.
            // Otherwise every field of the LocaleInfo keeps its default value.
            if (Constants.defaultLocaleFallback && defaultLocale != null) {
                localeInfo.country = defaultLocale.getCountry();
                // This branch stores only the language, such as "en", while the branch above
                // stores the full locale string such as "en_US".
                localeInfo.locale = defaultLocale.getLanguage();

                Calendar calendar = Calendar.getInstance(defaultLocale);
                if (calendar != null) {
                    TimeZone timeZone = calendar.getTimeZone();
                    if (timeZone != null) {
                        localeInfo.timeZoneOffset = timeZone.getRawOffset() / (3600 * 1000);
                    }
                }
            }
        }

        return localeInfo;
    }

    /**
     * Gives null both when there is no active network and when the lookup throws; only the
     * exception path writes the log message about ACCESS_NETWORK_STATE.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            // ignore -- app doesn't have permission ACCESS_NETWORK_STATE
            AppInfo.log("Application does not have permission ACCESS_NETWORK_STATE.");
        }

        return networkInfo;
    }

    /**
     * Returns the active network's extra info with surrounding spaces trimmed, or null when there
     * is no active network or no extra info.
     */
    static String getNetworkExtraInfo(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null) {
            String extra = networkInfo.getExtraInfo();
            if (extra != null) {
                return extra.trim();
            }
        }

        return null;
    }

    /**
     * Without ACCESS_NETWORK_STATE the state cannot be queried, so the method reports true and
     * callers proceed as if online; otherwise a connected or connecting active network counts as
     * available.
     */
    static boolean isNetworkAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Maps the active network to a label: "wifi", "ethernet" or "bluetooth" for those types; for
     * mobile, a name for the radio technology, then NetworkInfo's subtype name, then "wwan". No
     * active network, any other type and any Throwable give "Unknown".
     */
    static String getNetworkType(Context context) {
        try {
            String networkType = null;
            int type;

            NetworkInfo networkInfo = getActiveNetworkInfo(context);
            if (networkInfo == null) {
                return "Unknown";
            }

            type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                networkType = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // The three EVDO revisions all map to the same "EVDO" label.
                    switch (tm.getNetworkType()) { // current mobile network type
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            networkType = "GPRS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            networkType = "EDGE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            networkType = "UMTS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            networkType = "HSDPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            networkType = "HSUPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            networkType = "HSPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            networkType = "CDMA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            networkType = "EVDO";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            networkType = "EVDO";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            networkType = "EVDO";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            networkType = "1xRTT";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            networkType = "IDEN";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            networkType = "LTE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            networkType = "EHRPD";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            networkType = "HSPAP";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            networkType = "GSM";
                            break;
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            networkType = "TD_SCDMA";
                            break;
                        // No constant names the value 30.
                        case 30:
                            networkType = "DC-HSPAP";
                            break;
                        default:
                            break;
                    }
                }

                // Radio codes not listed above fall back to the subtype name the platform reports
                // for the network.
                if (AppInfo.isEmpty(networkType)) {
                    networkType = networkInfo.getSubtypeName();
                }

                // The mobile branch returns here, trimming a non-empty name, so it never reaches
                // the return below.
                if (AppInfo.isEmpty(networkType)) {
                    return "wwan";
                } else {
                    return networkType.trim();
                }
            } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                networkType = "ethernet";
            } else if (type == ConnectivityManager.TYPE_BLUETOOTH) {
                networkType = "bluetooth";
            } else {
                networkType = "Unknown";
            }

            return networkType;
        } catch (Throwable t) {
            return "Unknown";
        }
    }

    /**
     * Matches exactly, with case, the three labels getNetworkType gives for non-cellular links;
     * "Unknown", "wwan" and every radio name give false. A null argument throws.
     */
    static boolean isNonCellularType(String networkType) {
        if (networkType.equals("wifi") || networkType.equals("ethernet") || networkType.equals("bluetooth")) {
            return true;
        }

        return false;
    }

    /**
     * A GPS fix is preferred when ACCESS_FINE_LOCATION is granted; if there is none, the network
     * provider's fix is used when ACCESS_COARSE_LOCATION is granted. Neither fix, neither grant or
     * any exception gives null.
     */
    static Location getLastKnownLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Location location = null;

            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    return location;
                }
            }

            if (pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    return location;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    static boolean isPortrait(Context context) {
        // Landscape and undefined orientations both give false.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }

    /**
     * Reports inKeyguardRestrictedInputMode; there is no try here, so a missing service throws to
     * the caller.
     */
    static boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    static Display getDefaultDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Starts from getMetrics and replaces only width and height: on API 14 to 16 with the hidden
     * getRawWidth and getRawHeight, and from API 17 with getRealSize. A failed reflective call
     * keeps the values from the previous step, and all other metrics fields are left as getMetrics
     * filled them.
     */
    static DisplayMetrics getDisplayMetrics(Display display) {
        if (display == null) {
            return null;
        }

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        int maxPixelsWidth = dm.widthPixels;
        int maxPixelsHeight = dm.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method method = Display.class.getMethod("getRawWidth");
                maxPixelsWidth = (Integer) method.invoke(display);
                method = Display.class.getMethod("getRawHeight");
                maxPixelsHeight = (Integer) method.invoke(display);
            } catch (Exception e) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API level 17 the real size is read, including system decorations.
            try {
                Point point = new Point();
                Method method = Display.class.getMethod("getRealSize", Point.class);
                method.invoke(display, point);

                maxPixelsWidth = point.x;
                maxPixelsHeight = point.y;
            } catch (Exception e) {
            }
        }

        dm.widthPixels = maxPixelsWidth;
        dm.heightPixels = maxPixelsHeight;
        return dm;
    }

    /**
     * Calls the hidden SystemProperties.get(String) reflectively with a null receiver, as it is
     * static; a failure is logged under the "GARDEVIA" tag and gives null.
     */
    private static String readSystemProperty(String propertyName, boolean useCache) {
        String value = null;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method getPropertyMethod = cls.getMethod("get", new Class[]{String.class});
            value = (String) getPropertyMethod.invoke(null, new Object[]{propertyName});
        } catch (Exception e) {
            Log.i("GARDEVIA", "Could not get systemProperty : " + propertyName, e);
        }

        return value;
    }

    static String getSystemProperty(String key) {
        return readSystemProperty(key, false);
    }

    /**
     * Parses the first line of /proc/version into version, builder, build number and the remaining
     * build details, each separated by newlines. "Linux version 3.4.0 (u) (gcc 4.8) #1 SMP tail"
     * gives "3.4.0", then "u #1", then "SMP tail". A builder of the form user@host keeps the host
     * only up to its first dot.
     */
    static String getKernelVersion() {
        String version = null;

        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                version = reader.readLine();
            } finally {
                reader.close();
            }
        } catch (Throwable t) {
            // ignore
        }

        if (version != null && version.length() > 0) {
            try {
                Pattern pattern = Pattern.compile("\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)");
                Matcher m = pattern.matcher(version);
                // A line that does not fit the expected layout is returned unchanged rather than
                // as "Unknown".
                if (!m.matches()) {
                    return version;
                } else if (m.groupCount() < 4) {
                    return version;
                } else {
                    return (new StringBuilder(m.group(1))).append("\n").append(m.group(2)).append(" ").append(m.group(3)).append("\n").append(m.group(4)).toString();
                }
            } catch (Throwable t) {
                // Only a failure inside the regex work gives "Unknown" here; an unreadable or
                // empty file reaches the same value below.
                return "Unknown";
            }
        }

        return "Unknown";
    }

    /**
     * True only when an su binary exists at one of the two fixed paths checked here; other
     * locations are not looked at, and an exception gives false.
     */
    static boolean isRooted() {
        boolean root = false;
        try {
            if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())) {
                root = false;
            } else {
                root = true;
            }
        } catch (Exception e) {
            root = false;
        }

        return root;
    }

    /**
     * Reads Build.MANUFACTURER reflectively and uses Build.PRODUCT only if the field lookup
     * throws; String.valueOf turns a null field value into the text "null".
     */
    static String getManufacturer() {
        String manu = "";
        try {
            Field field = Build.class.getDeclaredField("MANUFACTURER");
            field.setAccessible(true);
            manu = String.valueOf(field.get(null));
        } catch (Exception e) {
            manu = Build.PRODUCT;
        }

        return manu;
    }

    static int getSdkInt() {
        if (sdkInt > 0) {
            return sdkInt;
        }

        try {
            Field fld = Build.VERSION.class.getDeclaredField("SDK_INT");
            if (fld != null) {
                // A static field ignores the instance passed to getInt, but creating that instance
                // has to succeed or the catch moves on to the next attempt.
                int value = fld.getInt(Build.VERSION.class.newInstance());
                if (value > 0) {
                    sdkInt = value;
                    return sdkInt;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            // The older SDK field holds the level as a string, so it is parsed and accepted only
            // when positive.
            Field fld = Build.VERSION.class.getDeclaredField("SDK");
            if (fld != null) {
                Object obj = fld.get(Build.VERSION.class.newInstance());
                if (obj instanceof String) {
                    String str = (String) obj;
                    try {
                        int value = Integer.parseInt(str);
                        if (value > 0) {
                            sdkInt = value;
                            return sdkInt;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return 0;
    }

    /**
     * Returns true if the device runs API level 8 or later; the argument is not used.
     */
    private static boolean hasSdkAtLeast(int apiLevel) {
        int currentLevel = getSdkInt();

        // FROYO is API level 8; an unresolved level of 0 from getSdkInt gives false.
        if (currentLevel >= Build.VERSION_CODES.FROYO) {
            return true;
        }

        return false;
    }

    static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts, so read-only mounted storage gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    static String getHardware() {
        String hw = "Unknown";

        try {
            // Build.HARDWARE is read reflectively only when the level check passes; otherwise or
            // on any Throwable the result stays "Unknown".
            if (hasSdkAtLeast(Build.VERSION_CODES.FROYO)) {
                Field field = Build.class.getDeclaredField("HARDWARE");
                field.setAccessible(true);
                hw = String.valueOf(field.get(null));
            }
        } catch (Throwable t) {
            // ignore
        }

        return hw;
    }

    static int getKeyboardType(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Returns one of the Configuration.KEYBOARD_* constants as a raw int.
        return config.keyboard;
    }

    /**
     * Counts the numbers in /sys/devices/system/cpu/possible. A range "0-3" counts every number
     * from its first end to its last, giving 4, and a single number "0" gives 1. Returns 0 if the
     * file cannot be read.
     */
    static int getCpuCount() {
        int numCores = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/possible"));
            String line = reader.readLine();
            if ((line != null) && (line.length() > 0)) {
                if (line.indexOf("-") != -1) {
                    StringTokenizer st = new StringTokenizer(line, "-", false);
                    int first = -1;
                    while (st.hasMoreTokens()) {
                        try {
                            int j = Integer.parseInt(st.nextToken());
                            // The first number is kept and the count is recomputed from each later
                            // token: "0-7" gives tokens 0 and 7, so 7 - 0 + 1 = 8, and "4-7" gives
                            // 4.
                            first = first < 0 ? j : first;
                            numCores = j - first + 1;
                        } catch (NumberFormatException nfe) { // ignore
                        }
                    }
                } else {
                    try {
                        Integer.parseInt(line);
                        // A single number such as "0" means one possible CPU; a non-numeric line
                        // leaves the count at 0.
                        numCores = 1;
                    } catch (NumberFormatException nfe) {
                        // ignore
                    }
                }
            }

            reader.close();
        } catch (IOException ioe) {
            // ignore
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (IOException e) {
                // ignore
            }
        }

        return numCores;
    }

    /**
     * cpuinfo_max_freq holds kHz, so dividing by 1000 yields MHz as text: "1512000" gives
     * "1512.0". An unreadable, empty or non-numeric file gives null.
     */
    private static String getCpuMaxFreq() {
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();

        try {
            reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            reader = null;
        } catch (IOException e1) {
            // ignore
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        String mhz = null;
        try {
            mhz = Double.toString(Double.parseDouble(sb.toString()) / 1000);
        } catch (Exception e) {
            // ignore
        }

        return mhz;
    }

    /**
     * Returns six strings: the Processor, Features and CPU implementer values in slots 0 to 2,
     * BogoMIPS in slot 3, the core count in slot 4 and the maximum MHz in slot 5. Slots start as
     * "" and the last matching line wins; slot 5 can be null when the frequency is unknown.
     */
    static ArrayList getCpuInfo() {
        ArrayList info = new ArrayList(6);
        for (int i = 0; i < 6; i++) {
            info.add(i, "");
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The prefix match is case-sensitive, so only lines that start with a capital
                // "Processor" fill slot 0.
                if (line.startsWith("Processor")) {
                    String value = AppInfo.extractValue(line, ":");
                    info.set(0, value);
                } else if (line.startsWith("BogoMIPS")) {
                    String value = AppInfo.extractValue(line, ":");
                    if (value != null) {
                        // Parsing and reprinting normalizes the number, so "38.40" becomes "38.4".
                        info.set(3, String.valueOf(Double.parseDouble(value)));
                    }
                } else if (line.startsWith("Features")) {
                    String value = AppInfo.extractValue(line, ":");
                    info.set(1, value);
                } else if (line.startsWith("CPU implementer")) {
                    // CPU implementer : 0x41
                    String value = AppInfo.extractValue(line, ": \tx");
                    info.set(2, value);
                }
            }
            // The core count and frequency come from separate files and are stored only when
            // /proc/cpuinfo was read without an IOException.
            info.set(4, Integer.toString(getCpuCount()));
            info.set(5, getCpuMaxFreq());
            reader.close();
            reader = null;
        } catch (IOException e1) {
            // ignore
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        return info;
    }

    static long getMemTotal() {
        BufferedReader reader = null;
        long memTotal;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line = reader.readLine();
            // Expects the first line to look like "MemTotal:  2048000 kB": splitting on whitespace
            // puts the number in toks[1], returned in kB as reported. A missing line or other
            // layout throws and gives -1.
            String[] toks = line.split("\\s+");
            memTotal = Integer.parseInt(toks[1]);
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        return memTotal;
    }

    /**
     * Returns the stdout of df. Only if starting or reading it throws IOException does it build a
     * "Filesystem Size Free" table from StatFs for the system, data and download-cache
     * directories, in MiB.
     */
    static String getStorageInfo() {
        StringBuilder sb = new StringBuilder();
        ArrayList cli = new ArrayList();
        cli.add("df");
        try {
            Process process = Runtime.getRuntime().exec(
                    (String[]) cli.toArray(new String[cli.size()]));
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()), 4096);

            for (String line = reader.readLine(); line != null; line = reader
                    .readLine()) {
                sb.append(line + "\n");
            }
            reader.close();
            process.destroy();
        } catch (IOException e) {
            sb.append("Filesystem Size Free\n");
            try {
                File path = Environment.getRootDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                long availableBlocks = stat.getAvailableBlocks();

                // Bytes are blocks times block size, divided twice by 1024: 262144 blocks of 4096
                // bytes give 1073741824 bytes, printed as 1024M.
                long total = (totalBlocks * blockSize) / 1024 / 1024;
                long free = (availableBlocks * blockSize) / 1024 / 1024;
                sb.append(String.format("/system %dM %dM\n", total, free));

                path = Environment.getDataDirectory();
                stat = new StatFs(path.getPath());
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                availableBlocks = stat.getAvailableBlocks();

                total = (totalBlocks * blockSize) / 1024 / 1024;
                free = (availableBlocks * blockSize) / 1024 / 1024;
                sb.append(String.format("/data %dM %dM\n", total, free));

                path = Environment.getDownloadCacheDirectory();
                stat = new StatFs(path.getPath());
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                availableBlocks = stat.getAvailableBlocks();

                total = (totalBlocks * blockSize) / 1024 / 1024;
                free = (availableBlocks * blockSize) / 1024 / 1024;
                sb.append(String.format("/cache %dM %dM\n", total, free));
            } catch (Exception ex) {
                // Rows appended before a failing StatFs call stay in the result.
                Log.i("GARDEVIA", "Can't get internal storage size.");
            }
        }

        return sb.toString();
    }

    /**
     * Runs ps and keeps the lines whose first column begins with "app_", taking the text after the
     * last space as the process name, so "app_45 1234 ... com.example.app" contributes
     * "com.example.app". The ps process itself is skipped, names are newline-separated, and any
     * failure gives what was collected so far.
     */
    static String getRunningApps() {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        ArrayList cli = new ArrayList();
        cli.add("ps");
        try {
            Process process = Runtime.getRuntime().exec(
                    (String[]) cli.toArray(new String[cli.size()]));
            reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()), 4096);

            String psLine;
            while ((psLine = reader.readLine()) != null) {
                if (psLine.startsWith("app_")) {
                    String name = psLine.substring(psLine.lastIndexOf(" ") + 1);
                    if (!name.equals("ps")) {
                        sb.append(name + "\n");
                    }
                }
            }
            reader.close();
            process.destroy();
        } catch (Exception e) {
            // ignore
        }

        return sb.toString();
    }

    static boolean hasTouchscreen(Context ctx) {
        Configuration config = ctx.getResources().getConfiguration();
        int type = config.touchscreen;
        // Any touchscreen type other than undefined or none counts, such as finger or stylus.
        if ((type != Configuration.TOUCHSCREEN_UNDEFINED)
                && (type != Configuration.TOUCHSCREEN_NOTOUCH)) {
            return true;
        }

        return false;
    }

    /**
     * The sensor list is loaded once and shared with getSensorInfo; later calls return the size of
     * the same list.
     */
    static int getSensorCount(Context context) {
        if (sensors == null) {
            final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        }

        if (sensors != null) {
            return sensors.size();
        }

        return 0;
    }

    /**
     * Fills slots 0 to 3 with the sensor's name, numeric type, maximum range and vendor; slots 4
     * and 5 stay "". The index must lie between 0 and getSensorCount() - 1, as List.get throws
     * otherwise and nothing here catches it.
     */
    static ArrayList getSensorInfo(Context context, int index) {
        final ArrayList info = new ArrayList(4);
        for (int i = 0; i < 6; i++) {
            info.add(i, "");
        }

        if (sensors == null) {
            final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        }

        if (sensors != null) {
            Sensor sensor = (Sensor) sensors.get(index);
            if (sensor != null) {
                info.set(0, sensor.getName());

                info.set(1, Integer.toString(sensor.getType()));
                info.set(2, Float.toString(sensor.getMaximumRange()));

                info.set(3, sensor.getVendor());
            }
        }

        return info;
    }

    static String getBootloader() {
        String bootloader = "Unknown";

        try {
            // Build.BOOTLOADER is read under the same level check as getHardware, with "Unknown"
            // kept otherwise or on any Throwable.
            if (hasSdkAtLeast(Build.VERSION_CODES.FROYO)) {
                Field field = Build.class.getDeclaredField("BOOTLOADER");
                field.setAccessible(true);
                bootloader = String.valueOf(field.get(null));
            }
        } catch (Throwable t) {
            // ignore
        }

        return bootloader;
    }

    static boolean isAirplaneModeOn(Context context) {
        // A missing setting defaults to 0, which reads as airplane mode off.
        return (Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    /**
     * Reads TrafficStats through reflection into six slots: the app's received and sent bytes, two
     * zero slots, then the device's total received and sent bytes. Counters that a device does not
     * support come back as TrafficStats.UNSUPPORTED (-1), and any reflection failure gives null.
     */
    static long[] getTrafficStats(Context context) {
        long[] trafficStats = null;
        try {
            final Class<?> trafficStatsClass = Class.forName("android.net.TrafficStats");
            final Method getUidRxBytesMethod = trafficStatsClass.getMethod("getUidRxBytes", int.class);
            final Method getUidTxBytesMethod = trafficStatsClass.getMethod("getUidTxBytes", int.class);
            final Method getTotalRxBytesMethod = trafficStatsClass.getMethod("getTotalRxBytes");
            final Method getTotalTxBytesMethod = trafficStatsClass.getMethod("getTotalTxBytes");

            int uid = context.getApplicationInfo().uid;
            // A uid of -1 gives null before the array is created.
            if (uid == -1) {
                return null;
            }

            trafficStats = new long[6];
            trafficStats[0] = (Long) getUidRxBytesMethod.invoke(null, uid); // App received bytes.
            trafficStats[1] = (Long) getUidTxBytesMethod.invoke(null, uid); // App sent bytes.
            trafficStats[2] = 0; // always 0
            trafficStats[3] = 0; // always 0
            trafficStats[4] = (Long) getTotalRxBytesMethod.invoke(null); // Total received bytes.
            trafficStats[5] = (Long) getTotalTxBytesMethod.invoke(null); // Total sent bytes.
        } catch (Exception e) {
            return null;
        }

        return trafficStats;
    }

    /**
     * Takes firstInstallTime, in milliseconds since the epoch, by reflection; when that lookup
     * fails or gives 0, it falls back to the APK file's last-modified time. 0 means both sources
     * failed. It works for any package name, which getInstalledApps relies on.
     */
    static long getInstallTime(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        long installTime = 0;

        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            Field installTimeField = PackageInfo.class.getField("firstInstallTime");
            installTime = installTimeField.getLong(packageInfo);
        } catch (Exception e) {
            // ignore
        }

        if (installTime == 0) {
            try {
                // fall back to the last-modified time of the APK file
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                File file = new File(appInfo.sourceDir);
                if (file.exists()) {
                    installTime = file.lastModified();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return installTime;
    }

    /**
     * The command is passed as one argv element, so it must be a bare program name or path: "ls
     * -l" would be looked up as a single program named "ls -l". Only stdout is read, and an
     * IOException from exec or reading reaches the caller.
     */
    static String execCommand(String command) throws IOException {
        StringBuilder sb = new StringBuilder();
        ArrayList cli = new ArrayList();
        cli.add(command);

        Process process = Runtime.getRuntime().exec((String[]) cli.toArray(new String[cli.size()]));
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()), 4096);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            sb.append(line + "\n");
        }
        reader.close();
        process.destroy();

        return sb.toString();
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call; an empty file gives
     * a zero-length array, and an IOException reaches the caller.
     */
    static byte[] readFileBytes(String path) throws IOException {
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        int length = fis.available();
        byte[] buffer = new byte[length];
        fis.read(buffer, 0, length);
        fis.close();

        return buffer;
    }

    /**
     * Returns bare names, not paths. A path that is not a directory, or a listing that fails,
     * gives null, while an empty directory gives an empty array.
     */
    static String[] listFileNames(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                String[] fileNames = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    fileNames[i] = files[i].getName();
                }
                return fileNames;
            }
        }

        return null;
    }

    /**
     * Builds one AppInfo per package returned by getInstalledPackages, setting systemApp from
     * FLAG_SYSTEM and installTime from getInstallTime. An exception stops the loop and returns the
     * entries collected so far.
     */
    static ArrayList getInstalledApps(Context context, boolean includeSysApps) {
        ArrayList apps = new ArrayList();
        try {
            PackageManager pm = context.getPackageManager();
            List packages = pm.getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = (PackageInfo) packages.get(i);
                boolean isSystem = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;

                AppInfo appInfo = new AppInfo();
                appInfo.name = packageInfo.applicationInfo.loadLabel(pm).toString();
                appInfo.packageName = packageInfo.packageName;
                appInfo.versionName = packageInfo.versionName;
                appInfo.installTime = getInstallTime(context, packageInfo.packageName);
                appInfo.systemApp = isSystem;
                apps.add(appInfo);
            }
        } catch (Exception e) {
            // ignore
        }

        return apps;
    }

    /**
     * Takes up to 10 recent tasks and resolves each base intent to the activity that would handle
     * it, collecting that activity's package name. Duplicates are kept, and unresolved intents are
     * skipped.
     */
    static ArrayList getRecentApps(Context context) {
        ArrayList apps = new ArrayList();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();

        try {
            List packages = am.getRecentTasks(10, 0);
            for (int i = 0; i < packages.size(); i++) {
                ActivityManager.RecentTaskInfo info = (ActivityManager.RecentTaskInfo) packages.get(i);
                // The task's intent is copied before resolution, so the RecentTaskInfo itself is
                // not touched.
                ResolveInfo resolveInfo = pm.resolveActivity(new Intent(info.baseIntent), 0);
                if (resolveInfo != null) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo != null) {
                        if (activityInfo.packageName != null) {
                            apps.add(activityInfo.packageName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return apps;
    }

    /**
     * Returns the sourceDir of the named package without checking that the file exists, or null
     * when the package lookup throws.
     */
    private static File getApkFile(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        File apkFile = null;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            apkFile = new File(appInfo.sourceDir);
        } catch (Exception e) {
            // ignore
        }

        return apkFile;
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv6,
     * such as a link-local "fe80::...%wlan0"; null when there is none or the enumeration fails.
     */
    static String getIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }

        return null;
    }

    /**
     * Returns true if this process is among the running app processes under the
     * package's process name; also true when the check fails.
     */
    static boolean isProcessRunning(Context context) {
        try {
            int pid = android.os.Process.myPid();
            String myProcessName = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).processName;

            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Both the pid and the process name, compared ignoring case, must match; a null
            // process list throws into the catch and gives true.
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == pid && process.processName.equalsIgnoreCase(myProcessName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return true;
        }

        return false;
    }

    /**
     * Reflectively calls the Google Play services
     * AdvertisingIdClient.getAdvertisingIdInfo(context) and then getId() on the result. A missing
     * library, a failed call, or a call made from the main thread, which the library refuses,
     * gives null.
     */
    public static final String getAdvertisingId(Context context) {
        try {
            Class<?> idProviderClass = Class
                    .forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Method getAdvertisingIdInfo = idProviderClass.getMethod(
                    "getAdvertisingIdInfo", Context.class);
            Object advertisingIdInfo = getAdvertisingIdInfo.invoke(null,
                                                                   context);

            Class<?> advertisingIdInfoClass = Class
                    .forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            Method getId = advertisingIdInfoClass.getMethod("getId");
            return (String) getId.invoke(advertisingIdInfo);
        } catch (Throwable t) {
            return null;
        }
    }

    public static float getBatteryLevel(Context context) {
        try {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // the last such intent without registering anything.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Returns level divided by scale as a fraction: level 45 with scale 100 gives 0.45. A
            // missing extra or a level of 0 gives -1.
            if (level > 0 && scale > 0) {
                return ((float) level) / scale;
            }
        } catch (Exception e) {
            // ignore
        }
        return -1;
    }
}
