package com.torvemex.afplib;

import android.content.Context;
import android.util.Log;

import d.i.f.e_2;
import d.i.f.h_2;
import d.i.f.n;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import k.a0;
import k.b0;
import k.e0;
import k.f0;
import k.f_2;
import k.g0;
import k.i0;
import k.i_2;
import k.j_2;
import k.u;
import k.x;
import k.y;
import k.z;

/**
 * Static methods use the shared client, which adds credentials but has no authenticator. Instance
 * methods go through httpClient, which also refreshes the token when a request is rejected.
 */
class SoriRestClient {
  private static final e_2 gson = Util.getDefaultGson();
  private static b0 client;
  private static volatile SoriRestClient singleton;
  private Context ctx;
  private b0 httpClient;
  static String appId;
  static String secretKey;
  static String token;
  private static final z MEDIA_TYPE_OCTET_STREAM = z.d("application/octet-stream");
  private static final z MEDIA_TYPE_JSON = z.d("application/json");

  private SoriRestClient(Context context) {
    this.ctx = null;
    this.httpClient = null;
    // Only the application context is kept, so the singleton never holds on to an activity.
    this.ctx = context.getApplicationContext();
    b0.b_2 builder = new b0.b_2();
    builder.a(new AuthInterceptor());
    builder.b(new SoriRestClient.SoriAuthenticator(this.ctx));
    this.httpClient = builder.c();
  }

  public static void clearState(String session, ClearStateHandler handler) {
    x url = x.r("https://audio-api.example/v3").p().a("state").b();
    u body = (new u.a()).a("session", session).b();
    e0.a requestBuilder = new e0.a();
    requestBuilder.l(url);
    requestBuilder.c(body);
    e0 request = requestBuilder.b();
    client.u(request).a0(handler);
  }

  /**
   * Optional fields are left out rather than sent empty. Region and cutoff are skipped when null,
   * and loc is skipped unless both latitude and longitude are given.
   */
  public static void detect(Context context, String session, byte[] afp, String region, Double cutoff, Double latitude, Double longitude, j_2 callback) {
    a0.a multipart = new a0.a();
    multipart.e(a0.f);
    multipart.a("session", session);
    multipart.b("afp", "afp", f0.d(MEDIA_TYPE_OCTET_STREAM, afp));
    if(region != null) {
      multipart.a("region", region);
    }

    // intValue truncates toward zero, so a cutoff of 75.9 is sent as "75" and 0.5 as "0".
    if(cutoff != null) {
      multipart.a("cutoff", Integer.toString(cutoff.intValue()));
    }

    String location;
    if((location = Util.serializeLatLng(latitude, longitude)) != null) {
      multipart.a("loc", location);
    }

    multipart.a("userdata", Util.getDefaultUserData(context));
    multipart.a("annoy", "1");
    e0.a requestBuilder = new e0.a();
    requestBuilder.k("https://audio-api.example/v3/query");
    requestBuilder.i(multipart.d());
    e0 request = requestBuilder.b();
    client.u(request).a0(callback);
  }

  public static void detect(Context context, String session, byte[] afp, String region, Double cutoff, j_2 callback) {
    detect(context, session, afp, region, cutoff, (Double)null, (Double)null, callback);
  }

  public static void detect(String session, String channel, Double cutoff, j_2 callback) {
    u.a form;
    (form = new u.a()).a("session", session);
    form.a("channel", channel);
    if(cutoff != null) {
      form.a("cutoff", Integer.toString(cutoff.intValue()));
    }

    form.a("annoy", "1");
    e0.a requestBuilder = new e0.a();
    requestBuilder.k("https://audio-api.example/v3/query");
    requestBuilder.i(form.b());
    e0 request = requestBuilder.b();
    client.u(request).a0(callback);
  }

  /**
   * These static fields are read by AuthInterceptor on every request. A later with() call
   * overwrites them with the values in preferences.
   */
  public static void init(String appId, String secretKey) {
    SoriRestClient.appId = appId;
    SoriRestClient.secretKey = secretKey;
  }

  /**
   * The body has the form {"query": [...]}, with one element per query in iteration order. An
   * empty iterable gives an empty array.
   */
  private static f0 makeBodyFromQueries(Iterable<DetectingQuery> queries) {
    n root = new n();
    h_2 array = new h_2();
    Iterator iterator = queries.iterator();

    while(iterator.hasNext()) {
      DetectingQuery query = (DetectingQuery)iterator.next();
      array.t(gson.y(query, DetectingQuery.class));
    }

    root.t("query", array);
    return f0.c(MEDIA_TYPE_JSON, gson.r(root));
  }

  public static void setToken(String newToken) {
    token = newToken;
  }

  /**
   * Credentials and token are reloaded from preferences on every call, not only when the singleton
   * is created. The Context of the first call is the one the singleton keeps.
   */
  public static SoriRestClient with(Context context) {
    if(singleton == null) {
      synchronized(SoriRestClient.class) {
        singleton = new SoriRestClient(context);
      }
    }

    init(Util.getAppId(context), Util.getSecretKey(context));
    setToken(Util.getToken(context));
    return singleton;
  }

  public void auth(String appId, String secretKey, String sessionId, String version, AuthHandler handler) {
    this.getAuthCall(appId, secretKey, sessionId, version).a0(handler);
  }

  public i_2 getAuthCall(String appId, String secretKey, String sessionId, String version) {
    x url = x.r("https://audio-api.example/v3").p().a("auth").b();
    u body = (new u.a()).a("app_id", appId).a("secret_key", secretKey).a("session_id", sessionId).a("v", version).b();
    e0.a requestBuilder = new e0.a();
    requestBuilder.l(url);
    requestBuilder.i(body);
    e0 request = requestBuilder.b();
    return this.httpClient.u(request);
  }

  b0 getClient() {
    return this.httpClient;
  }

  public g0 logQueries(Iterable<DetectingQuery> queries) {
    x url = x.r("https://audio-api.example/v3").p().a("query_log").b();
    f0 body = makeBodyFromQueries(queries);
    e0.a requestBuilder = new e0.a();
    requestBuilder.l(url);
    requestBuilder.i(body);
    e0 request = requestBuilder.b();
    return this.httpClient.u(request).v();
  }

  static {
    client = (new b0.b_2()).a(new AuthInterceptor()).c();
  }

  // Fetches a fresh token when a request is rejected and retries it with the new token.
  private static class SoriAuthenticator implements f_2 {
    private Context ctx;

    public SoriAuthenticator(Context context) {
      this.ctx = context.getApplicationContext();
    }

    @Override
    public e0 authenticate(i0 route, g0 response) throws IOException {
      e0 request = response.t();
      Calendar calendar;
      (calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))).add(1, 1);
      SimpleDateFormat format;
      (format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)).setTimeZone(TimeZone.getTimeZone("UTC"));
      String version = format.format(calendar.getTime());
      // with() reloads appId, secretKey and token from preferences before this auth request is
      // built.
      i_2 authCall = SoriRestClient.with(this.ctx).getAuthCall(SoriRestClient.appId, SoriRestClient.secretKey, Util.getDeviceId(this.ctx), version);
      g0 authResponse = null;
      try {
        authResponse = authCall.v();
        // When authorization fails, the original request is returned unchanged, with no new
        // authorization header.
        if(!authResponse.j()) {
          Log.d("SoriAuthenticator", "Authorization failed: Status code " + authResponse.e());
          Log.d("SoriAuthenticator", "Authorization failed: Status code " + authResponse.e());
          return request;
        }

        AuthResponse result = (AuthResponse)SoriRestClient.gson.h(authResponse.a().f(), AuthResponse.class);

        String newToken;
        // The token is stored both in the static field the interceptor reads and in preferences.
        // Storing it in preferences keeps the next with() call from bringing back the old token.
        if((newToken = result.token) != null) {
          SoriRestClient.setToken(newToken);
          Util.setToken(this.ctx, result.token);
          Log.d("SoriAuthenticator", "Authorization succeeded");
          System.out.println("[DEBUG] authenticate => Authorization succeeded");
          e0.a requestBuilder = request.g();
          requestBuilder.a("authorization", result.token);
          return requestBuilder.b();
        } else {
          System.out.println("[DEBUG] authenticate => Authorization failed:=> " + result.error);
          Log.d("SoriAuthenticator", "Authorization failed: " + result.error);
          return request;
        }
      } finally {
        // This runs on every return path above, including after the body has been read for
        // parsing.
        if(authResponse != null) {
          authResponse.a().close();
        }
      }
    }
  }

  // Adds the application credentials and the current token to every request.
  private static class AuthInterceptor implements y {
    private AuthInterceptor() {
    }

    @Override
    public g0 intercept(y.a chain) throws IOException {
      e0.a requestBuilder = chain.x().g();
      requestBuilder.a("X-Sori-Application-Id", SoriRestClient.appId);
      requestBuilder.a("X-Sori-Secret-Key", SoriRestClient.secretKey);
      // The token is read once per request, so a value set with setToken applies to the next
      // request without rebuilding either client.
      String currentToken = SoriRestClient.token;
      // Without a token, only the application id and secret key headers are sent.
      if(currentToken != null) {
        requestBuilder.a("authorization", currentToken);
      }

      return chain.c(requestBuilder.b());
    }
  }
}
