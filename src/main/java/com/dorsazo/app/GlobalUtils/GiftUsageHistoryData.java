/*
 * Groups raw gift-usage records by date. Each input element is a Map with "tag", "date" and an
 * "info" list of Maps, and only records tagged "T5579" count. globalArrayToTrueArrayList turns
 * each record into an entry holding one field map, globalArrayToArrayListNullInfo builds one entry
 * with an empty info list per distinct date, and getGiftUsageHistoryArray appends each record's
 * field map to the entry for its date. getHeaderArray returns the distinct dates, sorted.
 */
package com.dorsazo.app.GlobalUtils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class GiftUsageHistoryData {

    /* return true ArrayList. */
	private static ArrayList globalArrayToTrueArrayList(ArrayList list) {
        // Returns one entry per T5579 record, in input order, shaped as tag, date and an info list
        // with one map of the thirteen T5579xx fields taken from the first Map of that record's
        // info list. Every element needs a non-null String "tag", or equals throws.
        ArrayList resultArrayList = new ArrayList();
        Map map, mapTmp;
        String status = "";
        if (list != null) {
            if (list.size() > 0) {
                for(int i = 0; i < list.size(); i++) {
                    map = (Map) list.get(i);
                    status = (String) map.get("tag");

                    if (status.equals("T5579")) {
                        String date = (String) map.get("date");
                        ArrayList arrayList = (ArrayList)map.get("info");
                        mapTmp = arrayToInfoMap(arrayList, status);
                        ArrayList infoArrayList = new ArrayList();
                        Map infoMap = new HashMap();
                        infoArrayList.add(mapTmp);
                        infoMap.put("tag", status);
                        infoMap.put("date", date);
                        infoMap.put("info", infoArrayList);
                        resultArrayList.add(infoMap);
                    }
                }
            }
        }

        return resultArrayList ;
    }

    /* return all not repeat ArrayList. */
	private static ArrayList globalArrayToArrayListNullInfo(ArrayList list) {
        // Builds a tag, date and empty info list for each T5579 record, then removes duplicates
        // below.
        ArrayList resultArrayList = new ArrayList();
        Map map, mapTmp;
        String status = "";
        if (list != null){
            if (list.size() > 0) {
                for(int i=0; i < list.size(); i++){
                    map = (Map) list.get(i);
                    status = (String) map.get("tag");
                    if (status.equals("T5579")) {
                        String status_ = status;
                        String date = (String) map.get("date");
                        mapTmp = arrayToInfoMap(list, status_);
                        ArrayList infoArrayList = new ArrayList();
                        Map infoMap = new HashMap();
                        infoArrayList.add(mapTmp);

                        ArrayList infoArray = new ArrayList();
                        infoMap.put("tag", status);
                        infoMap.put("date", date);
                        infoMap.put("info", infoArray);
                        resultArrayList.add(infoMap);
                    }
                }
            }
        }

        // HashMap equality compares contents, and at this point entries differ only by date, so
        // the set keeps one entry per distinct date, e.g. records dated A, A, B give two entries.
        // The list then follows the set's iteration order, not the input order.
        AbstractCollection s = new HashSet();

        s.addAll(resultArrayList);                  //ArrayList->HashSet
        resultArrayList.clear();
        resultArrayList.addAll(s);                  //insert resultArray

        return resultArrayList ;
    }

    /* input one array list return one HashMap. */
    private static Map arrayToInfoMap(ArrayList list, String status) {
        // Only the first element is read. A null or empty list, or a status other than "T5579",
        // gives an empty map, and keys missing from the source are stored with null values.
        Map map = list != null && list.size() > 0 ? (Map) list.get(0) : new HashMap();
        Map infoMap = new HashMap();
        String T557901 = "";
        String T557902 = "";
        String T557903 = "";
        String T557904 = "";
        String T557905 = "";
        String T557906 = "";
        String T557907 = "";
        String T557908 = "";
        String T557909 = "";
        String T557910 = "";
        String T557911 = "";
        String T557912 = "";
        String T557913 = "";

        if (list != null && list.size() > 0) {
            if (status.equals("T5579")) {
                T557901 = (String) map.get("T557901");
                T557902 = (String) map.get("T557902");
                T557903 = (String) map.get("T557903");
                T557904 = (String) map.get("T557904");
                T557905 = (String) map.get("T557905");
                T557906 = (String) map.get("T557906");
                T557907 = (String) map.get("T557907");
                T557908 = (String) map.get("T557908");
                T557909 = (String) map.get("T557909");
                T557910 = (String) map.get("T557910");
                T557911 = (String) map.get("T557911");
                T557912 = (String) map.get("T557912");
                T557913 = (String) map.get("T557913");
                
                infoMap.put("T557901", T557901);
                infoMap.put("T557902", T557902);
                infoMap.put("T557903", T557903);
                infoMap.put("T557904", T557904);
                infoMap.put("T557905", T557905);
                infoMap.put("T557906", T557906);
                infoMap.put("T557907", T557907);
                infoMap.put("T557908", T557908);
                infoMap.put("T557909", T557909);
                infoMap.put("T557910", T557910);
                infoMap.put("T557911", T557911);
                infoMap.put("T557912", T557912);
                infoMap.put("T557913", T557913);      
            }
        }

        return infoMap;
    }

    /* input one array list return one HashMap. */
    private static Map arrayListToMap(ArrayList list) {
        // Each element overwrites the same thirteen keys, so the last element's values win, and
        // null or empty input gives an empty map. Here the list always holds the single map from
        // arrayToInfoMap, so the result has its values, with all thirteen keys present even when
        // that map was empty.
        Map map = new HashMap();
        String T557901 = "";
        String T557902 = "";
        String T557903 = "";
        String T557904 = "";
        String T557905 = "";
        String T557906 = "";
        String T557907 = "";
        String T557908 = "";
        String T557909 = "";
        String T557910 = "";
        String T557911 = "";
        String T557912 = "";
        String T557913 = "";

        if (list != null) {
            if (list.size() > 0) {
                for(int i = 0; i < list.size(); i++){
                    Map tmpMap = (Map) list.get(i);
                    T557901 = (String) tmpMap.get("T557901");
                    T557902 = (String) tmpMap.get("T557902");
                    T557903 = (String) tmpMap.get("T557903");
                    T557904 = (String) tmpMap.get("T557904");
                    T557905 = (String) tmpMap.get("T557905");
                    T557906 = (String) tmpMap.get("T557906");
                    T557907 = (String) tmpMap.get("T557907");
                    T557908 = (String) tmpMap.get("T557908");
                    T557909 = (String) tmpMap.get("T557909");
                    T557910 = (String) tmpMap.get("T557910");
                    T557911 = (String) tmpMap.get("T557911");
                    T557912 = (String) tmpMap.get("T557912");
                    T557913 = (String) tmpMap.get("T557913");

                    map.put("T557901", T557901);
                    map.put("T557902", T557902);
                    map.put("T557903", T557903);
                    map.put("T557904", T557904);
                    map.put("T557905", T557905);
                    map.put("T557906", T557906);
                    map.put("T557907", T557907);
                    map.put("T557908", T557908);
                    map.put("T557909", T557909);
                    map.put("T557910", T557910);
                    map.put("T557911", T557911);
                    map.put("T557912", T557912);
                    map.put("T557913", T557913);  
                }
            }
        }

        return map;
    }

    /**
     * Each record's field map is appended to the info list of the grouped entry with the same
     * date; dates are unique after the duplicate removal, so each record lands in exactly one
     * entry. E.g. A, A, B gives entry A with two maps in input order and entry B with one. A null
     * date throws, and null input returns an empty list.
     */
    public static ArrayList getGiftUsageHistoryArray(ArrayList<Object> globalArray) {
        ArrayList trueArrayList = globalArrayToTrueArrayList(globalArray);
        ArrayList resultArrayList = globalArrayToArrayListNullInfo(globalArray);
        if (trueArrayList != null) {
            if (trueArrayList.size() > 0){
                for (int i = 0; i < trueArrayList.size(); i++) {
                    Map infoMap = (Map) trueArrayList.get(i);
                    String status = (String)infoMap.get("tag");
                    if (status.equals("T5579")) {
                        String date = (String)infoMap.get("date");
                        ArrayList arrayList = (ArrayList)infoMap.get("info");
                        Map map = arrayListToMap(arrayList);
                        for (int j = 0; j < resultArrayList.size(); j++) {
                            if (date.equals((String)((Map)resultArrayList.get(j)).get("date"))) {
                                ArrayList info = (ArrayList) ((Map) resultArrayList.get(j)).get("info");
                                info.add(map);  //內層arrayList
                            }
                        }
                    }
                }
            }
        }

        return resultArrayList;
    }

    /* return date array */
    public static ArrayList<String> getHeaderArray(ArrayList<Object> globalArray) {
        // Recomputes the grouped list and collects its dates, so each distinct date appears once.
        // They are sorted as text ignoring case, not parsed as dates, and the grouped list is in
        // set order, so index i here need not match index i there.
        ArrayList arrayHeader = getGiftUsageHistoryArray(globalArray);
        ArrayList dateArray =  new ArrayList();
        Map map = null;
        String status = "";

        if (arrayHeader != null) {
            if (arrayHeader.size() > 0) {
                for(int i = 0; i < arrayHeader.size(); i++) {
                    map = (Map) arrayHeader.get(i);
                    status = (String)map.get("tag");
                    if (status.equals("T5579")) {
                        dateArray.add((String) map.get("date"));
                    }
                }
                Collections.sort(dateArray, new Comparator<String>(){
                    @Override
                    public int compare(String lhs, String rhs){
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });
            }
        }

        return dateArray;
    }

}
