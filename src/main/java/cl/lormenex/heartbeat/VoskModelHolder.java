/*
 * Loads the Vosk model once per process, off the main thread, and hands the same Model to every
 * caller. The model ships as the folder "model" in the app's assets; Vosk needs a file path, so it
 * is copied once to the app's files dir. Every failure reaches Callback.onError with its message.
 */
package cl.lormenex.heartbeat;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.vosk.Model;

public final class VoskModelHolder {

    public interface Callback {
        void onReady(Model model);
        void onError(String msg);
    }

    private static Model model;

    private VoskModelHolder() {}

    public static void getModel(Context ctx, Callback cb) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Model m;
            try {
                synchronized (VoskModelHolder.class) {
                    if (model == null) {
                        File dir = new File(app.getFilesDir(), "model");
                        if (!dir.isDirectory() && copyAssets(app.getAssets(), "model", dir) == 0) {
                            throw new IOException("falta el modelo Vosk en assets/model");
                        }
                        model = new Model(dir.getAbsolutePath());
                    }
                    m = model;
                }
            } catch (Throwable t) {
                // Throwable: on a processor without Vosk's native library the load is an Error.
                cb.onError(t.getMessage() != null ? t.getMessage() : t.toString());
                return;
            }
            cb.onReady(m);
        }, "VoskModelLoader").start();
    }

    /** Copies an asset folder recursively and returns how many files it copied. */
    private static int copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            if (!path.contains("/")) return 0;
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return 1;
        }
        int count = 0;
        for (String child : children) count += copyAssets(assets, path + "/" + child, new File(target, child));
        return count;
    }
}
