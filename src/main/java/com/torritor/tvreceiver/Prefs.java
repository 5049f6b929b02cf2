/*
 * Keeps the TV receiver's settings in the private "torritor_tv" SharedPreferences file, one key
 * per setting. Getters read a key with a default and turn a null result into that default. Setters
 * write through apply(), which updates the in-memory copy at once and saves to disk in the
 * background. Some setters normalize their input first. isPaired becomes true only after both the
 * friend id and the token are saved.
 */
package com.torritor.tvreceiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.text.BlankCheckKt;
import app.text.TextUtilsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Prefs — SharedPreferences wrapper for the TV receiver app.
 */
public final class Prefs {

    private final SharedPreferences sp;

    public Prefs(Context context) {
        this.sp = context.getSharedPreferences("torritor_tv", Context.MODE_PRIVATE);
    }

    public String getDeviceId() {
        String id = sp.getString("device_id", "");
        // On the first call the id is missing or blank, so one is built from "tv-" plus
        // TextUtilsKt.take(8, ...) of a random UUID string and saved. Later calls in the same
        // process return that stored value.
        if (id == null || BlankCheckKt.isBlank(id)) {
            id = "tv-" + TextUtilsKt.take(8, UUID.randomUUID().toString());
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public String getDeviceName() {
        // This is rebuilt from the Build fields on every call and never stored, so no setter can
        // change it; the text is trimmed and then passed through take(48, ...).
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        return TextUtilsKt.take(48, TextUtilsKt.trim(model).toString());
    }

    public String getServerUrl() {
        String v = sp.getString("server_url", "https://friends.tvhost.example");
        // The getter and setServerUrl both pass the value through trimEnd with '/', so stored
        // values and the unset default come back in the same form.
        return TextUtilsKt.trimEnd(v, '/');
    }

    public void setServerUrl(String v) {
        sp.edit().putString("server_url", TextUtilsKt.trimEnd(TextUtilsKt.trim(v).toString(), '/')).apply();
    }

    /** List of stored server URLs. */
    public List<String> getServers() {
        String json = sp.getString("servers_json", "[]");
        try {
            // A corrupt or non-array value makes the JSONArray constructor throw, and the catch
            // then returns an empty list. Blank entries are dropped, so the list can be shorter
            // than what setServers wrote.
            JSONArray arr = new JSONArray(json != null ? json : "[]");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i);
                if (s != null && !BlankCheckKt.isBlank(s)) out.add(s);
            }
            return out;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public void setServers(List<String> urls) {
        JSONArray arr = new JSONArray();
        // Entries are written in list order with no trimming or blank filtering; getServers
        // filters them when it reads.
        for (String u : urls) arr.put(u);
        sp.edit().putString("servers_json", arr.toString()).apply();
    }

    public String getSetupCode() {
        String v = sp.getString("setup_code", "");
        return v != null ? v : "";
    }

    public void setSetupCode(String v) {
        // Locale.ROOT keeps the uppercase result the same whatever the device language is.
        String upper = TextUtilsKt.trim(v).toString().toUpperCase(Locale.ROOT);
        sp.edit().putString("setup_code", upper).apply();
    }

    public String getTvToken() {
        String v = sp.getString("tv_token", "");
        return v != null ? v : "";
    }

    public void setTvToken(String v) {
        sp.edit().putString("tv_token", v).apply();
    }

    public String getFriendName() {
        String v = sp.getString("friend_name", "");
        return v != null ? v : "";
    }

    public void setFriendName(String v) {
        sp.edit().putString("friend_name", v).apply();
    }

    public String getFriendId() {
        String v = sp.getString("friend_id", "");
        return v != null ? v : "";
    }

    public void setFriendId(String v) {
        sp.edit().putString("friend_id", v).apply();
    }

    public String getEpgUrl() {
        String v = sp.getString("epg_url", "");
        return v != null ? v : "";
    }

    public void setEpgUrl(String v) {
        sp.edit().putString("epg_url", v).apply();
    }

    public String getUsername() {
        String v = sp.getString("username", "");
        return v != null ? v : "";
    }

    public void setUsername(String v) {
        sp.edit().putString("username", v).apply();
    }

    public String getPassword() {
        String v = sp.getString("password", "");
        return v != null ? v : "";
    }

    public void setPassword(String v) {
        sp.edit().putString("password", v).apply();
    }

    /** "vlc" or "builtin" — defaults to builtin. */
    public String getPlayerMode() {
        String v = sp.getString("player_mode", "builtin");
        return v != null ? v : "builtin";
    }

    public void setPlayerMode(String v) {
        // Only the exact string "vlc" is kept; anything else, including "VLC" or null, is stored
        // as builtin.
        sp.edit().putString("player_mode", "vlc".equals(v) ? "vlc" : "builtin").apply();
    }

    /** True when this TV has been paired with a friend. */
    public boolean isPaired() {
        return !BlankCheckKt.isBlank(getFriendId()) && !BlankCheckKt.isBlank(getTvToken());
    }
}
