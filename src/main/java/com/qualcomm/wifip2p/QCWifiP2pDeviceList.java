/*
 * Keeps peers keyed by device address, in the order each address was first added, and moves them
 * through a Parcel as a count followed by each device in that order.
 */
package com.qualcomm.wifip2p;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.LinkedHashMap;

public class QCWifiP2pDeviceList implements Parcelable {
    private final LinkedHashMap<String, QCWifiP2pDevice> mDevices =
            new LinkedHashMap<String, QCWifiP2pDevice>();

    public QCWifiP2pDeviceList() {
    }

    public void clear() {
        mDevices.clear();
    }

    /**
     * A device whose address is already present replaces the old entry but keeps that entry's
     * place; a null device throws NullPointerException.
     */
    public void update(QCWifiP2pDevice device) {
        mDevices.put(device.deviceAddress, device);
    }

    /**
     * Returns the map's live values view rather than a copy, so later update or clear calls show
     * through it.
     */
    public Collection<QCWifiP2pDevice> getDeviceList() {
        return mDevices.values();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so createFromParcel knows how many devices to read back with
        // QCWifiP2pDevice.CREATOR; reading a count of zero or less gives an empty list.
        dest.writeInt(mDevices.size());
        for (QCWifiP2pDevice device : mDevices.values()) {
            device.writeToParcel(dest, flags);
        }
    }

    public static final Creator<QCWifiP2pDeviceList> CREATOR = new Creator<QCWifiP2pDeviceList>() {
        public QCWifiP2pDeviceList createFromParcel(Parcel in) {
            QCWifiP2pDeviceList list = new QCWifiP2pDeviceList();
            for (int i = in.readInt(); i > 0; i--) {
                list.update(QCWifiP2pDevice.CREATOR.createFromParcel(in));
            }
            return list;
        }

        public QCWifiP2pDeviceList[] newArray(int size) {
            return new QCWifiP2pDeviceList[size];
        }
    };
}
