package com.jaltato.dayangek.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A shop item (goods, advertisement or car picture) from the platform server. webUrl, when set,
 * is the item's web page; imageRes is a local picture shown until imageUrl has loaded.
 */
public class ShopInfo implements Parcelable {

    public String name;
    public String price;
    public String imageUrl;
    public String webUrl;
    public int imageRes;

    public ShopInfo(JSONObject json) {
        name = json.optString("name");
        price = json.optString("price");
        imageUrl = json.optString("imageUrl");
        webUrl = json.optString("webUrl", null);
    }

    protected ShopInfo(Parcel in) {
        name = in.readString();
        price = in.readString();
        imageUrl = in.readString();
        webUrl = in.readString();
        imageRes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(imageUrl);
        dest.writeString(webUrl);
        dest.writeInt(imageRes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShopInfo> CREATOR = new Creator<ShopInfo>() {
        @Override
        public ShopInfo createFromParcel(Parcel in) {
            return new ShopInfo(in);
        }

        @Override
        public ShopInfo[] newArray(int size) {
            return new ShopInfo[size];
        }
    };
}
