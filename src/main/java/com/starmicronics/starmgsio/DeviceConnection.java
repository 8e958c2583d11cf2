package com.starmicronics.starmgsio;

/**
 * Byte-level link to the scale. The outcome of an open or close is reported to the listener given
 * to it as a ConnectionResult.
 */
interface DeviceConnection {
    void open(ConnectionListener connectionListener);

    void close(ConnectionListener connectionListener);

    boolean isOpen();

    int read(byte[] buffer, int offset, int length, int timeout);

    int write(byte[] buffer, int offset, int length, int timeout);

    enum ConnectionResult {
        /**
         * Indicates successfully connection.
         */
        RESULT_SUCCESS,

        /**
         * Indicates the connection is in progress.
         */
        RESULT_NOW_CONNECTING,

        /**
         * Indicates connection has been established
         */
        RESULT_ALREADY_OPENED,

        /**
         * Device was not found
         */
        RESULT_NOT_FIND_DEVICE,

        /**
         * Indicates attempt to acquire port has failed
         */
        RESULT_FAILED,

        /**
         * Indicates permission is not granted
         */
        RESULT_NOT_GRANTED_PERMISSION,

        /**
         * Indicates unknown error
         */
        RESULT_UNKNOWN_ERROR
    }

    /**
     * Receives the connection that produced the result, so one listener can serve several
     * connections.
     */
    interface ConnectionListener {
        void onResult(DeviceConnection connection, ConnectionResult result);
    }
}
