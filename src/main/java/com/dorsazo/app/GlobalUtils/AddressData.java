/*
 * Looks up cities, districts and postal codes in a JSON asset, and joins address parts into one
 * string. Every lookup first calls readZipcodeTxtFromAssets to read the whole asset into a string
 * and then parses it again, so nothing is cached between calls. The asset is read as an array of
 * city objects. Each has "city_name" and a "districts" array whose objects carry "district_name"
 * and "district_zip_code". City and district indices are positions in that array order, so the
 * pair returned by readPositionFromZipCode fits the index parameters of the other lookups.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;

import com.dorsazo.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AddressData {

    //用來組合及確認地址字串
    //Combine address
    //Confirm empty string
    public static String addressCompleteString(String city, String district, String streetAddress) {
        // Joins the parts with no separator. City and district are always appended, so a null one
        // becomes the text "null". streetAddress is added only when it is non-null and non-empty,
        // so ("A", "B", "") gives "AB".
        String address = "";
        address += city ;
        address += district ;
        if ( streetAddress != null && !streetAddress.equals("")) {
            address += streetAddress ;
        }
        return address;
    }

    public static ArrayList<String> parserJsonToCityStringArray(Context context) {

        String city_json_string = readZipcodeTxtFromAssets(context);
        ArrayList<String> city_name_array = new ArrayList<>();

        try {
            JSONArray citys = new JSONArray(city_json_string);
            for (int i = 0; i < citys.length(); i++) {
                city_name_array.add(citys.getJSONObject(i).getString("city_name"));
            }

        } catch (JSONException e) {
            // On a JSONException the names gathered so far are returned. If the city at index 2
            // lacks "city_name", only the first two names come back.
            e.printStackTrace();
        }

        return city_name_array;
    }

    public static ArrayList<String> parserJsonToDistrictStringArray(Context context, int city_index) {
        String city_json_district_string = readZipcodeTxtFromAssets(context);
        ArrayList<String> district_name_array = new ArrayList<>();
        try {
            JSONArray citys = new JSONArray(city_json_district_string);
            // An out-of-range city_index makes getJSONObject throw JSONException, and the method
            // then returns an empty list.
            JSONArray districts = citys.getJSONObject(city_index).getJSONArray("districts");
            for (int i = 0; i < districts.length(); i++) {
                district_name_array.add(districts.getJSONObject(i).getString("district_name"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return district_name_array;
    }

    public static String parserJsonToZipCode(Context context, int city_index, int district_index) {
        String city_json_district_string = readZipcodeTxtFromAssets(context);
        String zip_code_string = "";

        try {
            JSONArray citys = new JSONArray(city_json_district_string);
            JSONArray districts = citys.getJSONObject(city_index).getJSONArray("districts");
            // Stays "" when either index is out of range or the field is missing.
            zip_code_string = districts.getJSONObject(district_index).getString("district_zip_code");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return zip_code_string;
    }

    public static int[] readPositionFromZipCode(Context context , String input_zip_code_string) {

        String city_json_district_string = readZipcodeTxtFromAssets(context);
        // If no district carries the given code, both entries stay 0, which is the same result as
        // a match at the first city's first district.
        int[] postition = new int[2]; //[0] = city index , [1] = district index
        boolean isOneLoop = false;


        try {
            JSONArray citys = new JSONArray(city_json_district_string);
            for (int c = 0; c < citys.length(); c++) {

                JSONArray districts = citys.getJSONObject(c).getJSONArray("districts");

                for (int d = 0; d < districts.length(); d++) {

                    String zip_code_string;
                    zip_code_string = districts.getJSONObject(d).getString("district_zip_code");
                    if (input_zip_code_string.equals(zip_code_string)) {
                        //CONFIRM THE POSITION
                        postition[0] = c ; //CONFIRM THE LOOP INDEX
                        postition[1] = d; //CONFIRM THE LOOP INDEX
                        isOneLoop = true ;
                        break;
                    }
                }

                // The flag carries the inner break out to the city loop, so the first match in
                // asset order wins.
                if (isOneLoop) {
                    break;
                }


            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postition;
    }


    private static String readZipcodeTxtFromAssets(Context context ) {
        BufferedReader bufferedReader ;
        StringBuilder stringBuilder = null;
        try {

            String file_name = context.getResources().getString(R.string.file_name_zip_code);
            // The asset name comes from a string resource, and the reader uses the platform
            // default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(file_name)));
            stringBuilder = new StringBuilder();
            String line = bufferedReader.readLine();
            while ( line != null) {
                // readLine strips line breaks and the lines are joined with no separator. JSON
                // still parses because newlines outside strings are only whitespace.
                stringBuilder.append(line);
                line = bufferedReader.readLine();
            }

            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }


        return stringBuilder.toString();
    }
}
