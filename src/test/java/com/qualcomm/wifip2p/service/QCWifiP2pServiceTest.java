/*
 * Drives QCWifiP2pService under Robolectric through its bound Messenger and through the P2P
 * broadcasts it listens for. It checks the replies, the service's own broadcasts and the WFD
 * information handed to WifiP2pManager, which ShadowWifiP2pService records. Everything is
 * delivered on the main looper, so each helper idles it before anything is asserted.
 * WifiNative.FOUND_PEERS and ShadowWifiP2pService.sWfdInfo are static, so setUp resets both before
 * building a fresh service. Two tests work on QCWfdInfo and QCWifiP2pDeviceList directly.
 */
package com.qualcomm.wifip2p.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import com.android.server.wifi.ShadowWifiP2pService;
import com.android.server.wifi.WifiNative;
import com.qualcomm.wifip2p.QCWfdInfo;
import com.qualcomm.wifip2p.QCWifiP2pDevice;
import com.qualcomm.wifip2p.QCWifiP2pDeviceList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QCWifiP2pServiceTest {
    private static final String SINK = "02:00:00:00:00:01";
    private static final String PLAIN = "02:00:00:00:00:02";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy of the last answer the service sent to the reply Messenger, or null if none has
     * arrived since the last send.
     */
    private Message reply;
    private ServiceController<QCWifiP2pService> controller;
    private Messenger service;

    @Before
    public void setUp() {
        // Static state survives from earlier tests, so peers or WFD info from one test would
        // otherwise leak into the next.
        WifiNative.FOUND_PEERS.clear();
        ShadowWifiP2pService.sWfdInfo = null;
        // Only create runs here; tests that need onStartCommand or destroy call them themselves.
        controller = Robolectric.buildService(QCWifiP2pService.class).create();
        service = new Messenger(controller.get().onBind(new Intent()));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Sending only queues delivery on the main looper; idling runs the receivers before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void setP2pState(int state) {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
    }

    private Message send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.replyTo = new Messenger(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message answer) {
                // The answer is copied because the looper recycles the original message once
                // handleMessage returns.
                reply = Message.obtain(answer);
            }
        });
        msg.setData(data);
        // Cleared so that a missing answer comes back as null instead of a reply to an earlier
        // send.
        reply = null;
        service.send(msg);
        shadowOf(getMainLooper()).idle();
        return reply;
    }

    private QCWifiP2pDeviceList requestPeers() throws Exception {
        // The devicelist parcelable is read only after a reply of 5; while P2P is not enabled the
        // service answers 6 instead.
        assertEquals(5, send(4, new Bundle()).what);
        return reply.getData().getParcelable("devicelist");
    }

    private int sentBroadcasts(String action) {
        int count = 0;
        // Counts every broadcast sent during the test with this action, so the totals add up over
        // the test rather than since the last call.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                count++;
        return count;
    }

    private static WifiP2pDevice peer(String address, WifiP2pWfdInfo wfdInfo) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = "peer " + address;
        device.wfdInfo = wfdInfo;
        return device;
    }

    @Test
    public void startsInItsHostAndStops() throws Exception {
        assertEquals("com.qualcomm.wifip2p", app.getPackageName());
        assertNotNull(app.getPackageManager().getServiceInfo(
                new ComponentName(app, QCWifiP2pService.class), 0));
        // Called directly, with a null intent and start id 1.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        assertEquals(1, sentBroadcasts("qualcomm.net.wifi.p2p.PEERS_CHANGED"));
        // No P2P state has been broadcast yet, so a peer request is answered with 6.
        assertEquals(6, send(4, new Bundle()).what);

        controller.destroy();
        setP2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // After destroy, the reply stays 6 even after an enabled-state broadcast.
        assertEquals(6, send(4, new Bundle()).what);
    }

    @Test
    public void requestPeersFollowsTheP2pState() throws Exception {
        assertEquals(6, send(4, new Bundle()).what);
        setP2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // With P2P enabled but FOUND_PEERS empty, the reply is 5 with an empty list; disabling
        // again brings back 6.
        assertTrue(requestPeers().getDeviceList().isEmpty());
        setP2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        assertEquals(6, send(4, new Bundle()).what);
    }

    @Test
    public void updateSettingsSetsWfdInfoOnThisDevice() throws Exception {
        QCWfdInfo info = new QCWfdInfo();
        info.deviceType = 1;
        info.sessionMgmtCtrlPort = 8000;
        info.isAvailableForSession = true;
        info.isContentProtectionSupported = true;
        info.isCoupledSinkSupportedBySink = true;

        Bundle data = new Bundle();
        data.putParcelable("wfdinfo", info);
        // While P2P is not enabled, the settings message is answered with 3 and nothing reaches
        // setWFDInfo.
        assertEquals(3, send(1, data).what);
        assertNull(ShadowWifiP2pService.sWfdInfo);
        assertEquals(0, sentBroadcasts("qualcomm.net.wifi.p2p.THIS_DEVICE_CHANGED"));

        setP2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // Once enabled the answer is 2, yet no THIS_DEVICE_CHANGED goes out until the platform has
        // broadcast this device.
        assertEquals(2, send(1, data).what);
        assertEquals(0, sentBroadcasts("qualcomm.net.wifi.p2p.THIS_DEVICE_CHANGED"));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, peer("02:00:00:00:00:0a", null)));
        assertEquals(2, send(1, data).what);
        WifiP2pWfdInfo set = ShadowWifiP2pService.sWfdInfo;
        assertTrue(set.isEnabled());
        // The expected bitmap is 0x119: device type 1, coupled sink by sink 0x8, available 0x10
        // and content protection 0x100, the same bits setDeviceInfo reads.
        assertEquals(0x1 | 0x8 | 0x10 | 0x100, set.getDeviceInfo());
        assertEquals(8000, set.getControlPort());
        // QCWfdInfo has no throughput field, so the service supplies this value itself.
        assertEquals(54, set.getMaxThroughput());
        Intent changed = shadowOf(app).getBroadcastIntents().get(
                shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("qualcomm.net.wifi.p2p.THIS_DEVICE_CHANGED", changed.getAction());
        QCWifiP2pDevice thisDevice = changed.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        assertEquals("02:00:00:00:00:0a", thisDevice.deviceAddress);
        // Compared by toString, which covers every field including isWFDDevice, left false here by
        // the empty constructor.
        assertEquals(info.toString(), thisDevice.getQCWfdInfo().toString());
    }

    @Test
    public void peersChangedReadsTheWfdInfoOfEachPeer() throws Exception {
        setP2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // Bitmap 0x111 with port 7250: type 1, the 0x30 field equal to 0x10, and content
        // protection, with 0x40 clear, which matches what the loop below expects.
        WifiNative.FOUND_PEERS.update(peer(SINK, new WifiP2pWfdInfo(0x1 | 0x10 | 0x100, 7250, 50)));
        WifiNative.FOUND_PEERS.update(peer(PLAIN, null));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));

        // The count covers the whole test, not only this peer change.
        assertEquals(2, sentBroadcasts("qualcomm.net.wifi.p2p.PEERS_CHANGED"));
        QCWifiP2pDeviceList peers = requestPeers();
        assertEquals(2, peers.getDeviceList().size());
        for (QCWifiP2pDevice peer : peers.getDeviceList()) {
            QCWfdInfo wfd = peer.getQCWfdInfo();
            if (peer.deviceAddress.equals(PLAIN)) {
                // A peer without WFD info gets a null QCWfdInfo rather than an empty one.
                assertNull(wfd);
                continue;
            }
            assertEquals(1, wfd.deviceType);
            assertEquals(7250, wfd.sessionMgmtCtrlPort);
            assertTrue(wfd.isAvailableForSession);
            assertTrue(wfd.isContentProtectionSupported);
            assertFalse(wfd.isServiceDiscoverySupported);
        }
    }

    @Test
    public void deviceListCrossesAParcel() {
        // Bitmap 0x011c gives type 0, coupled sink by source and by sink, available, and content
        // protection; port 0x1c44 is 7236.
        QCWfdInfo wfd = new QCWfdInfo("02:00:00:00:00:01\nwfd_subelems=000006011c1c440032\n");
        QCWifiP2pDevice device = new QCWifiP2pDevice(peer(SINK, null));
        device.setWfdInfo(wfd);
        QCWifiP2pDeviceList list = new QCWifiP2pDeviceList();
        list.update(device);
        list.update(new QCWifiP2pDevice(peer(PLAIN, null)));

        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        QCWifiP2pDeviceList read = QCWifiP2pDeviceList.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Equal strings after the round trip mean both devices came back in the same order with
        // the same fields, WFD info included.
        assertEquals(list.getDeviceList().toString(), read.getDeviceList().toString());
        assertTrue(read.getDeviceList().toString().contains(wfd.toString()));
    }

    @Test
    public void updateWfdSettingsKeepsTheBitsOfTheDeviceType() {
        QCWfdInfo info = new QCWfdInfo();
        info.isAudioUnspportedAtPrimarySink = true;
        info.isAudioOnlySupportedAtSource = true;
        info.isCoupledSinkSupportedBySource = true;
        info.isCoupledSinkSupportedBySink = true;
        // With all four audio and coupled-sink flags set, the device type decides which reach the
        // bitmap: type 0 keeps 0x800 and 0x4, types 1 and 2 keep 0x400 and 0x8, and type 3 keeps
        // all four beside its own 0x3.
        int[] expected = { 0x0 | 0x800 | 0x4, 0x1 | 0x400 | 0x8, 0x2 | 0x400 | 0x8, 0xf | 0xc00 };
        for (int type = 0; type < expected.length; type++) {
            info.deviceType = type;
            // Called directly on the service with P2P never enabled, and setWFDInfo still records
            // each call.
            controller.get().updateWFDSettings(info);
            assertEquals("device type " + type, expected[type],
                    ShadowWifiP2pService.sWfdInfo.getDeviceInfo());
        }
        // info's port started at 0; the service sets 7236 both in what it hands on and back in
        // info itself.
        assertEquals(7236, ShadowWifiP2pService.sWfdInfo.getControlPort());
        assertEquals(7236, info.sessionMgmtCtrlPort);
    }

    @Test
    public void peerTextParsesTheDeviceInformationSubelement() {
        QCWfdInfo info = new QCWfdInfo("02:00:00:00:00:01\ndevice_name=tv\n"
                + "wfd_subelems=01000600112233445500000624761f400032\n");
        assertTrue(info.isWFDDevice());
        assertEquals(2, info.deviceType);
        assertTrue(info.isCoupledSinkSupportedBySource);
        assertTrue(info.isServiceDiscoverySupported);
        // Bit 0x80 is clear in 0x2476, so connectivity is the P2P constant, which this test
        // expects to be 0.
        assertEquals(0, info.preferredConnectivity);
        assertTrue(info.isAudioUnspportedAtPrimarySink);
        assertTrue(info.isTDLSReInvokePersistentGroupReq);
        assertFalse(info.isAvailableForSession);
        assertEquals(8000, info.sessionMgmtCtrlPort);

        // Text without a wfd_subelems line, and a bare FAIL reply, both leave isWFDDevice false.
        assertFalse(new QCWfdInfo("02:00:00:00:00:02\ndevice_name=phone\n").isWFDDevice());
        assertFalse(new QCWfdInfo("FAIL").isWFDDevice());
    }
}
