package com.dalvivo.actibook.maplog;

/**
 * The token service's answer, read by Gson:
 * {"result":{"AccessKeyId":..,"SecretAccessKey":..,"SessionToken":..,"Expiration":..}}.
 */
public class JsonBean {

    Result result;

    static class Result {
        String AccessKeyId;
        String SecretAccessKey;
        String SessionToken;
        String Expiration;
    }
}
