package com.pelvador.logmanager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The business information sent with the SDK's data reports.
 */
public class LogInfo {

    private static LogInfo mInstance = null;

    public String roomId = "";
    private String bizRole = "";
    private String bizId = "";
    private String bizDes01 = "";
    private String bizDes02 = "";

    public static LogInfo getInstance() {
        if (mInstance == null) {
            mInstance = new LogInfo();
        }
        return mInstance;
    }

    public void setBiz(String role, String id, String des01, String des02) {
        bizRole = role;
        bizId = id;
        bizDes01 = des01;
        bizDes02 = des02;
    }

    /**
     * @return this information as a JSON object
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("room_id", roomId);
            json.put("biz_role", bizRole);
            json.put("biz_id", bizId);
            json.put("biz_des01", bizDes01);
            json.put("biz_des02", bizDes02);
        } catch (JSONException e) {
            L.e("LogInfo", e.getMessage());
        }
        return json.toString();
    }
}
