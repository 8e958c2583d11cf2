/*
 * Connects to one Bluetooth LE scale by address, reads its weight notifications and sends setting
 * commands. connect and updateSetting each start a worker thread that takes the object lock, posts
 * or writes a GATT request and then waits on responseSemaphore. The GATT callbacks move state from
 * STATE_CONNECTED through STATE_DETECTED_SERVICES to STATE_READY, and they release the semaphore
 * when a step fails or the device is ready. Incoming notifications are joined with receiveBuffer
 * and parsed first into readings, then into setting replies. Every result reaches the
 * ScaleCallback through a Runnable posted to the main looper, and updateSetting can only succeed
 * after connect has reached STATE_READY.
 */
package com.starmicronics.starmgsio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class BleScale extends Scale {

    /**
     * Reports CONNECT_NOT_AVAILABLE if Bluetooth LE is unavailable, CONNECT_NOT_SUPPORTED if the
     * address is rejected, CONNECT_ALREADY_CONNECTED if already ready, CONNECT_SUCCESS on success,
     * and CONNECT_TIMEOUT on timeout or interrupt.
     */
    private class ConnectThread extends Thread {
        BleScale owner;
        int timeoutMillis;
        IntCallback callback;
        ConnectThread(int timeout, IntCallback callback) {
            this.owner = BleScale.this;
            this.timeoutMillis = timeout;
            this.callback = callback;
        }
        public void run() {
            // The start time is taken before the lock is acquired, so time spent waiting for
            // another worker counts against the timeout.
            long startMillis = System.currentTimeMillis();
            // The lock is held across every attempt and wait. GATT callbacks that do not lock can
            // still run, but handleDisconnect blocks until this thread finishes.
            synchronized(this.owner) {
                if(!BluetoothSupport.isBluetoothLeAvailable(this.owner.context, this.owner.bluetoothAdapter)) {
                    this.callback.onValue(CONNECT_NOT_AVAILABLE);
                    return;
                }

                if(!TextUtil.hasScaleAddressPrefix(this.owner.address)) {
                    this.callback.onValue(CONNECT_NOT_SUPPORTED);
                    return;
                }

                if(this.owner.state == BleScale.STATE_READY) {
                    this.callback.onValue(CONNECT_ALREADY_CONNECTED);
                    return;
                }

                final BluetoothDevice device = this.owner.bluetoothAdapter.getRemoteDevice(this.owner.address);

                // Bytes left over from a previous connection are dropped before the first attempt.
                this.owner.receiveBuffer = new byte[0];
                long elapsedMillis;
                // Retry connecting until the device is ready or the timeout elapses
                do {
                    this.owner.state = BleScale.STATE_UNKNOWN;
                    // Each attempt gets a fresh semaphore with no permits, so permits released
                    // during an earlier attempt do not carry over.
                    this.owner.responseSemaphore = new Semaphore(0);

                    Runnable connectGatt = new Runnable() {
                        @Override
                        public void run() {
                            BleScale owner = ConnectThread.this.owner;
                            owner.gatt = device.connectGatt(owner.context, false, owner.gattCallback, BluetoothDevice.TRANSPORT_LE);
                        }
                    };
                    // connectGatt runs on the main looper and gattCallback receives its results.
                    // The field gatt is set there, not on this thread.
                    this.owner.handler.post(connectGatt);

                    elapsedMillis = System.currentTimeMillis() - startMillis;
                    // Each attempt waits only for what remains of the total timeout. A zero or
                    // negative wait makes tryAcquire return at once.
                    long waitTime = this.timeoutMillis - elapsedMillis;

                    try {
                        // Returns when a callback releases the semaphore or when the wait expires.
                        // The state checked next tells the two apart.
                        this.owner.responseSemaphore.tryAcquire(waitTime, TimeUnit.MILLISECONDS);
                    }
                    catch(InterruptedException e) {
                        // An attempt given up before the main looper ran connectGatt opens no GATT.
                        this.owner.handler.removeCallbacks(connectGatt);
                        this.owner.closeGatt();
                        this.owner.state = BleScale.STATE_UNKNOWN;
                        this.callback.onValue(CONNECT_TIMEOUT);
                        return;
                    }
                    if(this.owner.state == BleScale.STATE_READY) {
                        this.callback.onValue(CONNECT_SUCCESS);
                        return;
                    }

                    // A failed or timed-out attempt removes its pending connectGatt, closes any
                    // GATT it opened and tries again. Example: with a 10000 ms timeout, an attempt
                    // that fails at 3000 ms leaves the next attempt 7000 ms.
                    this.owner.handler.removeCallbacks(connectGatt);
                    this.owner.closeGatt();
                    this.owner.state = BleScale.STATE_UNKNOWN;

                    // Attempts continue while the elapsed time is at most the timeout. An attempt
                    // that fails exactly at the deadline is therefore followed by one more with no
                    // wait.
                    elapsedMillis = System.currentTimeMillis() - startMillis;
                } while(elapsedMillis <= this.timeoutMillis);

                this.callback.onValue(CONNECT_TIMEOUT);
            }
        }
    }

    /**
     * Reports UPDATE_SETTING_NOT_CONNECTED if not ready, UPDATE_SETTING_UNEXPECTED_ERROR if the
     * value cannot be set, and UPDATE_SETTING_TIMEOUT on timeout or failure.
     * Success is reported by onCharacteristicChanged, not by this thread.
     */
    private class SettingThread extends Thread {
        ScaleSetting setting;
        BleScale owner;
        int timeoutMillis;
        IntCallback callback;
        SettingThread(ScaleSetting setting, int timeoutMillis, IntCallback callback) {
            this.owner = BleScale.this;
            this.setting = setting;
            this.timeoutMillis = timeoutMillis;
            this.callback = callback;
        }
        public void run() {
            long startMillis = System.currentTimeMillis();
            synchronized(this.owner) {
                if(this.owner.state != BleScale.STATE_READY) {
                    this.callback.onValue(UPDATE_SETTING_NOT_CONNECTED);
                    return;
                }

                byte[] command = new ByteAccumulator().prepareSetting(this.setting).getBytes();

                // writeStatus moves to CMD_REQUEST and a fresh semaphore is made before the write,
                // so the callbacks for this write find both already in place.
                this.owner.writeStatus = BleScale.CMD_REQUEST;
                this.owner.responseSemaphore = new Semaphore(0);
                // setValue only stores the bytes in the local characteristic. The write to the
                // device starts with writeCharacteristic.
                if(!this.owner.characteristic.setValue(command)) {
                    this.owner.writeStatus = BleScale.CMD_UNREQUEST;
                    this.callback.onValue(UPDATE_SETTING_UNEXPECTED_ERROR);
                    return;
                }

                this.owner.gatt.writeCharacteristic(this.owner.characteristic);
            }

            // The lock is released before the wait so that onCharacteristicChanged and
            // onCharacteristicWrite, which both lock the object, can record the reply.
            long elapsedMillis = System.currentTimeMillis() - startMillis;
            long waitTime = this.timeoutMillis - elapsedMillis;
            try {
                // Released by a setting reply in onCharacteristicChanged, by a failed write in
                // onCharacteristicWrite or by a disconnect. Otherwise the wait ends at the
                // timeout.
                this.owner.responseSemaphore.tryAcquire(waitTime, TimeUnit.MILLISECONDS);
            }
            catch(InterruptedException ignore) { }

            synchronized(this.owner) {
                // Success needs both a ready connection and CMD_SUCCESS. A failed write leaves
                // CMD_UNREQUEST and a disconnect resets the state, so both cases are reported as
                // UPDATE_SETTING_TIMEOUT.
                boolean res = this.owner.state == BleScale.STATE_READY && this.owner.writeStatus == BleScale.CMD_SUCCESS;
                if(!res) {
                    this.owner.writeStatus = BleScale.CMD_UNREQUEST;
                    this.callback.onValue(UPDATE_SETTING_TIMEOUT);
                }
            }
        }
    }

    // States
    private static final int STATE_UNKNOWN = 0;
    /**
     * Set only by disconnect, so handleDisconnect can tell a requested drop from an unexpected
     * one.
     */
    private static final int STATE_DISCONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DETECTED_SERVICES = 3;
    private static final int STATE_EDITED_DESCRIPTORS = 4;
    /**
     * The only state in which updateSetting sends and in which notifications are parsed.
     */
    private static final int STATE_READY = 5;

    // Write status
    private static final int CMD_SUCCESS = 0;
    /**
     * Set while a setting write awaits its reply. CMD_SUCCESS is set when a setting reply arrives,
     * and CMD_UNREQUEST when a write fails or times out or the GATT is closed.
     */
    private static final int CMD_REQUEST = 1;
    private static final int CMD_UNREQUEST = 2;

    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    private ScaleCallback scaleCallback;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Replaced for each connect attempt and each setting write. GATT callbacks release it to wake
     * the waiting worker thread.
     */
    private Semaphore responseSemaphore;
    private String address;
    private int state;
    private int writeStatus;
    /**
     * Notification bytes that neither parser has consumed yet. They are kept between notifications
     * and capped at 25 bytes.
     */
    private byte[] receiveBuffer;

    private Context context;


    BleScale(String address, Context context) {
        this.address = address;

        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.scaleCallback = null;

        this.state = STATE_UNKNOWN;
        this.writeStatus = CMD_UNREQUEST;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A successful connection moves on to service discovery. The semaphore is not released
            // yet because the connect is not finished.
            if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                BleScale.this.state = STATE_CONNECTED;
                BleScale.this.gatt.discoverServices();
            }
            else
            if(newState == BluetoothGatt.STATE_DISCONNECTED) {
                // The release comes first so a waiting connect attempt ends, and then the drop is
                // reported. handleDisconnect ignores a GATT that the connect thread has already
                // closed.
                BleScale.this.responseSemaphore.release();
                BleScale.this.handleDisconnect(gatt);
            }
            else
            if(newState != BluetoothGatt.STATE_CONNECTING && newState != BluetoothGatt.STATE_DISCONNECTING) {
                // Any other new state ends the current attempt, including a connection reported
                // with a failed status.
                BleScale.this.responseSemaphore.release();
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(BleScale.this.state != STATE_CONNECTED) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BleScale.this.responseSemaphore.release();
                return;
            }
            for(BluetoothGattService service : gatt.getServices()) {
                if(service == null || service.getUuid() == null) continue;
                // Only the service with this UUID is searched, and within it only the
                // characteristic with the fixed UUID that supports writes.
                if(!"2456E1B9-26E2-8F83-E744-F34F01E9D701".equalsIgnoreCase(service.getUuid().toString())) continue;
                BluetoothGattCharacteristic readCharacteristic = service.getCharacteristic(UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D703"));
                if (readCharacteristic == null) continue;
                if ((readCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) continue;
                BleScale.this.characteristic = readCharacteristic;

                // A characteristic without notify support is never set up, so the loop falls
                // through and the attempt fails.
                if((BleScale.this.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    if(!BleScale.this.gatt.setCharacteristicNotification(BleScale.this.characteristic, true)) continue;
                    // Writing ENABLE_NOTIFICATION_VALUE to this descriptor turns on notifications
                    // at the device. onDescriptorWrite then completes the connect.
                    BluetoothGattDescriptor descriptor = BleScale.this.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                    if(descriptor == null) continue;
                    if(!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) continue;
                    // The default write type asks the device for a write response, so
                    // onCharacteristicWrite reports on each setting write.
                    BleScale.this.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    if(!BleScale.this.gatt.writeDescriptor(descriptor)) continue;
                    BleScale.this.state = STATE_DETECTED_SERVICES;
                    return;
                }
            }
            // Reached when no service yields a usable characteristic, which ends the attempt as a
            // failure.
            BleScale.this.responseSemaphore.release();
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if(!"00002902-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(descriptor.getUuid().toString())) return;
            if(BleScale.this.state != STATE_DETECTED_SERVICES) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BleScale.this.responseSemaphore.release();
                return;
            }

            // Once notifications are enabled the connection is ready. The release wakes the
            // connect thread, which reports CONNECT_SUCCESS.
            BleScale.this.state = STATE_EDITED_DESCRIPTORS;
            BleScale.this.state = STATE_READY;
            BleScale.this.responseSemaphore.release();
        }
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if(BleScale.this.state != STATE_EDITED_DESCRIPTORS) return;
            BleScale.this.state = STATE_READY;
            BleScale.this.responseSemaphore.release();
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized(BleScale.this) {
                if(!"2456E1B9-26E2-8F83-E744-F34F01E9D703".equalsIgnoreCase(characteristic.getUuid().toString())) return;
                // Only a failed write is handled here. A successful write waits for the setting
                // reply to arrive by notification.
                if(BleScale.this.state != STATE_READY) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    BleScale.this.writeStatus = CMD_UNREQUEST;
                    BleScale.this.responseSemaphore.release();
                }
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            synchronized(BleScale.this) {
                if(!"2456E1B9-26E2-8F83-E744-F34F01E9D703".equalsIgnoreCase(characteristic.getUuid().toString())) return;
                if(BleScale.this.state != STATE_READY) return;
                byte[] data = characteristic.getValue();
                if(data == null) return;

                // New bytes are appended after the leftovers from earlier notifications, so a
                // frame split across two notifications is still parsed. Example: 10 leftover bytes
                // plus 16 new bytes give a 26-byte array.
                byte[] pending = new byte[BleScale.this.receiveBuffer.length + data.length];
                System.arraycopy(BleScale.this.receiveBuffer, 0, pending, 0, BleScale.this.receiveBuffer.length);
                System.arraycopy(data, 0, pending, BleScale.this.receiveBuffer.length, data.length);

                ScaleReading.ReadingParser dataParser = new ScaleReading.ReadingParser();
                dataParser.feed(pending);
                // At most one reading is reported per notification.
                ScaleReading reading = dataParser.getLatest();
                if(reading != null) {
                    BleScale.this.notifyScaleData(reading);
                }

                // The bytes the reading parser did not consume are handed to the setting parser.
                byte[] bytes = dataParser.getPending();
                ScaleSettingParser settingParser = new ScaleSettingParser();
                settingParser.parse(bytes);
                boolean hasSetting = false;
                // At most one setting reply is reported per notification. A flag of true gives
                // UPDATE_SETTING_SUCCESS and false gives UPDATE_SETTING_REQUEST_REJECTED.
                for(final ScaleSetting setting : ScaleSetting.values()) {
                    Boolean accepted = settingParser.getFlag(setting);
                    if(accepted != null) {
                        hasSetting = true;
                        BleScale.this.notifySetting(setting, accepted ? UPDATE_SETTING_SUCCESS : UPDATE_SETTING_REQUEST_REJECTED);
                        break;
                    }
                }
                bytes = settingParser.getUnparsedBytes();
                BleScale.this.receiveBuffer = bytes;
                // Only the last 25 leftover bytes can still begin a 26-byte frame. Older ones are
                // discarded so bytes that never form a frame do not keep growing the buffer.
                if (BleScale.this.receiveBuffer.length > 25) {
                    // Example: 30 leftover bytes keep only the last 25, those at positions 5 to
                    // 29.
                    BleScale.this.receiveBuffer = Arrays.copyOfRange(BleScale.this.receiveBuffer, BleScale.this.receiveBuffer.length - 25, BleScale.this.receiveBuffer.length);
                }
                if(hasSetting) {
                    // CMD_SUCCESS is set before the release so the waiting SettingThread sees it
                    // and does not report a timeout.
                    BleScale.this.writeStatus = CMD_SUCCESS;
                    BleScale.this.responseSemaphore.release();
                }
            }
        }
    };

    /**
     * Reports DISCONNECT_SUCCESS only when disconnect() requested the drop. Any other disconnect
     * reports DISCONNECT_UNEXPECTED_DISCONNECTION. A GATT
     * that a failed connect attempt has already closed is no longer this scale's and is ignored.
     */
    private void handleDisconnect(BluetoothGatt gatt) {
        synchronized(this) {
            if(gatt != this.gatt) return;
            int oldState = this.state;
            this.closeGatt();

            if(oldState == STATE_DISCONNECTING) {
                this.notifyDisconnect(DISCONNECT_SUCCESS);
            }
            else {
                this.notifyDisconnect(DISCONNECT_UNEXPECTED_DISCONNECTION);
            }
        }
    }

    /**
     * Closes the GATT, if connectGatt has run. It also resets the state and write status so the
     * next connect starts clean.
     */
    private void closeGatt() {
        if(this.gatt != null) this.gatt.close();
        this.gatt = null;
        this.characteristic = null;
        this.state = STATE_UNKNOWN;
        this.writeStatus = CMD_UNREQUEST;
    }

    private void notifyConnect(final int result) {
        synchronized(this) {
            // With no callback, nothing is reported. The check happens when posting, and the
            // Runnable reads scaleCallback again when it runs on the main looper.
            if(this.scaleCallback == null) return;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BleScale.this.scaleCallback.onConnect(BleScale.this, result);
                }
            });
        }
    }

    private void notifyDisconnect(final int result) {
        synchronized(this) {
            if(this.scaleCallback == null) return;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BleScale.this.scaleCallback.onDisconnect(BleScale.this, result);
                }
            });
        }
    }

    private void notifyScaleData(final ScaleData result) {
        synchronized(this) {
            if(this.scaleCallback == null) return;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BleScale.this.scaleCallback.onReadScaleData(BleScale.this, result);
                }
            });
        }
    }

    private void notifySetting(final ScaleSetting setting, final int code) {
        synchronized(this) {
            if(this.scaleCallback == null) return;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BleScale.this.scaleCallback.onUpdateSetting(BleScale.this, setting, code);
                }
            });
        }
    }

    @Override
    public void connect(ScaleCallback scaleCallback) {
        // One 10-second limit covers every retry of the connect.
        int timeoutMillis = 10 * 1000;
        // Stored before the thread starts so that its result can be posted.
        this.scaleCallback = scaleCallback;
        new ConnectThread(timeoutMillis, new IntCallback() {
            @Override
            void onValue(final int resultCode) {
                notifyConnect(resultCode);
            }
        }).start();
    }

    @Override
    public void disconnect() {
        // With no GATT open, DISCONNECT_NOT_CONNECTED is reported at once.
        if(this.gatt == null) {
            this.notifyDisconnect(DISCONNECT_NOT_CONNECTED);
        }
        else {
            // Marked before disconnecting so handleDisconnect reports this as a requested
            // disconnect (DISCONNECT_SUCCESS).
            this.state = STATE_DISCONNECTING;
            this.gatt.disconnect();
        }
    }

    @Override
    public void updateSetting(final ScaleSetting setting) {
        int timeoutMillis = 10 * 1000;
        // Each call starts a new SettingThread, and its results arrive through notifySetting on
        // the main looper.
        new SettingThread(setting, timeoutMillis, new IntCallback() {
            @Override
            void onValue(final int resultCode) {
                notifySetting(setting, resultCode);
            }
        }).start();
    }
}
