/*
 * Holds one parking record as string fields keyed by numeric codes, plus a closed flag and a
 * last-update time. It is Serializable, so a whole record can be passed as one object. Values
 * arrive through the setters. getT4212 then turns the thirteen 4212xx fields into one tagged
 * string through ConnectData, and getItemLog prints those same thirteen fields to the debug log.
 * T0461, T0468, T0469, T0470, T421224, IsClose and LastUpdateTime are read back only through their
 * own accessors and appear in neither the string nor the log.
 */
package com.dorsazo.app.InfoItem;

import android.util.Log;

import com.dorsazo.app.ConnectUtils.ConnectData;

import java.io.Serializable;

public class ParkingInfoItem implements Serializable {

    /**
     * Primitive, so a new item reads as not closed until setIsClose is called.
     */
    private boolean IsClose = false;

    /**
     * Kept as raw text; nothing here parses or checks its format, and like the String fields below
     * it stays null until its setter runs.
     */
    private String LastUpdateTime ;

    /**
     * T0461, T0468, T0469 and T0470 are read only by their own getters; no other method in this
     * class uses them.
     */
    private String T0461;

    private String T0468;

    private String T0469;

    private String T0470;

    private String T421201;

    private String T421202;

    private String T421203;

    private String T421204;

    private String T421205;

    private String T421206;

    private String T421207;

    private String T421208;

    private String T421209;

    private String T421210;

    private String T421211;

    private String T421212;

    private String T421214;

    private String T421224;


    /**
     *  Debug 用：列出此項目的所有訊息
     */
    public void getItemLog(){
        // Every line uses the tag "###". A field that was never set prints as "null", because
        // string concatenation turns a null reference into that word.
        Log.d("###", "=======================");
        Log.d("###", "T421201 = " + getT421201());
        Log.d("###", "T421202 = " + getT421202());
        Log.d("###", "T421203 = " + getT421203());
        Log.d("###", "T421204 = " + getT421204());
        Log.d("###", "T421205 = " + getT421205());
        Log.d("###", "T421206 = " + getT421206());
        Log.d("###", "T421207 = " + getT421207());
        Log.d("###", "T421208 = " + getT421208());
        Log.d("###", "T421209 = " + getT421209());
        Log.d("###", "T421210 = " + getT421210());
        Log.d("###", "T421211 = " + getT421211());
        Log.d("###", "T421212 = " + getT421212());
        Log.d("###", "T421214 = " + getT421214());
        Log.d("###", "=======================");
        
    }

    public String getT4212() {
        // Builds the body by concatenating one ConnectData.xmlTagConstraintTag result per field,
        // in the fixed order 421201 to 421212 and then 421214. It passes that body with the outer
        // code "4212" to ConnectData.xmlTag. Code 421213 has no field and T421224 is left out, so
        // a value set only through setT421224 never reaches this string.
        return ConnectData.xmlTag("4212",
                        ConnectData.xmlTagConstraintTag("421201", getT421201()) +
                        ConnectData.xmlTagConstraintTag("421202", getT421202()) +
                        ConnectData.xmlTagConstraintTag("421203", getT421203()) +
                        ConnectData.xmlTagConstraintTag("421204", getT421204()) +
                        ConnectData.xmlTagConstraintTag("421205", getT421205()) +
                        ConnectData.xmlTagConstraintTag("421206", getT421206()) +
                        ConnectData.xmlTagConstraintTag("421207", getT421207()) +
                        ConnectData.xmlTagConstraintTag("421208", getT421208()) +
                        ConnectData.xmlTagConstraintTag("421209", getT421209()) +
                        ConnectData.xmlTagConstraintTag("421210", getT421210()) +
                        ConnectData.xmlTagConstraintTag("421211", getT421211()) +
                        ConnectData.xmlTagConstraintTag("421212", getT421212()) +
                        ConnectData.xmlTagConstraintTag("421214", getT421214())
        );
    }

    /**
     * Autoboxes the primitive field, so the result is never null even though the return type
     * allows it.
     */
    public Boolean getIsClose() {
        return IsClose;
    }

    public String getLastUpdateTime(){ return LastUpdateTime;}

    public String getT0461() {
        return T0461;
    }

    public String getT0468() {
        return T0468;
    }

    public String getT0469() {
        return T0469;
    }

    public String getT0470() {
        return T0470;
    }

    public String getT421201() {
        return T421201;
    }

    public String getT421202() {
        return T421202;
    }

    public String getT421203() {
        return T421203;
    }

    public String getT421204() {
        return T421204;
    }

    public String getT421205() {
        return T421205;
    }

    public String getT421206() {
        return T421206;
    }

    public String getT421207() {
        return T421207;
    }

    public String getT421208() {
        return T421208;
    }

    public String getT421209() {
        return T421209;
    }

    public String getT421210() {
        return T421210;
    }

    public String getT421211() {
        return T421211;
    }

    public String getT421212() {
        return T421212;
    }

    public String getT421214() {
        return T421214;
    }

    public String getT421224() {
        return T421224;
    }

    /**
     * Unboxes its argument into the primitive field, so passing null throws NullPointerException
     * here.
     */
    public void setIsClose(Boolean isClose) {
        IsClose = isClose;
    }

    public void setLastUpdateTime(String time){ LastUpdateTime = time;}

    public void setT0461(String t0461) {
        T0461 = t0461;
    }

    public void setT0468(String t0468) {
        T0468 = t0468;
    }

    public void setT0469(String t0469) {
        T0469 = t0469;
    }

    public void setT0470(String t0470) {
        T0470 = t0470;
    }

    public void setT421201(String t421201) {
        T421201 = t421201;
    }

    public void setT421202(String t421202) {
        T421202 = t421202;
    }

    public void setT421203(String t421203) {
        T421203 = t421203;
    }

    public void setT421204(String t421204) {
        T421204 = t421204;
    }

    public void setT421205(String t421205) {
        T421205 = t421205;
    }

    public void setT421206(String t421206) {
        T421206 = t421206;
    }

    public void setT421207(String t421207) {
        T421207 = t421207;
    }

    public void setT421208(String t421208) {
        T421208 = t421208;
    }

    public void setT421209(String t421209) {
        T421209 = t421209;
    }

    public void setT421210(String t421210) {
        T421210 = t421210;
    }

    public void setT421211(String t421211) {
        T421211 = t421211;
    }

    public void setT421212(String t421212) {
        T421212 = t421212;
    }

    public void setT421214(String t421214) {
        T421214 = t421214;
    }

    /**
     * Stored and returned only; neither getItemLog nor getT4212 reads this value.
     */
    public void setT421224(String t421224) {
        T421224 = t421224;
    }

}
