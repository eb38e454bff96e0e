/*
 * Queues each write as a FileWriteRunnableTask on the given executor and returns at once, with no
 * completion signal; when writes finish, and in what order, depends on that executor.
 */
package in.mellavo.multiThreadedFileWrite;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public class MultiThreadedFileWriter {

    private final ExecutorService _executorService;

    public MultiThreadedFileWriter(ExecutorService executorService) {
        _executorService = executorService;
    }

    public void WriteFile(Context context, String fileName, String fileData, boolean append) {
        _executorService.execute(new FileWriteRunnableTask(context, fileName, fileData, append));
    }
}
