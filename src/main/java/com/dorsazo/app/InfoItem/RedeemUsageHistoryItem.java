/*
 * Holds one redeem usage record as ten string fields keyed by numeric codes, and is Serializable
 * so it can be passed whole. After the setters fill it, getT5567 builds one tagged string from all
 * ten fields through ConnectData, and getItemLog prints them to the debug log. It shares outer
 * code "5567" and field codes 556701 to 556710 with RedeemObtainHistoryItem, so its string follows
 * that class's layout except that no 556720 entry is added.
 */
package com.dorsazo.app.InfoItem;

import android.util.Log;

import com.dorsazo.app.ConnectUtils.ConnectData;

import java.io.Serializable;

public class RedeemUsageHistoryItem implements Serializable {

    /**
     * No field here is parsed or checked; each setter stores its argument as given, null included.
     */
    private String T556701;

    private String T556702;

    private String T556703;

    private String T556704;

    private String T556705;

    private String T556706;

    private String T556707;

    private String T556708;

    private String T556709;

    private String T556710;


    /**
     *  Debug 用：列出此項目的所有訊息
     */
    public void getItemLog(){
        // Logs all ten fields under tag "###" in code order; unset ones print as "null".
        Log.d("###", "=======================");
        Log.d("###", "T556701 = " + getT556701());
        Log.d("###", "T556702 = " + getT556702());
        Log.d("###", "T556703 = " + getT556703());
        Log.d("###", "T556704 = " + getT556704());
        Log.d("###", "T556705 = " + getT556705());
        Log.d("###", "T556706 = " + getT556706());
        Log.d("###", "T556707 = " + getT556707());
        Log.d("###", "T556708 = " + getT556708());
        Log.d("###", "T556709 = " + getT556709());
        Log.d("###", "T556710 = " + getT556710());
        Log.d("###", "=======================");

    }

    public String getT5567() {
        // Concatenates one ConnectData.xmlTagConstraintTag result per field in order 556701 to
        // 556710 and hands the body with outer code "5567" to ConnectData.xmlTag. A field added to
        // the class reaches this string only if it is listed here too.
        return ConnectData.xmlTag("5567",
                ConnectData.xmlTagConstraintTag("556701", getT556701()) +
                        ConnectData.xmlTagConstraintTag("556702", getT556702()) +
                        ConnectData.xmlTagConstraintTag("556703", getT556703()) +
                        ConnectData.xmlTagConstraintTag("556704", getT556704()) +
                        ConnectData.xmlTagConstraintTag("556705", getT556705()) +
                        ConnectData.xmlTagConstraintTag("556706", getT556706()) +
                        ConnectData.xmlTagConstraintTag("556707", getT556707()) +
                        ConnectData.xmlTagConstraintTag("556708", getT556708()) +
                        ConnectData.xmlTagConstraintTag("556709", getT556709()) +
                        ConnectData.xmlTagConstraintTag("556710", getT556710())
        );

    }

    public String getT556701() {
        return T556701;
    }

    public void setT556701(String t556701) {
        T556701 = t556701;
    }

    public String getT556702() {
        return T556702;
    }

    public void setT556702(String t556702) {
        T556702 = t556702;
    }

    public String getT556703() {
        return T556703;
    }

    public void setT556703(String t556703) {
        T556703 = t556703;
    }

    public String getT556704() {
        return T556704;
    }

    public void setT556704(String t556704) {
        T556704 = t556704;
    }

    public String getT556705() {
        return T556705;
    }

    public void setT556705(String t556705) {
        T556705 = t556705;
    }

    public String getT556706() {
        return T556706;
    }

    public void setT556706(String t556706) {
        T556706 = t556706;
    }

    public String getT556707() {
        return T556707;
    }

    public void setT556707(String t556707) {
        T556707 = t556707;
    }

    public String getT556708() {
        return T556708;
    }

    public void setT556708(String t556708) {
        T556708 = t556708;
    }

    public String getT556709() {
        return T556709;
    }

    public void setT556709(String t556709) {
        T556709 = t556709;
    }

    public String getT556710() {
        return T556710;
    }

    public void setT556710(String t556710) {
        T556710 = t556710;
    }
}
