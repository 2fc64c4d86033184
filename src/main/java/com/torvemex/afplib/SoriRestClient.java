/*
 * Sends requests to a REST server with OkHttp: afp queries, state clears, auth calls and query
 * logs. There are two clients. The static `client` is built in the static initializer with only
 * `AuthInterceptor`, and `clearState` and `detect` use it, so their rejected requests are never
 * retried. The singleton's `httpClient` adds `SoriAuthenticator`, which fetches a new token and
 * retries a rejected request. `auth`, `getAuthCall` and `logQueries` use that client. Credentials
 * and the token live in static fields that the interceptor reads on every request, so
 * `init`/`setToken` or `with` must run before any request is sent.
 */
package com.torvemex.afplib;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

class SoriRestClient {
  // The server base URL; the system property "afplib.api.url" points it at another server.
  static String baseUrl() {
    // Read again on every call, so setting the property later changes the URL of later requests
    // only.
    return System.getProperty("afplib.api.url", "https://audio-api.example/v3");
  }
  /**
   * Used both for request bodies and for parsing auth responses in `SoriAuthenticator`.
   */
  private static final Gson gson = Util.getDefaultGson();
  /**
   * Has no authenticator, so rejections on the static calls reach the callback unchanged.
   */
  private static OkHttpClient client;
  /**
   * volatile so the double-checked locking in `with` sees a fully built instance.
   */
  private static volatile SoriRestClient singleton;
  private Context ctx;
  private OkHttpClient httpClient;
  /**
   * These three fields are set by `init`, `setToken` and `with`, and are read by `AuthInterceptor`
   * at request time rather than when the request is built.
   */
  static String appId;
  static String secretKey;
  static String token;
  private static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");
  private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");

  /**
   * Private, so the only way to get an instance is `with`. The application context is kept so that
   * the singleton does not hold an Activity.
   */
  private SoriRestClient(Context context) {
    this.ctx = context.getApplicationContext();
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.addInterceptor(new AuthInterceptor());
    builder.authenticator(new SoriAuthenticator(this.ctx));
    this.httpClient = builder.build();
  }

  /**
   * Sends DELETE to base/state with a form body carrying `session`, asynchronously; the handler
   * receives the result on an OkHttp thread.
   */
  public static void clearState(String session, ClearStateHandler handler) {
    HttpUrl url = HttpUrl.parse(baseUrl()).newBuilder().addPathSegment("state").build();
    FormBody body = new FormBody.Builder().add("session", session).build();
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.delete(body);
    Request request = requestBuilder.build();
    client.newCall(request).enqueue(handler);
  }

  /**
   * Optional parts are added only when non-null, and `loc` only when both coordinates are given.
   * `cutoff` is truncated by `intValue`, so 12.9 is sent as "12" and 0.75 as "0". `userdata` is
   * always sent and is "{}" when no name is stored.
   */
  public static void detect(Context context, String session, byte[] afp, String region, Double cutoff, Double latitude, Double longitude, Callback callback) {
    MultipartBody.Builder multipart = new MultipartBody.Builder();
    multipart.setType(MultipartBody.FORM);
    multipart.addFormDataPart("session", session);
    multipart.addFormDataPart("afp", "afp", RequestBody.create(MEDIA_TYPE_OCTET_STREAM, afp));
    if(region != null) {
      multipart.addFormDataPart("region", region);
    }

    if(cutoff != null) {
      multipart.addFormDataPart("cutoff", Integer.toString(cutoff.intValue()));
    }

    String location;
    if((location = Util.serializeLatLng(latitude, longitude)) != null) {
      multipart.addFormDataPart("loc", location);
    }

    multipart.addFormDataPart("userdata", Util.getDefaultUserData(context));
    multipart.addFormDataPart("annoy", "1");
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(baseUrl() + "/query");
    requestBuilder.post(multipart.build());
    Request request = requestBuilder.build();
    client.newCall(request).enqueue(callback);
  }

  /**
   * The same query with no location.
   */
  public static void detect(Context context, String session, byte[] afp, String region, Double cutoff, Callback callback) {
    detect(context, session, afp, region, cutoff, null, null, callback);
  }

  /**
   * Form-encoded query that names a channel instead of uploading afp bytes; it sends no userdata.
   */
  public static void detect(String session, String channel, Double cutoff, Callback callback) {
    FormBody.Builder form = new FormBody.Builder();
    form.add("session", session);
    form.add("channel", channel);
    if(cutoff != null) {
      form.add("cutoff", Integer.toString(cutoff.intValue()));
    }

    form.add("annoy", "1");
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(baseUrl() + "/query");
    requestBuilder.post(form.build());
    Request request = requestBuilder.build();
    client.newCall(request).enqueue(callback);
  }

  /**
   * Only sets memory; `Util.init` is what persists these, and the next `with` call overwrites them
   * from preferences.
   */
  public static void init(String appId, String secretKey) {
    SoriRestClient.appId = appId;
    SoriRestClient.secretKey = secretKey;
  }

  /**
   * Builds {"query":[...]} with each item serialized by Gson; an empty iterable gives
   * {"query":[]}.
   */
  private static RequestBody makeBodyFromQueries(Iterable<DetectingQuery> queries) {
    JsonObject root = new JsonObject();
    JsonArray array = new JsonArray();
    Iterator<DetectingQuery> iterator = queries.iterator();

    while(iterator.hasNext()) {
      DetectingQuery query = iterator.next();
      array.add(gson.toJsonTree(query, DetectingQuery.class));
    }

    root.add("query", array);
    return RequestBody.create(MEDIA_TYPE_JSON, gson.toJson(root));
  }

  public static void setToken(String newToken) {
    token = newToken;
  }

  /**
   * The context from the first call fixes the singleton's context. Every call, including calls
   * made by the authenticator, reloads appId, secretKey and token from preferences, which replaces
   * values set directly with `init` or `setToken`.
   */
  public static SoriRestClient with(Context context) {
    if(singleton == null) {
      synchronized(SoriRestClient.class) {
        if(singleton == null) {
          singleton = new SoriRestClient(context);
        }
      }
    }

    init(Util.getAppId(context), Util.getSecretKey(context));
    setToken(Util.getToken(context));
    return singleton;
  }

  public void auth(String appId, String secretKey, String sessionId, String version, AuthHandler handler) {
    this.getAuthCall(appId, secretKey, sessionId, version).enqueue(handler);
  }

  /**
   * Returns the call without running it, so `auth` can enqueue it and `SoriAuthenticator` can
   * execute it synchronously.
   */
  public Call getAuthCall(String appId, String secretKey, String sessionId, String version) {
    HttpUrl url = HttpUrl.parse(baseUrl()).newBuilder().addPathSegment("auth").build();
    FormBody body = new FormBody.Builder().add("app_id", appId).add("secret_key", secretKey).add("session_id", sessionId).add("v", version).build();
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(body);
    Request request = requestBuilder.build();
    return this.httpClient.newCall(request);
  }

  OkHttpClient getClient() {
    return this.httpClient;
  }

  /**
   * Runs synchronously and blocks the calling thread. The caller owns the returned Response and
   * must close it.
   */
  public Response logQueries(Iterable<DetectingQuery> queries) throws IOException {
    HttpUrl url = HttpUrl.parse(baseUrl()).newBuilder().addPathSegment("query_log").build();
    RequestBody body = makeBodyFromQueries(queries);
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(body);
    Request request = requestBuilder.build();
    return this.httpClient.newCall(request).execute();
  }

  static {
    client = new OkHttpClient.Builder().addInterceptor(new AuthInterceptor()).build();
  }

  // Fetches a fresh token when a request is rejected and retries it with the new token.
  private static class SoriAuthenticator implements Authenticator {
    private Context ctx;

    public SoriAuthenticator(Context context) {
      this.ctx = context.getApplicationContext();
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
      // The rejected request, which is rebuilt with the new token when the retry is returned.
      Request request = response.request();
      // The version is the current UTC time plus one year, formatted as a 14-digit year-to-second
      // string.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calendar.add(Calendar.YEAR, 1);
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      String version = format.format(calendar.getTime());
      // Java evaluates `with(ctx)` before the arguments, so appId and secretKey are read after
      // they have been reloaded from preferences.
      Call authCall = SoriRestClient.with(this.ctx).getAuthCall(SoriRestClient.appId, SoriRestClient.secretKey, Util.getDeviceId(this.ctx), version);
      Response authResponse = null;
      try {
        authResponse = authCall.execute();
        // When authorization fails, null gives up the retry, so the caller gets the rejection.
        if(!authResponse.isSuccessful()) {
          Log.d("SoriAuthenticator", "Authorization failed: Status code " + authResponse.code());
          Log.d("SoriAuthenticator", "Authorization failed: Status code " + authResponse.code());
          return null;
        }

        AuthResponse result = SoriRestClient.gson.fromJson(authResponse.body().charStream(), AuthResponse.class);

        // The token is stored in memory so the interceptor uses it, and in preferences so the next
        // `with` call does not reload the old one.
        if(result.token != null) {
          SoriRestClient.setToken(result.token);
          Util.setToken(this.ctx, result.token);
          Log.d("SoriAuthenticator", "Authorization succeeded");
          System.out.println("[DEBUG] authenticate => Authorization succeeded");
          Request.Builder requestBuilder = request.newBuilder();
          requestBuilder.header("authorization", result.token);
          return requestBuilder.build();
        } else {
          System.out.println("[DEBUG] authenticate => Authorization failed:=> " + result.error);
          Log.d("SoriAuthenticator", "Authorization failed: " + result.error);
          return null;
        }
      } finally {
        if(authResponse != null) {
          authResponse.body().close();
        }
      }
    }
  }

  // Adds the application credentials and the current token to every request.
  private static class AuthInterceptor implements Interceptor {
    private AuthInterceptor() {
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
      // `header` replaces any existing value, so repeated passes and retries never duplicate these
      // headers.
      Request.Builder requestBuilder = chain.request().newBuilder();
      requestBuilder.header("X-Sori-Application-Id", SoriRestClient.appId);
      requestBuilder.header("X-Sori-Secret-Key", SoriRestClient.secretKey);
      String currentToken = SoriRestClient.token;
      // Requests go out without authorization until a token is known.
      if(currentToken != null) {
        requestBuilder.header("authorization", currentToken);
      }

      return chain.proceed(requestBuilder.build());
    }
  }
}
