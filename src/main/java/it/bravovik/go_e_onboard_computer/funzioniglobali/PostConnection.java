/*
 * Sends one form-encoded POST and writes each line of the reply to the Android log under the given
 * tag; the call blocks until the reply is read, and an IOException is logged rather than thrown.
 */
package it.bravovik.go_e_onboard_computer.funzioniglobali;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PostConnection {

    /**
     * POSTs the params, form-encoded, to the url and logs the server's answer under the tag.
     */
    public void connect(String url, String tag, HashMap<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The '&' goes only between pairs, so {a=1, b=x y} becomes a=1&b=x+y, with the
                // pairs in HashMap order, which is not fixed.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // For an error status HttpURLConnection throws IOException here, so only the
            // exception's message reaches the log, not the error body.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                Log.i(tag, line);
            }
            in.close();
            connection.disconnect();
        } catch (IOException ex) {
            Log.i(tag, "" + ex.getMessage());
        }
    }
}
