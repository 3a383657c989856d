/*
 * Turns each room message into a reply on the context it was given, which InteractiveModule sets
 * to the join call's context. The reply wraps the raw message with its event, status, user id and
 * code 200, and is sent before the switch, which only logs. The member-state and member-count
 * callbacks only log.
 */
package com.jaldera.interactive;

import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.pelvador.ilss.VHInteractive;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListener  implements VHInteractive.OnMessageListener {

    private static final String TAG = "MessageListener : ";
    private UZModuleContext context=null;

    public MessageListener(UZModuleContext cont){
        this.context=cont;
    }

    @Override
    public void onMessage(JSONObject data) {
        try {
            // getString throws when "inav_event" is missing, and the catch below then logs it and
            // sends nothing; status defaults to 0 and the user id to an empty string.
            String event = data.getString("inav_event");
            int status = data.optInt("status");
            String userid = data.optString("third_party_user_id");

            JSONObject ret = new JSONObject();
            ret.put("data", data);
            ret.put("third_party_user_id",userid);
            ret.put("status",status);
            ret.put("event", event);
            ret.put("code", 200);
            // false is passed here, the same as join's own replies on this context.
            context.success(ret, false);

            switch (event) {
                case "apply_inav_publish":
                    Log.i(TAG, "onMessage || 申请上麦消息");
                    break;
                case "audit_inav_publish": //上麦审核结果
                    if (status==1) { //允许上麦
                        Log.i(TAG, "onMessage || 批准上麦");
                    } else {
                        Log.i(TAG, "onMessage || 您的上麦请求未通过");
                    }
                    break;
                case "askfor_inav_publish": //邀请上麦
                    Log.i(TAG, "onMessage || 邀请上麦消息");
                    break;
                case "inav_close":
                    Log.i(TAG, "onMessage || 直播间已关闭");
                    break;
                case "user_publish_callback"://用户上麦/下麦状态通知
                    String action = "";
                    // For user_publish_callback, status 1, 2 and 3 each pick a log text; any other
                    // status, including the default 0, logs the user id with an empty action.
                    switch (status){
                        case 1:
                            action = "上麦啦！";
                            break;
                        case 2:
                            action = "下麦啦！";
                            break;
                        case 3:
                            action = "拒绝上麦！";
                            break;
                        default:
                            break;
                    }
                    Log.i(TAG, "onMessage || " + userid + ":" + action);
                    break;
                case "kick_inav_stream"://下麦通知
                    Log.i(TAG, "onMessage || 您已被请下麦");
                    break;
                case "kick_inav"://踢出直播间通知
                    Log.i(TAG, "onMessage || 您已被踢出房间");
                    break;
                default:

                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error", e);
        }
    }

    @Override
    public void onRefreshMemberState() {
        Log.i(TAG, "onRefreshMemberState");
    }

    @Override
    public void onRefreshMembers(JSONObject data) {
        // The count defaults to 0 when "user_online_num" is absent and is only logged.
        int onlineNum = data.optInt("user_online_num");
        Log.i(TAG, "online:" + onlineNum);
    }

}
