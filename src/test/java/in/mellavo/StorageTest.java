/*
 * Tests the game's file storage on internal storage under Robolectric. The storage calls go
 * through GameSpecific, both blocking and async with callbacks, and through the multi-threaded
 * writer and reader. The last test checks the game-data sanitize task. Async results arrive on
 * other threads or the main looper, so each wait polls with TestSupport.waitFor, which idles the
 * main looper every 50 ms for up to 5 s.
 */
package in.mellavo;

import static in.mellavo.TestSupport.launch;
import static in.mellavo.TestSupport.readInternal;
import static in.mellavo.TestSupport.waitFor;
import static in.mellavo.TestSupport.writeInternal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.mellavo.multiThreadedFileRead.MultiThreadedFileReader;
import in.mellavo.multiThreadedFileWrite.MultiThreadedFileWriter;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void savedDataLoadsBackAndTheExternalCopyStandsInForALostInternalOne() {
        Context context = launch().get();
        GameSpecific.saveToLocalStorage(context, "{\"coins\":5}", "save.dat", false);
        assertEquals("{\"coins\":5}", GameSpecific.loadFromLocalStorage(context, "save.dat", false).trim());
        // Only the internal file is removed, so the second load can only return the saved text if
        // it comes from another copy.
        assertTrue(new File(Util.getInternalPath(), "save.dat").delete());
        assertEquals("{\"coins\":5}", GameSpecific.loadFromLocalStorage(context, "save.dat", false).trim());
    }

    @Test
    public void asyncSaveThenLoad() throws Exception {
        Context context = launch().get();
        AtomicReference<Boolean> saved = new AtomicReference<>();
        AtomicReference<String> loaded = new AtomicReference<>();
        // The callbacks store into AtomicReferences, since they may run on another thread; null
        // means no answer yet.
        GameSpecific.saveToLocalStorageAsync(context, "level=9", "async.dat", false, saved::set);
        waitFor(() -> saved.get() != null);
        assertTrue(saved.get());
        GameSpecific.loadFromLocalStorageAsync(context, "async.dat", false, loaded::set);
        waitFor(() -> loaded.get() != null);
        assertEquals("level=9", loaded.get().trim());
    }

    @Test
    public void multiThreadedReaderPassesOnEveryFile() throws Exception {
        Context context = launch().get();
        MultiThreadedFileWriter writer = new MultiThreadedFileWriter(Executors.newFixedThreadPool(2));
        writer.WriteFile(context, "a.dat", "alpha", false);
        writer.WriteFile(context, "b.dat", "beta", false);
        // A file can exist before its write has finished, so the short sleep after this gives both
        // writes time to complete before reading.
        waitFor(() -> new File(Util.getInternalPath(), "a.dat").exists() && new File(Util.getInternalPath(), "b.dat").exists());
        Thread.sleep(200);

        AtomicReference<String> all = new AtomicReference<>();
        // The reader answers once, with a JSON object that maps each file name to its content,
        // e.g. {"a.dat":"alpha","b.dat":"beta"}.
        new MultiThreadedFileReader(Executors.newFixedThreadPool(2), all::set).ReadFile(context, Arrays.asList("a.dat", "b.dat"));
        waitFor(() -> all.get() != null);
        JSONObject contents = new JSONObject(all.get());
        assertEquals("alpha", contents.getString("a.dat").trim());
        assertEquals("beta", contents.getString("b.dat").trim());
    }

    @Test
    public void gameFileRepairDropsTheKeyWithAStringOrANumberValue() throws Exception {
        Context context = launch().get();
        // The LastStepFirebaseRev entry sits between other members here, so the task removes it
        // together with its comma, whether its value is a string or a number.
        writeInternal(Constants.GAME_DATA_FILE, "{\"coins\":100,\"stars\":25,\"LastStepFirebaseRev\":\"r-77\",\"level\":3}");
        new GameSpecific.GameDataSanitizeRunnableTask(context).run();
        assertEquals("{\"coins\":100,\"stars\":25,\"level\":3}", readInternal(Constants.GAME_DATA_FILE));

        writeInternal(Constants.GAME_DATA_FILE, "{\"coins\":100,\"stars\":25,\"LastStepFirebaseRev\":12,\"level\":3}");
        new GameSpecific.GameDataSanitizeRunnableTask(context).run();
        assertEquals("{\"coins\":100,\"stars\":25,\"level\":3}", readInternal(Constants.GAME_DATA_FILE));

        // As the last member of its object the entry stays whole, so no closing brace is lost.
        writeInternal(Constants.GAME_DATA_FILE, "{\"coins\":100,\"stars\":25,\"LastStepFirebaseRev\":12}");
        new GameSpecific.GameDataSanitizeRunnableTask(context).run();
        assertEquals("{\"coins\":100,\"stars\":25,\"LastStepFirebaseRev\":12}", readInternal(Constants.GAME_DATA_FILE));
        // After the runs, the prefs hold adRevFix as true.
        assertTrue(context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("adRevFix", false));
    }
}
