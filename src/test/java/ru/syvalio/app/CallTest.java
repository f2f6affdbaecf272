package ru.syvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

public class CallTest extends BridgeTest {

    private ServiceController<CallService> service;
    private AudioManager audio;
    private NotificationManager notifications;

    @Before
    public void quiet() {
        CallService.running = false;
        Context ctx = RuntimeEnvironment.getApplication();
        audio = ctx.getSystemService(AudioManager.class);
        notifications = ctx.getSystemService(NotificationManager.class);
    }

    /** Android: доставить сервису intent, с которым его запустили. */
    private void deliver(Intent intent) {
        if (service == null) service = Robolectric.buildService(CallService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private void deliverStarted() {
        deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private Notification shown() {
        return shadowOf(notifications).getNotification(4201);
    }

    @Test
    public void startUpdateStop() throws Exception {
        ok(call("R4Call", "start", "{\"title\":\"Рейд на базе\"}"));
        deliverStarted();
        assertEquals("syvalio: голосовой канал",
                shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Рейд на базе", text(shown()));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.getAudioAttributes().getUsage());
        assertTrue(CallService.running);

        ok(call("R4Call", "update", "{\"muted\":true}"));
        deliverStarted();
        assertEquals("Рейд на базе · микрофон выключен", text(shown()));
        assertEquals("Включить микрофон", shown().actions[0].title.toString());

        ok(call("R4Call", "stop", "{}"));
        deliverStarted();
        assertNull(shown());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertFalse(CallService.running);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void callStaysQuietAfterPushChannelsExist() throws Exception {
        // Каналы push создаются первыми, но звонок идёт в своём тихом канале.
        ok(call("R4Push", "local", "{\"type\":\"msg\",\"title\":\"t\",\"text\":\"x\"}"));
        ok(call("R4Call", "start", "{}"));
        deliverStarted();
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notifications.getNotificationChannel(shown().getChannelId()).getImportance());
    }

    @Test
    public void notificationButtonsReachTheWebSide() throws Exception {
        ok(call("R4Call", "start", "{}"));
        deliverStarted();
        String listener = listen("R4Call", "action");
        deliver(shadowOf(shown().actions[0].actionIntent).getSavedIntent());
        assertEquals("mute", ok(reply(listener)).getString("action"));
        deliver(shadowOf(shown().actions[1].actionIntent).getSavedIntent());
        assertEquals("leave", ok(reply(listener)).getString("action"));
        // Выход решает web-сторона: звонок идёт, пока она не вызовет stop.
        assertTrue(CallService.running);
    }

    @Test
    public void leaveWithoutTheAppEndsTheCall() throws Exception {
        ok(call("R4Call", "start", "{}"));
        deliverStarted();
        Notification n = shown();
        controller.destroy();
        deliver(shadowOf(n.actions[1].actionIntent).getSavedIntent());
        assertFalse(CallService.running);
        assertNull(shown());
    }

    @Test
    public void speakerReportsTheRoutingInEffect() throws Exception {
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, headset, speaker));
        assertTrue(ok(call("R4Call", "speaker", "{\"on\":true}")).getBoolean("on"));
        assertEquals(speaker, audio.getCommunicationDevice());
        // Выключение: гарнитура важнее разговорного динамика, даже если он раньше в списке.
        assertFalse(ok(call("R4Call", "speaker", "{\"on\":false}")).getBoolean("on"));
        assertEquals(headset, audio.getCommunicationDevice());
        assertFalse(call("R4Call", "speaker", "{}").getBoolean("success"));
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Test
    public void titleIsCleanedAndCut() throws Exception {
        StringBuilder longTitle = new StringBuilder("\\u0007a\\tb");
        for (int i = 0; i < 100; i++) longTitle.append('x');
        ok(call("R4Call", "start", "{\"title\":\"" + longTitle + "\"}"));
        deliverStarted();
        assertEquals("ab" + "x".repeat(58), text(shown()));
    }

    @Test
    public void updateBeforeStartPostsNothing() throws Exception {
        ok(call("R4Call", "update", "{\"muted\":true}"));
        deliverStarted();
        assertNull(shown());
        assertFalse(call("R4Call", "update", "{\"muted\":\"yes\"}").getBoolean("success"));
    }
}
