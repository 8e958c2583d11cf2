package com.starmicronics.starmgsio;

/**
 * Object to represent a hardware scale.
 * <p>
 * Call the method {@link #connect(ScaleCallback)} to connect to the scale.
 * Results and weight data are delivered to the given callback.
 * <p>
 * When you do not need to collect data from the scale anymore,
 * call method {@link #disconnect()} to disconnect from the scale.
 */
public abstract class Scale {

    /**
     * Constant which indicates connection success.
     */
    public static final int CONNECT_SUCCESS = 0;
    /**
     * Constant which indicates connection fail because of not available.
     */
    public static final int CONNECT_NOT_AVAILABLE = 100;
    /**
     * Constant which indicates connection fail because of already connected.
     */
    public static final int CONNECT_ALREADY_CONNECTED = 101;
    /**
     * Constant which indicates connection fail because of timeout.
     */
    public static final int CONNECT_TIMEOUT = 105;
    /**
     * Constant which indicates connection fail because of not supported.
     */
    public static final int CONNECT_NOT_SUPPORTED = 106;
    /**
     * Constant which indicates connection fail because of not granted permission.
     */
    public static final int CONNECT_NOT_GRANTED_PERMISSION = 107;
    /**
     * Constant which indicates that a connection is already in progress.
     */
    public static final int CONNECT_NOW_CONNECTING = 108;
    /**
     * Constant which indicates connection fail because of read-write error.
     */
    public static final int CONNECT_READ_WRITE_ERROR = 109;
    /**
     * Constant which indicates connection fail because of unexpected error.
     */
    public static final int CONNECT_UNEXPECTED_ERROR = 200;
    
    /**
     * Constant which indicates disconnection success.
     */
    public static final int DISCONNECT_SUCCESS = 0;
    /**
     * Constant which indicates disconnection does not occur because of not connected.
     */
    public static final int DISCONNECT_NOT_CONNECTED = 102;
    /**
     * Constant which indicates unexpected disconnection.
     */
    public static final int DISCONNECT_UNEXPECTED_DISCONNECTION = 104;
    /**
     * Constant which indicates disconnection fail because of timeout.
     */
    public static final int DISCONNECT_TIMEOUT = 105;
    /**
     * Constant which indicates disconnection fail because of read-write error.
     */
    public static final int DISCONNECT_READ_WRITE_ERROR = 109;
    /**
     * Constant which indicates disconnection fail because of unexpected error.
     */
    public static final int DISCONNECT_UNEXPECTED_ERROR = 200;

    /**
     * Constant which indicates setting update success.
     */
    public static final int UPDATE_SETTING_SUCCESS = 0;
    /**
     * Constant which indicates setting update fail because of not connected.
     */
    public static final int UPDATE_SETTING_NOT_CONNECTED = 102;
    /**
     * Constant which indicates setting update fail because of request rejection.
     */
    public static final int UPDATE_SETTING_REQUEST_REJECTED = 103;
    /**
     * Constant which indicates setting update fail because of timeout.
     */
    public static final int UPDATE_SETTING_TIMEOUT = 105;
    /**
     * Constant which indicates setting update fail because of other request is executing.
     */
    public static final int UPDATE_SETTING_ALREADY_EXECUTING = 110;
    /**
     * Constant which indicates setting update fail because of unexpected error.
     */
    public static final int UPDATE_SETTING_UNEXPECTED_ERROR = 200;

    /**
     * Connects to the connection target.
     * The callback receives the connection result and, after a successful connection,
     * the weight data from the scale.
     *
     * @param callback should be implemented to receive the result
     */
    public abstract void connect(ScaleCallback callback);

    /**
     * Disconnects from the current connection target.
     */
    public abstract void disconnect();

    /**
     * Updates the scale setting based on the specified values.
     *
     * @param setting the scale setting used by this operation
     */
    public abstract void updateSetting(ScaleSetting setting);

}
