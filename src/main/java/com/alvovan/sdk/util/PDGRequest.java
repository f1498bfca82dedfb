/*
 * Runs one HTTP GET or POST off the main thread with JSON headers and the authorization value,
 * then reports through RequestListener. Status 200 hands over the body, and a transport failure
 * becomes code 503 with a JSON message. Any other status passes the body as the error. setHeader
 * must be called before the task runs, because doInBackground reads authorization.
 */
package com.alvovan.sdk.util;

import android.os.AsyncTask;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PDGRequest extends AsyncTask<Void, Void, String> {
    private String authorization = "";
    private String code = "";
    private String method;
    private String url;

    private Map<String, String> params;

    private PDGListener.RequestListener listener;

    public PDGRequest(String method, String url, Map<String, String> params, PDGListener.RequestListener listener) {
        this.method = method;
        // The "pdg.server" setting, when set, replaces the scheme and host of every URL.
        String server = System.getProperty("pdg.server");
        this.url = server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
        this.params = params;
        this.listener = listener;

        // Logs the URL as passed in, before any server substitution.
        PDGLog.request(method, url, params);
    }

    @Override
    protected String doInBackground(Void... voids) {
        String body = "";

        try {
            HttpRequest request;

            // GET encodes params into the query string. A method other than get or post sends
            // nothing and leaves code empty, so the listener gets a failure with an empty code and
            // empty data.
            if (method.equals("get")) {
                request = HttpRequest.get(url, params, true)
                        .accept("application/json")
                        .authorization(authorization)
                        .contentType("application/json");

                code = String.valueOf(request.code());
                String message = request.message();

                PDGLog.message("Code: " + code + "\nMessage: " + message);

                body = request.body();
            }
            else if (method.equals("post")) {
                request = HttpRequest.post(url)
                        .accept("application/json")
                        .authorization(authorization)
                        .contentType("application/json")
                        .form(params);

                code = String.valueOf(request.code());
                String message = request.message();

                PDGLog.message("Code: " + code + "\nMessage: " + message);

                body = request.body();
            }
        } catch (HttpRequest.HttpRequestException e) {
            e.printStackTrace();

            code = "503";
        }

        return body;
    }

    @Override
    protected void onPostExecute(String data) {
        PDGLog.message("HTTP RESPONSE - " + code);

        if (code.equals("200")) {
            listener.onRequestSuccess(data);
        }
        else if (code.equals("503")) {
            JSONObject object = new JSONObject();

            try {
                object.put("message", "Network Unstable.");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            listener.onRequestFailed(code, object.toString());
        }
        else {
            listener.onRequestFailed(code, data);
        }
    }

    public void setHeader(String auth) {
        authorization = auth;

        PDGLog.message("Authorization header set.");
    }
}
