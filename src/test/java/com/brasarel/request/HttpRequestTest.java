/*
 * Sends real requests through RequestDispatcher to a local StubServer and reads back what the
 * server received: parameters encrypted by buildParams with the key "leeencry", the cookies the
 * server set, error codes and the login-expired path. setUp clears the static cookie field by
 * reflection and empties the stored "session" preference. send blocks on Wait until any callback
 * fires.
 */
package com.brasarel.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brasarel.base.FCApplication;
import com.brasarel.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
@Config(application = FCApplication.class)
public class HttpRequestTest {

    private StubServer server;

    /** What a callback was given. */
    static class Result implements RequestCallback {
        boolean done;
        Object body;
        int errorCode;
        boolean loginExpired;

        @Override
        public void onSuccess(Object result) {
            body = result;
            done = true;
        }

        @Override
        public void onError(int code, String message, HttpRequest request) {
            errorCode = code;
            done = true;
        }

        @Override
        public void onLoginExpired() {
            loginExpired = true;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // each test starts as a new process does: the stored cookies come from the preferences
        Field cookie = HttpRequest.class.getDeclaredField("cookie");
        cookie.setAccessible(true);
        cookie.set(null, null);
        AppPreferences.getInstance().putString("session", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Result send(String api, Map<String, String> params) {
        Result result = new Result();
        RequestDispatcher.getInstance().request(null, server.apiUrl() + api,
                HttpRequest.buildParams(params, "leeencry"), result);
        Wait.until(() -> result.done);
        return result;
    }

    @Test
    public void requestReachesTheServerAndItsAnswerComesBack() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("api", "task/list");
        params.put("type", "3");
        Result result = send("log/error_data", params);

        // 0 is the int field's default, so this shows onError was never called.
        assertEquals(0, result.errorCode);
        assertEquals(1, server.calls("log/error_data").size());
        assertEquals("task/list", server.calls("log/error_data").get(0).params.getString("api"));

        // the session cookie the server set comes back with the next request
        send("log/error_data", new HashMap<String, String>());
        String cookie = server.calls("log/error_data").get(1).cookie;
        assertTrue(cookie, cookie.startsWith("session="));

        // a value whose ciphertext holds a '+' (a space once the form body is read) arrives whole
        String value = "";
        // Appends 'a' until the ciphertext of the JSON text contains a '+'; this assumes
        // buildParams encrypts the same text with the same key.
        while (!DesEncryptor.encrypt("leeencry", "{\"api\":\"" + value + "\"}").contains("+")) {
            value += "a";
        }
        params.put("api", value);
        assertEquals(0, send("log/error_data", params).errorCode);
        assertEquals(value, server.calls("log/error_data").get(2).params.getString("api"));
    }

    @Test
    public void aNewCookieReplacesOnlyTheStoredCookieOfItsName() {
        // The stored value is "usersession=u1". After the first answer sets session, the second
        // request must send "usersession=u1;session=...", with the old cookie kept in front of the
        // new one.
        AppPreferences.getInstance().putString("session", "usersession=u1");
        send("log/error_data", null);
        send("log/error_data", null);
        String cookie = server.calls("log/error_data").get(1).cookie;
        assertTrue(cookie, cookie.startsWith("usersession=u1;session="));
    }

    @Test
    public void errorAnswersAndPortalPagesReachTheirCallbacks() {
        Result unknown = send("no/such/api", null);
        // An unknown api ends in onError with -404; onSuccess never ran, so body stays null.
        assertEquals(-404, unknown.errorCode);
        assertNull(unknown.body);

        // With the portal flag set, a request to the api given to setLoginApi must end in
        // onLoginExpired.
        server.portal = true;
        HttpRequest.setLoginApi(server.apiUrl() + "login");
        Result login = send("login", new HashMap<String, String>());
        assertTrue(login.loginExpired);
    }
}
