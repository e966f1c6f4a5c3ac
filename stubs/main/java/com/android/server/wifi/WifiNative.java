/*
 * Stand-in for the platform's com.android.server.wifi.WifiNative and the wpa_supplicant
 * behind it, which can't run here. It answers P2P_PEER from FOUND_PEERS, the peers that
 * the radio has found on a device; a run or a test puts them there.
 */
package com.android.server.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;

public class WifiNative {
    public static final WifiP2pDeviceList FOUND_PEERS = new WifiP2pDeviceList();

    public WifiNative(String interfaceName) {
    }

    /** The text of wpa_supplicant's "P2P_PEER address" command. */
    public String p2pPeer(String deviceAddress) {
        WifiP2pDevice peer = FOUND_PEERS.get(deviceAddress);
        if (peer == null)
            return "FAIL";
        StringBuilder reply = new StringBuilder(peer.deviceAddress);
        reply.append("\ndevice_name=").append(peer.deviceName);
        if (peer.wfdInfo != null)
            reply.append("\nwfd_subelems=000006").append(peer.wfdInfo.getDeviceInfoHex());
        return reply.append('\n').toString();
    }
}
