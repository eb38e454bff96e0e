/*
 * Reads one file on whichever thread runs it and passes the text to the consumer given at
 * construction. Any exception from the read becomes null, so each run calls the consumer once,
 * with the contents or with null.
 */
package in.mellavo.multiThreadedFileRead;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import in.mellavo.Util;

import java.util.function.Consumer;

public class FileReadRunnableTask implements Runnable {

    private final Context _context;
    private final String _fileName;
    private final Consumer<String> _onFileRead;

    public FileReadRunnableTask(Context context, String fileName, Consumer<String> onFileRead) {
        _context = context;
        _fileName = fileName;
        _onFileRead = onFileRead;
    }

    public void run() {
        // Used only in the log line below; the thread the task runs on does not change the read.
        boolean isMainThread = Thread.currentThread().equals(Looper.getMainLooper().getThread());
        Log.i("TileEmpire", "Thread name:  " + Thread.currentThread().getName() + "Is Main Thread :" + isMainThread);
        String fileData = readFileSynchronously();
        _onFileRead.accept(fileData);
    }

    private String readFileSynchronously() {
        try {
            return Util.readFileContents(_context, _fileName, false);
        } catch (Exception e) {
            return null;
        }
    }
}
