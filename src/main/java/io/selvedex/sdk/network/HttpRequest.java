/*
 * Builds and performs one HTTP call for an ApiRequest. A caller first calls post or delete, which
 * copy the URL and JSON body and set the method, and then calls execute. execute checks that
 * state, opens an HttpURLConnection and, for POST or DELETE, adds a User-Agent, a content type and
 * two auth headers before writing the body; readResponse then stores the status code and body.
 * computeRequestTimestamp must run before signing because it sets signingKey as a side effect.
 * isSuccess, isNotFoundOrServerError and isBadRequest classify responseCode for callers
 * afterwards.
 */
package io.selvedex.sdk.network;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.SafeSupplier;
import io.selvedex.sdk.domain.model.ApiRequest;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CipherUtils;
import io.selvedex.sdk.utils.ComponentUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequest {
    public String url;
    public HttpMethod method;
    /**
     * Copied onto the connection before the built-in headers, so for POST and DELETE a caller's
     * User-Agent or Content-Type is replaced.
     */
    public Map<String, String> headers = new HashMap<>();

    private DataRegistry settings;
    private StringBuilder responseBody;
    private JSONObject body;
    /**
     * Keeps its old value, 0 on a fresh object, until readResponse runs, so after an early
     * IOException the is* checks all return false.
     */
    public int responseCode;
    private Context context;
    /**
     * Written by computeRequestTimestamp and read right after by the signing step in execute.
     */
    private String signingKey;

    public HttpRequest(DataRegistry dataRegistry, Context mContext) {
        settings = dataRegistry;
        context = mContext;
    }

    /**
     * Returns the uppercase hex MD5 of s's bytes in the platform default charset, always 32
     * characters. If MD5 is unavailable, it returns s unchanged.
     */
    private static String md5(String s) {
        String md5 = s;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02X", 0xFF & messageDigest[i]));

            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }
        return md5;
    }

    /**
     * Uses common.request_datetime from the body when it is a string that parses with the same
     * pattern, and otherwise the current time. The finally block gives a non-null date even after
     * a parse failure.
     */
    private String computeRequestTimestamp(JSONObject body) {
        SimpleDateFormat timeFormat = ComponentUtils.createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date requestDate = null;
        try {
            if (body.has("common")) {
                JSONObject common = body.getJSONObject("common");
                if (common.has("request_datetime")) {
                    Object value = common.get("request_datetime");
                    if (value instanceof String) {
                        requestDate = timeFormat.parse((String) value);
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        } finally {
            if (requestDate == null) {
                requestDate = new Date();
            }
        }
        DateFormat hourFormat = ComponentUtils.createDateFormat("HH");
        String secretKey = settings.getString(DataKey.STRING_SECRETKEY, "");
        // The hour picks a rotation point: hour 0 gives 41454 % 32 = 14, and hour 1 gives 41503 %
        // 32 = 31, so index is always 0 to 31.
        int hour = Integer.parseInt(hourFormat.format(requestDate));
        int index = (41454 + 49 * hour) % 32;
        char cipher[] = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
        String c = CipherUtils.decrypt(String.valueOf(cipher));
        String base = secretKey + c;
        // Rotates base left by index characters, so index 2 turns abcdef into cdefab. base must be
        // at least index characters long, or substring throws StringIndexOutOfBoundsException.
        this.signingKey = base.substring(index) + base.substring(0, index);
        // The header value is the same instant the key was derived from, reformatted.
        return timeFormat.format(requestDate);
    }

    private void applyHeaders(HttpURLConnection connection) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            connection.setRequestProperty(key, value);
        }
    }

    /**
     * Lines are joined without separators, so newlines in the response are dropped.
     */
    private void readResponse(HttpURLConnection connection) throws IOException {
        responseBody = new StringBuilder();
        responseCode = connection.getResponseCode();

        InputStream inputStream;
        // Bodies with non-2xx codes come from the error stream, because getInputStream throws for
        // 4xx and 5xx codes.
        if (200 <= responseCode && responseCode <= 299) {
            inputStream = connection.getInputStream();
        } else {
            inputStream = connection.getErrorStream();
        }

        // The error stream is null when the server sent no body
        if (inputStream == null) {
            return;
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            responseBody.append(inputLine);
        }
        in.close();
    }

    public final HttpRequest post(ApiRequest apiRequest) {
        // Falls back to an empty JSONObject when the supplier yields nothing.
        this.body = SafeSupplier.attempt(apiRequest::getJson).orElseGet(JSONObject::new);
        this.url = apiRequest.getUrl();
        this.method = HttpMethod.POST;

        // Returns this so the call can be chained straight into execute.
        return this;
    }

    /**
     * Collects every missing-field problem first, so a single exception lists all of them.
     */
    public final String execute() throws Exception {
        StringBuilder errorMessage = new StringBuilder();
        if (url == null) {
            errorMessage.append("urlString must not be null.\n");
        }

        if (method == null) {
            errorMessage.append("requestMethod must not be null.\n");
        }

        if (method == HttpMethod.POST && body == null) {
            errorMessage.append("body must not be null with POST method.\n");
        }
        
        if (headers == null) {
            headers = new HashMap<>();
        }

        if (errorMessage.length() > 0) {
            throw new Exception(errorMessage.toString());
        }

        HttpURLConnection urlConnection = null;

        // Tags this thread's sockets for Android traffic accounting, using the thread id.
        TrafficStats.setThreadStatsTag(Math.abs((int) Thread.currentThread().getId()));
        try {
            URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            // timeout
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            if (this.url.startsWith("https")) {
                // Before Lollipop, Play services' ProviderInstaller is asked to update the
                // security provider. A failure is only logged, and the request goes ahead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        SSLContext.getInstance("TLSv1.2");
                    } catch (NoSuchAlgorithmException e) {
                        AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                    }

                    try {
                        ProviderInstaller.installIfNeeded(context.getApplicationContext());
                    } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                        AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                    }
                }
            }
            urlConnection.setRequestMethod(method.value);
            // Redirects are not followed, so a 3xx becomes responseCode and counts as neither
            // success, 404/5xx nor 400.
            urlConnection.setInstanceFollowRedirects(false);
            applyHeaders(urlConnection);
            // GET sends no body and none of these headers.
            if (method == HttpMethod.POST || method == HttpMethod.DELETE) {
                urlConnection.setRequestProperty("User-Agent",
                        String.format("%s/%s (Android %s; U; %s Build/%s)", "ExampleCorp",
                                AbxConfig.SDK_VERSION, settings.getString(DataKey.STRING_OS, null),
                                settings.getString(DataKey.STRING_MODEL, null),
                                settings.getString(DataKey.STRING_BUILD_ID, null)));

                String contentType;

                // Three URL markers select plain JSON, and every other endpoint gets an
                // octet-stream body encrypted with CipherUtils. The same test picks the payload
                // below, so the two places must change together.
                if (this.url.contains("opengdpr_requests") || this.url.contains("inappmessage")
                        || this.url.toLowerCase(Locale.ENGLISH).contains("actionhistory")) {
                    contentType = "application/json; charset=utf-8";
                } else {
                    contentType = "application/octet-stream; charset=utf-8";
                }

                urlConnection.setRequestProperty("Content-Type", contentType);
                // Must come before sign, because this call sets signingKey.
                urlConnection.setRequestProperty("abx-auth-time", this.computeRequestTimestamp(body));
                // The signature always covers the MD5 of the encrypted body, even when plain JSON
                // is what gets sent.
                String hashedData = md5(CipherUtils.encrypt(body.toString()));
                String signature = ComponentUtils.sign(signingKey, hashedData);
                urlConnection.setRequestProperty("abx-auth-cs", signature);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                String content;
                if (this.url.contains("opengdpr_requests") || this.url.contains("inappmessage")
                        || this.url.toLowerCase(Locale.ENGLISH).contains("actionhistory")) {
                    content = this.body.toString();
                } else {
                    content = CipherUtils.encrypt(this.body.toString());
                }
                writer.write(content);

                writer.flush();
                writer.close();
            }

            // Runs for every method and is the only place that sets responseCode.
            readResponse(urlConnection);

        } catch (IOException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        TrafficStats.clearThreadStatsTag();
        return responseBody != null ? responseBody.toString() : null;
    }

    public final HttpRequest delete(ApiRequest apiRequest) {
        this.body = SafeSupplier.attempt(apiRequest::getJson).orElseGet(JSONObject::new);
        this.url = apiRequest.getUrl();
        this.method = HttpMethod.DELETE;

        return this;
    }

    public final boolean isSuccess() {
        return 200 <= responseCode && responseCode < 300;
    }

    public final boolean isNotFoundOrServerError() {
        // && binds tighter than ||, so this means 404 or any code from 500 to 599.
        return responseCode == 404 || responseCode >= 500 && responseCode < 600;
    }

    public final boolean isBadRequest() {
        return responseCode == 400;
    }

    public enum HttpMethod {
        GET("GET"), POST("POST"), DELETE("DELETE"), NONE("");

        final String value;

        HttpMethod(String value) {
            this.value = value;
        }
    }
}
