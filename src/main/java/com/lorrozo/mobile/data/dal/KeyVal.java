/*
 * Stores User objects as Gson JSON strings in one private SharedPreferences file, keyed by user
 * id, and keeps app state in a second private file. The active user is stored only as an id in the
 * state file and is looked up in the users file on each read. If that user is deleted, the id is
 * left behind and getActiveUser returns null. A lazily created singleton holds both preference
 * handles. Every write uses commit, so each change is written synchronously before the method
 * returns.
 */
package com.lorrozo.mobile.data.dal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lorrozo.mobile.data.dto.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stores users (as JSON, keyed by user id) and app state in shared preferences.
 */
public class KeyVal implements IData {
    /**
     * STATE names the file for the keys below plus the primersDisplayed key; USERS names the file
     * with one JSON entry per user id.
     */
    private final static String STATE = "state_keyspace";
    private final static String STATE_ACTIVE_USER = "active_user";
    private final static String STATE_INSTANCE_ID = "instance_id";
    private final static String STATE_HR_EXPIRATION = "hr_expiration";
    private final static String STATE_LAST_CONNECTION_DATE_TIME = "last_connection_date_time";
    private final static String STATE_SITE_ID = "site_id";
    private final static String USERS = "users_keyspace";
    private final SharedPreferences _usersPrefs;
    private final SharedPreferences _statePrefs;


    /**
     * The context from the first call builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static KeyVal getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new KeyVal(context);
        }
        return sharedInstance;
    }

    private static KeyVal sharedInstance;

    private KeyVal(Context context) {
        _usersPrefs = context.getSharedPreferences(USERS, Context.MODE_PRIVATE);
        _statePrefs = context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
    }

    @Override
    public HashMap<String, User> getUsers() {
        // Rebuilds a fresh map from every entry, so changes to it do not reach storage; each value
        // is cast to String, so a non-string entry would throw ClassCastException.
        HashMap<String, User> users = new HashMap<>();
        Map<String, ?> usersMap = _usersPrefs.getAll();
        Gson gson = new Gson();
        for (Map.Entry<String, ?> entry : usersMap.entrySet()) {
            User u = gson.fromJson((String) entry.getValue(), User.class);
            users.put(entry.getKey(), u);
        }
        return users;
    }

    @Override
    public void save(User user) {
        // Removes any old entry in its own commit, then writes the new JSON under the same id, so
        // saving an existing id replaces it.
        delete(user);
        Gson gson = new Gson();
        SharedPreferences.Editor ed = _usersPrefs.edit();
        ed.putString(user.getId(), gson.toJson(user));
        ed.commit();
    }

    @Override
    public void delete(User user) {
        SharedPreferences.Editor ed = _usersPrefs.edit();
        ed.remove(user.getId());
        ed.commit();
    }

    @Override
    public User getActiveUser() {
        // Null when no active id is stored, or when the stored id no longer has a user entry.
        String userId = _statePrefs.getString(STATE_ACTIVE_USER, null);
        if (userId == null) return null;
        return getUserById(userId);
    }

    @Override
    public User getUserById(String userId) {
        // Each call parses the JSON again and returns a new User object; an unknown id gives null.
        String userJson = _usersPrefs.getString(userId, null);
        if (userJson == null) return null;
        Gson gson = new Gson();
        return gson.fromJson(userJson, User.class);
    }

    @Override
    public void setActiveUser(User user) {
        // Only the id is written, so the user must already be saved for getActiveUser to find it.
        deleteActiveUser();
        SharedPreferences.Editor ed = _statePrefs.edit();
        ed.putString(STATE_ACTIVE_USER, user.getId());
        ed.commit();
    }

    @Override
    public void deleteActiveUser() {
        SharedPreferences.Editor ed = _statePrefs.edit();
        ed.remove(STATE_ACTIVE_USER);
        ed.commit();
    }

    @Override
    public void deleteInstanceId() {
        SharedPreferences.Editor ed = _statePrefs.edit();
        ed.remove(STATE_INSTANCE_ID);
        ed.commit();
    }

    @Override
    public String getInstanceId() {
        return _statePrefs.getString(STATE_INSTANCE_ID, null);
    }

    @Override
    public void setInstanceId(String instanceId) {
        SharedPreferences.Editor ed = _statePrefs.edit();
        ed.putString(STATE_INSTANCE_ID, instanceId);
        ed.commit();
    }

    @Override
    public void deleteHrExpiration() {
        SharedPreferences.Editor ed = _statePrefs.edit();
        ed.remove(STATE_HR_EXPIRATION);
        ed.commit();
    }

    @Override
    public Long getHrExpiration() {
        // Returns 0, not null, when nothing is stored, so an unset value cannot be told apart from
        // a stored zero.
        return _statePrefs.getLong(STATE_HR_EXPIRATION, 0);
    }

    @Override
    public void setHrExpiration(Long expirationTimestamp) {
        SharedPreferences.Editor ed = _statePrefs.edit();
        // Unboxing a null argument throws NullPointerException; use deleteHrExpiration to clear
        // the value instead.
        ed.putLong(STATE_HR_EXPIRATION, expirationTimestamp);
        ed.commit();
    }

    @Override
    public void deleteSiteId() {
        SharedPreferences.Editor ed = _statePrefs.edit();
        ed.remove(STATE_SITE_ID);
        ed.commit();
    }

    @Override
    public Integer getSiteId() {
        // An unset site id reads as 0.
        return _statePrefs.getInt(STATE_SITE_ID, 0);
    }

    @Override
    public void setSiteId(Integer siteId) {
        SharedPreferences.Editor ed = _statePrefs.edit();
        // A null argument fails on unboxing here, as in setHrExpiration.
        ed.putInt(STATE_SITE_ID, siteId);
        ed.commit();
    }

    private void _deleteUsers() {
        SharedPreferences.Editor ed = _usersPrefs.edit();
        ed.clear();
        ed.commit();
    }

    private void _deleteState() {
        SharedPreferences.Editor ed = _statePrefs.edit();
        ed.clear();
        ed.commit();
    }

    @Override
    public void reset() {
        // Clearing the state file also removes the instance id, expiration, site id, primers flag
        // and last-connection time.
        deleteActiveUser();
        _deleteUsers();
        _deleteState();
    }

    @Override
    public void setPrimersDisplayed(Boolean displayed) {
        SharedPreferences.Editor ed = _statePrefs.edit();
        // Stored as the text of the Boolean under a literal key; a null argument throws on
        // toString.
        ed.putString("primersDisplayed", displayed.toString());
        ed.commit();
    }

    @Override
    public Boolean getPrimersDisplayed() {
        // An unset key gives false, because Boolean.valueOf returns true only for "true", ignoring
        // case.
        String ret = _statePrefs.getString("primersDisplayed", "");
        return Boolean.valueOf(ret);
    }

    @Override
    public void setLastConnectionDateTimeToNowIfNecessary() {
        // Writes the current time only when none is stored, so the first recorded time is kept
        // until clearLastConnectionDateTime runs.
        if (getLastConnectionDateTime() == null) {
            _setLastConnectionDateTime(new Date().getTime());
        }
    }

    @Override
    public void clearLastConnectionDateTime() {
        // Gson writes null as the JSON text "null", so an entry remains; reading it back parses to
        // null, which every reader treats as unset.
        _setLastConnectionDateTime(null);
    }

    public Long getLastConnectionDateTime() {
        String s = _statePrefs.getString(STATE_LAST_CONNECTION_DATE_TIME, null);
        if (s == null) return null;
        // The value is a JSON number in milliseconds, for example "86400000" parses to 86400000L.
        return new Gson().fromJson(s, Long.class);
    }

    private void _setLastConnectionDateTime(Long time) {
        SharedPreferences.Editor ed = _statePrefs.edit();
        ed.putString(STATE_LAST_CONNECTION_DATE_TIME, new Gson().toJson(time));
        ed.commit();
    }

    @Override
    public Integer getDaysSinceLastConnection() {
        Long last = getLastConnectionDateTime();
        if (last == null) return null;
        Long now = new Date().getTime();
        Long diff = now - last;
        // convert truncates toward zero, so 172,799,999 ms (just under two days) gives 1. A stored
        // time later than now gives 0 or a negative count, for example -90,000,000 ms gives -1.
        Long diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return diffInDays.intValue();
    }
}
