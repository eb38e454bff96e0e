package in.mellavo.multiThreadedFileRead;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts one read task per file and calls onTaskComplete once, after every task has reported back,
 * with all the contents as a JSON object keyed by file name (null for a file that failed).
 */
public class MultiThreadedFileReader {

    private final ExecutorService _executorService;
    private final Consumer<String> _onTaskComplete;
    private int mutexCounter;
    private JSONObject contents;

    public MultiThreadedFileReader(ExecutorService executorService, Consumer<String> onTaskComplete) {
        _executorService = executorService;
        _onTaskComplete = onTaskComplete;
    }

    /**
     * Use one batch at a time per instance: the counter is reset here and shared by all tasks of
     * the call.
     */
    public void ReadFile(Context context, List<String> fileNames) {
        mutexCounter = 0;
        contents = new JSONObject();
        // With an empty list no task is started, so onTaskComplete is never called.
        for (final String fileName : fileNames) {
            Log.i("TileEmpire", "Reading file : " + fileName);
            _executorService.execute(new FileReadRunnableTask(context, fileName, new Consumer<String>() {
                public void accept(String fileData) {
                    boolean allRead;
                    // Reads finish on worker threads, so the counter is guarded
                    synchronized (MultiThreadedFileReader.this) {
                        try {
                            contents.put(fileName, fileData == null ? JSONObject.NULL : fileData);
                        } catch (JSONException ignored) {}
                        mutexCounter++;
                        allRead = mutexCounter == fileNames.size();
                    }
                    // The task that finishes last passes on the contents of every file.
                    if (allRead) {
                        _onTaskComplete.accept(contents.toString());
                    }
                    Log.i("TileEmpire", "File read complete : " + fileName);
                }
            }));
        }
    }
}
