package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Maps the result of a setting update to a result code and delivers it
 * to the scale callback on the main thread.
 */
class UpdateSettingCallback extends ScaleConnection.ResultCallback {
    final ScaleConnection connection;
    final ScaleSetting setting;

    UpdateSettingCallback(ScaleConnection connection, ScaleSetting setting) {
        connection.super();
        this.connection = connection;
        this.setting = setting;
    }

    @Override
    void onResult(@NonNull ScaleConnection.ResultCode result) {
        int resultCode = Scale.UPDATE_SETTING_UNEXPECTED_ERROR;
        Integer mappedCode = new UpdateSettingResultMap().get(result);
        if (mappedCode != null) {
            resultCode = mappedCode;
        }

        new Handler(Looper.getMainLooper()).post(new UpdateSettingNotifier(this, resultCode));
    }
}
