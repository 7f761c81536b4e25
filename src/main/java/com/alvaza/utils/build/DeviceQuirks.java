/*
 * Sets per-device source size values on a video config. A static table lists known devices, and
 * apply compares the running device's exact SDK level and its lowercased manufacturer, model and
 * product names against each entry, copying a match's id and flags into setSourceSize.
 */
package com.alvaza.utils.build;

import android.os.Build;
import android.text.TextUtils;

import com.alvaza.internal.editor.modal.VideoConfig2;

import java.util.ArrayList;

public class DeviceQuirks {
    private static ArrayList<DeviceInfo> KNOWN_DEVICES = new ArrayList<>();

    static {
        // The table holds a single entry; its id and flags become the two setSourceSize arguments
        // on a match.
        KNOWN_DEVICES.add(new DeviceInfo(
                1,
                512,
                "Xiaomi",
                "MI 9",
                "cepheus",
                Build.VERSION_CODES.P));
    }

    // Resets the config, then applies the values of every device entry matching this device
    public static void apply(VideoConfig2 config) {
        config.setSourceSize(0, 0);
        for (DeviceInfo device : KNOWN_DEVICES) {
            // The names are compared without regard to case, but the SDK level must be equal; when
            // several entries match, the last one wins.
            if (Build.VERSION.SDK_INT == device.sdkInt
                    && TextUtils.equals(device.manufacturer.toLowerCase(), Build.MANUFACTURER.toLowerCase())
                    && TextUtils.equals(device.model.toLowerCase(), Build.MODEL.toLowerCase())
                    && TextUtils.equals(device.product.toLowerCase(), Build.PRODUCT.toLowerCase())) {
                config.setSourceSize(device.id, device.flags);
            }
        }
    }


    /**
     * Immutable match keys together with the two values that are passed to the config.
     */
    private static class DeviceInfo {
        public final int id;
        public final int flags;
        public final String manufacturer;
        public final String model;
        public final String product;
        public final int sdkInt;

        public DeviceInfo(int id, int flags, String manufacturer, String model, String product, int sdkInt) {
            this.id = id;
            this.flags = flags;
            this.model = model;
            this.manufacturer = manufacturer;
            this.product = product;
            this.sdkInt = sdkInt;
        }
    }
}
