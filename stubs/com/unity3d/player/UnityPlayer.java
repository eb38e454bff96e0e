/* Stand-in for Unity's player (not the engine): the two members this code calls. Each message to
 * the game is printed on one line, so a run shows what reached Unity. */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
    }
}
