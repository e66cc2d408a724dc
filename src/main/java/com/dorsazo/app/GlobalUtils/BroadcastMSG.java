/*
 * Collects the action strings and shared string constants that broadcast senders and receivers
 * match on. A sender and its receivers must use the same constant. Each value must stay distinct
 * from the others, because an IntentFilter matches only on the raw string. Several values differ
 * from their field names, such as ALARM_INTENT, which AlarmData's timers send and which holds
 * "ALERT_INTENT", or the entries ending in "_BS". Anything that matches on literal text must use
 * the value, not the name.
 */
package com.dorsazo.app.GlobalUtils;

public class BroadcastMSG {

    //========================================
    //alarm
    public static final String ALARM_INTENT = "ALERT_INTENT";
    //========================================
    //Before API 33 RECEIVER_NOT_EXPORTED is ignored. A receiver registered with this signature
    //permission (declared in the manifest) only gets broadcasts from this app.
    public static final String NOT_EXPORTED_PERMISSION = "com.dorsazo.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    //========================================
    //home viewpager
    public static final String HOME_VIEWPAGER_CLICK = "HOME_VIEWPAGER_CLICK" ;
    //========================================
    //========================================
    //recevier
    public static final String GO_TO_RESTAURANT_WAITING =  "GO_TO_RESTAURANT_WAITING" ;
    /**
     * The waiting and booking actions are separate strings, so a receiver that handles both must
     * add both to its filter.
     */
    public static final String GO_TO_RESTAURANT_BOOKING =  "GO_TO_RESTAURANT_BOOKING" ;
    public static final String RESTAURANT_BOOKING_AND_WAITING_RESULT = "RESTAURANT_BOOKING_AND_WAITING_RESULT";
    public static final String SET_NEWS_TAB_BAR_RED_POINT = "SET_NEWS_TAB_BAR_RED_POINT" ;
    //========================================
    //========================================
    public static final String GET_EWALLET_PASSWORD_ERROR_CODE = "GET_EWALLET_PASSWORD_ERROR_CODE";
    public static final String GOTO_PASSWORD_MODIFY = "GOTO_PASSWORD_MODIFY" ;
    public static final String PRIVACY_CHECK = "PRIVACY_CHECK" ;

    /**
     * The value adds "_BS" to the field name. Changing it would stop any receiver registered with
     * the old text from matching.
     */
    public static final String EDMDETAIL_CHILD_IS_BEEN_CLICK = "EDMDETAIL_CHILD_IS_BEEN_CLICK_BS" ;

    public static final String GET_EVENT_CREDIT_CARD_DATA = "GET_EVENT_CREDIT_CARD_DATA_BS";

    public static final String GET_REQUEST_PW_RESPONSE_CODE = "GET_REQUEST_PW_RESPONSE_CODE_BS";

    public static final String GET_RETURN_RESET_TIMER = "GET_RETURN_RESET_TIMER_BS";
    public static final String GET_RETURN_RESET_TIMER2 = "GET_RETURN_RESET_TIMER2_BS";
    /**
     * RESET_TIMER_BS, GET_RETURN_RESET_TIMER_BS and GET_RETURN_RESET_TIMER2_BS are three separate
     * actions, so a receiver must list each one it wants.
     */
    public static final String RESET_TIMER = "RESET_TIMER_BS";

    public static final String LOGIN_STATUS = "LOGIN_STATUS";

//========================================
    //========================================
    public static final String API_RESPONSE_CODE_SUCCESS = "API_RESPONSE_CODE_SUCCESS";

    public static final String FINISH_BUILD_BARCODE_TASK = "FINISH_BUILD_BARCODE_TASK_BS";
//========================================
    //========================================
    public static final String API_RESPONSE_CODE_FAILED = "API_RESPONSE_CODE_FAILED";

    //========================================
    //========================================
    //app cert
    public static final String GET_APP_CERTIFICATION_CODE = "GET_APP_CERTIFICATION_CODE";

    //重新發送驗證碼
    public static final String RESEND_APP_CERTIFICATION = "RESEND_APP_CERTIFICATION";

    public static final String RECEIPT_UPDATE_RESULT = "RECEIPT_UPDATE_RESULT";

    /**
     * The value is split across two lines only for width, and it equals the field name.
     */
    public static final String GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD =
            "GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD";

    public static final String GET_NEWS_CHOOSE_ID = "GET_NEWS_CHOOSE_ID";

    public static final String GET_CHEQUE_KEY_IN_WRITEOFF_RESULT = "GET_CHEQUE_KEY_IN_WRITEOFF_RESULT";

    public static final String GET_CHEQUE_WRITEOFF_RESULT = "GET_CHEQUE_WRITEOFF_RESULT";

    public static final String CHANGE_BG_COLOR_EXTRA_KEY = "CHANGE_BG_COLOR_EXTRA_KEY";

    //========================================
    //========================================
    public static final String CHANGE_THE_TAB_BAR_BG_COLOR = "CHANGE_THE_TAB_BAR_BG_COLOR" ;

    //message update
    public static final String GET_DELETE_ID = "GET_DELETE_ID_BS" ;
    public static final String GET_DELETE_MESSAGE_RESULT = "GET_DELETE_MESSAGE_RESULT_BS";
    /**
     * This value and GET_READ_MESSAGE_ARRAY_RESULT are distinct strings, so a receiver filtering
     * on one never gets broadcasts sent with the other.
     */
    public static final String GET_READ_MESSAGE_RESULT = "GET_READ_MESSAGE_RESULT_BS" ;
    //========================================

    //========================================
    public static final String GET_ADD_MY_FAVORITE_RETURN = "GET_ADD_MY_FAVORITE_RETURN_BS";
    public static final String GET_DELETE_MY_FAVORITE_RETURN = "GET_DELETE_MY_FAVORITE_RETURN_BS" ;


    //=======================================
    public static final String GET_READ_MESSAGE_ARRAY_RESULT = "GET_READ_MESSAGE_ARRAY_RESULT" ;


}
