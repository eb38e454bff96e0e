/*
 * Reads a file off the main thread and hands its UTF-8 text to the consumer on the main thread.
 * The given paths are tried in order, and only the first one that exists is read. The static
 * single-thread executor is shared with WriteFileAsync, so reads and writes run one at a time in
 * the order they were submitted.
 */
package in.mellavo.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the first of the given paths that exists off the main thread, and hands its contents to
 * the consumer on the main thread.
 */
public class ReadFileAsync {
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Consumer consumer;

    public ReadFileAsync(Context context, Consumer consumer) {
        this.context = context;
        this.consumer = consumer;
    }

    public void execute(String... paths) {
        EXECUTOR.execute(() -> {
            String data = "";
            for (String path : paths) {
                File file = new File(path);
                if (file.exists()) {
                    try {
                        data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                    // The loop stops at the first existing path even when reading it threw, so a
                    // later copy is not tried and the consumer gets an empty string.
                    break;
                }
            }
            final String result = data;
            new Handler(Looper.getMainLooper()).post(() -> consumer.accept(result));
        });
    }
}
