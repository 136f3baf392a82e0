/*
 * Process-wide values: fixed endpoints and push sender tags, plus mutable static strings that
 * other classes write at runtime. The push service, for example, sets PUSH_SITE and PUSH_MSG_SNO.
 * All of these start empty again whenever the process restarts.
 */
package com.solrivo.shop;

public class Constants {

    public static final String MAIN_API_URL = "https://m.solrivo.kr/app/";
    // 푸시 서버 (오픈푸시 보고)
    public static String PUSH_SERVER_URL = "http://203.0.113.10:3333";

    public static String LOGIN_MEMNO = "";
    public static String PET_TYPE = "";
    public static String PET_BIRTH = "";
    public static String PET_NAME = "";
    public static String PET_KIND = "";

    // 일반 푸시
    public static final String PUSH_SENDER_SOLRIVO_APIS = "solrivo_apis";
    public static final String PUSH_SENDER_SOLRIVO_BRAIN= "solrivo_brain_v2";
    public static final String PUSH_SENDER_SOLRIVO_GODO = "solrivo_godo";
    public static String PUSH_TOKEN_SNO = "";
    public static String PUSH_TOKEN_SNO_V2 = "";
    public static String PUSH_SITE = "";
    public static String PUSH_MSG_SNO = "";
}
