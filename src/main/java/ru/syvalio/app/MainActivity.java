/*
 * Capacitor host activity that registers four plugin classes with the bridge before its own
 * creation; the notification taps in CallService and PushNotifier open this activity.
 */
package ru.syvalio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Плагины регистрируются до super.onCreate.
        registerPlugin(R4SecurePlugin.class);
        // Голосовой звонок
        registerPlugin(R4CallPlugin.class);
        // Push-уведомления
        registerPlugin(R4PushPlugin.class);
        // Самообновление
        registerPlugin(R4UpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
