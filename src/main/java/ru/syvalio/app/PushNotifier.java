/*
 * Posts native notifications from two sources. local() handles notices requested by the app, and
 * handle() handles raw push payloads. handle parses a versioned JSON envelope. With no encrypted
 * part it shows fixed text for a few types. Otherwise it decrypts AES-GCM content with a key from
 * PushStore, binding the type as associated data, and maps the type to a channel. Both paths call
 * ensureChannels and then show(). show builds the tap intent and posts under a tag and id pair, so
 * a repeat of that pair replaces the earlier notification.
 */
package ru.syvalio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Push и локальные уведомления: каналы, расшифровка конверта push
 * (AES-GCM) и показ нативного уведомления.
 */
final class PushNotifier {

    /**
     * The extra key under which show() attaches a route to the activity intent.
     */
    static final String EXTRA_ROUTE = "r4route";
    /**
     * A route must start with "/" followed by at most 200 characters from letters, digits and _ -
     * / ? = & . %. For example "/chat?id=5" matches, but anything with a space fails.
     */
    static final Pattern ROUTE = Pattern.compile("^/[A-Za-z0-9_\\-/?=&.%]{0,200}$");

    // Каналы уведомлений.
    static final String CH_MSG = "r4_msg";
    /**
     * Low importance, so these message notifications appear without sound.
     */
    static final String CH_MSG_QUIET = "r4_msg_quiet";
    /**
     * Not the id of the ongoing-call channel in CallService: a channel's importance and sound are
     * fixed by whichever code creates it first.
     */
    static final String CH_CALL = "r4_call_in";
    /**
     * Every channel here is created with fixed settings in ensureChannels.
     */
    static final String CH_EVENTS = "r4_events";
    static final String CH_AUTO = "r4_auto";
    static final String CH_PLAYERS = "r4_players";
    static final String CH_RAID = "r4_raid";

    /**
     * Only static helpers; no instances.
     */
    private PushNotifier() {}

    // ── Локальные уведомления ───────────────────────────────────────────────
    // Отдельный диапазон id (от 3000), чтобы не пересекаться с push (от 2000).
    static boolean local(Context ctx, String type, String title,
            String text, String route, String tag) {
        // On API 26+ a notification posted to a channel that does not exist is not shown, so
        // channels are ensured first.
        ensureChannels(ctx);
        String channel;
        // The label serves as the group and as the default tag. Any type not listed, including
        // "msg", falls to the message channel with label "msg".
        String label = type;
        switch (type) {
            case "quiet":
                channel = CH_MSG_QUIET;
                break;
            case "players":
                channel = CH_PLAYERS;
                break;
            case "events":
                channel = CH_EVENTS;
                break;
            case "auto":
                channel = CH_AUTO;
                break;
            case "raid":
                channel = CH_RAID;
                break;
            default:
                channel = CH_MSG;
                label = "msg";
        }
        // Without a tag, notices of one type share a tag and id. Two untagged "players" notices
        // therefore replace each other.
        String tg = tag == null || tag.isEmpty() ? label : tag;
        // Masking keeps the low 16 bits of the hash, so the id lies between 3000 and 68535 and is
        // never negative.
        int id = 3000 + (tg.hashCode() & 0xffff);
        return show(ctx, channel, label, id, title, text, tg, false, route);
    }

    // ── каналы ──────────────────────────────────────────────────────────────

    static void ensureChannels(Context ctx) {
        // Channels exist only from Android O; older versions post without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Runs on every post. Recreating an existing channel updates only its name and
        // description; importance and sound stay as first created.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        // Рейд: собственный звук сирены, вибрация и обход «Не беспокоить».
        NotificationChannel raid = new NotificationChannel(CH_RAID, "Рейд",
                NotificationManager.IMPORTANCE_HIGH);
        raid.setDescription("Тревога: рейд, взрыв, сработала сирена. Звучит как будильник. "
            + "Чтобы будить даже в режиме «Не беспокоить», разрешите «Обход режима Не беспокоить» "
            + "в настройках этого канала.");
        AudioAttributes siren = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // The sound comes from a raw resource through an android.resource URI built from the
        // package name.
        raid.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/"
                + R.raw.r4_siren), siren);
        raid.enableVibration(true);
        // The first value is the delay before vibrating, then on and off times alternate: three
        // 600 ms pulses with 250 ms gaps, then a final 900 ms pulse.
        raid.setVibrationPattern(new long[] { 0, 600, 250, 600, 250, 600, 250, 900 });
        raid.setBypassDnd(true);
        raid.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(raid);

        // Created without custom sound or vibration settings.
        nm.createNotificationChannel(simple(CH_PLAYERS, "Игроки",
                "Вход, выход и гибель игроков, отслеживаемые игроки", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(simple(CH_EVENTS, "События мира",
                "Грузовой корабль, вертолёты, ящики, вайп", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(simple(CH_AUTO, "Автоматизации",
                "Уведомления ваших правил и таймеров", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(simple(CH_MSG, "Сообщения",
                "Новые сообщения мессенджера", NotificationManager.IMPORTANCE_HIGH));
        // То же сообщение, но без звука: звук задаётся каналом, поэтому нужен отдельный.
        nm.createNotificationChannel(simple(CH_MSG_QUIET, "Сообщения без звука",
                "Чаты, у которых включено «без звука»: уведомление есть, звука нет",
                NotificationManager.IMPORTANCE_LOW));
        // Входящий звонок: мелодия звонка и вибрация.
        NotificationChannel call = new NotificationChannel(CH_CALL, "Входящий звонок",
                NotificationManager.IMPORTANCE_HIGH);
        // Uses the default ringtone with ringtone usage, so it follows the ringer volume rather
        // than the notification volume.
        call.setDescription("Звонок в голосовом канале");
        call.setSound(Settings.System.DEFAULT_RINGTONE_URI, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        call.enableVibration(true);
        nm.createNotificationChannel(call);
    }

    /**
     * Builds a channel with only a name, description and importance.
     */
    private static NotificationChannel simple(String id, String name, String desc, int imp) {
        NotificationChannel c = new NotificationChannel(id, name, imp);
        c.setDescription(desc);
        return c;
    }

    // ── расшифровка ─────────────────────────────────────────────────────────

    private static byte[] unb64(String s) {
        // URL-safe alphabet with no padding or line breaks. Bad input throws, and handle catches
        // that and returns false.
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    // ── приём ───────────────────────────────────────────────────────────────

    static boolean handle(Context ctx, byte[] data) {
        try {
            // Empty payloads and payloads over 4000 bytes are rejected before parsing.
            if (data == null || data.length == 0 || data.length > 4000) return false;
            JSONObject p = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // optInt yields 0 when "v" is missing, so an envelope with no version is rejected.
            if (p.optInt("v") != 1) return false;
            // A missing "t" becomes empty, and an empty type matches no case below.
            String t = p.optString("t");
            ensureChannels(ctx);

            // Plain envelopes support three types. Each uses a fixed id and a null tag, so its
            // group becomes the tag and a new one replaces the last of that type.
            if (!p.has("c")) {
                // без зашифрованного содержимого: фиксированный текст по типу
                switch (t) {
                    case "msg":
                        // "q" equal to 1 selects the silent message channel.
                        return show(ctx, p.optInt("q") == 1 ? CH_MSG_QUIET : CH_MSG, "msg", 1001,
                                "Новое сообщение", "Откройте syvalio, чтобы прочитать", null, false, null);
                    case "call":
                        // Passing call as true adds the 60-second timeout in show().
                        return show(ctx, CH_CALL, "call", 1002, "Входящий звонок",
                                "В голосовом канале вас ждут", null, true, null);
                    case "test":
                        return show(ctx, CH_MSG, "test", 1003, "Проверка связи",
                                "Уведомления доходят до телефона", null, false, null);
                    default:
                        return false;
                }
            }

            // Encrypted content is accepted only for these five types; "msg" or "call" with a "c"
            // field is rejected.
            if (!(t.equals("raid") || t.equals("players") || t.equals("events")
                    || t.equals("auto") || t.equals("test"))) return false;
            byte[] key = PushStore.key(ctx, false);
            // With no stored key, nothing can be decrypted, so the push is dropped.
            if (key == null) return false;
            // getString throws when "n" or "c" is missing, and the catch returns false.
            byte[] iv = unb64(p.getString("n"));
            byte[] ct = unb64(p.getString("c"));
            // nonce 12 байт; шифртекст — хотя бы тег GCM (16) и один байт данных
            if (iv.length != 12 || ct.length < 16 + 1) return false;

            // Decryption uses a 128-bit tag, matching the 16-byte minimum checked above.
            Cipher g = Cipher.getInstance("AES/GCM/NoPadding");
            g.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
            // The type is bound as associated data, so an envelope whose "t" was changed fails tag
            // verification in doFinal and ends in the catch.
            g.updateAAD(("r4push1|" + t).getBytes(StandardCharsets.UTF_8));
            // doFinal checks the tag before any plaintext is returned.
            byte[] plain = g.doFinal(ct);

            JSONObject c = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // Without an id, the current nanoTime becomes the tag, so id-less pushes rarely
            // replace one another.
            String id = c.optString("id", String.valueOf(System.nanoTime()));
            String title = c.optString("title", "syvalio");
            String body = c.optString("body", "");
            String grid = c.optString("grid", "");
            // The grid is appended unless the body already contains it. For example, body "Raid"
            // with grid "G12" becomes "Raid (G12)".
            if (!grid.isEmpty() && !body.contains(grid)) body = body + " (" + grid + ")";

            String channel;
            if (t.equals("raid")) channel = CH_RAID;
            else if (t.equals("players")) channel = CH_PLAYERS;
            else if (t.equals("events")) channel = CH_EVENTS;
            else if (t.equals("auto")) channel = CH_AUTO;
            else channel = CH_MSG;
            // Same masking as local(), based at 2000.
            int nid = 2000 + (id.hashCode() & 0xffff);
            // The type becomes the group and the content id becomes the tag.
            return show(ctx, channel, t, nid, title, body, id, false, null);
        } catch (Exception e) {
            // Bad JSON, bad Base64, a wrong key or a failed tag check all end here.
            return false; // неверный формат или не удалось расшифровать
        }
    }

    private static boolean show(Context ctx, String channel, String group,
                                int id, String title, String body, String tag, boolean call,
                                String route) {
        // NEW_TASK is required because the activity may be started from a non-activity context.
        // MAIN with LAUNCHER targets the normal entry point.
        Intent open = new Intent(ctx, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only local() passes a route; push paths pass null.
        if (route != null) open.putExtra(EXTRA_ROUTE, route);
        // Using the notification id as the request code gives each notification its own
        // PendingIntent. Intents that differ only in extras would otherwise share one, and
        // FLAG_UPDATE_CURRENT would overwrite the route.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean raid = channel.equals(CH_RAID);
        // Priority matters before API 26; from 26 on, channel importance decides how intrusive the
        // notification is.
        boolean high = raid || call || channel.equals(CH_MSG);
        // Category: raid gives alarm, a call gives call, the two message channels give message,
        // and everything else gives event.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_r4)
                .setContentTitle(title)
                .setContentText(body)
                // длинный текст виден целиком
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(high ? NotificationCompat.PRIORITY_HIGH
                        : NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(raid ? NotificationCompat.CATEGORY_ALARM
                        : call ? NotificationCompat.CATEGORY_CALL
                        : channel.equals(CH_MSG) || channel.equals(CH_MSG_QUIET)
                        ? NotificationCompat.CATEGORY_MESSAGE
                        : NotificationCompat.CATEGORY_EVENT);
        // An incoming-call notice removes itself after one minute.
        if (call) b.setTimeoutAfter(60_000);
        // Only raid notifications get an accent color.
        if (raid) b.setColor(0xFFCD412B);
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        try {
            // If the user has turned notifications off, nothing is posted and the result is false.
            if (!nm.areNotificationsEnabled()) return false;
            // The tag falls back to the group; the tag and id pair identifies the notification for
            // replacement.
            nm.notify(tag != null ? tag : group, id, b.build());
            return true;
        } catch (SecurityException e) { return false; } // нет разрешения на уведомления
    }
}
