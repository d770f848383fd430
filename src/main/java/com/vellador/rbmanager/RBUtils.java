/*
 * Shared keys and a state enum that pass host and port on binding and label connection-state
 * broadcasts.
 */
package com.vellador.rbmanager;

public class RBUtils {
    public static final String INTENT_PORT = "RBMANAGER_INTENT_PORT";
    public static final String INTENT_HOST = "RBMANAGER_INTENT_HOST";
    public static final String INTENT_RB_SOCKET_STATE_ACTION = "RBMANAGER_RB_INTENT_SOCKET_STATE_ACTION";
    public static final String INTENT_RB_SOCKET_STATE = "RBMANAGER_RB_INTENT_SOCKET_STATE";
    public static final String INTENT_RB_SOCKET_ERROR = "RBMANAGER_RB_INTENT_SOCKET_ERROR";
    public static final String INTENT_RB_SOCKET_DISCONNECT_CODE = "RBMANAGER_RB_INTENT_SOCKET_DISCONNECT_CODE";
    public static final String INTENT_RB_SOCKET_DISCONNECT_REASON = "RBMANAGER_RB_INTENT_SOCKET_DISCONNECT_REASON";
    /**
     * Same text as the service's values and result extra names, so either constant reads a service
     * response broadcast.
     */
    public static final String INTENT_MESSAGE_VALUES = "values";
    public static final String INTENT_MESSAGE_RESULT = "result";

    /**
     * Sent as a Serializable extra, so receivers read it with getSerializableExtra and cast.
     */
    public static enum SocketState {
        CONNECTED, DISCONNECTED, MESSAGE, ERROR
    }
}
