/*
 * Wraps an org.json JSONArray so that index reads don't throw. A missing array or an index outside
 * 0..length-1 yields an empty wrapper, and length() reports 0 when nothing is wrapped. Element
 * reads return JSONObjWrapper or JSONAryWrapper, so nested JSON can be walked in the same style.
 */
package com.jalmevia.socialnetwork.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAryWrapper {

    /**
     * Null when built with the no-argument constructor; every reader checks for that.
     */
    private JSONArray mRoot;

    public JSONAryWrapper() {

    }

    public JSONAryWrapper(JSONArray jAry) {
        mRoot = jAry;
    }

    public JSONObjWrapper getJSONObjWrapper(int location) {
        JSONObjWrapper jObj = null;
        int jAryLen = length();
        // An out-of-range index gives an empty wrapper, e.g. length 3 and location 3 fails because
        // 3 > 2. An element that is not an object instead reaches the catch and returns null.
        if (location < 0 || location > jAryLen - 1 || mRoot == null) {
            jObj = new JSONObjWrapper();
        } else try {
            JSONObject tmp = mRoot.getJSONObject(location);
            jObj = new JSONObjWrapper(tmp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    public JSONAryWrapper getJSONAryWrapper(int location) {
        JSONAryWrapper jAry = null;
        int jAryLen = length();
        // Same rules as the object read: an empty wrapper for a bad index, null for an element
        // that is not an array.
        if (location < 0 || location > jAryLen - 1 || mRoot == null) {
            jAry = new JSONAryWrapper();
        } else try {
            JSONArray tmp = mRoot.getJSONArray(location);
            jAry = new JSONAryWrapper(tmp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jAry;
    }

    public int length() {
        return mRoot == null ? 0 : mRoot.length();
    }

    public JSONArray getJSONArray() {
        return mRoot;
    }

}
