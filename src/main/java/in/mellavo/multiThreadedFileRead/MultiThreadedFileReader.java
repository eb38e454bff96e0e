package in.mellavo.multiThreadedFileRead;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Starts one read task per file and calls onTaskComplete once, after every task has reported back.
 */
public class MultiThreadedFileReader {

    private final ExecutorService _executorService;
    private final Consumer<String> _onTaskComplete;
    private int mutexCounter;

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
        // With an empty list no task is started, so onTaskComplete is never called.
        for (final String fileName : fileNames) {
            Log.i("TileEmpire", "Reading file : " + fileName);
            _executorService.execute(new FileReadRunnableTask(context, fileName, new Consumer<String>() {
                public void accept(String fileData) {
                    boolean allRead;
                    // Reads finish on worker threads, so the counter is guarded
                    synchronized (MultiThreadedFileReader.this) {
                        mutexCounter++;
                        allRead = mutexCounter == fileNames.size();
                    }
                    // Only the task that finishes last passes on its data. The contents of the
                    // other files are not forwarded.
                    if (allRead) {
                        _onTaskComplete.accept(fileData);
                    }
                    Log.i("TileEmpire", "File read complete : " + fileName);
                }
            }));
        }
    }
}
