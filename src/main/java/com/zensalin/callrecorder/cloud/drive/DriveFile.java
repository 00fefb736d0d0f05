/*
 * Holds one Drive file's metadata in public fields and renders it as a JSON string through
 * toString.
 */
package com.zensalin.callrecorder.cloud.drive;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveFile {
    public String id;
    public String name;
    public String mimeType;
    public String kind;
    public String createdTime;
    public String modifiedTime;
    public long size;
    public String[] parents;

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            // With org.json, putting a null value removes the key, so null string fields are left
            // out of the output.
            json.put("id", id);
            json.put("name", name);
            json.put("mimeType", mimeType);
            json.put("kind", kind);
            json.put("createdTime", createdTime);
            json.put("modifiedTime", modifiedTime);
            json.put("size", size);
            JSONArray array = new JSONArray();
            if (parents != null) {
                for (String parent : parents) {
                    array.put(parent);
                }
            }
            // parents is stored as the JSON text of the array, a string rather than a nested
            // array. For example, ["a","b"] appears as the string "[\"a\",\"b\"]", and null
            // parents gives "[]".
            json.put("parents", array.toString());
            return json.toString();
        } catch (Exception e) {
        }
        // If building the JSON throws, the default Object.toString result is returned instead.
        return super.toString();
    }
}
