/*
 * Lazily collects and caches device, app and channel details, and joins them with a fresh request
 * id and a signature into the slash-separated ua string. String fields are fetched through
 * DeviceUtil, ChannelReader or the application context on first use and cached once non-empty, so
 * null or empty results are fetched again on later calls. Screen sizes are cached once they are
 * non-zero.
 */
package com.torsaVex.android.device.util;

import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.talreren.signature.Signer;
import com.torsaVex.android.framework.ZAApplication;
import com.torsaVex.android.util.ChannelReader;
import com.torsaVex.android.util.DeviceUtil;

import java.util.UUID;

public class DeviceInfo {

    private static DeviceInfo instance;

    private String sdkVersion;
    private String osVersion;
    private String deviceModel;
    private String deviceId;
    private String channelId;
    private String subId;
    private String ipAddress;
    private String macAddress;
    private String packageName;
    private int screenHeight;
    private int screenWidth;

    private DeviceInfo() {}

    /**
     * Lazily created single instance, built under the class lock.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    public String getAppName() {
        return "sampleapp";
    }

    public String getSdkVersion() {
        if (TextUtils.isEmpty(sdkVersion)) {
            sdkVersion = "4.0.1";
        }
        return sdkVersion;
    }

    public int getApiLevel() {
        // Returns the fixed KITKAT constant rather than the running device's API level.
        return Build.VERSION_CODES.KITKAT;
    }

    public String getOsVersion() {
        if (TextUtils.isEmpty(osVersion)) {
            osVersion = Build.VERSION.RELEASE;
        }
        return osVersion;
    }

    public String getDeviceModel() {
        if (TextUtils.isEmpty(deviceModel)) {
            // Example: brand Acme and model X1 give Acme_X1.
            deviceModel = Build.BRAND + "_" + Build.MODEL;
        }
        return deviceModel;
    }

    public String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceUtil.getDeviceId(ZAApplication.getContext());
        }
        return deviceId;
    }


    public String getChannelId() {
        if (TextUtils.isEmpty(channelId)) {
            channelId = ChannelReader.getChannel(ZAApplication.getContext());
        }
        return channelId;
    }

    public String getSubId() {
        if (TextUtils.isEmpty(subId)) {
            subId = ChannelReader.getVersion(ZAApplication.getContext());
        }
        return subId;
    }

    public String getPackageName() {
        if (TextUtils.isEmpty(packageName)) {
            packageName = ZAApplication.getContext().getPackageName();
        }
        return packageName;
    }

    public int getScreenHeight() {
        if (screenHeight == 0) {
            // Display metrics are read again on every call while the height is still 0.
            screenHeight = DeviceUtil.getDisplayMetrics(ZAApplication.getContext()).heightPixels;
        }
        return screenHeight;
    }

    public int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = DeviceUtil.getDisplayMetrics(ZAApplication.getContext()).widthPixels;
        }
        return screenWidth;
    }

    public String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    public int getNetworkType() {
        return DeviceUtil.getNetworkType(ZAApplication.getContext());
    }

    public int getNetworkClass(NetworkInfo info) {
        return DeviceUtil.getNetworkClass(ZAApplication.getContext(), info);
    }

    public String getMacAddress() {
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = DeviceUtil.getMacAddress(ZAApplication.getContext());
        }
        return macAddress;
    }

    public String getIpAddress() {
        if (TextUtils.isEmpty(ipAddress)) {
            // A null address is stored as empty, which still counts as unset, so it is fetched
            // again on the next call.
            ipAddress = DeviceUtil.getIpAddress(ZAApplication.getContext());
            if (ipAddress == null) {
                ipAddress = "";
            }

        }
        return ipAddress;
    }


    public String sign(String requestId, String token) {
        // The values are joined with no separator; for sdk 4.0.1, level 19 and request id r, the
        // string is 4.0.119r.
        String signFields = getSdkVersion() + getApiLevel() + requestId;
        return Signer.sign(signFields, token);
    }

    /**
     * Slash-separated client description sent as the ua header.
     */
    public String buildUserAgent(String token) {
        StringBuilder sb = new StringBuilder();
        // Each call makes a new request id, so every ua value differs, and the same id appears
        // both as a field and inside the signed string.
        String requestId = generateRequestId();
        // Sixteen fields in fixed order; StringBuilder appends a null field as the text null.
        sb.append(getAppName()).append("/")
                .append(getSdkVersion()).append("/")
                .append(getApiLevel()).append("/")
                .append(getOsVersion()).append("/")
                .append(getDeviceModel()).append("/")
                .append(getDeviceId()).append("/")
                .append(getChannelId()).append("/")
                .append(getSubId()).append("/")
                .append(getPackageName()).append("/")
                .append(getScreenHeight()).append("/")
                .append(getScreenWidth()).append("/")
                .append(requestId).append("/")
                .append(getNetworkType()).append("/")
                .append(getMacAddress()).append("/")
                .append(sign(requestId, token)).append("/")
                .append(getIpAddress());
        return sb.toString();
    }

}
