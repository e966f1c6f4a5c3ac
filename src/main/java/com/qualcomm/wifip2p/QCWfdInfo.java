/*
 * Holds the Wi-Fi Display fields of one device as public fields, plus a private flag telling
 * whether a Device Information subelement was found. An instance is filled in one of three ways:
 * field by field, by copying another instance, or by parsing peer text, where setDeviceInfo splits
 * the 16-bit bitmap into the fields. writeToParcel and CREATOR move the fields through a Parcel in
 * one fixed order. toString prints every field, and the tests compare instances by that string.
 */
package com.qualcomm.wifip2p;

import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Parcel;
import android.os.Parcelable;

public class QCWfdInfo implements Parcelable {
    public int deviceType;
    public int sessionMgmtCtrlPort;
    public int preferredConnectivity;
    public boolean isServiceDiscoverySupported;
    public boolean isContentProtectionSupported;
    public boolean isTimeSynchronizationSupported;
    public boolean isAudioUnspportedAtPrimarySink;
    public boolean isAudioOnlySupportedAtSource;
    public boolean isTDLSPersistentGroupIntended;
    public boolean isTDLSReInvokePersistentGroupReq;
    public boolean isAvailableForSession;
    public boolean isCoupledSinkSupportedBySource;
    public boolean isCoupledSinkSupportedBySink;
    /**
     * Set true only by the parsing constructor, and carried over by the copy constructor and
     * CREATOR; an instance filled field by field keeps false.
     */
    private boolean mIsWFDDevice;

    public QCWfdInfo() {
    }

    /**
     * Copies every field, the private flag included; a null orig throws NullPointerException.
     */
    public QCWfdInfo(QCWfdInfo orig) {
        this.deviceType = orig.deviceType;
        this.sessionMgmtCtrlPort = orig.sessionMgmtCtrlPort;
        this.preferredConnectivity = orig.preferredConnectivity;
        this.isServiceDiscoverySupported = orig.isServiceDiscoverySupported;
        this.isContentProtectionSupported = orig.isContentProtectionSupported;
        this.isTimeSynchronizationSupported = orig.isTimeSynchronizationSupported;
        this.isAudioUnspportedAtPrimarySink = orig.isAudioUnspportedAtPrimarySink;
        this.isAudioOnlySupportedAtSource = orig.isAudioOnlySupportedAtSource;
        this.isTDLSPersistentGroupIntended = orig.isTDLSPersistentGroupIntended;
        this.isTDLSReInvokePersistentGroupReq = orig.isTDLSReInvokePersistentGroupReq;
        this.isAvailableForSession = orig.isAvailableForSession;
        this.isCoupledSinkSupportedBySource = orig.isCoupledSinkSupportedBySource;
        this.isCoupledSinkSupportedBySink = orig.isCoupledSinkSupportedBySink;
        this.mIsWFDDevice = orig.mIsWFDDevice;
    }

    /**
     * Reads the answer of wpa_supplicant's P2P_PEER command: the address on the first
     * line, then name=value lines, among them wfd_subelems= with the WFD subelements
     * in hex, each an id (1 byte), a length (2 bytes) and that many bytes.
     */
    public QCWfdInfo(String peerInfo) {
        // Lines without the wfd_subelems= prefix are skipped, such as the address line or a bare
        // FAIL reply, so that text leaves every field at its default and isWFDDevice false; a
        // later wfd_subelems line overwrites what an earlier one set.
        for (String line : peerInfo.split("\n")) {
            if (!line.startsWith("wfd_subelems="))
                continue;
            String hex = line.substring("wfd_subelems=".length()).trim();
            // i counts hex characters, two per byte, and each pass needs six of them for the id
            // and length header, so a trailing fragment shorter than that is ignored; non-hex
            // characters make Integer.parseInt throw NumberFormatException.
            for (int i = 0; i + 6 <= hex.length(); ) {
                int id = Integer.parseInt(hex.substring(i, i + 2), 16);
                int length = Integer.parseInt(hex.substring(i + 2, i + 6), 16);
                i += 6;
                // Device Information: bitmap, session management control port, throughput
                if (id == 0 && i + 8 <= hex.length()) {
                    // Reads eight hex characters, four for the bitmap and four for the port, and
                    // leaves the throughput after them unread; for 000006011c1c440032 the bitmap
                    // is 0x011c and the port 0x1c44, that is 7236.
                    setDeviceInfo(Integer.parseInt(hex.substring(i, i + 4), 16));
                    sessionMgmtCtrlPort = Integer.parseInt(hex.substring(i + 4, i + 8), 16);
                    mIsWFDDevice = true;
                }
                // Skips the body by its declared length whether or not it was read; for
                // 01000600112233445500000624761f400032 the six-byte id 01 body is passed over, and
                // the id 00 element that follows gives bitmap 0x2476 and port 8000. A length
                // running past the end simply ends the loop.
                i += 2 * length;
            }
        }
    }

    // The bit layout that QCWifiP2pService.updateWFDSettings writes
    private void setDeviceInfo(int info) {
        // The low two bits give a type from 0 to 3; 0x2476 gives 2.
        deviceType = info & 0x3;
        isCoupledSinkSupportedBySource = (info & 0x4) != 0;
        isCoupledSinkSupportedBySink = (info & 0x8) != 0;
        // The two bits under 0x30 form one field, and only the value 0x10 counts as available;
        // 0x2476 has both bits set, so it gives false.
        isAvailableForSession = (info & 0x30) == 0x10;
        isServiceDiscoverySupported = (info & 0x40) != 0;
        preferredConnectivity = (info & 0x80) != 0 ? WifiP2pWfdInfo.PREFERRED_CONNECTIVITY_TDLS
                : WifiP2pWfdInfo.PREFERRED_CONNECTIVITY_P2P;
        isContentProtectionSupported = (info & 0x100) != 0;
        isTimeSynchronizationSupported = (info & 0x200) != 0;
        isAudioUnspportedAtPrimarySink = (info & 0x400) != 0;
        isAudioOnlySupportedAtSource = (info & 0x800) != 0;
        isTDLSPersistentGroupIntended = (info & 0x1000) != 0;
        isTDLSReInvokePersistentGroupReq = (info & 0x2000) != 0;
    }

    public boolean isWFDDevice() {
        return mIsWFDDevice;
    }

    @Override
    public String toString() {
        // Prints every field on its own line, the private flag included, so equal strings mean
        // equal field values.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("WFD deviceType: ").append(deviceType);
        sbuf.append("\n sessionMgmtCtrlPort: ").append(sessionMgmtCtrlPort);
        sbuf.append("\n preferredConnectivity: ").append(preferredConnectivity);
        sbuf.append("\n isServiceDiscoverySupported: ").append(isServiceDiscoverySupported);
        sbuf.append("\n isContentProtectionSupported: ").append(isContentProtectionSupported);
        sbuf.append("\n isTimeSynchronizationSupported: ").append(isTimeSynchronizationSupported);
        sbuf.append("\n isAudioUnspportedAtPrimarySink: ").append(isAudioUnspportedAtPrimarySink);
        sbuf.append("\n isAudioOnlySupportedAtSource: ").append(isAudioOnlySupportedAtSource);
        sbuf.append("\n isTDLSPersistentGroupIntended: ").append(isTDLSPersistentGroupIntended);
        sbuf.append("\n isTDLSReInvokePersistentGroupReq: ").append(isTDLSReInvokePersistentGroupReq);
        sbuf.append("\n isAvailableForSession: ").append(isAvailableForSession);
        sbuf.append("\n isCoupledSinkSupportedBySource: ").append(isCoupledSinkSupportedBySource);
        sbuf.append("\n isCoupledSinkSupportedBySink: ").append(isCoupledSinkSupportedBySink);
        sbuf.append("\n isWFDDevice: ").append(mIsWFDDevice);
        return sbuf.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in exactly the order createFromParcel reads, because the Parcel holds only the
        // values in sequence and not their names.
        dest.writeInt(deviceType);
        dest.writeInt(sessionMgmtCtrlPort);
        dest.writeInt(preferredConnectivity);
        dest.writeBoolean(isServiceDiscoverySupported);
        dest.writeBoolean(isContentProtectionSupported);
        dest.writeBoolean(isTimeSynchronizationSupported);
        dest.writeBoolean(isAudioUnspportedAtPrimarySink);
        dest.writeBoolean(isAudioOnlySupportedAtSource);
        dest.writeBoolean(isTDLSPersistentGroupIntended);
        dest.writeBoolean(isTDLSReInvokePersistentGroupReq);
        dest.writeBoolean(isAvailableForSession);
        dest.writeBoolean(isCoupledSinkSupportedBySource);
        dest.writeBoolean(isCoupledSinkSupportedBySink);
        dest.writeBoolean(mIsWFDDevice);
    }

    public static final Creator<QCWfdInfo> CREATOR = new Creator<QCWfdInfo>() {
        public QCWfdInfo createFromParcel(Parcel in) {
            // Starts from the empty constructor and fills the fields directly, which lets the
            // private mIsWFDDevice be restored from inside the class.
            QCWfdInfo info = new QCWfdInfo();
            info.deviceType = in.readInt();
            info.sessionMgmtCtrlPort = in.readInt();
            info.preferredConnectivity = in.readInt();
            info.isServiceDiscoverySupported = in.readBoolean();
            info.isContentProtectionSupported = in.readBoolean();
            info.isTimeSynchronizationSupported = in.readBoolean();
            info.isAudioUnspportedAtPrimarySink = in.readBoolean();
            info.isAudioOnlySupportedAtSource = in.readBoolean();
            info.isTDLSPersistentGroupIntended = in.readBoolean();
            info.isTDLSReInvokePersistentGroupReq = in.readBoolean();
            info.isAvailableForSession = in.readBoolean();
            info.isCoupledSinkSupportedBySource = in.readBoolean();
            info.isCoupledSinkSupportedBySink = in.readBoolean();
            info.mIsWFDDevice = in.readBoolean();
            return info;
        }

        public QCWfdInfo[] newArray(int size) {
            return new QCWfdInfo[size];
        }
    };
}
