/*
 * Holds shared string constants: the default port passed to startConnection, a one-decimal number
 * format, and the path-like names of robot services and topics. The activities, fragments and
 * dialogs pass these names to callService, publishTopic and subscribeTopic. They also register them
 * as broadcast actions and compare incoming actions against them, so each value doubles as a
 * request name and as a broadcast action name and must be kept exactly as written.
 */
package com.vellador.aisoylab;

public class Utils {

    /**
     * Kept as a String because startConnection takes the port as text.
     */
    public static final String RB_DEFAULT_PORT = "9091";

    /**
     * Format pattern with one decimal place, using the default locale's separator; for example
     * 3.14159 becomes "3.1" and 2.0 becomes "2.0".
     */
    public static final String STRING_FORMAT = "%.1f";

    /**
     * The RB_TOPIC, RB_SERVICE and RB_VELLADOR_SERVICE prefixes tell whether a value is meant for
     * topic calls or service calls; the paths themselves share one namespace.
     */
    public static final String RB_TOPIC_AIROS5_QR_CODE                  = "/airos5/qr/code";
    public static final String RB_SERVICE_GET_LANGUAGE                  = "/airos/state/get_language";
    public static final String RB_SERVICE_SET_LANGUAGE                  = "/airos/state/set_language";

    public static final String RB_SERVICE_SET_RGB                       = "/airos/color/set_rgb";
    public static final String RB_SERVICE_GET_RGB                       = "/airos/color/get_rgb";
    public static final String RB_SERVICE_GET_VOLUME                    = "/airos/audio/get_volume";
    public static final String RB_SERVICE_SET_VOLUME                    = "/airos/audio/set_volume";
    public static final String RB_SERVICE_GET_BATTERY                   = "/airos/state/battery";

    /**
     * Values under /kik/ use a separate path prefix from the /airos/ ones; lookups compare the
     * whole string, so the prefix matters.
     */
    public static final String RB_SERVICE_GET_EMOTION                   = "/airos/performance/get_emotion";
    public static final String RB_SERVICE_SET_EMOTION                   = "/airos/performance/set_emotion";
    public static final String RB_SERVICE_GET_SERVO_POS                 = "/airos/servo/get_pos";
    public static final String RB_SERVICE_MOVE_SERVO                    = "/airos/servo/move";
    public static final String RB_SERVICE_GET_MI_VECTOR                 = "/kik/mentor/get_mi_profile_list";
    public static final String RB_SERVICE_GET_USERPARAMS_LIST           = "/airos/identity/get_list_user_param";
    public static final String RB_SERVICE_SET_USERPARAMS                = "/airos/identity/set_user_param";
    public static final String RB_SERVICE_GET_SERIAL_NUMBER             = "/airos/identity/get_serial_number";
    public static final String RB_SERVICE_GET_AIROS_VERSION             = "/airos/identity/get_os_version";
    public static final String RB_SERVICE_GET_MAC                       = "/airos/identity/get_mac";
    public static final String RB_SERVICE_GET_IP                        = "/airos/identity/get_ip";
    public static final String RB_VELLADOR_SERVICE_GET_AGE                 = "/kik/life/get_age";
    public static final String RB_SERVICE_VELLADOR_GET_WIFI_LIST           = "/airos/system/get_list_wifi_networks";
    public static final String RB_SERVICE_VELLADOR_CONFIGURE_NETWORK       = "/airos/system/configure_network";
    public static final String RB_SERVICE_GET_NETWORK_NAME              = "/airos/system/get_network_param";
    public static final String RB_VELLADOR_SERVICE_UPDATE                  = "/airos/system/update";
    public static final String RB_SERVICE_GET_IMAGES_LIST               = "/airos/display/get_img_list";
    public static final String RB_SERVICE_DRAW_IMAGE                    = "/airos/display/draw";
    public static final String RB_SERVICE_DRAW_TEXT                     = "/airos/display/write";

    /**
     * Botapp names; CodeActivity relies on the state topic below to learn when a running script
     * has stopped.
     */
    public static final String RB_SERVICE_GET_BOTAPPLIST                = "/airos/botapp/get_botapp_dic";
    public static final String RB_SERVICE_PLAY_BOTAPP                   = "/airos/botapp/start";
    public static final String RB_SERVICE_STOP_BOTAPP                   = "/airos/botapp/stop";
    public static final String RB_SERVICE_GET_RUNNING_BOTAPP_LIST       = "/airos/botapp/get_running_botapp_list";

    public static final String RB_VELLADOR_SERVICE_GET_LIST_SOUNDS         = "/airos/audio/get_list_audio";
    public static final String RB_VELLADOR_SERVICE_SET_PLAY_SOUND          = "/airos/audio/play";
    public static final String RB_VELLADOR_SERVICE_SET_STOP_SOUND          = "/airos/audio/stop_all";
    public static final String RB_VELLADOR_SERVICE_SET_TTS                 = "/airos/tts/say";

    /**
     * These two service values are identical to the two topic values below, so a comparison
     * against either constant matches the same broadcast action.
     */
    public static final String RB_SERVICE_AIROS_BOTAPP_STOP_ALL         = "/airos/botapp/stop_all";
    public static final String RB_SERVICE_AIROS_BOTAPP_EXECUTE_SCRIPT   = "/airos/botapp/execute_script";

    /**
     * CodeActivity publishes generated Python to EXECUTE_SCRIPT, publishes STOP_ALL from its stop
     * button, and subscribes to STATE while resumed.
     */
    public static final String RB_TOPIC_AIROS_BOTAPP_EXECUTE_SCRIPT     = "/airos/botapp/execute_script";
    public static final String RB_TOPIC_AIROS_BOTAPP_STOP_ALL           = "/airos/botapp/stop_all";
    public static final String RB_TOPIC_AIROS_BOTAPP_STATE              = "/airos/botapp/state";
}
