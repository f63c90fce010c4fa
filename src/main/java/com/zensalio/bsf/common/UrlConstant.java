/*
 * Server base addresses and the update path; DEBUG is a mutable, non-final static flag.
 */
package com.zensalio.bsf.common;

public class UrlConstant {
    public static final String HTTP_SERVER_DEBUG = "http://192.168.1.222/server";
    public static final String HTTP_SERVER_RELEASE = "http://update.vendor.example";
    public static final String UPDATE_SDK = "/sdk/update.php";
    public static boolean DEBUG = false;
}
