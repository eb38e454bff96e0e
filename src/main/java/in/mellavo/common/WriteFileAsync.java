package in.mellavo.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the content to each given path off the main thread, the same way Util.writeToFile does
 * (append when asked), then tells the listener, if any, on the main thread.
 */
public class WriteFileAsync {
    private final Context context;
    private final String content;
    private final boolean append;
    private final Listener listener;

    public WriteFileAsync(Context context, String content, boolean append, Listener listener) {
        this.context = context;
        this.content = content;
        this.append = append;
        this.listener = listener;
    }

    public void execute(String... paths) {
        ReadFileAsync.EXECUTOR.execute(() -> {
            boolean success = true;
            for (int i = 0; i < paths.length; i++) {
                try (PrintWriter writer = new PrintWriter(new FileWriter(paths[i], append))) {
                    writer.println(content);
                    if (i == 0 && writer.checkError()) success = false;
                } catch (Exception e) {
                    // Only the first (internal) copy decides the result; the mirror may fail.
                    if (i == 0) success = false;
                }
            }
            final boolean result = success;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(result));
            }
        });
    }
}
