/*
 * Keeps a country table in the local database and answers lookups from it. Rows come from one of
 * two places: importCountryData parses a bundled asset through PDGJsonParser when the table is
 * empty, and getCountries inserts rows from a remote list, storing name, alpha-2 code and calling
 * codes as JSON array text. Every read opens its own DBHandler and closes it after the query, so
 * no connection is held between calls. The row order that getData returns backs both the spinner
 * adapter and the position-based getters, which count positions one higher than list indices.
 */
package com.alvovan.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.alvovan.sdk.data.DBContract;
import com.alvovan.sdk.data.DBHandler;
import com.alvovan.sdk.data.PDGCountryData;
import com.alvovan.sdk.util.PDGJsonParser;
import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDGCountry {

    private Context context;

    public PDGCountry(Context context) {
        this.context = context;
    }

    /**
     * Builds the adapter from the names in getData order, so adapter index i holds the same
     * country as getData().get(i).
     */
    public ArrayAdapter<String> createAdapter(Activity activity, int resource) {

        List<String> spinnerData = new ArrayList<>();

        for (PDGCountryData countryData : getData()) {
            spinnerData.add(countryData.getName());
        }

        return new ArrayAdapter<>(activity, resource, spinnerData);

    }

    /**
     * Looks up one row by name on a readable database and closes the handler before returning the
     * table helper's result.
     */
    public PDGCountryData findData(String countryName) {

        PDGCountryData countryData;

        DBHandler dbHandler = new DBHandler(context);

        countryData = DBContract.TABLE_COUNTRIES.findData(dbHandler.getReadableDatabase(), countryName);

        dbHandler.close();

        return countryData;

    }

    /**
     * Takes the first entry of the stored calling-code JSON array and prefixes a plus sign, so a
     * stored ["62","63"] gives "+62". If the stored text fails to parse, the empty string is
     * returned with no plus sign.
     */
    public String getCallingCode(String countryName) {

        String callingCode = "";

        PDGCountryData countryData = findData(countryName);

        try {

            JSONArray callingCodes = new JSONArray(countryData.getCallingCodes());

            callingCode = callingCodes.get(0).toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return "+" + callingCode;
    }

    /**
     * Fetches every country and inserts one row per entry. The listener's success callback fires
     * only after all rows are inserted. A JSONException is printed and reported as a "json"
     * failure.
     */
    public void getCountries(final PDGListener.CoreRequestListener listener) {

        String url = "https://restcountries.eu/rest/v2/all";

        HashMap<String, String> params = new HashMap<>();

        PDGRequest pdgRequest = new PDGRequest("get", url, params,
                new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String errorCode, String status) {
                listener.onRequestFailed(errorCode, status);
            }

            @Override
            public void onRequestSuccess(String output) {

                try {

                    JSONArray array = new JSONArray(output);

                    int arraySize = array.length();

                    PDGLog.message("[int] Size: " + arraySize);

                    DBHandler dbHandler = new DBHandler(context);

                    // Each element must carry name, alpha2Code and callingCodes, or getString
                    // throws and the request is reported as a "json" failure.
                    for (int i = 0; i < arraySize; i++) {

                        JSONObject object = array.getJSONObject(i);

                        String name = object.getString("name");
                        String code = object.getString("alpha2Code");
                        // Reading callingCodes as a string and reparsing it stores JSON array
                        // text, the form getCallingCode later parses.
                        String callingCode = new JSONArray(object.getString("callingCodes")).toString();


                        DBContract.TABLE_COUNTRIES
                                .insertData(dbHandler.getWritableDatabase(), name, code, callingCode);
                    }

                    dbHandler.close();

                    listener.onRequestSuccess();

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onRequestFailed("json", "Failed to get country data.");
                }

            }
        });

        pdgRequest.execute();

    }

    /**
     * Positions are one-based against getData order, so position 3 reads the country at list index
     * 2.
     */
    public String getCountryCode(int position) {
        return getData().get(position - 1).getAlpha2Code();
    }

    public String getCountryCode(String countryName) {
        return findData(countryName).getAlpha2Code();
    }

    public String getCountryName(int position) {
        return getData().get(position - 1).getName();
    }

    public ArrayList<PDGCountryData> getData() {

        ArrayList<PDGCountryData> result;

        DBHandler dbHandler = new DBHandler(context);

        result = DBContract.TABLE_COUNTRIES.getData(dbHandler.getWritableDatabase());

        dbHandler.close();

        return result;

    }

    /**
     * Loads the bundled country.json asset only while the table has no rows, so calling this again
     * once data exists inserts nothing.
     */
    public void importCountryData() {

        if (getData().isEmpty()){

            try {

                InputStream inputStream = context.getAssets().open("country.json");

                // The buffer is sized from available(), filled by a single read, and then decoded
                // as UTF-8 before parsing.
                int size = inputStream.available();

                byte[] buffer = new byte[size];

                inputStream.read(buffer);

                inputStream.close();

                String json = new String(buffer, "UTF-8");

                new PDGJsonParser(context).parseCountryData(json);

            } catch (IOException e) {
                // An IOException is printed and the caller gets no other sign of it.
                e.printStackTrace();
            }

        }

    }

}
