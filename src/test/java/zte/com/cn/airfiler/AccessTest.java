package zte.com.cn.airfiler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import zte.com.cn.airfiler.common.Constants;

/** Hosts other than the phone itself come from other loopback addresses than the server's 127.0.0.1. */
public class AccessTest extends PhoneHostTestBase {

    private String storage(String from) throws Exception {
        return post(from, "phone_storage", params());
    }

    private void askForAccess(String from) throws Exception {
        http(from, "GET /access", null, new byte[0]);
    }

    @Test
    public void anotherHostIsShutOutUntilItAsks() throws Exception {
        start();
        // A host not yet allowed gets an empty body for an action, a 302 to login.html for a page,
        // and {} from /access.
        assertEquals("", storage("127.0.0.4"));
        String head = new String(http("127.0.0.4", "GET /index.html", null, new byte[0])[0], UTF_8);
        assertTrue(head, head.startsWith("HTTP/1.1 302") && head.contains("/login.html"));
        assertEquals("{}", new String(http("127.0.0.4", "GET /access", null, new byte[0])[1], UTF_8).trim());
    }

    @Test
    public void aHostThatThePhoneAllowsGetsIn() throws Exception {
        start();
        askForAccess("127.0.0.2");
        // Approval arrives only some time after the request, so the test polls until the action
        // answers.
        await(() -> !storage("127.0.0.2").isEmpty());
        assertTrue(success(new JSONObject(storage("127.0.0.2"))));
    }

    @Test
    public void aHostThatThePhoneRefusesStaysOut() throws Exception {
        settings.setProperty("phone.access", "refuse");
        start();
        askForAccess("127.0.0.3");
        // Waits until the refused address is recorded before checking that the host is still shut
        // out.
        await(() -> "127.0.0.3".equals(Constants.noAuthIp));
        assertEquals("", storage("127.0.0.3"));
    }

    @Test
    public void thePhoneItselfPassesWithoutAsking() throws Exception {
        start();
        assertTrue(success(new JSONObject(storage("127.0.0.1"))));
    }
}
