/*
 * Sends periodic UDP pings carrying an identifier payload once Wi-Fi is up. onWifiConnected checks
 * the disabled and paused states, sends one ping, and reports the result through socketClient's
 * listener. The callback handed to ConnectionHolder in the constructor either starts a repeating
 * Timer through schedulePing or disposes it. The instance registers itself with ComponentRegistry,
 * so a global dispose also stops its timer, and the timer task cancels its own timer after a
 * failed send.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.network.ConnectionHolder;
import io.selvedex.sdk.network.UdpSender;
import io.selvedex.sdk.utils.CipherUtils;
import io.selvedex.sdk.utils.ComponentUtils;

import java.util.Timer;
import java.util.TimerTask;

public final class SocketPingScheduler implements CancellableComponent {
    private Timer timer;
    private DataRegistry configStore;
    private ConnectionHolder socketClient;

    public SocketPingScheduler(DataRegistry configStore) {
        this.configStore = configStore;
        ComponentRegistry.SingletonHolder.getInstance().register(this);
        socketClient = new ConnectionHolder(configStore, new ConnectionHolder.ConnectionCallback() {
            @Override
            public final void onConnected() {
                // Address and period are read at connect time, so a changed configuration takes
                // effect on the next connect. The period is in seconds.
                String ipPort = configStore.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
                int period = configStore.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);

                schedulePing(ipPort, period);
            }

            @Override
            public final void onDisconnected() {
                AbxLog.d("SKB:: Connect fail! Cancel repeat!", true);
                dispose();
            }
        });
    }

    /**
     * No-op passed as the callback to ComponentUtils.isDisabled.
     */
    private static void doNothing() {

    }

    public final void onWifiConnected() {
        if (ComponentUtils.isDisabled(configStore, () -> doNothing())) {
            AbxLog.d("SKB:: Cannot connect due to gdpr setting || DRState. Cancel repeat.", true);
            return;
        }

        AbxLog.d("SKB:: Wifi is connected!", true);

        String ipPort = configStore.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");

        // The payload is built before the pause check, so the configuration reads happen even when
        // the send is then skipped.
        UdpSender udpSender = new UdpSender(ipPort, buildPingPayload());
        if (ComponentUtils.isPaused(socketClient.settings)) {
            AbxLog.d("SocketClientManager :: Skip request due to pause state", true);
            return;
        }
        udpSender.send();
        int status = udpSender.sendStatus;
        // Only 200 and 201 count as success. Any other status takes the listener's disconnect path
        // instead of scheduling.
        if (status != 200 && status != 201) {
            socketClient.listener.onDisconnected();
            return;
        }
        socketClient.listener.onConnected();
    }

    /**
     * Synchronized with dispose so timer creation and cancel cannot interleave. Each call cancels
     * the timer of an earlier call, so one repeating task runs at a time.
     */
    final synchronized void schedulePing(String ipPort, int period) {
        dispose();
        timer = new Timer();

        // The first run waits one full period. For example, a period of 300 gives a first ping
        // after 300000 ms and then one every 300000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                UdpSender udpSender = new UdpSender(ipPort, buildPingPayload());
                udpSender.send();
                // 201 is logged as skipped but, like 200, keeps the repetition going. Any other
                // status cancels the timer from inside its own task, so no further runs occur.
                if (udpSender.sendStatus == 200) {
                    AbxLog.d("SKB:: Sending igaw_id is complete.", true);
                } else if (udpSender.sendStatus == 201) {
                    AbxLog.d("SKB:: Sending igaw_id is skipped.", true);
                } else {
                    AbxLog.d("SKB:: Sending igaw_id is failed.", true);
                    dispose();
                }
            }
        }, period * 1000, period * 1000);
        AbxLog.d("SKB:: Connect success, ping period " + period + "s, start repeat!", true);
    }

    final String buildPingPayload() {
        String igawId = configStore.getString(DataKey.STRING_IGAW_ID, null);
        String gaid = configStore.getString(DataKey.STRING_GAID, null);

        // The version selects the payload. 0 sends the igaw id as it is. 1 sends a fixed-prefix
        // string built from the GAID and an encoded block. The unset default -1, or any other
        // version, yields null.
        int version = configStore.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        switch (version) {
            case 0:
                return igawId;
            case 1:
                // With no GAID, case 1 falls through to default and returns null.
                if (gaid != null) {
                    String osInfo = CipherUtils.encode("\"os\":\"0\",\"ccode\":\"C03000\"");
                    return "0001" + gaid + "0036" + osInfo;
                }
            default:
                return null;
        }
    }

    @Override
    public final synchronized void dispose() {
        // Clearing the field lets schedulePing and repeated dispose calls see that no timer is
        // running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
