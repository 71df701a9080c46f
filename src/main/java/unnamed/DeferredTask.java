/*
 * Chains work through modes: mode 0 posts mode 1 to the main looper after a random delay, mode 1
 * runs mode 2 on a new one-thread pool, and mode 2 installs the profile. Any other mode deletes
 * the File payload.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.raldania.viewer.MainActivity;

import java.io.File;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runnable whose mode selects the work: scheduling the profile installation
 * on the main looper, moving it to a background thread, running it, or
 * deleting a directory tree.
 */
public final class DeferredTask implements Runnable {
    public final Object payload;
    /**
     * The mode decides how payload is cast: a Context for modes 0–2, a File otherwise.
     */
    public final byte mode;

    /**
     * Runs the work selected by the mode.
     */
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Handler handler;
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerFactory.create(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // nextInt(1000) returns 0–999, so the profile step starts 5000–5999 ms later.
                handler.postDelayed(new DeferredTask(payload, (byte) 1),
                        5000 + new Random().nextInt(1000));
                return;
            case 1:
                // With zero core threads and zero keep-alive, the thread is not kept once the task
                // ends.
                Executor executor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>());
                executor.execute(new DeferredTask(payload, (byte) 2));
                return;
            case 2:
                ArrayMapUtils.installProfile((Context) payload, new ProfileResultCallback(), ArrayMapUtils.DIRECT_EXECUTOR, false);
                return;
            default:
                MainActivity.deleteRecursively((File) payload);
                return;
        }
    }

    public DeferredTask(Object payload, byte mode) {
        this.mode = mode;
        this.payload = payload;
    }

    /**
     * The initializer argument is ignored; only the context is kept, and the task starts at mode
     * 0.
     */
    public DeferredTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.mode = 0;
        this.payload = context;
    }
}
