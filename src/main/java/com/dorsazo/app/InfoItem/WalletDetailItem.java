/*
 * Holds one wallet detail record as five string fields keyed by numeric codes, set and read only
 * through their accessors, and is Serializable so it can be passed whole. Unlike the other coded
 * items, it builds no tagged string and has no debug log.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class WalletDetailItem implements Serializable {

    private String T553301;
    private String T553302;
    private String T553303;
    private String T553306;
    private String T553309;


    public String getT553301() {
        return T553301;
    }

    public void setT553301(String t553301) {
        T553301 = t553301;
    }

    public String getT553302() {
        return T553302;
    }

    public void setT553302(String t553302) {
        T553302 = t553302;
    }

    public String getT553303() {
        return T553303;
    }

    public void setT553303(String t553303) {
        T553303 = t553303;
    }

    public String getT553306() {
        return T553306;
    }

    public void setT553306(String t553306) {
        T553306 = t553306;
    }

    public String getT553309() {
        return T553309;
    }

    public void setT553309(String t553309) {
        T553309 = t553309;
    }
}
