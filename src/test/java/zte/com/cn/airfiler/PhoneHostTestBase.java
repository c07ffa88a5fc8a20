/*
 * Shared harness for the server tests. Each test lays out files under a temporary phone folder,
 * may adjust settings, then calls start to run PhoneHost on that folder and a free port. Requests
 * go over raw sockets as single HTTP/1.0 exchanges, bound to a chosen local address so that the
 * server sees that client IP. Actions are posted as a RequestJson form field holding an Action
 * with ActionName and Parameter. After each test, the host is shut down.
 */
package zte.com.cn.airfiler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import phone.PhoneHost;

/** Starts the README's host (stubs/) on a temporary phone folder and talks to it over HTTP. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class PhoneHostTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Changes made here before start are passed to the host along with the folder and port.
     */
    protected final Properties settings = new Properties();
    protected PhoneHost host;
    protected File phone;

    protected void start() throws Exception {
        phone();
        settings.setProperty("phone.dir", phone.getPath());
        // Port 0 lets the system pick a free port, and http reads it back from host.url().
        settings.setProperty("phone.port", "0");
        host = new PhoneHost().start(settings);
    }

    /** The folder that the phone's storage will be. */
    protected File phone() {
        // Safe to call more than once: it only sets the field and creates the folder if missing.
        // Tests call it to place files, and start calls it again.
        phone = new File(temp.getRoot(), "phone");
        phone.mkdirs();
        return phone;
    }

    @After
    public void stop() throws Exception {
        // host stays null when a test ends before calling start.
        if (host != null) {
            host.stop();
        }
    }

    protected static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    /** Builds an action's Parameter from name, value pairs. */
    protected static JSONObject params(Object... pairs) throws Exception {
        JSONObject params = new JSONObject();
        // Pairs go name then value; an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    protected JSONObject action(String name, JSONObject params) throws Exception {
        return new JSONObject(post("127.0.0.1", name, params));
    }

    protected String post(String from, String name, JSONObject params) throws Exception {
        String json = new JSONObject().put("Action",
                new JSONObject().put("ActionName", name).put("Parameter", params)).toString();
        // The JSON is URL-encoded as one form field, matching the form content type declared
        // below.
        byte[] form = ("RequestJson=" + URLEncoder.encode(json, "UTF-8")).getBytes(UTF_8);
        return new String(http(from, "POST /main", "application/x-www-form-urlencoded", form)[1], UTF_8);
    }

    protected static boolean success(JSONObject answer) throws Exception {
        return answer.getJSONObject("Action").getBoolean("Success");
    }

    protected byte[] get(String pathAndQuery) throws Exception {
        return http("127.0.0.1", "GET " + pathAndQuery, null, new byte[0])[1];
    }

    protected void assertStatus(int status, String pathAndQuery) throws Exception {
        String head = new String(http("127.0.0.1", "GET " + pathAndQuery, null, new byte[0])[0], UTF_8);
        assertTrue(head, head.startsWith("HTTP/1.1 " + status));
    }

    /** A multipart form of files, named f0, f1, ... */
    protected String upload(String path, File... files) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < files.length; i++) {
            // The boundary is the fixed word BOUNDARY, so file contents must not contain a
            // --BOUNDARY line.
            body.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"f" + i + "\"; filename=\""
                    + files[i].getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
            body.write(Files.readAllBytes(files[i].toPath()));
            body.write("\r\n".getBytes(UTF_8));
        }
        body.write("--BOUNDARY--\r\n".getBytes(UTF_8));
        return new String(http("127.0.0.1", "POST " + path, "multipart/form-data; boundary=BOUNDARY",
                body.toByteArray())[1], UTF_8);
    }

    /** One HTTP/1.0 exchange from the local address {@code from}: the response's head and body. */
    protected byte[][] http(String from, String request, String contentType, byte[] body) throws Exception {
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(from, 0));
            // The port is whatever follows the last colon of the host URL.
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(host.url().replaceAll(".*:", ""))));
            OutputStream out = socket.getOutputStream();
            // HTTP/1.0 lets the server close the connection after one response, and readAllBytes
            // reads until that close.
            out.write((request + " HTTP/1.0\r\nHost: 127.0.0.1\r\n"
                    + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
                    + "Content-Length: " + body.length + "\r\n\r\n").getBytes(UTF_8));
            out.write(body);
            out.flush();
            byte[] all = socket.getInputStream().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so the index of the blank line is also a byte
            // offset into all.
            int split = new String(all, "ISO-8859-1").indexOf("\r\n\r\n");
            return new byte[][] { Arrays.copyOf(all, split),
                    Arrays.copyOfRange(all, split + 4, all.length) };
        }
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and fails the test after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
