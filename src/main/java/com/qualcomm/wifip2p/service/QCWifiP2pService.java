/*
 * Runs a bound service that answers Messenger requests for a Wi-Fi P2P peer list enriched with
 * WfdInfo, and for pushing local WfdInfo settings to the platform. onCreate registers a broadcast
 * receiver and opens a WifiP2pManager channel. Each peer-change broadcast triggers requestPeers,
 * whose listener rebuilds mPeers by querying the native layer for each peer and then sends a
 * peers-changed intent. The receiver also tracks whether P2P is enabled in mConnectedToSupplicant,
 * which gates both requests, and keeps mThisDevice current. mPeerListLock guards mPeers between
 * the rebuild and the peer-list reply.
 */
package com.qualcomm.wifip2p.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.android.server.wifi.WifiNative;
import com.qualcomm.wifip2p.QCWfdInfo;
import com.qualcomm.wifip2p.QCWifiP2pDevice;
import com.qualcomm.wifip2p.QCWifiP2pDeviceList;

import java.util.ArrayList;
import java.util.Collection;

public class QCWifiP2pService extends Service {

    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private BroadcastReceiver mWifiReceiver;
    /**
     * Lock for mPeers. Both the rebuild and the peer-list reply hold it, so a reply never sees a
     * half-rebuilt list.
     */
    private Object mPeerListLock = new Object();
    private QCWifiP2pDeviceList mPeers;
    private boolean mConnectedToSupplicant = false;
    /**
     * The local device as last reported by the platform. It stays null until the first
     * this-device-changed broadcast, and after that settings requests attach WfdInfo to it.
     */
    private QCWifiP2pDevice mThisDevice;
    private WifiNative mWifiNative;

    /**
     * Created together with the service, so the handler binds to the looper of the thread that
     * constructs the service. Clients reach it through the binder returned by onBind.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Replies only when the sender supplied replyTo. The reply carries the request's arg2 and data
     * bundle, so a caller can match answers by arg2, and any data set on the request before this
     * call appears in the reply.
     */
    private void replyToMessage(Message msg, int what, int arg1) {
        if (msg.replyTo == null) return;
        Log.d("QCWifiP2pService", "replyToMessage: " + msg);
        Message dstMsg = obtainMessage(msg);
        dstMsg.what = what;
        dstMsg.arg1 = arg1;
        try {
            msg.replyTo.send(dstMsg);
        } catch (RemoteException e) {
            Log.e("QCWifiP2pService", "replyToMessage RemoteException", e);
        }
    }

    private Message obtainMessage(Message srcMsg) {
        Message msg = Message.obtain();
        msg.arg2 = srcMsg.arg2;
        // peekData passes on the request's bundle without creating one, so a request with no data
        // gets a reply with no data.
        msg.setData(srcMsg.peekData());
        return msg;
    }

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d("QCWifiP2pService", "handleMessage");
            switch (msg.what) {
		    	// Peer-list request: replies with what 6 while P2P is not enabled; otherwise
		    	// replies with what 5 and the current list under the devicelist key.
		    	case 4: {
                    Log.d("QCWifiP2pService", "REQUEST_PEERS");
                    if (!mConnectedToSupplicant) {
                        Log.e("QCWifiP2pService",
                                "Wifi is disabled or not connected to supplicant");
                        replyToMessage(msg, 6, 0);
                        break;
		    	    }
                    synchronized (mPeerListLock) {
                        Log.d("QCWifiP2pService", "mPeers list size: "
                                + mPeers.getDeviceList().size());
                        Bundle data = new Bundle();
                        // The bundle goes on the request itself because replyToMessage copies the
                        // request's data into the reply.
                        data.putParcelable("devicelist", mPeers);
                        msg.setData(data);
                        replyToMessage(msg, 5, 0);
                    }
                    break;
                }
		    	// Settings request: reads a QCWfdInfo under the wfdinfo key, then replies with
		    	// what 2 on success or what 3 otherwise. err starts at -1, so the disabled case
		    	// falls through to the failure reply.
		    	case 1: {
                    Log.d("QCWifiP2pService", "UPDATE_SETTINGS");
                    int err = -1;
                    Bundle bundle = msg.getData();
                    // The service's class loader is needed here to unparcel QCWfdInfo, which is an
                    // application-defined type.
                    bundle.setClassLoader(getClassLoader());
                    QCWfdInfo wfdInfo = bundle.getParcelable("wfdinfo");
                    if (mConnectedToSupplicant)
                        err = updateWFDSettings(wfdInfo);
                    else
                        Log.e("QCWifiP2pService",
                                "Wifi is disabled or not connected to supplicant");
                    if (err == 0) {
                        replyToMessage(msg, 2, 0);
                        if (mThisDevice != null) {
                            // Stores a copy, so later changes to the request's object do not reach
                            // mThisDevice. This step is skipped while no this-device broadcast has
                            // arrived yet.
                            mThisDevice.setWfdInfo(new QCWfdInfo(wfdInfo));
                            sendThisDeviceChangedBroadcast();
                        }
                    } else {
                        replyToMessage(msg, 3, 0);
                    }
                    break;
                }
		    	default:
		    	    super.handleMessage(msg);
		    	    break;
            }
        }
	}

    private void sendThisDeviceChangedBroadcast() {
		Intent intent = new Intent("qualcomm.net.wifi.p2p.THIS_DEVICE_CHANGED");
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE,
                new QCWifiP2pDevice(mThisDevice));
        sendBroadcast(intent);
    }

    private void sendP2pPeersChangedBroadcast() {
        Intent intent = new Intent("qualcomm.net.wifi.p2p.PEERS_CHANGED");
        sendBroadcast(intent);
    }

    /**
     * Packs the type and flag fields into a device-info bitmap, builds a platform WifiP2pWfdInfo
     * and submits it. It returns 0 once the request is submitted, because the platform's result
     * only reaches the logging callbacks. It also rewrites the port in the caller's object when
     * that port is out of range.
     */
    public int updateWFDSettings(QCWfdInfo wfdInfo) {
        // Ports outside 1 to 65535, including 0 and negatives, are replaced by 7236 in the
        // caller's object.
        if (wfdInfo.sessionMgmtCtrlPort <= 0 || wfdInfo.sessionMgmtCtrlPort > 65535)
            wfdInfo.sessionMgmtCtrlPort = 7236;
        // Build the WFD device information bitmap
        int wfdDeviceInfo = 0;
        // Only the four listed device types are ORed in; any other value leaves the type bits at
        // zero. Example: a source with service discovery and content protection gives
        // DEVICE_TYPE_WFD_SOURCE | 0x40 | 0x100.
        if (wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_WFD_SOURCE
                || wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK
                || wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SECONDARY_SINK
                || wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK)
            wfdDeviceInfo |= wfdInfo.deviceType;
        if(wfdInfo.isServiceDiscoverySupported)
            wfdDeviceInfo |= 0x40;
        if(wfdInfo.preferredConnectivity == WifiP2pWfdInfo.PREFERRED_CONNECTIVITY_TDLS)
            wfdDeviceInfo |= 0x80;
        if(wfdInfo.isContentProtectionSupported)
            wfdDeviceInfo |= 0x100;
        if(wfdInfo.isTimeSynchronizationSupported)
            wfdDeviceInfo |= 0x200;
        // The audio-unsupported bit applies only to sink-capable types; the same flag on a pure
        // source is ignored.
        if (wfdInfo.isAudioUnspportedAtPrimarySink
                && (wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK
                || wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SECONDARY_SINK
                || wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK))
            wfdDeviceInfo |= 0x400;
        // The audio-only bit applies only to source-capable types; the same flag on a pure sink is
        // ignored.
        if (wfdInfo.isAudioOnlySupportedAtSource
                && (wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_WFD_SOURCE
                || wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK))
            wfdDeviceInfo |= 0x800;
        if(wfdInfo.isTDLSPersistentGroupIntended)
            wfdDeviceInfo |= 0x1000;
        if(wfdInfo.isTDLSReInvokePersistentGroupReq)
            wfdDeviceInfo |= 0x2000;

        WifiP2pWfdInfo wfdP2pInfo = new WifiP2pWfdInfo(
                wfdDeviceInfo,
                wfdInfo.sessionMgmtCtrlPort,
                54);
        // Always sent as enabled; session availability follows the request's value.
        wfdP2pInfo.setEnabled(true);
        wfdP2pInfo.setSessionAvailable(wfdInfo.isAvailableForSession);
        // The coupled-sink flags are gated by role in the same way: the source-side flag needs a
        // source-capable type, and the sink-side flag needs a sink-capable one.
        if (wfdInfo.isCoupledSinkSupportedBySource
            && (wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_WFD_SOURCE
                || wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK))
        {
            wfdP2pInfo.setCoupledSinkSupportAtSource(true);
        }
        if (wfdInfo.isCoupledSinkSupportedBySink
            && (wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK
                || wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SECONDARY_SINK
                || wfdInfo.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK))
        {
            wfdP2pInfo.setCoupledSinkSupportAtSink(true);
        }
        // Asynchronous: the listener runs later on the channel's looper, after this method has
        // already returned 0.
        mManager.setWFDInfo(mChannel, wfdP2pInfo, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Log.d("QCWifiP2pService", "Successfully set WFD IE Params");
            }

            @Override
            public void onFailure(int reasonCode) {
                Log.d("QCWifiP2pService", "Failed to set WFD IE Params: " + reasonCode + ".");
            }
        });
		return 0;
	}

    /**
     * Field initializers run before the constructor body, so mInterface is already set when
     * WifiNative is created with it.
     */
    private String mInterface = "p2p0";

    public QCWifiP2pService() {
        mPeers = new QCWifiP2pDeviceList();
        mConnectedToSupplicant = false;
        mWifiNative = new WifiNative(mInterface);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed while the service is
        // started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Rebuilds mPeers from scratch under the lock. Each platform peer is wrapped, then the native
     * peer query decides its WfdInfo. A null or FAIL result leaves the wrapper without WfdInfo;
     * otherwise the parsed info is kept only when isWFDDevice returns true.
     */
    private void updatePeerListWFDInfo(WifiP2pDeviceList peers) {
        Log.d("QCWifiP2pService", "updatePeerListWFDInfo");

        synchronized (mPeerListLock) {
            // Clearing first means that peers missing from the new report drop out of mPeers.
            mPeers.clear();
            Collection<WifiP2pDevice> peerList = peers.getDeviceList();
            Log.d("QCWifiP2pService", "Before loop peer list size:" + peerList.size());

            for (WifiP2pDevice peer : peerList) {
                Log.d("QCWifiP2pService", "convert to QCWifiP2pDevice - " + peer.deviceAddress + ":"
                        + peer.deviceName);
                QCWifiP2pDevice wfdPeer = new QCWifiP2pDevice(peer);
                String ret = mWifiNative.p2pPeer(wfdPeer.deviceAddress);
                Log.d("QCWifiP2pService", "Extra info:" + ret);
                // The comparison ignores case, so fail or Fail also count as failure.
                if (ret != null && ret.compareToIgnoreCase("FAIL") != 0) {
                    QCWfdInfo wfdInfo = new QCWfdInfo(ret);
                    if (wfdInfo.isWFDDevice()) {
                        wfdPeer.setWfdInfo(wfdInfo);
                    } else {
                        wfdPeer.setWfdInfo(null);
                    }
                }
                mPeers.update(wfdPeer);
            }
            Log.d("QCWifiP2pService", "After loop mPeers size:" + mPeers.getDeviceList().size());
        }
    }

    private WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            Log.d("QCWifiP2pService", "onPeersAvailable");
            // Copies the reported devices into a new list and rebuilds mPeers from that copy.
            ArrayList<WifiP2pDevice> peerListBackup = new ArrayList<WifiP2pDevice>(peers
                    .getDeviceList());
            WifiP2pDeviceList peersBackup = new WifiP2pDeviceList(peerListBackup);
            Log.d("QCWifiP2pService", "update mPeers");
            updatePeerListWFDInfo(peersBackup);
            // Sent after the rebuild has released the lock, so a client that requests peers on
            // this broadcast gets the new list.
            sendP2pPeersChangedBroadcast();
        }
    };

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("QCWifiP2pService", "onReceive");
                String action = intent.getAction();

                if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    Log.d("QCWifiP2pService", "Peers Changed");
                    // Peer changes are not read from the intent; instead, the listener fetches the
                    // full list and rebuilds mPeers.
                    mManager.requestPeers(mChannel, mPeerListListener);
                } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                    Log.d("QCWifiP2pService", "This device changed");
                    WifiP2pDevice device = intent
                            .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    // Built from the platform device, so any WfdInfo set by an earlier settings
                    // request is dropped until the next such request.
                    mThisDevice = new QCWifiP2pDevice(device);
				} else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                    Log.d("QCWifiP2pService", "State changed");
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
					// Any state other than enabled, including a missing extra read as -1, marks
					// P2P as unavailable.
					if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        Log.d("QCWifiP2pService", "enabled");
                        mConnectedToSupplicant = true;
                        Log.d("QCWifiP2pService", "Connected to supplicant: " + mConnectedToSupplicant);
					} else {
                        Log.d("QCWifiP2pService", "disabled");
                        mConnectedToSupplicant = false;
                    }
                }
            }
        };

        registerReceiver(mWifiReceiver, filter);
    }

    private void registerWifiP2pService() {
        Log.d("QCWifiP2pService", "registerWifiP2pService");
        mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel uses the main looper, so listener callbacks run on the same thread as the
        // receiver. The first requestPeers fills mPeers without waiting for a change broadcast.
        mChannel = mManager.initialize(this, getMainLooper(), null);
        mManager.requestPeers(mChannel, mPeerListListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("QCWifiP2pService", "onCreate");
        mConnectedToSupplicant = false;

        Log.d("QCWifiP2pService", "in onCreate before registerBR");
        // The receiver is registered before mManager exists. Its callbacks run on the main thread
        // only after onCreate returns, and by then the channel is set.
        registerBroadcastReceiver();
        Log.d("QCWifiP2pService", "in onCreate before registerP2p");
        registerWifiP2pService();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("QCWifiP2pService", "onDestroy");
        // Nulling the field ensures that a repeated call does not unregister the receiver a second
        // time.
        if (mWifiReceiver != null) {
            this.unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        // With the flag cleared, any request still queued gets the failure reply.
        mConnectedToSupplicant = false;
    }
}
