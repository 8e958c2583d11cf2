/*
 * Maps command ResultCodes to setting-update codes. Codes absent here, such as ERROR_WRITE, return
 * null, and UpdateSettingCallback then reports UPDATE_SETTING_UNEXPECTED_ERROR.
 */
package com.starmicronics.starmgsio;

import java.util.HashMap;

class UpdateSettingResultMap extends HashMap<ScaleConnection.ResultCode, Integer> {
    UpdateSettingResultMap() {
        put(ScaleConnection.ResultCode.SUCCESS, Scale.UPDATE_SETTING_SUCCESS);
        put(ScaleConnection.ResultCode.ERROR_NOT_CONNECTED, Scale.UPDATE_SETTING_NOT_CONNECTED);
        put(ScaleConnection.ResultCode.ERROR_TIMEOUT, Scale.UPDATE_SETTING_TIMEOUT);
        put(ScaleConnection.ResultCode.ERROR_REQUEST_REJECTED, Scale.UPDATE_SETTING_REQUEST_REJECTED);
        put(ScaleConnection.ResultCode.ERROR_UNEXPECTED, Scale.UPDATE_SETTING_UNEXPECTED_ERROR);
    }
}
