/*
 * Static helpers with no state: an emulator check built from Build fields, showing and hiding the
 * soft keyboard through InputMethodManager, API-level comparisons against Lollipop and
 * Marshmallow, and a scan of the network interfaces for a local IP address.
 */
package com.app.flopyup.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utility {

    /** True on the SDK emulators' build signatures; Robolectric's "robolectric" values pass. */
    public static boolean isEmulator() {
        // One matching check is enough to return true; Build fields are fixed build constants, so
        // the result does not change while the app runs.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.startsWith("sdk_")
                || "sdk".equals(Build.PRODUCT);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system may
        // decline to show the keyboard.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Relies on the view's window token, so the view must already be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * This method and the next are exact complements around API 21.
     */
    public static boolean isVersionLessThanLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isVersionGreaterOrEqualToLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isVersionGreaterOrEqualMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** First non-loopback address of the family, IPv6 without its zone; null when none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // Skips loopback addresses and any address of the other family: with useIPv4
                    // true only Inet4Address passes, and with false only non-IPv4 addresses pass.
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String host = addr.getHostAddress();
                    int zone = host.indexOf('%');
                    // An IPv6 host such as fe80::1%wlan0 is cut at the percent sign, giving
                    // fe80::1.
                    return zone < 0 ? host : host.substring(0, zone);
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no interface has a matching address, or when enumeration throws, for
        // example when getNetworkInterfaces returns null and Collections.list fails on it.
        return null;
    }
}
