/*
 * Fetches one JSON document from a fixed HTTP endpoint on the AsyncTask background thread and
 * returns it as the task result. The result is null when the status is not 200 or when any step
 * fails.
 */
package com.vellador.aisoylab.async_task;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GetAirosVersionTask extends AsyncTask<Void, Void, JSONObject> {
    private final static String URL_AIROS_VERSION = "http://cloud.vendor.example:8085/robot-cloud/api/v0.1/airos-version/";

    @Override
    protected JSONObject doInBackground(Void... aVoid) {
        HttpURLConnection conn = null;

        JSONObject jsonObject = null;

        try {
            // request
            URL url = new URL(URL_AIROS_VERSION);
            conn = (HttpURLConnection) url.openConnection();

            // Any status other than 200 skips the body entirely, so jsonObject stays null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // success
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String input;
                // readLine drops line breaks, so a multi-line body is joined into one string
                // before parsing. This does not change valid JSON.
                while ((input = br.readLine()) != null) {
                    sb.append(input);
                }

                String response = sb.toString();
                // A body that is not a JSON object throws here, and the catch below turns that
                // into a null result.
                jsonObject = new JSONObject(response);
                br.close();
            }
        } catch (Exception e) {
            // on any failure the result stays null
        } finally {
            if (conn != null) {
                // The connection is released on success, on a non-200 status and on any exception.
                conn.disconnect();
            }
        }

        return jsonObject;
    }
}
