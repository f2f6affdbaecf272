/*
 * Downloads the file at the given url on a new thread into a fixed cache file, then exposes it
 * through a FileProvider content URI and starts an ACTION_VIEW intent for the package installer.
 * Each download overwrites the previous update.apk, and the call settles only after the installer
 * is started or the download fails.
 */
package ru.syvalio.app;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Самообновление: скачать APK в кэш и открыть его системным установщиком. */
@CapacitorPlugin(name = "R4Update")
public class R4UpdatePlugin extends Plugin {

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Не указан url");
            return;
        }
        // Загрузка — в своём потоке, чтобы не держать остальные вызовы плагинов.
        new Thread(() -> {
            File apk = new File(getContext().getCacheDir(), "update.apk");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try {
                    // Any status but 200 fails; a 404, for example, ends in a rejection whose
                    // message ends with HTTP 404, and no installer starts.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + c.getResponseCode());
                    }
                    try (InputStream in = c.getInputStream();
                            OutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                } finally {
                    // Runs on success and failure alike, after the streams above are closed.
                    c.disconnect();
                }
                // The authority must match a FileProvider declared under this name, or
                // getUriForFile throws and the call is rejected.
                Uri uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".files", apk);
                // The read grant is what lets the installer open the content URI.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                call.resolve();
            } catch (Exception e) {
                // Every exception is caught, including a malformed url, so the web promise always
                // settles.
                call.reject("Не удалось скачать обновление: " + e.getMessage());
            }
        }).start();
    }
}
