/*
 * Stand-in for the system's Wi-Fi P2P service behind WifiP2pManager, which Robolectric
 * doesn't answer: a shadow that hands out WifiNative.FOUND_PEERS and keeps the WFD
 * information that it is given.
 */
package com.android.server.wifi;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pService extends ShadowWifiP2pManager {
    /** The WFD information last set with setWFDInfo. */
    public static WifiP2pWfdInfo sWfdInfo;

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel,
            WifiP2pManager.PeerListListener listener) {
        listener.onPeersAvailable(new WifiP2pDeviceList(WifiNative.FOUND_PEERS));
    }

    @Implementation
    protected void setWFDInfo(WifiP2pManager.Channel channel, WifiP2pWfdInfo wfdInfo,
            WifiP2pManager.ActionListener listener) {
        sWfdInfo = wfdInfo;
        listener.onSuccess();
    }
}
