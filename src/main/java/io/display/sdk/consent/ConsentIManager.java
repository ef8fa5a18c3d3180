/*
 * Holds the user's consent state, consent wording and last-change time in memory, and mirrors
 * every update into the "io.display.sdk" shared preferences so they survive restarts. The
 * constructor reloads all four values. set and resetState overwrite them and raise a changed flag.
 * getAndFlush always reports the state, adds the wording and timestamp only while that flag is up,
 * and then clears the flag both in memory and in storage, so several updates between two calls are
 * reported once.
 */
package io.display.sdk.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentIManager {
    private static final String CONSENT_STATE_PREF_KEY = "consentState";
    private static final String CONSENT_STATE_CHANGE_PREF_KEY = "consentChanged";
    private static final String CONSENT_STATE_WORDING_PREF_KEY = "consentWordingChanged";
    private static final String CONSENT_LAST_CHANGE_TS_PREF_KEY = "consentLastChangeTs";
    SharedPreferences prefs;
    ConsentState state = ConsentState.UNKNOWN;
    String wording = "";
    long lastChanged;
    boolean changed;

    public ConsentIManager(Context ctx) {
        prefs = ctx.getSharedPreferences("io.display.sdk", Context.MODE_PRIVATE);
        // A stored name that is no longer a valid constant falls back to UNKNOWN through getByName
        // instead of throwing.
        state = getByName(prefs.getString(CONSENT_STATE_PREF_KEY, ConsentState.UNKNOWN.name()));
        wording = prefs.getString(CONSENT_STATE_WORDING_PREF_KEY, "");
        lastChanged = prefs.getLong(CONSENT_LAST_CHANGE_TS_PREF_KEY, 0);
        changed = prefs.getBoolean(CONSENT_STATE_CHANGE_PREF_KEY, false);
    }

    public ConsentState getState() {
        return state;
    }

    public void resetState() {
        state = ConsentState.UNKNOWN;
        changed = true;
        wording = "";
        // Unlike set, this always marks a change and stamps the current clock, even when the state
        // was already UNKNOWN.
        lastChanged = new Date().getTime();
        prefs.edit()
                .putBoolean(CONSENT_STATE_CHANGE_PREF_KEY, true)
                .putString(CONSENT_STATE_PREF_KEY, state.name())
                .putString(CONSENT_STATE_WORDING_PREF_KEY, wording)
                .putLong(CONSENT_LAST_CHANGE_TS_PREF_KEY, lastChanged)
                .apply();
    }

    public JSONObject getAndFlush() {
        final JSONObject resp = new JSONObject();
        try {
            // The enum object itself is put, so the JSON text uses its toString.
            resp.put("state", state);
            resp.put("changed", changed);
            if (changed) {
                resp.put("wording", wording);
                resp.put("lastChangedTs", lastChanged);
                // flush
                prefs.edit().putBoolean(CONSENT_STATE_CHANGE_PREF_KEY, false).apply();
                changed = false;
            }
            return resp;
        } catch (JSONException e) {
            // Callers get null rather than a partial object.
            return null;
        }
    }

    private ConsentState getByName(String name) {
        try {
            return ConsentState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return ConsentState.UNKNOWN;
        }
    }

    public void set(ConsentState newState, String newWording, long dateTime) {
        final ConsentState prevState = state;
        final String prevWording = wording;

        // With the same state and equal wording, nothing is written and the changed flag is left
        // as it was, so an earlier change still waiting for getAndFlush is kept.
        boolean nochange = prevState == newState && prevWording.equals(newWording);
        if (!nochange) {
            changed = true;
            state = newState;
            wording = newWording;
            // The timestamp comes from the caller, not the clock.
            lastChanged = dateTime;
            prefs.edit()
                    .putBoolean(CONSENT_STATE_CHANGE_PREF_KEY, true)
                    .putString(CONSENT_STATE_PREF_KEY, newState.name())
                    .putString(CONSENT_STATE_WORDING_PREF_KEY, newWording)
                    .putLong(CONSENT_LAST_CHANGE_TS_PREF_KEY, dateTime)
                    .apply();
        }
    }
}
