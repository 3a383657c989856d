package com.pelvador.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class SignatureUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The SHA-1 of the app's signing certificate as upper-case hex pairs joined by ':', as keytool
     * prints it; "" when the app's signature can't be read.
     */
    @SuppressWarnings("deprecation")
    public static String getSignatureSHA1(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
