/*
 * Extends the platform Wi-Fi P2P device with an optional QCWfdInfo record, which is carried
 * through copies, parceling and toString. Devices built from a plain WifiP2pDevice start without
 * this record.
 */
package com.qualcomm.wifip2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class QCWifiP2pDevice extends WifiP2pDevice implements Parcelable {
    private QCWfdInfo mWfdInfo;

    public QCWifiP2pDevice() {
        super();
    }

    public QCWifiP2pDevice(WifiP2pDevice orig) {
        super(orig);
    }

    /**
     * Deep-copies the WfdInfo through its own copy constructor, so the copy and the original never
     * share one QCWfdInfo object; a null WfdInfo stays null.
     */
    public QCWifiP2pDevice(QCWifiP2pDevice orig) {
        super(orig);
        if (orig.getQCWfdInfo() != null)
            this.mWfdInfo = new QCWfdInfo(orig.getQCWfdInfo());
    }

    public QCWifiP2pDevice(Parcel in) {
        // Base fields are read first through the platform creator and the extra value second,
        // matching the order in writeToParcel. Changing only one side misaligns the parcel.
        super(WifiP2pDevice.CREATOR.createFromParcel(in));
        mWfdInfo = (QCWfdInfo) in.readValue(QCWfdInfo.class.getClassLoader());
    }

    public void setWfdInfo(QCWfdInfo wfdInfo) {
        this.mWfdInfo = wfdInfo;
    }

    public QCWfdInfo getQCWfdInfo() {
        return this.mWfdInfo;
    }

    @Override
	public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(super.toString());
        if (mWfdInfo != null) {
            sbuf.append("\n");
            sbuf.append(mWfdInfo.toString());
        }
		return sbuf.toString();
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue also records a null, which the Parcel constructor reads back as a device
        // without WfdInfo.
        dest.writeValue(mWfdInfo);
    }

    public static final Creator<QCWifiP2pDevice> CREATOR = new Creator<QCWifiP2pDevice>() {
        public QCWifiP2pDevice createFromParcel(Parcel in) {
            return new QCWifiP2pDevice(in);
        }

        public QCWifiP2pDevice[] newArray(int size) {
            return new QCWifiP2pDevice[size];
        }
    };
}
