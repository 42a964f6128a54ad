/*
 * Null-tolerant readers for org.json objects. Each returns a fallback instead of throwing when the
 * object is null, the key is absent or the value cannot be converted, and prints the stack trace
 * in the conversion case.
 */
package com.welrovex.dkplat;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * The fallback is -1, so a stored -1 cannot be told apart from a missing or non-numeric value.
     * getInt also coerces numeric strings and truncates doubles, so "7" and 7.9 both give 7.
     */
    public static int readInt(JSONObject jObj, String name){
        if(jObj == null)
            return -1;

        if(jObj.has(name)){
            try {
                return jObj.getInt(name);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }else{
            return -1;
        }
    }

    /**
     * Same lookup as readInt, but the caller picks the fallback, which helps when -1 is a legal
     * value.
     */
    public static int readIntOrDefault(JSONObject jObj, String name, int value){
        if(jObj == null)
            return value;

        if(jObj.has(name)){
            try {
                return jObj.getInt(name);
            } catch (Exception e) {
                e.printStackTrace();
                return value;
            }
        }else{
            return value;
        }
    }

    /**
     * Long version of readInt, with the same -1 fallback.
     */
    public static long readLong(JSONObject jObj, String name){
        if(jObj == null)
            return -1;

        if(jObj.has(name)){
            try {
                return jObj.getLong(name);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }else{
            return -1;
        }
    }

    /**
     * Gives an empty string, never null, on every failure path. getString turns non-string values
     * into text, so a stored number 5 yields "5".
     */
    public static String readString(JSONObject jObj, String name){
        if(jObj == null)
            return "";

        if(jObj.has(name)){
            try {
                return jObj.getString(name);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }else{
            return "";
        }
    }

    /**
     * The object and array readers return null on failure, so callers must null-check. A key that
     * holds another type ends in the catch.
     */
    public static JSONObject readJsonObject(JSONObject jObj, String name){
        if(jObj == null)
            return null;

        if(jObj.has(name)){
            try {
                return jObj.getJSONObject(name);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }
    }

    public static JSONArray readJsonArray(JSONObject jObj, String name){
        if(jObj == null)
            return null;

        if(jObj.has(name)){
            try {
                return jObj.getJSONArray(name);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }
    }
}
