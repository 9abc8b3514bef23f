package com.calrovia.client;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's TUN interface, which Robolectric lacks: a shadow of VpnService.Builder
 * that keeps what the service gave it and establishes one end of a pipe as the tunnel.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static ShadowVpnBuilder last;
    @RealObject VpnService.Builder real; int mtu; ParcelFileDescriptor tunnel; final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>();

    @Implementation protected VpnService.Builder setMtu(int mtu) { this.mtu = mtu; return real; }
    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { addresses.add(address + "/" + prefixLength); return real; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) { routes.add(address + "/" + prefixLength); return real; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { dns.add(address); return real; }
    /**
     * Returns the read end of a new pipe and never null, unlike Android, where establish gives
     * null when the app is not prepared for VPN.
     */
    @Implementation protected ParcelFileDescriptor establish() throws IOException { last = this; return tunnel = ParcelFileDescriptor.createPipe()[0]; }
}
