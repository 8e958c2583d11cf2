package com.starmicronics.starmgsio;

import java.util.HashMap;

class UpdateSettingResultMap extends HashMap<ScaleConnection.ResultCode, Integer> {
    final UpdateSettingCallback owner;

    UpdateSettingResultMap(UpdateSettingCallback owner) {
        this.owner = owner;
        put(ScaleConnection.ResultCode.SUCCESS, 0);
        put(ScaleConnection.ResultCode.ERROR_NOT_CONNECTED, 102);
        put(ScaleConnection.ResultCode.ERROR_TIMEOUT, 105);
        put(ScaleConnection.ResultCode.ERROR_REQUEST_REJECTED, 103);
        put(ScaleConnection.ResultCode.ERROR_UNEXPECTED, 200);
    }
}
