package ru.syvalio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/** Ключ push-шифрования устройства (AES-256) в личных настройках приложения. */
final class PushStore {

    private static final String PREFS = "r4push";
    private static final String KEY = "key";

    private PushStore() {}

    // create = false: null, пока ключа нет; true: создать и сохранить, если его нет.
    static synchronized byte[] key(Context ctx, boolean create) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored != null) return Base64.decode(stored, Base64.NO_WRAP);
        if (!create) return null;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        prefs.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }
}
