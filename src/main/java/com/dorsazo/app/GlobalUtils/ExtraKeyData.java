/*
 * Holds string constants with distinct literal values; the class has no methods or state. Each
 * field is a compile-time constant, so Java copies its value into every class that refers to it,
 * and a changed value takes effect only in code compiled again against it. Most values are the
 * field name written in mixed case, but some are not, so the value, not the field name, is what
 * other code matches on.
 */
package com.dorsazo.app.GlobalUtils;

public class ExtraKeyData {
    public static final String APIRESPONSECODE         = "ApiResponseCode";            //For API error response code.
    public static final String APIRESPONSEERRORMSG     = "ApiResponseErrorMsg";        //For API error message.
    public static final String HIDE_ERROR_CODE         = "HideErrorCode";              //For API error parsing.
    public static final String GETADDMYFAVORITESTATUS  = "GetAddMyFavoriteStatus";
    public static final String GETDELETEMYFAVORITESTATUS  = "GetDeleteMyFavoriteStatus";
    public static final String RESTAURANT_ITEM_BUNDLE  = "RestaurantItemBundle";       //For restaurant item.
    public static final String EVENT_TYPE_ITEM_BUNDLE  = "EventTypeItemBundle";       //For event type item.
    public static final String NEWS_ITEM_BUNDLE             = "NewsItemBundle";
    public static final String NEWS_GO_TO_FUNCTION_EVENT       = "NewsGoToFunctionEvent";
    public static final String HOME_VIEW_PAGER_EVENT    = "HomeViewPagerEvent";
    public static final String PARKING_INFO_ITEM_BUNDLE = "ParkingInfoItemBundle";  //For parking info item.
    public static final String RECEIPT_ITEM_BUNDLE     = "ReceiptItemBundle";          //For receipt item.
    /**
     * The value ends in "Bundle" although the field name does not.
     */
    public static final String RESTAURANT_MENU_URL     = "RestaurantMenuURLBundle";    //For restaurant menu url.
    public static final String EDM_ITEM_BUNDLE         = "EdmItemBundle";              //For edm item.
    public static final String EDM_ITEM_BUNDLE_POSITION   = "EdmItemBundlePosition";      //For edm item click position.
    public static final String EDM_ITEM_CHOOSE_URL     = "EdmItemChooseUrl";           //For Edm choose url.
    public static final String EDM_ITEM_CHOOSE_EC_URL  = "EdmItemChooseECUrl";         //For Edm choose EC url.
    public static final String EDM_ITEM_CHOOSE_ARRAYLIST     = "EdmItemChooseArraylist";
    /**
     * This value and EDM_PAGE_ARRAY start with uppercase "EDM" while the other EDM constants use
     * "Edm"; String comparison is case-sensitive, so the exact casing is part of the value.
     */
    public static final String EDM_OPEN_ZOOM_PIC_URL   = "EDMOpenZoomPicUrl";
    public static final String BIRTHDAY_ITEM           = "BirthdayItem";
    public static final String EDM_PAGE_ARRAY          = "EDMPageArray";
    public static final String LUCKY_NUMBER_CAMPAIGN_ITEM_BUNDLE = "LuckyNumberCampaignItemBundle";   // For lucky number campaign item
    public static final String LUCKY_NUMBER_LIST_ITEM_BUNDLE = "LuckyNumberListItemBundle";
    public static final String GET_LUCKY_GAME_RESULT = "GetLuckyGameResult";
    public static final String EWALLET_USAGE_ITEM_BUNDLE = "EWalletUsageItemBundle";
    public static final String EWALLET_OBTAIN_ITEM_BUNDLE = "EWalletObtainItemBundle";
    public static final String GCM_INTENT_EXTRAS       = "GcmIntentExtras";            //For gcm send jump extras.
    public static final String BIRTHDAY_MULTIPLE_ITEM = "BirthdayMultipleItem";
    public static final String BIRTHDAY_MULTIPLE_ITEM_TITLE = "BirthdayMultipleItemTitle";
    public static final String BIRTHDAY_MULTIPLE_ITEM_TAG = "BirthdayMultipleItemTag";
    public static final String FINISH_BUILD_BARCODE_TASK = "FinishBuildBarcodeTask";
    public static final String QRCODE_SCAN_RESULT      = "QRCodeScanResult";
    public static final String RECEIPT_SCAN_RESULT = "ReceiptScanResult";
    public static final String RECEIPT_SCAN_GAIN_POINT = "ReceiptScanGainPoint";
}
