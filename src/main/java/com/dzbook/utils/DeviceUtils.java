package com.dzbook.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qbxsb.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The device's id, phone number and the link schemes that the app handles.
 */
public class DeviceUtils {
    /**
     * This is synchronized so two first calls in one process can't each store a different random
     * id. The id lasts until the app's data is cleared.
     */
    public static synchronized String getDeviceId(Context context) {
        SpUtils spUtils = SpUtils.getInstance(context);
        String id = spUtils.getString("device.id");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            spUtils.put("device.id", id);
        }
        return id;
    }

    /** The number that the user bound, as the server gave it at registration. */
    public static String getPhoneNum(Context context) {
        // This returns an empty string when no number is stored.
        return SpUtils.getInstance(context).getString("user.bind.phone.num");
    }

    /** Which of the app's link schemes an Activity of the app is registered for. */
    public static List<String> getSchemes(Context context) {
        List<String> schemes = new ArrayList<>();
        for (String scheme : new String[]{context.getString(R.string.single_scheme), "books", "openbook"}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://")).setPackage(context.getPackageName());
            if (!context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                schemes.add(scheme);
            }
        }
        return schemes;
    }
}
