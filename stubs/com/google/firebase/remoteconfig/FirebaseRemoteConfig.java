// Stand-in for Firebase Remote Config. Defaults come from an XML resource in Firebase's
// defaultsMap format (<defaultsMap><entry><key/><value/></entry>...</defaultsMap>). The "server"
// is a local properties file named by the system property firebase.remoteconfig.file: when it is
// set, fetchAndActivate succeeds and activates that file's values; when it is not, fetchAndActivate
// succeeds and activates nothing. Getters read the active value, then the default, then
// false/0/"".
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    /** The system property that names the properties file fetchAndActivate reads. */
    public static final String FETCH_FILE_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * The settings are ignored here; the real SDK applies their fetch interval and fetch timeout.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Task.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser p = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String key = null, value = null, tag = null;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    tag = p.getName();
                } else if (ev == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = p.getText();
                    else if ("value".equals(tag)) value = p.getText();
                } else if (ev == XmlPullParser.END_TAG) {
                    if ("entry".equals(p.getName()) && key != null) {
                        read.put(key.trim(), value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Task.forException(e);
        }
        synchronized (this) { defaults.putAll(read); }
        return Task.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        String file = System.getProperty(FETCH_FILE_PROPERTY);
        if (file == null || file.isEmpty()) return Task.forResult(false);
        Properties fetched = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            fetched.load(in);
        } catch (Exception e) {
            return Task.forException(e);
        }
        boolean changed = false;
        // Fetched keys are merged into the active values, so a key left out of the file stays
        // active; the real SDK replaces the whole active set on activation.
        synchronized (this) {
            for (String k : fetched.stringPropertyNames()) {
                changed |= !fetched.getProperty(k).equals(active.put(k, fetched.getProperty(k)));
            }
        }
        return Task.forResult(changed);
    }

    private synchronized String value(String key) {
        String v = active.get(key);
        return v != null ? v : defaults.get(key);
    }

    public String getString(String key) {
        String v = value(key);
        return v == null ? "" : v;
    }

    public long getLong(String key) {
        String v = value(key);
        if (v == null) return 0L;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + v + "] cannot be converted to a long.", e);
        }
    }

    public boolean getBoolean(String key) {
        String v = value(key);
        if (v == null) return false;
        String s = v.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.matches("1|true|t|yes|y|on")) return true;
        if (s.matches("0|false|f|no|n|off|")) return false;
        throw new IllegalArgumentException("[Value: " + v + "] cannot be converted to a boolean.");
    }
}
