package ru.syvalio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * MainActivity под Robolectric, как её запускает Android, и web-сторона: тест шлёт мосту
 * Capacitor то же сообщение, что шлёт JavaScript, и читает ответ, отправленный в WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    private int callbackId;

    @Before
    public void startApp() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    protected void start(Intent intent) {
        // Версия WebView — часть хоста: без неё Capacitor считает WebView слишком старым.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    private MessageHandler web() {
        return (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Вызов метода плагина; возвращает ответ на него (success, data или error). */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(post(plugin, method, options));
    }

    /** Подписка на событие плагина; события приходят ответами с этим callbackId. */
    protected String listen(String plugin, String event) {
        String id = post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        idle();
        return id;
    }

    /** Сообщение web-стороны мосту; возвращает его callbackId. */
    protected String post(String plugin, String method, String options) {
        String id = String.valueOf(++callbackId);
        web().postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\""
                + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Последний ответ web-стороне с данным callbackId; ждёт до 5 с (загрузка идёт в потоке). */
    protected JSONObject reply(String id) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != null) {
                JSONObject msg = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (id.equals(msg.getString("callbackId"))) return msg;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("нет ответа на " + id);
    }

    protected static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Текст показанного уведомления. */
    protected static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    protected static JSONObject ok(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }
}
