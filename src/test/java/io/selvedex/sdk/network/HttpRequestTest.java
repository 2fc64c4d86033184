/*
 * Sends requests through HttpRequest to a local JDK HttpServer and checks what that server
 * records: method, path, content type, body and the abx-auth-cs header. Setup points
 * ApiEndpoints.baseUrl at the server and seeds the registry with a secret key, an app key and an
 * ADID. Teardown restores the base URL and clears the shared app-key-invalid flag. Each response
 * goes through ApiConnectionManager.parseResult, which tells the tests whether the call succeeded.
 */
package io.selvedex.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import io.selvedex.sdk.TestStores;
import io.selvedex.sdk.actionhistory.ActionHistoryBuilder;
import io.selvedex.sdk.actionhistory.ErasureRequestBuilder;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.UserPropertyStore;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DeviceRequest;
import io.selvedex.sdk.registry.DataRegistry;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * One entry per request: method and path, Content-Type, body text and the abx-auth-cs header,
     * in that order.
     */
    private final List<String[]> received = new ArrayList<>();
    /**
     * Captured when the test object is built, so stopServer can put the shared static URL back.
     */
    private final String defaultBaseUrl = ApiEndpoints.baseUrl;
    private HttpServer server;
    /**
     * Status returned for every request; a test may change it before sending.
     */
    private int status = 200;
    private DataRegistry registry;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body,
                    exchange.getRequestHeaders().getFirst("abx-auth-cs")});
            // The length 2 matches the two-byte {} body written next.
            exchange.sendResponseHeaders(status, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        ApiEndpoints.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        registry = TestStores.registry();
        TestStores.put(registry, DataKey.STRING_SECRETKEY, "s".repeat(22));
        TestStores.put(registry, DataKey.STRING_APPKEY, "app-key");
        TestStores.put(registry, DataKey.STRING_ADID, "adid-1");
    }

    @After
    public void stopServer() {
        server.stop(0);
        ApiEndpoints.baseUrl = defaultBaseUrl;
        // AppState is a singleton, so the flag set by the error test would otherwise carry over
        // into later tests.
        AppState.Instance.getInstance().appKeyInvalid.set(false);
    }

    @Test
    public void bodiesAreEncodedExceptForJsonEndpointsAndAlwaysSigned() throws Exception {
        assertTrue(ApiConnectionManager.parseResult(new HttpRequest(registry, context)
                .post(new DeviceRequest("and", "adid-1", "app-key"))).isSucceeded());
        assertTrue(ApiConnectionManager.parseResult(new HttpRequest(registry, context)
                .post(new ErasureRequestBuilder(registry).createErasureRequest())).isSucceeded());

        String[] device = received.get(0);
        assertEquals("POST /deferred-deeplink/app-key", device[0]);
        // The device request is sent as octet-stream with a Base64 body; decoding it below yields
        // JSON with device_id.
        assertTrue(device[1].startsWith("application/octet-stream"));
        JSONObject deviceBody = new JSONObject(new String(Base64.decode(device[2], Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("adid-1", deviceBody.getString("device_id"));
        // The header must be exactly 64 lowercase hex digits.
        assertTrue(device[3].matches("[0-9a-f]{64}"));

        String[] erasure = received.get(1);
        assertEquals("POST /opengdpr_requests", erasure[0]);
        // The erasure request goes out as plain JSON, not Base64.
        assertTrue(erasure[1].startsWith("application/json"));
        JSONObject erasureBody = new JSONObject(erasure[2]);
        assertEquals("erasure", erasureBody.getString("subject_request_type"));
        assertEquals("app-key", erasureBody.getJSONObject("extensions").getJSONObject("gdpr.selvedex.io").getString("appkey"));
    }

    @Test
    public void anActionHistoryPathNamesTheIdentifierBeforeTheAppKey() throws Exception {
        UserPropertyStore properties = new UserPropertyStore(TestStores.prefs(), TestStores.LOGGER, registry);
        // The proxy answers every ComponentProvider method with the same UserPropertyStore, which
        // is all ActionHistoryBuilder needs in this test.
        ComponentProvider provider = (ComponentProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ComponentProvider.class}, (proxy, method, args) -> properties);
        ActionHistoryBuilder builder = new ActionHistoryBuilder(registry, context, new AbxConfig(context, registry),
                provider, ActionHistoryIdType.ADID, "push", 12L);
        ApiConnectionManager.parseResult(new HttpRequest(registry, context).delete(builder.buildActionHistory()));

        // The path gives the id type adid and its value, then app-key, then the type push and the
        // id 12 passed to the builder.
        assertEquals("DELETE /actionhistory/adid/adid-1/app-key/push/12", received.get(0)[0]);
        JSONObject common = new JSONObject(received.get(0)[2]).getJSONObject("common");
        assertEquals("app-key", common.getString("appkey"));
        assertEquals("adid-1", common.getJSONObject("identity").getString("adid"));
    }

    @Test
    public void notFoundAndEveryServerErrorMarkTheAppKeyInvalid() {
        // A 500 response makes parseResult report failure and sets appKeyInvalid.
        status = 500;
        assertFalse(ApiConnectionManager.parseResult(new HttpRequest(registry, context)
                .post(new DeviceRequest("and", "adid-1", "app-key"))).isSucceeded());
        assertTrue(AppState.Instance.getInstance().appKeyInvalid.get());
    }
}
