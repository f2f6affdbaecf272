/*
 * Exposes push to the web side. register waits for the FCM token and returns it with the device
 * key from PushStore, and local forwards a notification request to PushNotifier. handleOnNewIntent
 * turns a route extra that passes validation into a "route" event, and the notifications alias
 * backs the standard checkPermissions and requestPermissions calls.
 */
package ru.syvalio.app;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push для web-стороны: регистрация (токен FCM и ключ шифрования), локальные
 * уведомления, разрешение «notifications» и маршрут из нажатого уведомления.
 */
@CapacitorPlugin(name = "R4Push",
        permissions = @Permission(strings = Manifest.permission.POST_NOTIFICATIONS,
                alias = "notifications"))
public class R4PushPlugin extends Plugin {

    @PluginMethod
    public void register(PluginCall call) {
        try {
            // If Firebase is not set up, getInstance throws before any listener is attached, so
            // the catch rejects and no key is created. The key is made only once a token arrives.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    call.reject("Нет токена FCM");
                    return;
                }
                // Ключ — в той же кодировке, что разбирает PushNotifier.handle.
                JSObject result = new JSObject();
                result.put("token", task.getResult());
                // URL-safe, unpadded and unwrapped, so the 32 key bytes become 43 characters.
                result.put("key", Base64.encodeToString(PushStore.key(getContext(), true),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                call.resolve(result);
            });
        } catch (RuntimeException e) {
            call.reject("FCM недоступен");
        }
    }

    @PluginMethod
    public void local(PluginCall call) {
        String type = call.getString("type");
        String title = call.getString("title");
        String text = call.getString("text");
        if (type == null || title == null || text == null) {
            call.reject("Нужны type, title и text");
            return;
        }
        JSObject result = new JSObject();
        // route and tag are optional and may be passed on as null.
        result.put("shown", PushNotifier.local(getContext(), type, title, text,
                call.getString("route"), call.getString("tag")));
        call.resolve(result);
    }

    // BridgeActivity передаёт сюда и intent запуска, и каждый новый.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        String route = intent.getStringExtra(PushNotifier.EXTRA_ROUTE);
        // A route that fails the full-string match, such as one with a space like "/a b", is
        // dropped without any event.
        if (route == null || !PushNotifier.ROUTE.matcher(route).matches()) return;
        JSObject data = new JSObject();
        data.put("route", route);
        // Маршрут ждёт, пока web-сторона не подпишется на событие.
        notifyListeners("route", data, true);
    }
}
