// Stand-in for the device's network statistics service ("netstats"), which Robolectric lacks.
// It answers NetworkStatsManager's summary queries from the traffic recorded into it.
package com.fenlator.newmeter.stubs;

import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class NetworkStatsStandIn {
    private final List<long[]> records = new ArrayList<>();

    /**
     * Records traffic on a network (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE) at a time in ms.
     */
    public void record(int networkType, long time, long rxBytes, long txBytes) {
        records.add(new long[]{networkType, time, rxBytes, txBytes});
    }

    /**
     * The service to register under "netstats": each session sums the records of the asked network
     * from startTime up to, not including, endTime.
     */
    public INetworkStatsService service() {
        final INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(
                INetworkStatsSession.class.getClassLoader(), new Class[]{INetworkStatsSession.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getDeviceSummaryForNetwork")
                                ? summary((NetworkTemplate) args[0], (long) args[1], (long) args[2]) : null;
                    }
                });
        return (INetworkStatsService) Proxy.newProxyInstance(
                INetworkStatsService.class.getClassLoader(), new Class[]{INetworkStatsService.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only openSession calls get an answer; everything else returns null here,
                        // unlike the device service, and a primitive result then throws
                        // NullPointerException.
                        return method.getName().startsWith("openSession") ? session : null;
                    }
                });
    }

    private NetworkStats summary(NetworkTemplate template, long startTime, long endTime) {
        int networkType = template.getMatchRule() == NetworkTemplate.MATCH_WIFI
                ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        long rxBytes = 0;
        long txBytes = 0;
        for (long[] record : records) {
            if (record[0] == networkType && record[1] >= startTime && record[1] < endTime) {
                rxBytes += record[2];
                txBytes += record[3];
            }
        }
        return new NetworkStats(SystemClock.elapsedRealtime(), 1).insertEntry(null, rxBytes, 0, txBytes, 0);
    }
}
