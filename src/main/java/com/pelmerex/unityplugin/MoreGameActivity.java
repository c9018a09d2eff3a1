/*
 * Shows a white full-screen page with a bold, centred "More Games" heading near its top. The whole
 * view tree is built in code with no layout resource: a vertical LinearLayout gets a single
 * TextView and is then set as the activity's content.
 */
package com.pelmerex.unityplugin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MoreGameActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create main layout
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setBackgroundColor(Color.WHITE);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Create TextView (Header)
        TextView tv_header = new TextView(this);
        // The single-argument setTextSize takes scaled pixels, so the heading grows with the
        // user's font-size setting.
        tv_header.setTextSize(22);
        tv_header.setText("More Games");
        tv_header.setGravity(Gravity.CENTER);
        tv_header.setTypeface(Typeface.DEFAULT_BOLD); // Bold text
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels rather than dp, so this gap looks smaller on denser screens.
        textViewParams.topMargin = 30; // Margin above header
        tv_header.setLayoutParams(textViewParams);
        mainLayout.addView(tv_header);

        setContentView(mainLayout);
    }
}
