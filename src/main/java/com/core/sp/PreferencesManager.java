/*
 * Keeps a few string values for the SDK (a basic-URLs JSON, a usable-IP JSON and a uid) in one
 * shared group named by SHARE_PRE_NAME, through a single lazily built instance. Each write and
 * read goes through the wrapped SharedPreferencesManager. Every read returns "" when nothing is
 * stored.
 */
package com.core.sp;

import android.content.Context;

@SuppressWarnings("all")
public class PreferencesManager {
    private final static String TAG = "PreferencesManager";

    private SharedPreferencesManager sPreferencesManager = null;
    private static PreferencesManager sPManager;
    private static final String SHARE_PRE_NAME = "singsound_sdk";

    private static final String SHARE_AUTH = "singsound_auth";
    // The preferences file name and its password are kept distinct
    private static final String SHAREPRE_PASSWORD = "singsound_sdk_ps";

    private PreferencesManager(Context context) {
        if (null == sPreferencesManager) {
            // Passes the application context, so the long-lived singleton keeps no reference to
            // the caller's own context.
            sPreferencesManager = SharedPreferencesManager.getInstance(context.getApplicationContext(), SHAREPRE_PASSWORD);
        }
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their context
     * argument.
     */
    public static PreferencesManager getInstance(Context context) {
        if (null == sPManager) {
            sPManager = new PreferencesManager(context);
        }
        return sPManager;
    }

    public void writeBasicUrlsJson(String userInfoJson) {
        sPreferencesManager.setParam(SHARE_PRE_NAME, "basic_urls", userInfoJson);
    }

    public String readBasicUrlsJson() {
        // The cast relies on the string default, so a missing key comes back as "".
        return (String) sPreferencesManager.getParam(SHARE_PRE_NAME, "basic_urls", "");
    }



    public void writeUsableIpJson(String userInfoJson) {
        sPreferencesManager.setParam(SHARE_PRE_NAME, "usable_ip", userInfoJson);
    }

    public String readUsableIpJson() {
        return (String) sPreferencesManager.getParam(SHARE_PRE_NAME, "usable_ip", "");
    }

    /**
     * Clearing stores "" rather than removing the key, so a later readUsableIpJson gives "" just
     * as if nothing had been written.
     */
    public void clearUsableIpJson() {
        sPreferencesManager.setParam(SHARE_PRE_NAME, "usable_ip", "");
    }



    public void writeUid(String uid) {
        sPreferencesManager.setParam(SHARE_PRE_NAME, "uid", uid);
    }

    public String readUid() {
        return (String) sPreferencesManager.getParam(SHARE_PRE_NAME, "uid", "");
    }
}
