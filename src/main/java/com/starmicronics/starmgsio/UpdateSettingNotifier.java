/*
 * Main-thread runnable that passes a setting-update result, with its setting, to onUpdateSetting
 * when a ScaleCallback is still set.
 */
package com.starmicronics.starmgsio;

class UpdateSettingNotifier implements Runnable {
    final UpdateSettingCallback owner;
    final int code;

    UpdateSettingNotifier(UpdateSettingCallback owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        if (owner.connection.callback != null) {
            owner.connection.callback.onUpdateSetting(owner.connection, owner.setting, code);
        }
    }
}
