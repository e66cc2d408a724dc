/*
 * Reshapes a list of tagged record maps into summary point data and date-grouped shopping point
 * entries. Each input element is a Map with a String "tag" and a list of String maps under "info",
 * and "T5567" entries also carry a String "date". Only "T5532" and "T5567" entries are used, and
 * other tags are skipped. getShoppingPointArray builds a projected copy of the input and a list of
 * empty per-date shells, then fills each shell with the projected info of every "T5567" entry that
 * shares its date; getHeaderArray reads the dates from that result. getPointMap and
 * getPointMapArray read "T5532" info straight from the input.
 */
package com.dorsazo.app.GlobalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ShoppingPointData
{
    /**
     * Collects the date of every "T5567" entry in getShoppingPointArray's result and sorts them;
     * repeated dates stay repeated, so entries dated "a", "a", "b" give ["a", "a", "b"].
     */
    public static ArrayList<String> getHeaderArray(ArrayList<Object> mCRMTL80508GlobalArray) {
        ArrayList<Map<String, Object>> mShoppingPointArray = getShoppingPointArray(mCRMTL80508GlobalArray);
        ArrayList<String> mHeaderArray = new ArrayList<>();
        if (mShoppingPointArray != null && mShoppingPointArray.size() > 0) {
            for (int i = 0; i < mShoppingPointArray.size(); i++) {
                Map<String, Object> mapT5567 = mShoppingPointArray.get(i);
                if (((String) mapT5567.get("tag")).equals("T5567")) {
                    mHeaderArray.add((String) mapT5567.get("date"));
                }
            }
            // The sort is a case-insensitive string comparison, not a date comparison, so dates
            // come out in time order only when all of them use the same zero-padded format; for
            // example "10" sorts before "9".
            Collections.sort(mHeaderArray, new Comparator<String>() {
                public int compare(String object1, String object2) {
                    return object1.compareToIgnoreCase(object2);
                }
            });
        }
        return mHeaderArray;
    }

    /**
     * Returns the first info map of the last "T5532" entry, since each match overwrites the one
     * before; with no match, or a null or empty list, the result is an empty HashMap. The returned
     * map is the input list's own element, so changing it changes the input.
     */
    public static Map<String, String> getPointMap(ArrayList<Object> mCRMTL80508GlobalArray) {
        Map<String, String> mMap = new HashMap<>();
        if (mCRMTL80508GlobalArray != null && mCRMTL80508GlobalArray.size() > 0) {
            for (int i = 0; i < mCRMTL80508GlobalArray.size(); i++) {
                Map<String, Object> mapT5532 = (Map<String, Object>) mCRMTL80508GlobalArray.get(i);
                // Every element must be a Map with a non-null String "tag"; an element without one
                // throws NullPointerException here.
                if (((String) mapT5532.get("tag")).equals("T5532")) {
                    ArrayList<Map<String, String>> mapT5532Info = (ArrayList<Map<String, String>>) mapT5532.get("info");
                    // A "T5532" entry whose info list is empty throws IndexOutOfBoundsException
                    // here.
                    mMap = mapT5532Info.get(0);
                }
            }
        }
        return mMap;
    }

    /**
     * Like getPointMap, but keeps the first info map of every "T5532" entry in input order instead
     * of only the last one; two matching entries give a two-element list.
     */
    public static ArrayList<Map<String, String>> getPointMapArray(ArrayList<Object> mCRMTL80508GlobalArray) {
        ArrayList<Map<String, String>> mArrayList = new ArrayList<>();
        if (mCRMTL80508GlobalArray != null && mCRMTL80508GlobalArray.size() > 0) {
            for (int i = 0; i < mCRMTL80508GlobalArray.size(); i++) {
                Map<String, Object> mapT5532 = (Map<String, Object>) mCRMTL80508GlobalArray.get(i);
                if (((String) mapT5532.get("tag")).equals("T5532")) {
                    ArrayList<Map<String, String>> mapT5532Info = (ArrayList<Map<String, String>>) mapT5532.get("info");
                    mArrayList.add(mapT5532Info.get(0));
                }
            }
        }
        return mArrayList;
    }

    /**
     * Example: input entries A and B dated "d1" and C dated "d2" yield three entries in input
     * order. The info lists of A and B each hold the projected info of both A and B, and C's holds
     * only C's.
     */
    public static ArrayList getShoppingPointArray(ArrayList<Object> mCRMTL80508GlobalArray) {
        // Projected copy with one entry per "T5532" or "T5567" element, in input order, each
        // holding a single ten-key info map.
        ArrayList<Map<String, Object>> mT5532Array = globalArrayToTrueArrayList(mCRMTL80508GlobalArray);
        // One shell per "T5567" element, carrying its date and an empty info list; these shells
        // are filled and returned, so every "T5567" input element appears once in the result,
        // including ones with duplicate dates.
        ArrayList<Map<String, Object>> mT5567Array = globalArrayToArrayListNullInfo(mCRMTL80508GlobalArray);
        if (mT5532Array != null && mT5532Array.size() > 0) {
            for (int i = 0; i < mT5532Array.size(); i++) {
                Map<String, Object> mapT5567 = mT5532Array.get(i);
                if (((String) mapT5567.get("tag")).equals("T5567")) {
                    String date = (String) mapT5567.get("date");
                    ArrayList<Map<String, String>> mapT5567Info = (ArrayList<Map<String, String>>) mapT5567.get("info");
                    // The projected info list holds exactly one map, so this yields a fresh
                    // ten-key copy of it.
                    Map<String, String> mMap = arrayListToMap(mapT5567Info);
                    for (int j = 0; j < mT5567Array.size(); j++) {
                        // A "T5567" entry with no date throws NullPointerException here; matching
                        // uses exact string equality, so "d1" and "D1" count as different dates.
                        if (date.equals((String) mT5567Array.get(j).get("date"))) {
                            ArrayList<Map<String, String>> mArrayList = (ArrayList<Map<String, String>>) mT5567Array.get(j).get("info");
                            // The same map object is added to every shell with this date, so
                            // editing it through one shell changes it in the others too.
                            mArrayList.add(mMap);
                        }
                    }
                }
            }
        }
        return mT5567Array;
    }

    /**
     * Builds the shells that getShoppingPointArray fills: one new map per "T5567" element holding
     * its tag, its date and a new, empty "info" list, returned as a raw list.
     */
    private static ArrayList globalArrayToArrayListNullInfo(ArrayList mCRMTL80508GlobalArray) {
        ArrayList<Map<String, Object>> mArrayList = new ArrayList<>();
        if (mCRMTL80508GlobalArray != null) {
            try {
                if (false) {
                    throw (JSONException) null;
                }
                if (mCRMTL80508GlobalArray.size() > 0) {
                    for (int i = 0; i < mCRMTL80508GlobalArray.size(); i++) {
                        Map<String, Object> mapT55 = (Map<String, Object>) mCRMTL80508GlobalArray.get(i);
                        String tag = (String) mapT55.get("tag");
                        if (tag.equals("T5567")) {
                            String date = (String) mapT55.get("date");
                            Map<String, String> mMap = arrayToInfoMap(mCRMTL80508GlobalArray, tag);
                            ArrayList<Map<String, String>> mapInfoT55 = new ArrayList<>();
                            Map<String, Object> mMapT55 = new HashMap<>();
                            mapInfoT55.add(mMap);
                            ArrayList<Map<String, String>> nullInfoT55 = new ArrayList<>();
                            mMapT55.put("tag", tag);
                            mMapT55.put("date", date);
                            mMapT55.put("info", nullInfoT55);
                            mArrayList.add(mMapT55);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;
    }

    /**
     * Returns one new map per "T5532" or "T5567" element in input order, each with an info list of
     * exactly one projected map; a "T5567" entry also keeps its date, while a "T5532" entry gets
     * none.
     */
    private static ArrayList globalArrayToTrueArrayList(ArrayList mCRMTL80508GlobalArray) {
        ArrayList<Map<String, Object>> mArrayList = new ArrayList<>();
        if (mCRMTL80508GlobalArray != null) {
            try {
                if (false) {
                    throw (JSONException) null;
                }
                if (mCRMTL80508GlobalArray.size() > 0) {
                    for (int i = 0; i < mCRMTL80508GlobalArray.size(); i++) {
                        Map<String, Object> mapT55 = (Map<String, Object>) mCRMTL80508GlobalArray.get(i);
                        String tag = (String) mapT55.get("tag");
                        if (tag.equals("T5532")) {
                            ArrayList<Map<String, String>> mapT5532Array = (ArrayList<Map<String, String>>) mapT55.get("info");
                            // Only the first map of the entry's info list is projected; any
                            // further maps are dropped.
                            Map<String, String> mMap = arrayToInfoMap(mapT5532Array, tag);
                            ArrayList<Map<String, String>> mapInfoT5532 = new ArrayList<>();
                            Map<String, Object> mMapT55 = new HashMap<>();
                            mapInfoT5532.add(mMap);
                            mMapT55.put("tag", tag);
                            mMapT55.put("info", mapInfoT5532);
                            mArrayList.add(mMapT55);
                        } else if (tag.equals("T5567")) {
                            String date = (String) mapT55.get("date");
                            ArrayList<Map<String, String>> mapT55Array = (ArrayList<Map<String, String>>) mapT55.get("info");
                            Map<String, String> mMap = arrayToInfoMap(mapT55Array, tag);
                            ArrayList<Map<String, String>> mapInfoT55 = new ArrayList<>();
                            Map<String, Object> mMapT55 = new HashMap<>();
                            mapInfoT55.add(mMap);
                            mMapT55.put("tag", tag);
                            mMapT55.put("date", date);
                            mMapT55.put("info", mapInfoT55);
                            mArrayList.add(mMapT55);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mArrayList;
    }

    /**
     * Copies the ten fixed keys for the given tag from the list's first map. Keys missing from the
     * source are stored with a null value, and all other keys are dropped. A null or empty list,
     * or any other tag, gives an empty map.
     */
    private static Map arrayToInfoMap(ArrayList<Map<String, String>> mArrayList, String tag) {
        Map<String, String> mMap = new HashMap<>();
        if (mArrayList != null && mArrayList.size() > 0) {
            Map<String, String> mapT55 = mArrayList.get(0);
            if (tag.equals("T5567")) {
                mMap.put("T556701", (mapT55.get("T556701")));
                mMap.put("T556702", (mapT55.get("T556702")));
                mMap.put("T556703", (mapT55.get("T556703")));
                mMap.put("T556704", (mapT55.get("T556704")));
                mMap.put("T556705", (mapT55.get("T556705")));
                mMap.put("T556706", (mapT55.get("T556706")));
                mMap.put("T556707", (mapT55.get("T556707")));
                mMap.put("T556708", (mapT55.get("T556708")));
                mMap.put("T556709", (mapT55.get("T556709")));
                mMap.put("T556710", (mapT55.get("T556710")));
            } else if (tag.equals("T5532")) {
                mMap.put("T553201", (mapT55.get("T553201")));
                mMap.put("T553202", (mapT55.get("T553202")));
                mMap.put("T553203", (mapT55.get("T553203")));
                mMap.put("T553204", (mapT55.get("T553204")));
                mMap.put("T553205", (mapT55.get("T553205")));
                mMap.put("T553206", (mapT55.get("T553206")));
                mMap.put("T553207", (mapT55.get("T553207")));
                mMap.put("T553208", (mapT55.get("T553208")));
                mMap.put("T553209", (mapT55.get("T553209")));
                mMap.put("T553210", (mapT55.get("T553210")));
            }
        }
        return mMap;
    }

    /**
     * Copies the ten "T5567" keys from each map in turn, so a later map overwrites an earlier one
     * and the result carries the last map's values; for example [{T556701:"x"}, {T556701:"y"}]
     * gives T556701 "y" and the other nine keys mapped to null.
     */
    private static Map arrayListToMap(ArrayList<Map<String, String>> mArrayList) {
        Map<String, String> mtMap = new HashMap<>();
        if (mArrayList != null && mArrayList.size() > 0) {
            for (int i = 0; i < mArrayList.size(); i++) {
                Map<String, String> mt5567 = mArrayList.get(i);
                mtMap.put("T556701", (mt5567.get("T556701")));
                mtMap.put("T556702", (mt5567.get("T556702")));
                mtMap.put("T556703", (mt5567.get("T556703")));
                mtMap.put("T556704", (mt5567.get("T556704")));
                mtMap.put("T556705", (mt5567.get("T556705")));
                mtMap.put("T556706", (mt5567.get("T556706")));
                mtMap.put("T556707", (mt5567.get("T556707")));
                mtMap.put("T556708", (mt5567.get("T556708")));
                mtMap.put("T556709", (mt5567.get("T556709")));
                mtMap.put("T556710", (mt5567.get("T556710")));
            }
        }
        return mtMap;
    }
}
