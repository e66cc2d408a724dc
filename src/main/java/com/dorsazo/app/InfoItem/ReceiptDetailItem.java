/*
 * Holds one receipt detail record as fields keyed by numeric codes; most are single strings and
 * three (T554211, T554212, T554218) are lists of strings. Callers fill the record through the
 * setters. They then call getT5542 to build one tagged string through ConnectData from the twenty
 * single-string fields between 554201 and 554226, or getItemLog to print those fields plus T554218
 * to the debug log. The other two list fields and T554241 to T554244 are reached only through
 * their own accessors.
 */
package com.dorsazo.app.InfoItem;

import android.util.Log;

import com.dorsazo.app.ConnectUtils.ConnectData;

import java.io.Serializable;
import java.util.ArrayList;

public class ReceiptDetailItem implements Serializable {

    private String T554201;
    private String T554202;
    private String T554203;
    private String T554204;
    private String T554205;
    private String T554207;
    private String T554208;
    private String T554209;
    private String T554210;
    /**
     * The three ArrayList fields hold the very reference handed to the setter, not a copy, so a
     * caller that keeps its list and later changes it changes this item as well.
     */
    private ArrayList<String> T554211;
    private ArrayList<String> T554212;
    private String T554213;
    private String T554214;
    private String T554217;
    private ArrayList<String> T554218;
    private String T554219;
    private String T554220;
    private String T554221;
    private String T554222;
    private String T554223;
    private String T554224;
    private String T554225;
    private String T554226;
    /**
     * T554241 to T554244 are stored and returned by their accessors, but neither getItemLog nor
     * getT5542 uses them.
     */
    private String T554241;
    private String T554242;
    private String T554243;
    private String T554244;

    public void getItemLog() {
        // Logs twenty-one fields under tag "###" in code order, skipping T554211, T554212 and
        // T554241 to T554244; any unset field prints as "null".
        Log.d("###", "=======================");
        Log.d("###", "T554201 = " + getT554201());
        Log.d("###", "T554202 = " + getT554202());
        Log.d("###", "T554203 = " + getT554203());
        Log.d("###", "T554204 = " + getT554204());
        Log.d("###", "T554205 = " + getT554205());
        Log.d("###", "T554207 = " + getT554207());
        Log.d("###", "T554208 = " + getT554208());
        Log.d("###", "T554209 = " + getT554209());
        Log.d("###", "T554210 = " + getT554210());
        Log.d("###", "T554213 = " + getT554213());
        Log.d("###", "T554214 = " + getT554214());
        Log.d("###", "T554217 = " + getT554217());
        // The list goes through ArrayList.toString, so two entries a and b print as "[a, b]" and a
        // list never set prints as "null".
        Log.d("###", "T554218 = " + getT554218());
        Log.d("###", "T554219 = " + getT554219());
        Log.d("###", "T554220 = " + getT554220());
        Log.d("###", "T554221 = " + getT554221());
        Log.d("###", "T554222 = " + getT554222());
        Log.d("###", "T554223 = " + getT554223());
        Log.d("###", "T554224 = " + getT554224());
        Log.d("###", "T554225 = " + getT554225());
        Log.d("###", "T554226 = " + getT554226());
        Log.d("###", "=======================");

    }

    public String getT5542() {

        // Concatenates one ConnectData.xmlTagConstraintTag result per single-string field and
        // passes the body with outer code "5542" to ConnectData.xmlTag. Codes 554206, 554215 and
        // 554216 have no field, and no list field or T554241 to T554244 is included. Editing this
        // list changes the order and content of the produced string.
        return ConnectData.xmlTag("5542",
                ConnectData.xmlTagConstraintTag("554201", getT554201()) +
                        ConnectData.xmlTagConstraintTag("554202", getT554202()) +
                        ConnectData.xmlTagConstraintTag("554203", getT554203()) +
                        ConnectData.xmlTagConstraintTag("554204", getT554204()) +
                        ConnectData.xmlTagConstraintTag("554205", getT554205()) +
                        ConnectData.xmlTagConstraintTag("554207", getT554207()) +
                        ConnectData.xmlTagConstraintTag("554208", getT554208()) +
                        ConnectData.xmlTagConstraintTag("554209", getT554209()) +
                        ConnectData.xmlTagConstraintTag("554210", getT554210()) +
                        ConnectData.xmlTagConstraintTag("554213", getT554213()) +
                        ConnectData.xmlTagConstraintTag("554214", getT554214()) +
                        ConnectData.xmlTagConstraintTag("554217", getT554217()) +
                        ConnectData.xmlTagConstraintTag("554219", getT554219()) +
                        ConnectData.xmlTagConstraintTag("554220", getT554220()) +
                        ConnectData.xmlTagConstraintTag("554221", getT554221()) +
                        ConnectData.xmlTagConstraintTag("554222", getT554222()) +
                        ConnectData.xmlTagConstraintTag("554223", getT554223()) +
                        ConnectData.xmlTagConstraintTag("554224", getT554224()) +
                        ConnectData.xmlTagConstraintTag("554225", getT554225()) +
                        ConnectData.xmlTagConstraintTag("554226", getT554226())

        );

    }

    public String getT554201() {
        return T554201;
    }

    public void setT554201(String t554201) {
        T554201 = t554201;
    }

    public String getT554202() {
        return T554202;
    }

    public void setT554202(String t554202) {
        T554202 = t554202;
    }

    public String getT554203() {
        return T554203;
    }

    public void setT554203(String t554203) {
        T554203 = t554203;
    }

    public String getT554204() {
        return T554204;
    }

    public void setT554204(String t554204) {
        T554204 = t554204;
    }

    public String getT554205() {
        return T554205;
    }

    public void setT554205(String t554205) {
        T554205 = t554205;
    }

    public String getT554207() {
        return T554207;
    }

    public void setT554207(String t554207) {
        T554207 = t554207;
    }

    public String getT554208() {
        return T554208;
    }

    public void setT554208(String t554208) {
        T554208 = t554208;
    }

    public String getT554209() {
        return T554209;
    }

    public void setT554209(String t554209) {
        T554209 = t554209;
    }

    public String getT554210() {
        return T554210;
    }

    public void setT554210(String t554210) {
        T554210 = t554210;
    }

    /**
     * Returns the stored list itself, so adding to or clearing the result changes this item; it is
     * null until setT554211 is called.
     */
    public ArrayList<String> getT554211() {
        return T554211;
    }

    public void setT554211(ArrayList<String> t554211) {
        T554211 = t554211;
    }

    /**
     * Same sharing as T554211: the caller receives the stored list, not a copy.
     */
    public ArrayList<String> getT554212() {
        return T554212;
    }

    public void setT554212(ArrayList<String> t554212) {
        T554212 = t554212;
    }

    public String getT554213() {
        return T554213;
    }

    public void setT554213(String t554213) {
        T554213 = t554213;
    }

    public String getT554214() {
        return T554214;
    }

    public void setT554214(String t554214) {
        T554214 = t554214;
    }

    public String getT554217() {
        return T554217;
    }

    public void setT554217(String t554217) {
        T554217 = t554217;
    }

    /**
     * Same sharing as T554211; this list is the only one of the three that getItemLog prints.
     */
    public ArrayList<String> getT554218() {
        return T554218;
    }

    public void setT554218(ArrayList<String> t554218) {
        T554218 = t554218;
    }

    public String getT554219() {
        return T554219;
    }

    public void setT554219(String t554219) {
        T554219 = t554219;
    }

    public String getT554220() {
        return T554220;
    }

    public void setT554220(String t554220) {
        T554220 = t554220;
    }

    public String getT554221() {
        return T554221;
    }

    public void setT554221(String t554221) {
        T554221 = t554221;
    }

    public String getT554222() {
        return T554222;
    }

    public void setT554222(String t554222) {
        T554222 = t554222;
    }

    public String getT554223() {
        return T554223;
    }

    public void setT554223(String t554223) {
        T554223 = t554223;
    }

    public String getT554224() {
        return T554224;
    }

    public void setT554224(String t554224) {
        T554224 = t554224;
    }

    public String getT554225() {
        return T554225;
    }

    public void setT554225(String t554225) {
        T554225 = t554225;
    }

    public String getT554226() {
        return T554226;
    }

    public void setT554226(String t554226) {
        T554226 = t554226;
    }

    public String getT554241() {
        return T554241;
    }

    public void setT554241(String t554241) {
        T554241 = t554241;
    }

    public String getT554242() {
        return T554242;
    }

    public void setT554242(String t554242) {
        T554242 = t554242;
    }

    public String getT554243() {
        return T554243;
    }

    public void setT554243(String t554243) {
        T554243 = t554243;
    }

    public String getT554244() {
        return T554244;
    }

    public void setT554244(String t554244) {
        T554244 = t554244;
    }
}
