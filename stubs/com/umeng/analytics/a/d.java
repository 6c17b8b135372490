// Stand-in for the analytics service's HTTP client: GET or form POST, returning the response text ("" on failure).
package com.umeng.analytics.a;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class d {
    public static String a(String url) {
        return a(url, null);
    }

    public static String a(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(body.getBytes("UTF-8"));
            }
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                return in.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
