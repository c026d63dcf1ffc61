/*
 * Carries a game's download set between components as a Parcelable, for example inside an Intent:
 * the pack list, the folder the packs live in, and the activity to open once all of them are
 * present.
 */
package cc.lanvario.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏需要下载的全部数据包，可在Intent中传递
 */
public class GameObbInfo implements Parcelable {

    /**
     * 数据包列表
     */
    public List<GameObbItem> obbList = new ArrayList<>();

    /**
     * 数据包所在目录，相对外部存储根目录
     */
    public String obbPath;

    /**
     * 数据包齐全后启动的游戏页面
     */
    public String launchActivity;

    public GameObbInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: list, then folder, then activity. The list
     * is filled into the one the field initializer already created, so it is never null after
     * unparceling.
     */
    protected GameObbInfo(Parcel in) {
        in.readTypedList(obbList, GameObbItem.CREATOR);
        obbPath = in.readString();
        launchActivity = in.readString();
    }

    public static final Creator<GameObbInfo> CREATOR = new Creator<GameObbInfo>() {
        @Override
        public GameObbInfo createFromParcel(Parcel in) {
            return new GameObbInfo(in);
        }

        @Override
        public GameObbInfo[] newArray(int size) {
            return new GameObbInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(obbList);
        dest.writeString(obbPath);
        dest.writeString(launchActivity);
    }
}
