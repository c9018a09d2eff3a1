// Stand-in for the game engine's activity, which belongs to the game and is not part of this project:
// the captcha opens it after a right answer. It only shows that the game was reached.
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AppActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a text view is shown here, whereas a cocos2d-x AppActivity extends
        // Cocos2dxActivity, which loads the game's native library and renders on a GL surface.
        TextView tv_game = new TextView(this);
        tv_game.setText("Game");
        setContentView(tv_game);
    }
}
