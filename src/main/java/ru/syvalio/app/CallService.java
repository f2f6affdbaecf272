/*
 * Foreground service for a voice call: onStartCommand routes each incoming intent by its action.
 * START shows the notification, moves the service to the foreground and switches audio to
 * communication mode. UPDATE reposts the notification with a new mute state. The notification's
 * mute and leave buttons send intents back to this service, which passes them to the static
 * listener. STOP, or an intent with no action, tears everything down through stopCall. The
 * volatile static fields listener and running are shared with other code. onDestroy resets the
 * audio if the call is still marked running, and setSpeaker is a static helper that needs no
 * running service.
 */
package ru.syvalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground-сервис голосового звонка: держит уведомление с кнопками
 * микрофона и выхода и переводит аудио в режим связи на время звонка.
 */
public class CallService extends Service {

    /**
     * The ongoing-call notification's channel; notification() creates it the first time and reuses
     * it afterwards.
     */
    private static final String CHANNEL = "r4_call";
    /**
     * The same id is used by startForeground and by the later notify call, so each update replaces
     * the call notification instead of adding one.
     */
    private static final int NOTIF_ID = 4201;

    /**
     * These actions serve both as commands from callers and as the actions of the PendingIntents
     * behind the notification buttons.
     */
    static final String ACT_START = "ru.syvalio.app.call.START";
    static final String ACT_STOP = "ru.syvalio.app.call.STOP";
    static final String ACT_UPDATE = "ru.syvalio.app.call.UPDATE";
    static final String ACT_MUTE = "ru.syvalio.app.call.MUTE";
    static final String ACT_LEAVE = "ru.syvalio.app.call.LEAVE";

    /** Текущее состояние, отображаемое в уведомлении. */
    private String title = "";
    /**
     * This changes only through an UPDATE intent: a MUTE tap is just forwarded, so the button
     * label flips only when a caller sends UPDATE with the new "muted" value.
     */
    private boolean muted = false;

    // Получатель действий из уведомления (кнопки в шторке).
    static volatile ActionListener listener;
    /**
     * Set to true only after startForeground succeeds, and cleared by stopCall or onDestroy.
     * Because it is cleared before the audio is reset, that reset runs once per call.
     */
    static volatile boolean running;
    /**
     * Kept so exitCallAudio abandons the same request object that was granted. It stays null below
     * API 26 or when enterCallAudio returned early.
     */
    private AudioFocusRequest focus;

    /**
     * Receives the strings "mute" or "leave", never the full action names.
     */
    public interface ActionListener {
        void onAction(String action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or action is treated like STOP, so the service never stays up without a
        // known command.
        String action = intent == null ? null : intent.getAction();
        if (action == null || ACT_STOP.equals(action)) {
            stopCall();
            return START_NOT_STICKY;
        }
        // Action из шторки → слушателю. Если слушателя нет, «Выйти» завершает
        // звонок сам.
        if (ACT_MUTE.equals(action) || ACT_LEAVE.equals(action)) {
            // The volatile field is read once, so the null check and the call use the same
            // listener even if another thread clears it in between.
            ActionListener l = listener;
            if (l != null) {
                // With no listener, a mute tap is dropped, while a leave tap ends the call below.
                l.onAction(ACT_MUTE.equals(action) ? "mute" : "leave");
            } else if (ACT_LEAVE.equals(action)) {
                stopCall();
            }
            return START_NOT_STICKY;
        }
        // The title is set only on START, so an UPDATE keeps the previous title. "muted" is read
        // only on UPDATE, so START keeps this instance's current value.
        if (ACT_START.equals(action)) {
            title = clean(intent.getStringExtra("title"));
        }
        if (ACT_UPDATE.equals(action)) {
            muted = intent.getBooleanExtra("muted", false);
        }
        // Built once here because both the foreground path and the repost path need it.
        Notification n = notification();
        // Outside START, the notification is reposted only while running. An UPDATE sent before
        // START or after a stop therefore posts nothing.
        if (ACT_START.equals(action)) {
            // Если система не дала перейти в foreground — сервис просто
            // останавливается, без падения процесса.
            try {
                // From API 29 the overload with a foreground type is used, declaring microphone
                // use.
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIF_ID, n,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } else {
                    startForeground(NOTIF_ID, n);
                }
            } catch (RuntimeException e) {
                // On failure running stays false and audio is never touched, so onDestroy has
                // nothing to undo.
                stopSelf();
                return START_NOT_STICKY;
            }
            running = true;
            // The audio mode changes only after the foreground start has succeeded.
            enterCallAudio();
        } else if (running) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_ID, n);
        }
        return START_NOT_STICKY;
    }

    // Заголовок: не больше 60 символов, без управляющих символов.
    static String clean(String s) {
        // A null title becomes empty, and the notification then shows the generic text.
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        // The limit counts kept characters, not input characters. For example, a tab followed by
        // "AB" yields "AB", and a long title is cut once 60 characters are kept.
        for (int i = 0; i < s.length() && out.length() < 60; i++) {
            char c = s.charAt(i);
            // Drops characters below 0x20 and DEL; every other character is kept.
            if (c >= 0x20 && c != 0x7F) out.append(c);
        }
        return out.toString();
    }

    /**
     * The two buttons use different actions and request codes (1 and 2), so they get separate
     * PendingIntents. FLAG_UPDATE_CURRENT reuses an existing one on each rebuild.
     */
    private PendingIntent action(String a, int req) {
        Intent i = new Intent(this, CallService.class).setAction(a);
        return PendingIntent.getService(this, req, i, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only if missing, so an existing channel's importance and settings
        // are left as they are.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Голосовой звонок",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Показывается, пока вы в голосовом канале "
                    + "(нужен Android, чтобы микрофон работал в фоне)");
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ch);
        }
        // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity forward rather than stacking
        // a new copy.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Публичная версия для экрана блокировки — без названия канала и кнопок.
        Notification publicN = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("syvalio")
                .setContentText("Идёт звонок")
                .build();
        // Text example: title "Alpha" while muted gives "Alpha · микрофон выключен"; an empty
        // title gives "Звонок идёт". OnlyAlertOnce keeps reposts from alerting again, and ongoing
        // stops the user from swiping it away.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("syvalio: голосовой канал")
                .setContentText((title.isEmpty() ? "Звонок идёт" : title)
                        + (muted ? " · микрофон выключен" : ""))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicN)
                .setContentIntent(pi)
                // Микрофон и выход — с телефона, не возвращаясь в приложение.
                .addAction(0, muted ? "Включить микрофон" : "Выключить микрофон",
                        action(ACT_MUTE, 1))
                .addAction(0, "Выйти", action(ACT_LEAVE, 2))
                .build();
    }

    /**
     * Вход в голосовой канал: переключить аудио в режим связи и забрать фокус.
     */
    private void enterCallAudio() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Without an AudioManager the call goes on with the audio mode unchanged.
        if (am == null) return;
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= 26) {
            // Stored in the field so the same request can be abandoned later.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .build();
            am.requestAudioFocus(focus);
        } else {
            // The legacy call with a null listener is matched by abandonAudioFocus(null) in
            // exitCallAudio.
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * running is cleared first, so the onDestroy that follows stopSelf skips a second audio reset.
     */
    private void stopCall() {
        running = false;
        exitCallAudio(this, focus);
        // true also removes the call notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Сервис уничтожен без stopCall — всё равно возвращаем аудио в обычный режим.
        if (running) {
            running = false;
            exitCallAudio(this, focus);
        }
        super.onDestroy();
    }

    /** Обратное к enterCallAudio: сбросить устройство вывода, фокус и режим. */
    private static void exitCallAudio(Context ctx, AudioFocusRequest request) {
        AudioManager am = (AudioManager) ctx.getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        // После звонка динамик не должен оставаться включённым.
        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 the chosen communication device is cleared; older versions only turn the
            // speakerphone off.
            am.clearCommunicationDevice();
        } else {
            am.setSpeakerphoneOn(false);
        }
        // On API 26+ with no stored request, no focus is abandoned.
        if (Build.VERSION.SDK_INT >= 26 && request != null) {
            am.abandonAudioFocusRequest(request);
        } else if (Build.VERSION.SDK_INT < 26) {
            am.abandonAudioFocus(null);
        }
        // The mode goes back to normal last, after routing and focus have been released.
        am.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Переключение вывода звонка на громкий динамик или обратно
     * (гарнитура, наушники или разговорный динамик).
     * Возвращает, включён ли громкий динамик в итоге.
     */
    static boolean setSpeaker(Context ctx, boolean on) {
        AudioManager am = (AudioManager) ctx.getSystemService(AUDIO_SERVICE);
        // Without an AudioManager the requested value is returned, because nothing can be checked.
        if (am == null) return on;
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo dev = null;
            // When turning on, the last built-in speaker found is chosen. When turning off, an
            // external headset overrides an earpiece found earlier, and the earpiece is taken only
            // while nothing has been chosen. Example: [earpiece, wired headset] ends on the
            // headset.
            for (AudioDeviceInfo candidate : am.getAvailableCommunicationDevices()) {
                int t = candidate.getType();
                if (on && t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) dev = candidate;
                if (!on && (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET)) {
                    dev = candidate;
                }
                if (!on && dev == null && t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    dev = candidate;
                }
            }
            if (dev != null) {
                am.setCommunicationDevice(dev);
            } else if (!on) {
                am.clearCommunicationDevice();
            }
            // The result is read back from the system, so a refused switch reports the real route,
            // not the requested one.
            AudioDeviceInfo now = am.getCommunicationDevice();
            return now != null && now.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        am.setSpeakerphoneOn(on);
        // Before API 31 the speakerphone flag is set and then read back.
        return am.isSpeakerphoneOn();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns nothing.
        return null;
    }
}
