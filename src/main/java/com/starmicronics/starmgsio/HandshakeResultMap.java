package com.starmicronics.starmgsio;

import java.util.HashMap;

class HandshakeResultMap extends HashMap<ScaleConnection.ResultCode, Integer> {
    final HandshakeCallback owner;

    HandshakeResultMap(HandshakeCallback owner) {
        this.owner = owner;
        put(ScaleConnection.ResultCode.SUCCESS, 0);
        put(ScaleConnection.ResultCode.ERROR_WRITE, 109);
        put(ScaleConnection.ResultCode.ERROR_TIMEOUT, 105);
        put(ScaleConnection.ResultCode.ERROR_UNEXPECTED, 200);
    }
}
