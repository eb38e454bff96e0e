package in.mellavo.common.flutter;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.util.ArrayList;

/**
 * A second cached FlutterEngine for the cross-promo install popup, set up the way FlutterBridge
 * sets up the main one: a message channel to Dart, and a method channel whose calls go to
 * PSPNFlutterBridge. Messages sent before the engine exists are kept when asked to, and go out
 * once it is initialized.
 */
public class FlutterPopupBridge {
    static final String FLUTTER_POPUP_ENGINE_ID = "ps_flutter_popup_engine";
    private static final String FLUTTER_POPUP_MESSAGE_CHANNEL = "in.mellavo.flutter.popup.message";
    private static final String FLUTTER_POPUP_METHOD_CHANNEL = "in.mellavo.flutter.popup.method";

    private static BasicMessageChannel<String> _messageChannel;
    private static final ArrayList<String> pendingMessages = new ArrayList<>();

    /**
     * Needs FlutterBridge's activity; a repeat call keeps the engine already made.
     */
    static public void initializePopupEngine(){
        if (_messageChannel != null || FlutterBridge.activity == null) {
            return;
        }
        FlutterEngine popupEngine = new FlutterEngine(FlutterBridge.activity);
        popupEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterEngineCache.getInstance().put(FLUTTER_POPUP_ENGINE_ID, popupEngine);
        new MethodChannel(popupEngine.getDartExecutor(), FLUTTER_POPUP_METHOD_CHANNEL).setMethodCallHandler((call, result) -> {
            if (!PSPNFlutterBridge.handleDartCall(call, result)) {
                result.notImplemented();
            }
        });
        _messageChannel = new BasicMessageChannel<>(popupEngine.getDartExecutor(), FLUTTER_POPUP_MESSAGE_CHANNEL, StringCodec.INSTANCE);
        for (String params : pendingMessages) {
            sendDataToPopupModule(params, false, false);
        }
        pendingMessages.clear();
    }

    /**
     * Before the engine exists the message is kept when notInitialized asks for it, and dropped
     * otherwise. The popup draws over the game, so isActivity opens no screen.
     */
    static public void sendDataToPopupModule(String params, boolean isActivity, boolean notInitialized){
        if (_messageChannel == null) {
            if (notInitialized) {
                pendingMessages.add(params);
            }
            return;
        }
        FlutterBridge.activity.runOnUiThread(() -> _messageChannel.send(params));
    }
}
