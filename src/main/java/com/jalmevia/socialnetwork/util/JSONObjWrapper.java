/*
 * Wraps an org.json JSONObject, either given directly or parsed from text, and offers key lookups
 * that catch JSONException instead of throwing. Nested lookups return JSONObjWrapper or
 * JSONAryWrapper, so a response can be walked key by key together with JSONAryWrapper's index
 * reads. A wrapper with no root answers nested lookups with further empty wrappers. A wrapper with
 * a root answers a missing or wrong-typed key with null.
 */
package com.jalmevia.socialnetwork.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjWrapper {

    private static final String TAG = "JSONObjWrapper";

    private JSONObject mRoot;

    public JSONObjWrapper() {

    }

    public JSONObjWrapper(JSONObject jObj) {
        mRoot = jObj;
    }

    /**
     * Malformed text throws JSONException here, so the caller sees bad input at construction
     * rather than in later lookups.
     */
    public JSONObjWrapper(String res) throws JSONException {
        mRoot = new JSONObject(res);
    }

    public JSONObject getJSONObject() {
        return mRoot;
    }

    public JSONObjWrapper getJSONObjWrapper(String key) {
        JSONObjWrapper jObj = null;
        if (mRoot == null) {
            /* return empty object */
            jObj = new JSONObjWrapper();
        } else {
            try {
                // A missing key skips the read and leaves jObj null. A present key whose value is
                // not an object throws, is logged, and also returns null.
                if (mRoot.has(key)) {
                    JSONObject tmpObj = mRoot.getJSONObject(key);
                    jObj = new JSONObjWrapper(tmpObj);
                }
            } catch (JSONException e) {
                Log.e(TAG, "getJSONObjWrapper: error when parse JSON", e);
                e.printStackTrace();
            }
        }
        return jObj;
    }

    public JSONAryWrapper getJSONAryWrapper(String key) {
        JSONAryWrapper jAry = null;
        if (mRoot == null) {
            /* return empty object */
            jAry = new JSONAryWrapper();
        } else {
            try {
                // Same rules as getJSONObjWrapper: null for a missing or non-array value, and an
                // empty wrapper only when there is no root.
                if (mRoot.has(key)) {
                    JSONArray tmpAry = mRoot.getJSONArray(key);
                    jAry = new JSONAryWrapper(tmpAry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jAry;
    }

    public String getString(String key, String defaultValue) {
        // With no root the result is null, not defaultValue.
        if (mRoot == null) {
            return null;
        } else {
            String returnStr = defaultValue;
            try {
                // A missing key throws JSONException, so returnStr keeps defaultValue.
                returnStr = mRoot.getString(key);
            } catch (JSONException e) {
                Log.e(TAG, "getString: error when get String from " + key, e);
                e.printStackTrace();
            }
            return returnStr;
        }
    }

}
