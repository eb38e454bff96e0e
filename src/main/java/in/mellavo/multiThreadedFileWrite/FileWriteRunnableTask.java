/*
 * Writes one string to one file on whichever thread runs it, passing the append flag through to
 * Util.writeToFile and logging the file and thread before and after.
 */
package in.mellavo.multiThreadedFileWrite;

import android.content.Context;
import android.util.Log;

import in.mellavo.Util;

public class FileWriteRunnableTask implements Runnable {

    private final Context _context;
    private final String _fileName;
    private final String _fileData;
    private final boolean _append;

    public FileWriteRunnableTask(Context context, String fileName, String fileData, boolean append) {
        _context = context;
        _fileName = fileName;
        _fileData = fileData;
        _append = append;
    }

    public void run() {
        Log.i("TileEmpire", "Writing file : " + _fileName + " on thread :" + Thread.currentThread().getName());
        Util.writeToFile(_context, _fileData, _fileName, _append);
        // Logged only after writeToFile returns, so a missing second line means the write threw or
        // has not ended.
        Log.i("TileEmpire", "File written : " + _fileName + " on thread :" + Thread.currentThread().getName());
    }
}
