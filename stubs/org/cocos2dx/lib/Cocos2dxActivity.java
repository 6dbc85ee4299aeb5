// Stand-in for the Cocos2d-x engine's activity, which is not part of this project. It runs no
// engine and no script: it only offers the call through which the engine hands on the game
// script's message boxes, and which World overrides.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    public void showDialog(final String pTitle, final String pMessage) {
    }
}
