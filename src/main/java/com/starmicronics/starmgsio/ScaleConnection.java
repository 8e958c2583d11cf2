/*
 * Drives a scale over a DeviceConnection port. connect opens the port, ConnectCallback then calls
 * sendHandshake, and HandshakeCallback starts the ReaderThread on success or disconnects. Commands
 * such as the handshake and setting updates each run on a CommandThread that writes bytes and
 * waits for the scale's reply. The ReaderThread keeps requesting and reading weights. Both threads
 * lock the port object for a whole exchange, so a command and a reading cycle do not interleave.
 * Results reach the stored ScaleCallback through the main looper.
 */
package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

class ScaleConnection extends Scale {
    /**
     * Set by connect before the port opens, and cleared by disconnect or a failed open. While it
     * is true, another connect only reports CONNECT_NOW_CONNECTING.
     */
    boolean connected = false;
    /**
     * Listener from connect. Notifiers read it when they run on the main thread, so a null here
     * silently drops results.
     */
    ScaleCallback callback = null;

    /**
     * Also the lock object that both worker threads hold for a full write-and-read exchange.
     */
    private final DeviceConnection port;

    private StoppableThread readerThread = null;
    /**
     * Holds the latest command thread. sendHandshake waits while it is alive, and updateSetting
     * refuses to start another.
     */
    private StoppableThread writerThread = null;

    ScaleConnection(final DeviceConnection port) {
        this.port = port;
    }

    final void sendHandshake() {
        // Polls every 100 ms until an earlier command thread has ended, blocking the calling
        // thread in the meantime.
        while (writerThread != null && writerThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {}
        }

        HandshakeCallback listener = new HandshakeCallback(this);
        byte[] handshake = new ByteAccumulator()
                .prepareHandshake()
                .getBytes();
        // The handshake allows 1000 ms for the write and for each gap between reply bytes.
        writerThread = new CommandThread(1000, handshake, listener);
        writerThread.start();
    }

    final void startReader() {
        // Stops any earlier reader so that only one thread polls the scale.
        if (readerThread != null) {
            readerThread.requestStop();
            readerThread = null;
        }

        readerThread = new ReaderThread();
        readerThread.start();
    }

    @Override
    public void connect(ScaleCallback listener) {
        ConnectCallback connectListener = new ConnectCallback(this);

        // The new listener is not stored here, so the CONNECT_NOW_CONNECTING notice goes to the
        // callback kept from the earlier connect.
        if (connected) {
            connectListener.onResult(port, DeviceConnection.ConnectionResult.RESULT_NOW_CONNECTING);
            return;
        }

        // Set before port.open so a second connect during opening is refused; ConnectCallback
        // clears it again on failure.
        connected = true;

        this.callback = listener;

        port.open(connectListener);
    }

    @Override
    public void disconnect() {
        // requestStop only sets a flag that each thread checks at its next loop pass. Clearing the
        // fields lets a later sendHandshake start without waiting.
        if (readerThread != null) {
            readerThread.requestStop();
            readerThread = null;
        }

        if (writerThread != null) {
            writerThread.requestStop();
            writerThread = null;
        }

        DisconnectCallback disconnectListener = new DisconnectCallback(this);

        connected = false;

        // DisconnectCallback turns the close result into onDisconnect on the main thread.
        port.close(disconnectListener);
    }

    @Override
    public void updateSetting(final ScaleSetting setting) {
        // Only a live command thread blocks an update. An active ReaderThread does not; the new
        // command just waits for the port lock.
        if (writerThread != null && writerThread.isAlive()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onUpdateSetting(ScaleConnection.this, setting, UPDATE_SETTING_ALREADY_EXECUTING);
                    }
                }
            });
            return;
        }

        UpdateSettingCallback resultCallback = new UpdateSettingCallback(this, setting);
        byte[] commands = new ByteAccumulator()
                .prepareSetting(setting)
                .getBytes();
        // Setting commands allow 10000 ms for the write and for each gap between reply bytes, ten
        // times the handshake's limit.
        writerThread = new CommandThread(10000, commands, resultCallback);
        writerThread.start();
    }

    enum ResultCode {
        SUCCESS,
        ERROR_ALREADY_CONNECTED,
        ERROR_NOT_AVAILABLE,
        ERROR_NOT_SUPPORTED,
        ERROR_NOT_CONNECTED,
        ERROR_WRITE,
        ERROR_ILLEGAL_PARAMETER,
        ERROR_UNEXPECTED,
        ERROR_REQUEST_REJECTED,
        ERROR_TIMEOUT
    }

    /**
     * Subclasses must supply an enclosing ScaleConnection through connection.super(). onResult is
     * called on the command thread, not on the main thread.
     */
    abstract class ResultCallback {
        abstract void onResult(@NonNull ResultCode result);
    }

    /**
     * Writes one payload, then reads until the scale answers or goes quiet. It reports
     * ERROR_NOT_CONNECTED, ERROR_WRITE, the reply's outcome or ERROR_TIMEOUT to its
     * ResultCallback.
     */
    class CommandThread extends StoppableThread {
        private int timeoutMillis;
        private byte[] payload;
        private ResultCallback callback;

        CommandThread(int timeoutMillis, byte[] payload, ResultCallback callback) {
            this.timeoutMillis = timeoutMillis;
            this.payload = payload;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Holding the port keeps the ReaderThread from sending a reading request between this
            // command and its reply.
            synchronized (port) {
                if (!port.isOpen()) {
                    callback.onResult(ResultCode.ERROR_NOT_CONNECTED);
                    return;
                }

                // A negative count means the write failed; timeoutMillis bounds the write as well
                // as the later silence.
                int writtenSize = port.write(payload, 0, payload.length, timeoutMillis);
                if (writtenSize < 0) {
                    callback.onResult(ResultCode.ERROR_WRITE);
                    return;
                }

                byte[] buffer = new byte[128]; // Read buffer
                int pos = 0;
                // The idle clock starts at the write, so a scale that never replies times out
                // about timeoutMillis later, e.g. about 1000 ms for the handshake.
                long lastDataReceivedAt = System.currentTimeMillis();
                while (!stopRequested && pos < buffer.length) {
                    // Give the CPU a chance to take other actions
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        break;
                    }

                    // Appends at pos with a 50 ms read timeout, so one idle pass, including the 25
                    // ms sleep, takes up to about 75 ms.
                    int len = port.read(buffer, pos, buffer.length - pos, 50);
                    if (len > 0) {
                        pos += len;
                        lastDataReceivedAt = System.currentTimeMillis();
                        // Parse the data into responses
                        ScaleResponse.ScaleResponseParser parser = new ScaleResponse.ScaleResponseParser();
                        byte[] data = new byte[pos];
                        System.arraycopy(buffer, 0, data, 0, data.length);
                        parser.parse(data);

                        ScaleResponse lastResponse = parser.getLastResponse();

                        byte[] remainder = parser.remainder;
                        // The last recognised response decides: an accepting pattern from
                        // ScaleResponse gives SUCCESS, a rejecting one ERROR_REQUEST_REJECTED.
                        if (lastResponse != null && remainder != null) {
                            ResultCode result;
                            if (lastResponse.isSuccess()) {
                                result = ResultCode.SUCCESS;
                            } else {
                                result = ResultCode.ERROR_REQUEST_REJECTED;
                            }
                            callback.onResult(result);
                            break;
                        }

                    } else if (timeoutMillis < System.currentTimeMillis() - lastDataReceivedAt) {
                        // Time is counted from the last received byte, so a reply that keeps
                        // trickling in does not time out.
                        callback.onResult(ResultCode.ERROR_TIMEOUT);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Polls the scale for weights until stopped, with one request-and-reply cycle per pass and a
     * 100 ms pause between cycles.
     */
    class ReaderThread extends StoppableThread {
        @Override
        public void run() {
            while (!stopRequested) {
                synchronized (port) {
                    byte[] readingRequest = new ByteAccumulator()
                            .prepareReadingRequest()
                            .getBytes();
                    // Each cycle sends a fresh reading request with a 10000 ms write timeout.
                    int writtenSize = port.write(readingRequest, 0, readingRequest.length, 10000);
                    if (writtenSize < 0) {
                        // Reports the write failure on the main thread, then clears callback, so
                        // notices that run after it, such as the disconnect result, find no
                        // listener.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onDisconnect(ScaleConnection.this, DISCONNECT_READ_WRITE_ERROR);
                                }
                                callback = null;
                            }
                        });

                        // disconnect sets this thread's stop flag and closes the port; the break
                        // leaves at once instead of waiting for the loop check.
                        disconnect();
                        break;
                    }

                    byte[] buffer = new byte[128]; // Read buffer
                    int pos = 0;
                    long lastDataReceivedAt = System.currentTimeMillis();
                    while (!stopRequested && pos < buffer.length) {
                        // Give the CPU a chance to take other actions
                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException e) {
                            break;
                        }

                        int len = port.read(buffer, pos, buffer.length - pos, 50);
                        if (len > 0) {
                            pos += len;
                            lastDataReceivedAt = System.currentTimeMillis();
                            // Parse the data into responses and readings
                            ScaleResponse.ScaleResponseParser parser = new ScaleResponse.ScaleResponseParser();
                            byte[] data = new byte[pos];
                            System.arraycopy(buffer, 0, data, 0, data.length);
                            parser.parse(data);

                            ScaleResponse lastResponse = parser.getLastResponse();

                            byte[] remainder = parser.remainder;
                            // A reading only counts after a scale response; without one, keep
                            // reading and reparse.
                            if (lastResponse == null || remainder == null) continue;

                            // Readings are parsed only from the bytes after the last response.
                            ScaleReading.ReadingParser readingParser = new ScaleReading.ReadingParser();
                            readingParser.feed(remainder);
                            final ScaleReading reading = readingParser.getLatest();
                            // A response was seen but no complete reading yet, so wait for more
                            // bytes.
                            if (reading == null) continue;

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onReadScaleData(ScaleConnection.this, reading);
                                    }
                                }
                            });
                            // One reading per cycle; any further bytes go with this buffer, which
                            // is rebuilt next cycle.
                            break;

                        } else if (500 < System.currentTimeMillis() - lastDataReceivedAt) {
                            // 500 ms without new bytes ends the cycle without a reading, and the
                            // next pass sends a new request.
                            break;
                        }
                    }
                }

                // Sleeping outside the lock gives a waiting CommandThread a chance to take the
                // port.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {}
            }
        }
    }
}
