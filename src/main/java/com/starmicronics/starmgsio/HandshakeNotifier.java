/*
 * Main-thread runnable that delivers the handshake's connect code through onConnect, provided a
 * ScaleCallback is still set.
 */
package com.starmicronics.starmgsio;

class HandshakeNotifier implements Runnable {
    final HandshakeCallback owner;
    final int code;

    HandshakeNotifier(HandshakeCallback owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        if (owner.connection.callback != null) {
            owner.connection.callback.onConnect(owner.connection, code);
        }
    }
}
