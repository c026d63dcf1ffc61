/*
 * Parses the pack description from a JSON asset and keeps the result in a static field, which
 * getObbInfo returns, so loadObbInfo must run first.
 */
package cc.lanvario.obb;

import android.content.Context;

import com.cc.util.AssetReader;
import com.cc.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.lanvario.model.GameObbInfo;
import cc.lanvario.model.GameObbItem;

/**
 * 从assets读取游戏的数据包描述
 */
public class ObbInfoLoader {
    private static final String ASSET_NAME = "obb_info.json";
    private static GameObbInfo obbInfo;

    public static void loadObbInfo(Context context) {
        // Cleared first, so a failed reload cannot leave an earlier description in place.
        obbInfo = null;
        try {
            JSONObject object = new JSONObject(AssetReader.readAsset(context, ASSET_NAME));
            GameObbInfo info = new GameObbInfo();
            info.obbPath = object.getString("obbPath");
            info.launchActivity = object.getString("launchActivity");
            JSONArray list = object.getJSONArray("obbList");
            for (int i = 0; i < list.length(); i++) {
                info.obbList.add(new GameObbItem(list.getJSONObject(i)));
            }
            // Published only after every key and item has parsed, so a JSONException part way
            // through, such as a missing key, leaves null rather than a half-filled object.
            obbInfo = info;
        } catch (JSONException e) {
            LogUtil.debug("ObbInfoLoader", "no obb info:" + e);
        }
    }

    // 没有描述时为null
    public static GameObbInfo getObbInfo() {
        return obbInfo;
    }
}
