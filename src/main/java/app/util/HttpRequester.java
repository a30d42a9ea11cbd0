/*
 * Sends HTTP GET or POST requests with form-style parameters and returns the response body as
 * text. The constructor stores a URL and a parameter map, and executeGet and executePost pass them
 * to httpGet and httpPost, which callers can also use directly with other values. Both methods
 * build the parameter string with encodeParams. Both treat any status other than 200, or any
 * exception, as failure and return null. Both join the response lines with newline characters.
 */
package app.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequester {

    private String url;
    private HashMap<String, String> params;

    /**
     * HttpRequester
     *
     * @param url GET or POST request URL address
     * @param p   HashMap key value of parameters, keys and values are encoded
     *            for URL link. For GET request
     *            parameter data are directly appended to URL, for POST request
     *            objects are encoded into separate body data of POST request.
     */

    public HttpRequester(String url, HashMap<String, String> p) {
        this.url = url;
        params = p;
    }

    /**
     * Joins entries as key=value pairs separated by &, in the map's iteration order, with each
     * part URL-encoded as UTF-8. For example, {a=1 2} yields a=1+2. An empty map gives an empty
     * string, and a null key or value throws, so the caller gets null.
     */
    private String encodeParams(HashMap<String, String> p) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : p.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }


    /**
     * Sends a GET request and returns the response body, or null on a non-200 response or a failure.
     */
    public String httpGet(String url, HashMap<String, String> p) {
        StringBuffer response = new StringBuffer();
        try {
            // The parameter string always follows ?, even when it is empty.
            String requrl = url + "?" + encodeParams(p);
            HttpURLConnection connection = (HttpURLConnection) new URL(requrl).openConnection();
            // A timeout of 0 means no limit, so connecting and reading can wait indefinitely.
            connection.setReadTimeout(0);
            connection.setConnectTimeout(0);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // getResponseCode sends the request. Only code 200 leads to reading the body; any
            // other code, including other 2xx codes, yields null.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                // nl adds a newline before every line except the first, so the result has no
                // trailing newline and any \r\n line endings become \n.
                boolean nl = false;

                while ((inputLine = in.readLine()) != null) {
                    if (nl) response.append("\n");
                    else nl = true;
                    response.append(inputLine);
                }
                in.close();
            } else {
                response = null;
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or an I/O failure, is printed and turns the
            // result into null.
            e.printStackTrace();
            response = null;
        }
        if (response == null) return null;
        else return response.toString();
    }

    /**
     * Sends a POST request and returns the response body, or null on a non-200 response or a failure.
     */
    public String httpPost(String url, HashMap<String, String> p) {
        StringBuffer response = new StringBuffer();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(0);
            connection.setConnectTimeout(0);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Parameters go in the request body as UTF-8 text. The writer is flushed and closed
            // before getResponseCode, so the whole body is sent before the reply is read.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(p));

            writer.flush();
            writer.close();
            os.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                boolean nl = false;
                while ((inputLine = in.readLine()) != null) {
                    if (nl) response.append("\n");
                    else nl = true;
                    response.append(inputLine);
                }
                in.close();
            } else {
                response = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        if (response == null) return null;
        else return response.toString();
    }


    /**
     * Uses the URL and parameters stored by the constructor.
     */
    public String executeGet() {
        return httpGet(url, params);
    }

    public String executePost() {
        return httpPost(url, params);
    }

}
