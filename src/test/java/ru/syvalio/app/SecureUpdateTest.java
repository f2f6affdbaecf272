/*
 * Checks the two remaining plugins through the bridge. R4Secure must set and clear FLAG_SECURE on
 * the activity window. R4Update must download from a local HTTP server, hand the installer a
 * readable content URI, and start nothing on a 404.
 */
package ru.syvalio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SecureUpdateTest extends BridgeTest {

    private int secureFlag() {
        // Masks the window flags down to FLAG_SECURE, so the result is nonzero when the flag is
        // set and 0 when it is cleared.
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void setTogglesFlagSecure() throws Exception {
        ok(call("R4Secure", "set", "{\"on\":true}"));
        assertNotEquals(0, secureFlag());
        ok(call("R4Secure", "set", "{\"on\":false}"));
        assertEquals(0, secureFlag());
    }

    @Test
    public void installHandsTheDownloadToTheInstaller() throws Exception {
        byte[] apk = "apk для теста".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // call waits on reply, which polls for up to five seconds because the download runs on
            // its own thread.
            ok(call("R4Update", "install", "{\"url\":\"" + base + "/app.apk\"}"));
            Intent installer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("content", installer.getData().getScheme());
            assertNotEquals(0, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Reading the URI back through the content resolver proves that it serves exactly the
            // downloaded bytes.
            try (InputStream in = activity.getContentResolver().openInputStream(installer.getData())) {
                assertArrayEquals(apk, in.readAllBytes());
            }
            // Нет файла на сервере (404) — отказ, установщик не запускается.
            assertFalse(call("R4Update", "install", "{\"url\":\"" + base + "/none.apk\"}")
                    .getBoolean("success"));
            // getNextStartedActivity removes what it returns, so null here means the failed
            // install started nothing new.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }
}
