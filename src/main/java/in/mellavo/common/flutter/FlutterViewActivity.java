/*
 * Full-screen Flutter screen that shows FlutterBridge's engine rather than making its own.
 * startActivity stores the params in a static field and launches the screen, and
 * configureFlutterEngine forwards them over the bridge's message channel once attached. Each
 * lifecycle step is reported to Dart as a psUtil state message; resume, pause and stop are also
 * passed on to GameSpecific and Analytics. The window returns to immersive mode each time it
 * regains focus.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import in.mellavo.GameSpecific;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterViewActivity extends FlutterActivity {
    private static final String CLASS_NAME = "FlutterViewActivity";
    /**
     * True from onResume until onStop, while this screen is in front.
     */
    public static boolean isMovingToFlutter = false;
    /**
     * Only the latest startActivity value is kept, so a second launch before attach replaces the
     * first params.
     */
    private static String params = "";

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        Log.i(FlutterBridge.TAG, "About to send to flutter provideFlutterEngine - ");
        // Returning the bridge's engine means this screen shows the Dart state that setActivity
        // started, so setActivity must have run first.
        return FlutterBridge.flutterEngine;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Log.i(FlutterBridge.TAG, "About to send to flutter 1 - ");
        // Empty params, as from initializeCustomView, send nothing; otherwise they go out as a
        // plain message, which is dropped if the channels are not up.
        if (params != null && !params.isEmpty()) {
            FlutterBridge.sendDataToFlutterModule(params, false);
        }
    }

    public static void startActivity(Context context, String _params){
        params = _params;
        Intent intent = new Intent(context, FlutterViewActivity.class);
        context.startActivity(intent);
        Log.i(FlutterBridge.TAG, "About to send to flutter - ");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(FlutterBridge.TAG, "About to send to flutter start - ");
        FlutterBridge.sendFlutterStateToFlutterModule("psUtil", "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(FlutterBridge.TAG, "About to send to flutter resume - ");
        // While the game restarts, resume skips all reporting and leaves isMovingToFlutter
        // unchanged.
        if (PSUtil.gameRestarting) return;
        isMovingToFlutter = true;
        FlutterBridge.sendFlutterStateToFlutterModule("psUtil", "onResume");

        GameSpecific.sendCallBack(CLASS_NAME, "flutterAppResume", "");

        Analytics.sendReport("Flutter resumed");
        // The Flutter-level callbacks run on every resume, but app-open analytics and
        // GameSpecific.onResume only when PSUtil judges it an actual app resume.
        if(PSUtil.isActualAppResume()){
            // only on an actual app resume
            Analytics.setAppOpen();
            GameSpecific.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(FlutterBridge.TAG, "About to send to flutter pause - ");
        if (PSUtil.gameRestarting) return;
        FlutterBridge.sendFlutterStateToFlutterModule("psUtil", "onPause");
        GameSpecific.sendCallBack(CLASS_NAME, "flutterAppPause", "");

        Analytics.sendReport("Flutter paused");

        GameSpecific.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(FlutterBridge.TAG, "About to send to flutter stop - ");
        // Unlike resume and pause, stop has no gameRestarting check, so it always clears the flag
        // and reports.
        isMovingToFlutter = false;
        FlutterBridge.sendFlutterStateToFlutterModule("psUtil", "onStop");
        Analytics.sendReport("Flutter stopped");

        GameSpecific.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(FlutterBridge.TAG, "About to send to flutter restart - ");
        PSUtil.onRestart(this, this);
        Analytics.sendReport("Flutter restarted");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The banner choice is read once, at creation, from the flag that the opening send set.
        if (FlutterBridge.getShouldShowBanner()) {
            addBannerToFlutterView(this);
        }
    }

    /**
     * Re-enters immersive mode whenever the window regains focus.
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // Sticky immersive mode lets a swipe show the bars briefly, then hides them again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY      // Let the app go full-screen
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN       // System status bar will be hidden as well
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // Hide the navigation bar as well
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE         // Preserve the layout
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN       // Preserve the layout
        );
    }

    private static void addBannerToFlutterView(Activity activity) {
    }
}
