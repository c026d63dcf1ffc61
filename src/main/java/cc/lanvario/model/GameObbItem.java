/*
 * Describes one downloadable data package: its download URL, archive name, final file name and
 * size. Instances are built from a JSON object or from a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order so an item sent through a Bundle reads back intact.
 * isSameItem compares two items field by field.
 */
package cc.lanvario.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 用于包装需要下载的数据包
 * <p>
 * 需要实现Parcelable接口，该接口可在Bundle中传递对象
 */
public class GameObbItem implements Parcelable {

    /**
     * 下载链接
     */
    public String downloadUrl;

    /**
     * obb文件压缩包名字
     */
    public String zipFileName;

    /**
     * obb最终的文件名
     */
    public String targetFileName;

    /**
     * obb文件大小
     */
    public Long totalLength;

    protected GameObbItem(Parcel in) {
        downloadUrl = in.readString();
        // A marker byte comes before the size: 0 means null, and 1 means a long follows, mirroring
        // the order written in writeToParcel.
        if (in.readByte() == 0) {
            totalLength = null;
        } else {
            totalLength = in.readLong();
        }
        zipFileName = in.readString();
        targetFileName = in.readString();
    }

    public static final Creator<GameObbItem> CREATOR = new Creator<GameObbItem>() {
        @Override
        public GameObbItem createFromParcel(Parcel in) {
            return new GameObbItem(in);
        }

        @Override
        public GameObbItem[] newArray(int size) {
            return new GameObbItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(downloadUrl);
        if (totalLength == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(totalLength);
        }
        dest.writeString(zipFileName);
        dest.writeString(targetFileName);
    }

    public GameObbItem(JSONObject object) {
        downloadUrl = object.optString("downloadUrl");
        // optLong yields 0 when the key is missing or not a number, so totalLength is never null
        // here; optString likewise yields an empty string for missing keys.
        totalLength = object.optLong("totalLength");
        zipFileName = object.optString("zipFileName");
        targetFileName = object.optString("targetFileName");
    }

    /**
     * 比较2个obb数据包对象，看他们的下载链接、文件名和文件大小是否一致
     */
    public boolean isSameItem(GameObbItem item) {
        if (item == null) { return false; }
        return downloadUrl.equals(item.downloadUrl)
                && zipFileName.equals(item.zipFileName)
                && targetFileName.equals(item.targetFileName)
                && totalLength.compareTo(item.totalLength) == 0;
    }
}
