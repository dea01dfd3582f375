/*
 * Plain stand-in of WireGuard's GoBackend for JVM hosts (Robolectric). The real one drives a
 * device through a native library that no JVM host can load. This one only keeps each tunnel's
 * state and config in maps and reports every change to the tunnel. No native library, no VPN.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GoBackend implements Backend {
    private final Context context;
    private final Map<String, Tunnel.State> states = new HashMap<>();
    private final Map<String, Config> configs = new HashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        Set<String> names = new HashSet<>();
        for (Map.Entry<String, Tunnel.State> e : states.entrySet()) {
            if (e.getValue() == Tunnel.State.UP) names.add(e.getKey());
        }
        return names;
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State state = states.get(tunnel.getName());
        return state != null ? state : Tunnel.State.DOWN;
    }

    @Override
    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State current = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = Tunnel.State.of(current != Tunnel.State.UP);
        if (state == Tunnel.State.UP && config == null) config = configs.get(tunnel.getName());
        if (state == Tunnel.State.UP && config == null)
            throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
        if (state == current && (config == null || config == configs.get(tunnel.getName()))) return current;
        states.put(tunnel.getName(), state);
        if (config != null) configs.put(tunnel.getName(), config);
        tunnel.onStateChange(state);
        return state;
    }
}
