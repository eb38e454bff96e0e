package in.mellavo.common.flutter;

/**
 * Both methods have empty bodies, so calls here do nothing.
 */
public class FlutterPopupBridge {
    static public void initializePopupEngine(){
    }

    static public void sendDataToPopupModule(String params, boolean isActivity, boolean notInitialized){
    }
}
