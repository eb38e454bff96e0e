package in.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared by the tests: AppActivity as Unity launches it, and what reaches Unity (printed lines). */
public class TestSupport {
    private static final PrintStream original = System.out;
    private static ByteArrayOutputStream captured;

    /** Starts AppActivity as Unity's player does and starts recording what is printed. */
    public static ActivityController<AppActivity> launch() {
        record();
        ActivityController<AppActivity> player = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        idle();
        return player;
    }

    public static void record() {
        captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new TeeStream(captured), true));
    }

    /** Everything printed since record(): UnitySendMessage, Flutter and Server lines. */
    public static String printed() {
        System.out.flush();
        return captured.toString(StandardCharsets.UTF_8);
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads (files, Volley) finish and delivers their answers on the main looper. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        waitFor(5_000, done);
    }

    /** The same, for up to the given time. */
    public static void waitFor(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long i = 0; i < millis / 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    public static void writeInternal(String name, String content) throws Exception {
        Files.write(new File(Util.getInternalPath(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The player file the game writes: Track needs its tracking id. */
    public static void writePlayer(String trackingRefId) throws Exception {
        org.json.JSONObject user = new org.json.JSONObject();
        for (String key : new String[]{"refId", "name", "email", "gender", "fbId", "deviceId", "infoHash", "created",
                "gi", "xh", "syncId", "xpromoId", "gpsid", "deviceHash"}) {
            user.put(key, key.equals("refId") ? "ps-1" : "");
        }
        user.put("trackingRefId", trackingRefId);
        writeInternal("playerInfo.dat", new org.json.JSONObject().put("scriptsData",
                new org.json.JSONObject().put("UserWrapper", user)).toString());
    }

    public static String readInternal(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Util.getInternalPath(), name).toPath()), StandardCharsets.UTF_8);
    }

    private static class TeeStream extends java.io.OutputStream {
        private final ByteArrayOutputStream copy;

        TeeStream(ByteArrayOutputStream copy) {
            this.copy = copy;
        }

        @Override
        public void write(int b) {
            original.write(b);
            copy.write(b);
        }
    }
}
