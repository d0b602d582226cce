/*
 * A Consumer holding a NativeStreamSession and ten more values, all set once at construction. Each
 * accept passes them in field-suffix order, followed by the accepted value, to a static
 * NativeStreamSession method.
 */
package com.briviza.lowlatencytest.session;

import android.net.Network;

import com.briviza.lowlatencytest.discovery.RemotePairing;

import java.util.List;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;

public final class NativeStreamSession$$ExternalSyntheticLambda9 implements Consumer {
    public final NativeStreamSession f$0;
    public final int f$1;
    public final String f$10;
    public final String f$2;
    public final boolean f$3;
    public final List f$4;
    public final int f$5;
    public final WebSocketClient[] f$6;
    public final Network f$7;
    public final RemotePairing f$8;
    public final int f$9;

    /**
     * The constructor's parameter order differs from the field suffixes: secondText is last and
     * goes to f$10, so accept passes it just before the value.
     */
    public NativeStreamSession$$ExternalSyntheticLambda9(NativeStreamSession session, int firstInt, String firstText, boolean flag, List list, int secondInt, WebSocketClient[] clients, Network network, RemotePairing pairing, int thirdInt, String secondText) {
        this.f$0 = session;
        this.f$1 = firstInt;
        this.f$2 = firstText;
        this.f$3 = flag;
        this.f$4 = list;
        this.f$5 = secondInt;
        this.f$6 = clients;
        this.f$7 = network;
        this.f$8 = pairing;
        this.f$9 = thirdInt;
        this.f$10 = secondText;
    }

    @Override
    public final void accept(Object value) {
        // The value is cast to String, so any other type throws ClassCastException before the
        // call. The f$6 array is passed as the same object the creator supplied.
        NativeStreamSession.$r8$lambda$yjnGKjdM4TjpQXN2zO1TiL3HwTU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, (String) value);
    }
}
