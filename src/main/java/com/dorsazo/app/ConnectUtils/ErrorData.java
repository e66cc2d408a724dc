/*
 * Formats an error as description then status in parentheses: ("E01", "Timeout") gives
 * "Timeout(E01)". isDescOnly drops the status.
 */
package com.dorsazo.app.ConnectUtils;

public class ErrorData {
    public static String buildErrorMsg(String status, String statusDesc) {
        return statusDesc + "(" + status + ")";
    }

    public static String buildErrorMsg(String status, String statusDesc, boolean isDescOnly) {
        return !isDescOnly ? buildErrorMsg(status, statusDesc) : statusDesc;
    }
}
