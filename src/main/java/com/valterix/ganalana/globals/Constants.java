package com.valterix.ganalana.globals;

/**
 * Server addresses. Utils forms BASE_URL ("http://host/") and WS_URL ("ws://host:3000/") from the
 * master, its backup or one of the slaves, so those two are reassigned at run time.
 */
public class Constants {

    public static String SERVER_MASTER = "localhost";
    public static String SERVER_MASTER_BKP = "localhost";
    public static String[] SERVER_SLAVE = new String[0];

    public static String BASE_URL = "http://" + SERVER_MASTER + "/";
    public static String WS_URL = "ws://" + SERVER_MASTER + ":3000/";
    public static String CHAT_WS_URL = "ws://" + SERVER_MASTER + ":3000/chat";
    public static String CHAT_WS_PRACTICE_URL = "ws://" + SERVER_MASTER + ":3000/practicechat";
}
