/*
 * Immutable description of one ad image, built from an API response array by buidFromJsonString;
 * HASH is computed once from the image URL with Hash.string2MD5.
 */
package jp.zenvanex.omotenashi.api;

import jp.zenvanex.omotenashi.util.Hash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
    public final int ID;
    public final String URL;
    public final String HASH;
    public final String TYPE;
    public final int PRIORITY;

    public AdInfo(int id, String baseUrl, String type, int priority) {
        this.ID = id;
        this.URL = baseUrl;
        this.HASH = Hash.string2MD5(baseUrl);
        this.TYPE = type;
        this.PRIORITY = priority;
    }

    /**
     * Parses a JSON array of objects with "id", "image_url" and an optional "priority", keeping
     * array order. Any JSONException, such as a missing id, makes the whole result null, so
     * callers must check for null rather than expect a partial array.
     */
    public static AdInfo[] buidFromJsonString(String jsonString, String type) {
        try {
            JSONArray itemAry = new JSONArray(jsonString);
            AdInfo[] adInfos = new AdInfo[itemAry.length()];

            for (int i = 0; i < itemAry.length(); i++) {
                JSONObject obj = (JSONObject) itemAry.get(i);
                int id = obj.getInt("id");
                String url = obj.getString("image_url");
                // isNull is true both for a missing key and for JSON null, so either gives
                // priority 1; e.g. {"id":3,"image_url":"u"} yields ID 3 and PRIORITY 1.
                int priority = obj.isNull("priority") ? 1 : obj
                        .getInt("priority");
                AdInfo ad = new AdInfo(id, url, type, priority);
                adInfos[i] = ad;
            }

            return adInfos;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getHash() {
        return HASH;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ID = " + ID);
        sb.append(", URL = " + URL);
        sb.append("HASH = " + this.getHash());
        sb.append(", TYPE = " + this.TYPE);
        sb.append(", PRIORITY = " + this.PRIORITY);
        return sb.toString();
    }
}
