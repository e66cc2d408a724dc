/*
 * getCouponUsageHistoryArray runs in three steps. globalArrayToArrayListNullInfo makes one entry
 * with an empty info list for each distinct date. globalArrayToTrueArrayList copies each input
 * element with its info cut down to one map. Each copy is then appended to the entry with the same
 * date. Elements with any other tag are skipped, and every element needs a non-null "tag" because
 * it is compared with equals. getHeaderArray reruns the whole grouping and keeps only the sorted
 * dates. Copies keep a fixed set of 23 keys, and a key missing from the source is stored with a
 * null value.
 */
package com.dorsazo.app.GlobalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// 將 tag 為 "T5549" 的使用紀錄依日期 ("date") 分組，每組的 "info" 為該日的紀錄清單
public class CouponUsageHistoryData {

    /**
     * Copies the 23 listed keys from each map of the list into one shared map, so a later map
     * overwrites an earlier one. A null or empty list gives an empty map. Here each list holds
     * exactly one map, so the result is a copy of that map.
     */
    private static Map arrayListToMap(ArrayList<Map<String, String>> input_LM) {
        Map<String, String> temp_map = new HashMap<>();

        if (input_LM != null && input_LM.size() > 0) {
            for (int i = 0; i < input_LM.size(); i++) {
                Map<String, String> element_map = input_LM.get(i);

                //T5549
                temp_map.put("T554901", element_map.get("T554901"));
                temp_map.put("T554902", element_map.get("T554902"));
                temp_map.put("T554903", element_map.get("T554903"));
                temp_map.put("T554904", element_map.get("T554904"));
                temp_map.put("T554905", element_map.get("T554905"));
                temp_map.put("T554906", element_map.get("T554906"));
                temp_map.put("T554907", element_map.get("T554907"));
                temp_map.put("T554908", element_map.get("T554908"));
                temp_map.put("T554909", element_map.get("T554909"));
                temp_map.put("T554910", element_map.get("T554910"));
                temp_map.put("T554911", element_map.get("T554911"));
                temp_map.put("T554912", element_map.get("T554912"));
                temp_map.put("T554913", element_map.get("T554913"));
                temp_map.put("T554914", element_map.get("T554914"));
                temp_map.put("T554915", element_map.get("T554915"));
                temp_map.put("T554916", element_map.get("T554916"));
                temp_map.put("T554917", element_map.get("T554917"));
                temp_map.put("T554918", element_map.get("T554918"));
                temp_map.put("T554922", element_map.get("T554922"));
                temp_map.put("T554930", element_map.get("T554930"));
                temp_map.put("T554931", element_map.get("T554931"));
                temp_map.put("T554936", element_map.get("T554936"));
                temp_map.put("T554937", element_map.get("T554937"));
            }
        }

        return temp_map;
    }



    /**
     * Reads only the first element of input_AL, as a map, and copies the 23 listed keys from it
     * when input_tag is "T5549". Any other tag, or a null or empty list, gives an empty map.
     */
    private static Map arrayToInfoMap(ArrayList input_AL, String input_tag) {

        Map temp_infoMap = new HashMap<String, String>();

        if (input_AL != null && input_AL.size() > 0) {
            Map<String, String> element_element = (Map<String, String>) input_AL.get(0);

            if (input_tag.equals("T5549")) {

                //T5549
                temp_infoMap.put("T554901", element_element.get("T554901"));
                temp_infoMap.put("T554902", element_element.get("T554902"));
                temp_infoMap.put("T554903", element_element.get("T554903"));
                temp_infoMap.put("T554904", element_element.get("T554904"));
                temp_infoMap.put("T554905", element_element.get("T554905"));
                temp_infoMap.put("T554906", element_element.get("T554906"));
                temp_infoMap.put("T554907", element_element.get("T554907"));
                temp_infoMap.put("T554908", element_element.get("T554908"));
                temp_infoMap.put("T554909", element_element.get("T554909"));
                temp_infoMap.put("T554910", element_element.get("T554910"));
                temp_infoMap.put("T554911", element_element.get("T554911"));
                temp_infoMap.put("T554912", element_element.get("T554912"));
                temp_infoMap.put("T554913", element_element.get("T554913"));
                temp_infoMap.put("T554914", element_element.get("T554914"));
                temp_infoMap.put("T554915", element_element.get("T554915"));
                temp_infoMap.put("T554916", element_element.get("T554916"));
                temp_infoMap.put("T554917", element_element.get("T554917"));
                temp_infoMap.put("T554918", element_element.get("T554918"));
                temp_infoMap.put("T554922", element_element.get("T554922"));
                temp_infoMap.put("T554930", element_element.get("T554930"));
                temp_infoMap.put("T554931", element_element.get("T554931"));

                temp_infoMap.put("T554936", element_element.get("T554936"));
                temp_infoMap.put("T554937", element_element.get("T554937"));
            }

        }
        return temp_infoMap;
    }






    /**
     * Returns the per-date entries in HashSet order, not input order. Three elements dated A, A
     * and B give two entries: A with two info maps and B with one.
     */
    public static ArrayList getCouponUsageHistoryArray(ArrayList<Object> input_AL) {
        ArrayList<Map<String, Object>> TRUE_LM;
        TRUE_LM = globalArrayToTrueArrayList(input_AL);

        ArrayList<Map<String, Object>> NULLINFO_LM;
        NULLINFO_LM = globalArrayToArrayListNullInfo(input_AL);

        if (TRUE_LM != null && TRUE_LM.size() > 0) {
            for (int true_count = 0; true_count < TRUE_LM.size(); true_count++) {
                Map<String, Object> true_element_map = TRUE_LM.get(true_count);

                if (true_element_map.get("tag")
                        .equals("T5549")) {

                    String trueDate = (String) true_element_map.get("date");
                    Map<String, String> true_info_map;
                    true_info_map = arrayListToMap(
                            (ArrayList<Map<String, String>>) true_element_map.get("info"));

                    // Each date appears once in NULLINFO_LM, so every record is added to exactly
                    // one entry.
                    for (int false_count = 0; false_count < NULLINFO_LM.size(); false_count++) {
                        // This changes maps already held in NULLINFO_LM. The dedup inside
                        // globalArrayToArrayListNullInfo ran while every info list was still
                        // empty, which is what let same-date entries collapse into one.
                        if (trueDate.equals(NULLINFO_LM.get(false_count).get("date"))) {

                            ((ArrayList) NULLINFO_LM
                                    .get(false_count)
                                    .get("info"))
                                    .add(true_info_map);
                        }
                    }
                }

            }
        }

        //建構NULLINFO_LM ， 依照欄位名稱塞入FILED(欄位)值，返回NULLINFO_LM
        return NULLINFO_LM;
    }


    /**
     * Rebuilds the full grouping on every call, so calling it alongside getCouponUsageHistoryArray
     * does the work twice.
     */
    public static ArrayList<String> getHeaderArray(ArrayList<Object> input_AL) {
        ArrayList<Map<String, String>> false_LM;
        false_LM = getCouponUsageHistoryArray(input_AL);
        ArrayList<String> TRUEHEADER = new ArrayList<>();

        if (false_LM != null && false_LM.size() > 0) {
            for (int false_count = 0; false_count < false_LM.size(); false_count++) {

                Map<String, String> false_map = false_LM.get(false_count);

                if (false_map.get("tag")
                        .equals("T5549")) {
                    TRUEHEADER.add(false_map.get("date"));
                }
            }

            // Sorts dates as text, ignoring case. They come out in time order only for fixed-width
            // date strings with the most significant part first; "10" would sort before "9". The
            // list from getCouponUsageHistoryArray is not sorted, so headers must be paired with
            // groups by date, not by index.
            Collections.sort(TRUEHEADER, new Comparator<String>() {
                public int compare(String a, String b) {
                    return a.compareToIgnoreCase(b);
                }
            });

        }
        return TRUEHEADER;
    }


























    //將全域陣列轉變後塞入 info值為 []的新陣列
    private static ArrayList globalArrayToArrayListNullInfo(ArrayList<Object> Alist) {
        ArrayList<Map<String, Object>> MAPLIST = new ArrayList<>();

        // A null or empty input yields an empty list.
        if (Alist != null) {
            if (Alist.size() > 0) {
                for (int count = 0; count < Alist.size(); count++) {
                    Map<String, String> OPEN_map;
                    OPEN_map = (Map) Alist.get(count);

                    //5549
                    if (OPEN_map.get("tag")
                            .equals("T5549")) {

                        String TAG = OPEN_map.get("tag");
                        String DATE = OPEN_map.get("date");


                        Map<String, String> INFOMAP;
                        INFOMAP = arrayToInfoMap(Alist, TAG);

                        ArrayList<Map<String, String>> INFOLIST = new ArrayList<>();
                        Map<String, Object> ELEMENT_MAP = new HashMap<>();
                        INFOLIST.add(INFOMAP);

                        if (OPEN_map.get("tag").equals("T5549")) {
                            INFOLIST = new ArrayList<>();
                        }

                        ELEMENT_MAP.put("tag", TAG);
                        ELEMENT_MAP.put("date", DATE);
                        ELEMENT_MAP.put("info", INFOLIST);

                        MAPLIST.add(ELEMENT_MAP);//MAPLIST
                    }

                }
            }
        }

        //以 HashSet 去除相同 tag 與 date 的重複項目
        Set<Map<String, Object>> hs = new HashSet<>();
        // HashMap equality compares contents, and every info list is empty here. Entries with the
        // same tag and date are therefore equal, and only one survives. The order afterwards
        // follows the set, not the input.
        hs.addAll(MAPLIST);
        MAPLIST.clear();
        MAPLIST.addAll(hs);

        return MAPLIST;
    }




    //將有value值之 陣列取出後 為了合併到NULL值陣列
    private static ArrayList globalArrayToTrueArrayList(ArrayList<Object> Alist) {

        // Each T5549 element becomes a new map whose info list holds one map. That map is the
        // first record of the element's info list, cut to the 23 keys, or an empty map if that
        // list is null or empty. Duplicate dates are kept here, one entry per input element.
        ArrayList<Map<String, Object>> MAPLIST = new ArrayList<>();
        Map<String, Object> ELEMENT_MAP;

        if (Alist != null) {
            if (Alist.size() > 0) {
                for (int count = 0; count < Alist.size(); count++) {
                    ELEMENT_MAP = new HashMap<>();
                    Map<String, Object> OPEN_map;

                    OPEN_map = (Map) Alist.get(count);

                    //5549
                    if (OPEN_map.get("tag")
                            .equals("T5549")) {

                        String TAG = (String) OPEN_map.get("tag");
                        String DATE = (String) OPEN_map.get("date");
                        // The cast expects info to be an ArrayList; any other type throws
                        // ClassCastException.
                        ArrayList<Map<String, String>> INNFOARRAYLIST = (ArrayList<Map<String, String>>) OPEN_map.get("info");

                        Map<String, String> INFOMAP;
                        INFOMAP = arrayToInfoMap(INNFOARRAYLIST, TAG);

                        ArrayList<Map<String, String>> INFOLIST = new ArrayList<>();
                        INFOLIST.add(INFOMAP);

                        ELEMENT_MAP.put("tag", TAG);
                        ELEMENT_MAP.put("date", DATE);
                        ELEMENT_MAP.put("info", INFOLIST);

                        MAPLIST.add(ELEMENT_MAP);
                    }

                }
            }
        }

        return MAPLIST;
    }


}
