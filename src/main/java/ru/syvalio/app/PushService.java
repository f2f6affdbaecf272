package ru.syvalio.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Приём FCM: data-поля сообщения (конверт v, t, q, n, c) как JSON → PushNotifier.handle. */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushNotifier.handle(this, new JSONObject(message.getData()).toString()
                .getBytes(StandardCharsets.UTF_8));
    }
}
