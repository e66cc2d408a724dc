/*
 * Holds eight string fields of a news entry, T556201 to T556208, set and read through plain
 * accessors. It is Serializable so it can travel in a Bundle. getItemLog writes each value to the
 * debug log, and getT5562 turns the entry into one string through ConnectData.xmlTag.
 */
package com.dorsazo.app.PageFragmentNews;

import android.util.Log;

import com.dorsazo.app.ConnectUtils.ConnectData;

import java.io.Serializable;

/**
 * Serializable lets the news fragments read it back with getSerializable("NewsItemBundle").
 */
public class NewsItem implements Serializable {
    private String T556201;
    private String T556202;
    private String T556203;
    private String T556204;
    private String T556205;
    private String T556206;
    private String T556207;
    private String T556208;

    /**
     * Logs a separator, then every field in order under tag "###"; string concatenation prints
     * null fields as "null".
     */
    public void getItemLog() {
        Log.d("###", "============================================");
        Log.d("###", "T556201 = " + getT556201());
        Log.d("###", "T556202 = " + getT556202());
        Log.d("###", "T556203 = " + getT556203());
        Log.d("###", "T556204 = " + getT556204());
        Log.d("###", "T556205 = " + getT556205());
        Log.d("###", "T556206 = " + getT556206());
        Log.d("###", "T556207 = " + getT556207());
        Log.d("###", "T556208 = " + getT556208());
        Log.d("###", "============================================");
    }

    public String getT5562() {
        // Each field's xmlTag result is appended in order from 556201 to 556208. The joined string
        // is then passed once more to xmlTag under the name "5562", and that result is returned.
        StringBuilder mXml = new StringBuilder();
        mXml.append(ConnectData.xmlTag("556201", getT556201()));
        mXml.append(ConnectData.xmlTag("556202", getT556202()));
        mXml.append(ConnectData.xmlTag("556203", getT556203()));
        mXml.append(ConnectData.xmlTag("556204", getT556204()));
        mXml.append(ConnectData.xmlTag("556205", getT556205()));
        mXml.append(ConnectData.xmlTag("556206", getT556206()));
        mXml.append(ConnectData.xmlTag("556207", getT556207()));
        mXml.append(ConnectData.xmlTag("556208", getT556208()));
        return ConnectData.xmlTag("5562", mXml.toString());
    }

    public String getT556201() {
        return T556201;
    }

    public String getT556202() {
        return T556202;
    }

    public String getT556203() {
        return T556203;
    }

    public String getT556204() {
        return T556204;
    }

    public String getT556205() {
        return T556205;
    }

    public String getT556206() {
        return T556206;
    }

    public String getT556207() {
        return T556207;
    }

    public String getT556208() { return T556208; }

    public void setT556201(String T556201) {
        this.T556201 = T556201;
    }

    public void setT556202(String T556202) {
        this.T556202 = T556202;
    }

    public void setT556203(String T556203) {
        this.T556203 = T556203;
    }

    public void setT556204(String T556204) {
        this.T556204 = T556204;
    }

    public void setT556205(String T556205) {
        this.T556205 = T556205;
    }

    public void setT556206(String T556206) {
        this.T556206 = T556206;
    }

    public void setT556207(String T556207) {
        this.T556207 = T556207;
    }

    public void setT556208(String T556208) {
        this.T556208 = T556208;
    }
}
