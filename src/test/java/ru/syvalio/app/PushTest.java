/*
 * Drives R4PushPlugin, PushService and PushNotifier end to end. Plugin calls go through the
 * Capacitor bridge, FCM messages are handed straight to a PushService instance, and notifications
 * are read back from the shadow NotificationManager by tag and id. sealed plays the server,
 * encrypting with the key PushStore keeps for the device.
 */
package ru.syvalio.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PushTest extends BridgeTest {

    /**
     * Raid payload: the test expects its id to become the notification tag, and body and grid to
     * be joined into the text.
     */
    private static final String RAID = "{\"id\":\"r1\",\"title\":\"Рейд\",\"body\":\"Взрыв у базы\",\"grid\":\"G7\"}";

    private Notification shown(String tag, int id) {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(tag, id);
    }

    /** FCM: сообщение с data-полями (пары ключ, значение) доходит до сервиса приложения. */
    private static void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("123@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // Builds a real PushService and calls onMessageReceived directly, without FCM delivery.
        Robolectric.setupService(PushService.class).onMessageReceived(message.build());
    }

    /** Сервер: содержимое, зашифрованное ключом устройства под типом aadType. */
    private String[] sealed(String t, String aadType, String content) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher g = Cipher.getInstance("AES/GCM/NoPadding");
        // Passing true to key creates the device key if it is absent, so the receiving side finds
        // the same key.
        g.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PushStore.key(activity, true), "AES"),
                new GCMParameterSpec(128, iv));
        // The type is bound as associated data, so content sealed under one type fails GCM
        // authentication when it is delivered under another.
        g.updateAAD(("r4push1|" + aadType).getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Envelope as the server sends it: version 1, the type, the 12-byte IV and the ciphertext
        // with its 16-byte tag. Both are in unpadded URL-safe Base64, like the key that register
        // returns.
        return new String[] {"v", "1", "t", t, "n", b64.encodeToString(iv),
                "c", b64.encodeToString(g.doFinal(content.getBytes(StandardCharsets.UTF_8)))};
    }

    @Test
    public void localNotificationCarriesItsRoute() throws Exception {
        assertTrue(ok(call("R4Push", "local", "{\"type\":\"players\",\"title\":\"Игрок вошёл\","
                + "\"text\":\"Bob\",\"route\":\"/players\",\"tag\":\"bob\"}")).getBoolean("shown"));
        // Expected id is 3000 plus the low 16 bits of the tag's hash: "bob".hashCode() is 97717,
        // which masks to 32181, giving 35181.
        Notification n = shown("bob", 3000 + ("bob".hashCode() & 0xffff));
        assertEquals(PushNotifier.CH_PLAYERS, n.getChannelId());
        assertEquals("Bob", text(n));
        assertEquals("/players",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra(PushNotifier.EXTRA_ROUTE));
        assertFalse(call("R4Push", "local", "{\"title\":\"t\",\"text\":\"x\"}").getBoolean("success"));
    }

    @Test
    public void registerRejectsWithoutFcm() throws Exception {
        // Здесь у Firebase нет проекта: токена нет, и ключ не создаётся.
        JSONObject reply = call("R4Push", "register", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("FCM недоступен", reply.getJSONObject("error").getString("message"));
        // With no token the key is never created, so key with create false still finds none.
        assertNull(PushStore.key(activity, false));
    }

    @Test
    public void raidPushIsDecryptedAndShown() throws Exception {
        receive(sealed("raid", "raid", RAID));
        // Raid ids use base 2000: "r1".hashCode() is 3583, giving 5583.
        Notification n = shown("r1", 2000 + ("r1".hashCode() & 0xffff));
        assertEquals(PushNotifier.CH_RAID, n.getChannelId());
        assertEquals("Рейд", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Взрыв у базы (G7)", text(n));
    }

    @Test
    public void plainMessagePushShowsFixedText() {
        // Only v and t, with no n or c: a message push needs no decryption and shows a fixed
        // title.
        receive("v", "1", "t", "msg");
        Notification n = shown("msg", 1001);
        assertEquals(PushNotifier.CH_MSG, n.getChannelId());
        assertEquals("Новое сообщение", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void sealedPayloadUnderAnotherTypeOrForMsgIsDropped() throws Exception {
        // Sealed under raid but sent as events, so the associated data differs and authentication
        // fails. The next push is a msg type carrying sealed content.
        receive(sealed("events", "raid", RAID));
        receive(sealed("msg", "msg", RAID));
        // size counts every posted notification, so 0 shows that both pushes were dropped.
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void routeFromNotificationReachesTheWebSide() throws Exception {
        // Restarts with a route extra before any listener exists; the retained event is delivered
        // once listen subscribes.
        start(new Intent(Intent.ACTION_MAIN).putExtra(PushNotifier.EXTRA_ROUTE, "/chat?id=5"));
        String listener = listen("R4Push", "route");
        assertEquals("/chat?id=5", ok(reply(listener)).getString("route"));
        String before = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The space makes the route fail the pattern, so no new JavaScript is evaluated.
        controller.newIntent(new Intent().putExtra(PushNotifier.EXTRA_ROUTE, "/a b"));
        idle();
        assertEquals(before, shadowOf(bridge.getWebView()).getLastEvaluatedJavascript());
        controller.newIntent(new Intent().putExtra(PushNotifier.EXTRA_ROUTE, "/raid"));
        assertEquals("/raid", ok(reply(listener)).getString("route"));
    }

    @Test
    public void notificationPermission() throws Exception {
        assertEquals("prompt", ok(call("R4Push", "checkPermissions", "{}")).getString("notifications"));
        // Uses post rather than call, because the reply arrives only after the permission result
        // is fed back below.
        String id = post("R4Push", "requestPermissions", "{}");
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", ok(reply(id)).getString("notifications"));
    }
}
