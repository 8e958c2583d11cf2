/*
 * Maps handshake ResultCodes to Scale connect codes. A code absent here returns null from get,
 * which HandshakeCallback replaces with CONNECT_UNEXPECTED_ERROR.
 */
package com.starmicronics.starmgsio;

import java.util.HashMap;

class HandshakeResultMap extends HashMap<ScaleConnection.ResultCode, Integer> {
    HandshakeResultMap() {
        put(ScaleConnection.ResultCode.SUCCESS, Scale.CONNECT_SUCCESS);
        put(ScaleConnection.ResultCode.ERROR_WRITE, Scale.CONNECT_READ_WRITE_ERROR);
        put(ScaleConnection.ResultCode.ERROR_TIMEOUT, Scale.CONNECT_TIMEOUT);
        put(ScaleConnection.ResultCode.ERROR_UNEXPECTED, Scale.CONNECT_UNEXPECTED_ERROR);
    }
}
