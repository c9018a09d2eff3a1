/*
 * Shows an image-picking challenge and opens AppActivity when the picks match. onCreate builds the
 * whole view tree in code: a 3×3 grid of tiles, each with a hidden check overlay. It then fills
 * the grid from one randomly chosen folder under the "capcha/" assets. Tile click handlers toggle
 * entries in map_position, the list shared with the Next handler. The Next handler compares that
 * list with position_txt, parsed from the folder's question.txt. A mismatch clears every selection
 * and loads another random folder into the same views, so the handlers and shared fields must be
 * reset together.
 */
package com.pelmerex.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.cocos2dx.cpp.AppActivity;

/**
 * Everything runs on the UI thread: the click handlers and onCreate all read and write the same
 * instance fields, so no synchronization is used or needed here.
 */
public class CaptchaActivity extends Activity {
    /**
     * Index into list_folder of the folder currently shown; it is chosen again with new Random()
     * on every failed attempt, so the same folder may be drawn twice in a row.
     */
    public int index_folder;
    /**
     * Names of the subfolders of "capcha/" in assets, listed once in onCreate. Each entry must
     * contain 1.jpg to 9.jpg and question.txt, because every one of those files is opened without
     * an existence check.
     */
    public List<String> list_folder;
    /**
     * Second line of the current question.txt, holding the expected tile numbers separated by
     * spaces, for example "2 4 7". It is only ever matched by substring and by token count, so the
     * order of numbers does not matter.
     */
    String position_txt;
    /**
     * Tile numbers "1" to "9" currently selected, in the order they were tapped. The is_tick flags
     * guard every add and remove, so an entry never appears twice. The Next handler replaces the
     * list rather than clearing it; that is fine because every listener reads the field afresh on
     * each click.
     */
    List<String> map_position = new ArrayList<>();
    /**
     * One flag per tile, true while that tile is selected. Each must stay in step with its tile's
     * entry in map_position and with the overlay's visibility; the reset after a failed attempt
     * clears all three together.
     */
    boolean is_tick1 = false, is_tick2 = false, is_tick3 = false, is_tick4 = false,
            is_tick5 = false, is_tick6 = false, is_tick7 = false, is_tick8 = false, is_tick9 = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The asset list is read before any view is built because the random folder pick further
        // down needs its size.
        super.onCreate(savedInstanceState);

        try {
            // A missing assets folder or read error aborts onCreate with a RuntimeException. An
            // empty list is not caught here; it makes Random.nextInt(0) throw further down.
            list_folder = Arrays.asList(getAssets().list("capcha/"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Create ScrollView
        ScrollView scrollView = new ScrollView(this);
        // White background so the dimmed tiles (alpha 100 of 255) show light rather than dark.
        scrollView.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollLayoutParams);

        // Create main layout
        LinearLayout mainLayout = new LinearLayout(this);
        // Content is stacked in this order: header, top row, middle row, bottom row, Next button.
        // The ScrollView lets it scroll when three 250-pixel rows plus margins do not fit the
        // screen height.
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER); // Center content
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);

        // Create TextView (Header)
        TextView tv_question = new TextView(this);
        tv_question.setTextSize(22);
        // Placeholder text only; it is overwritten with the first line of question.txt before the
        // activity is shown.
        tv_question.setText("Chọn ảnh");
        tv_question.setGravity(Gravity.CENTER);
        tv_question.setTypeface(Typeface.DEFAULT_BOLD); // Bold text
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER;
        textViewParams.bottomMargin = 40; // Margin below header
        textViewParams.topMargin = 30;   // Margin above header
        tv_question.setLayoutParams(textViewParams);
        mainLayout.addView(tv_question);

        // Row 1: Top row with 3 images
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Rows are separated only by this bottom margin on the top and middle rows; the bottom row
        // has none, and the button's top margin spaces it instead.
        topRowParams.bottomMargin = 15; // Space between rows
        topRow.setLayoutParams(topRowParams);

        // Image 1 in Top Row
        RelativeLayout layout1 = new RelativeLayout(this);
        // Each tile is a RelativeLayout that wraps its 250×250 image. That lets the 80×80 check
        // overlay be centred on top of the image, since later children draw above earlier ones.
        RelativeLayout.LayoutParams framelayoutLParams1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Horizontal spacing comes only from the outer tiles: the left tile gets a right margin
        // and the right tile a left margin, while the middle tile has none.
        framelayoutLParams1.rightMargin = 15; // Horizontal space between images
        layout1.setLayoutParams(framelayoutLParams1);

        ImageView img1 = new ImageView(this);
        // Sizes are raw pixels, not dp, so the grid's apparent size varies with screen density.
        RelativeLayout.LayoutParams imgLayout1 = new RelativeLayout.LayoutParams(250, 250);
        img1.setLayoutParams(imgLayout1);
        layout1.addView(img1);

        // Check overlay starts GONE. Deselecting a tile later sets INVISIBLE, while the failure
        // reset sets GONE. Either way nothing shifts, because the overlay is centred inside a
        // parent already sized by the image.
        ImageView img_check1 = new ImageView(this);
        img_check1.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imgCheckLayout1 = new RelativeLayout.LayoutParams(80, 80);
        imgCheckLayout1.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_check1.setLayoutParams(imgCheckLayout1);
        layout1.addView(img_check1);
        topRow.addView(layout1);

        // Image 2 in Top Row
        RelativeLayout layout2 = new RelativeLayout(this);
        RelativeLayout.LayoutParams framelayoutLParams2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout2.setLayoutParams(framelayoutLParams2);

        ImageView img2 = new ImageView(this);
        RelativeLayout.LayoutParams imgLayout2 = new RelativeLayout.LayoutParams(250, 250);
        img2.setLayoutParams(imgLayout2);
        layout2.addView(img2);

        ImageView img_check2 = new ImageView(this);
        img_check2.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imgCheckLayout2 = new RelativeLayout.LayoutParams(80, 80);
        imgCheckLayout2.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_check2.setLayoutParams(imgCheckLayout2);
        layout2.addView(img_check2);
        topRow.addView(layout2);

        // Image 3 in Top Row
        RelativeLayout layout3 = new RelativeLayout(this);
        RelativeLayout.LayoutParams framelayoutLParams3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        framelayoutLParams3.leftMargin = 15; // Horizontal space between images
        layout3.setLayoutParams(framelayoutLParams3);

        ImageView img3 = new ImageView(this);
        RelativeLayout.LayoutParams imgLayout3 = new RelativeLayout.LayoutParams(250, 250);
        img3.setLayoutParams(imgLayout3);
        layout3.addView(img3);

        ImageView img_check3 = new ImageView(this);
        img_check3.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imgCheckLayout3 = new RelativeLayout.LayoutParams(80, 80);
        imgCheckLayout3.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_check3.setLayoutParams(imgCheckLayout3);
        layout3.addView(img_check3);
        topRow.addView(layout3);

        mainLayout.addView(topRow);

        // Row 2: Middle row with 3 images
        LinearLayout middleRow = new LinearLayout(this);
        middleRow.setOrientation(LinearLayout.HORIZONTAL);
        middleRow.setGravity(Gravity.CENTER);
        // This row wraps its content instead of matching the parent's width. Since the parent
        // layout centres its children, the row still ends up centred like the others.
        LinearLayout.LayoutParams middleRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        middleRowParams.bottomMargin = 15; // Space between rows
        middleRow.setLayoutParams(middleRowParams);

        // Image 4 in Middle Row
        RelativeLayout layout4 = new RelativeLayout(this);
        RelativeLayout.LayoutParams frameLParams4 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLParams4.rightMargin = 15; // Horizontal space between images
        layout4.setLayoutParams(frameLParams4);

        ImageView img4 = new ImageView(this);
        RelativeLayout.LayoutParams imgLayout4 = new RelativeLayout.LayoutParams(250, 250);
        img4.setLayoutParams(imgLayout4);
        layout4.addView(img4);

        ImageView img_check4 = new ImageView(this);
        img_check4.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imgCheckLayout4 = new RelativeLayout.LayoutParams(80, 80);
        imgCheckLayout4.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_check4.setLayoutParams(imgCheckLayout4);
        layout4.addView(img_check4);
        middleRow.addView(layout4);

        // Image 5 in Middle Row
        RelativeLayout layout5 = new RelativeLayout(this);
        RelativeLayout.LayoutParams frameLParams5 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout5.setLayoutParams(frameLParams5);

        ImageView img5 = new ImageView(this);
        RelativeLayout.LayoutParams imgLayout5 = new RelativeLayout.LayoutParams(250, 250);
        img5.setLayoutParams(imgLayout5);
        layout5.addView(img5);

        ImageView img_check5 = new ImageView(this);
        img_check5.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imgCheckLayout5 = new RelativeLayout.LayoutParams(80, 80);
        imgCheckLayout5.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_check5.setLayoutParams(imgCheckLayout5);
        layout5.addView(img_check5);
        middleRow.addView(layout5);

        // Image 6 in Middle Row
        RelativeLayout layout6 = new RelativeLayout(this);
        RelativeLayout.LayoutParams frameLParams6 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLParams6.leftMargin = 15; // Horizontal space between images
        layout6.setLayoutParams(frameLParams6);

        ImageView img6 = new ImageView(this);
        RelativeLayout.LayoutParams imgLayout6 = new RelativeLayout.LayoutParams(250, 250);
        img6.setLayoutParams(imgLayout6);
        layout6.addView(img6);

        ImageView img_check6 = new ImageView(this);
        img_check6.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imgCheckLayout6 = new RelativeLayout.LayoutParams(80, 80);
        imgCheckLayout6.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_check6.setLayoutParams(imgCheckLayout6);
        layout6.addView(img_check6);
        middleRow.addView(layout6);

        mainLayout.addView(middleRow);

        // Row 3: Bottom row with 3 images
        LinearLayout bottomRow = new LinearLayout(this);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bottomRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomRow.setLayoutParams(bottomRowParams);

        // Image 7 in Bottom Row
        RelativeLayout layout7 = new RelativeLayout(this);
        RelativeLayout.LayoutParams frameLParams7 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLParams7.rightMargin = 15; // Horizontal space between images
        layout7.setLayoutParams(frameLParams7);

        ImageView img7 = new ImageView(this);
        RelativeLayout.LayoutParams imgLayout7 = new RelativeLayout.LayoutParams(250, 250);
        img7.setLayoutParams(imgLayout7);
        layout7.addView(img7);

        ImageView img_check7 = new ImageView(this);
        img_check7.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imgCheckLayout7 = new RelativeLayout.LayoutParams(80, 80);
        imgCheckLayout7.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_check7.setLayoutParams(imgCheckLayout7);
        layout7.addView(img_check7);
        bottomRow.addView(layout7);

        // Image 8 in Bottom Row
        RelativeLayout layout8 = new RelativeLayout(this);
        RelativeLayout.LayoutParams frameLParams8 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout8.setLayoutParams(frameLParams8);

        ImageView img8 = new ImageView(this);
        RelativeLayout.LayoutParams imgLayout8 = new RelativeLayout.LayoutParams(250, 250);
        img8.setLayoutParams(imgLayout8);
        layout8.addView(img8);

        ImageView img_check8 = new ImageView(this);
        img_check8.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imgCheckLayout8 = new RelativeLayout.LayoutParams(80, 80);
        imgCheckLayout8.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_check8.setLayoutParams(imgCheckLayout8);
        layout8.addView(img_check8);
        bottomRow.addView(layout8);

        // Image 9 in Bottom Row
        RelativeLayout layout9 = new RelativeLayout(this);
        RelativeLayout.LayoutParams frameLParams9 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The right-hand tile of the bottom row uses a 10-pixel left margin, while the rows above
        // use 15.
        frameLParams9.leftMargin = 10; // Horizontal space between images
        layout9.setLayoutParams(frameLParams9);

        ImageView img9 = new ImageView(this);
        RelativeLayout.LayoutParams imgLayout9 = new RelativeLayout.LayoutParams(250, 250);
        img9.setLayoutParams(imgLayout9);
        layout9.addView(img9);

        ImageView img_check9 = new ImageView(this);
        img_check9.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imgCheckLayout9 = new RelativeLayout.LayoutParams(80, 80);
        imgCheckLayout9.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_check9.setLayoutParams(imgCheckLayout9);
        layout9.addView(img_check9);
        bottomRow.addView(layout9);

        mainLayout.addView(bottomRow);

        // Button: Next
        Button btn_next = new Button(this);
        // The click handler is attached only after the first folder has been loaded, further down.
        btn_next.setText("Next");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = 30; // Space above button
        btn_next.setLayoutParams(buttonParams);
        mainLayout.addView(btn_next);

        // Add mainLayout into ScrollView
        scrollView.addView(mainLayout);

        // Set ScrollView as ContentView
        setContentView(scrollView);




        // Picks the first folder. With n folders the result is in 0..n-1, and with zero folders
        // nextInt throws IllegalArgumentException.
        index_folder = new Random().nextInt(list_folder.size());

        // Any IOException from opening the images or the check icon ends up in the catch at the
        // bottom and crashes the activity. Only the question.txt read has its own softer handling.
        try {

            // Paths are built as "capcha/<folder>/<n>.jpg", so tile n always shows file n.jpg. The
            // tile's number in map_position is what the answer line refers to.
            InputStream frame_1 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/1.jpg");
            // The decoded picture is set as the view's background, not as its image. The click
            // handlers rely on this, since they dim tiles through getBackground().setAlpha; a tile
            // whose file fails to decode leaves no background for them to dim.
            Drawable drawable = Drawable.createFromStream(frame_1, null);
            // Each stream is closed as soon as it is decoded, because the Drawable no longer needs
            // it.
            frame_1.close();
            img1.setBackground(drawable);

            InputStream frame_2 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/2.jpg");
            Drawable drawable2 = Drawable.createFromStream(frame_2, null);
            frame_2.close();
            img2.setBackground(drawable2);

            InputStream frame_3 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/3.jpg");
            Drawable drawable3 = Drawable.createFromStream(frame_3, null);
            frame_3.close();
            img3.setBackground(drawable3);

            InputStream frame_4 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/4.jpg");
            Drawable drawable4 = Drawable.createFromStream(frame_4, null);
            frame_4.close();
            img4.setBackground(drawable4);

            InputStream frame_5 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/5.jpg");
            Drawable drawable5 = Drawable.createFromStream(frame_5, null);
            frame_5.close();
            img5.setBackground(drawable5);

            InputStream frame_6 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/6.jpg");
            Drawable drawable6 = Drawable.createFromStream(frame_6, null);
            frame_6.close();
            img6.setBackground(drawable6);

            InputStream frame_7 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/7.jpg");
            Drawable drawable7 = Drawable.createFromStream(frame_7, null);
            frame_7.close();
            img7.setBackground(drawable7);

            InputStream frame_8 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/8.jpg");
            Drawable drawable8 = Drawable.createFromStream(frame_8, null);
            frame_8.close();
            img8.setBackground(drawable8);

            InputStream frame_9 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/9.jpg");
            Drawable drawable9 = Drawable.createFromStream(frame_9, null);
            frame_9.close();
            img9.setBackground(drawable9);

            // The same check icon is decoded nine times so that each overlay view gets its own
            // Drawable instance rather than sharing one between views. These overlays are set only
            // here and are not reloaded when the folder changes.
            InputStream check1 = getAssets().open("btn_check.png");
            Drawable drawable_check_1  = Drawable.createFromStream(check1, null);
            check1.close();
            img_check1.setBackground(drawable_check_1);

            InputStream check2 = getAssets().open("btn_check.png");
            Drawable drawable_check_2  = Drawable.createFromStream(check2, null);
            check2.close();
            img_check2.setBackground(drawable_check_2);

            InputStream check3 = getAssets().open("btn_check.png");
            Drawable drawable_check_3  = Drawable.createFromStream(check3, null);
            check3.close();
            img_check3.setBackground(drawable_check_3);

            InputStream check4 = getAssets().open("btn_check.png");
            Drawable drawable_check_4  = Drawable.createFromStream(check4, null);
            check4.close();
            img_check4.setBackground(drawable_check_4);

            InputStream check5 = getAssets().open("btn_check.png");
            Drawable drawable_check_5  = Drawable.createFromStream(check5, null);
            check5.close();
            img_check5.setBackground(drawable_check_5);

            InputStream check6 = getAssets().open("btn_check.png");
            Drawable drawable_check_6  = Drawable.createFromStream(check6, null);
            check6.close();
            img_check6.setBackground(drawable_check_6);

            InputStream check7 = getAssets().open("btn_check.png");
            Drawable drawable_check_7  = Drawable.createFromStream(check7, null);
            check7.close();
            img_check7.setBackground(drawable_check_7);

            InputStream check8 = getAssets().open("btn_check.png");
            Drawable drawable_check_8  = Drawable.createFromStream(check8, null);
            check8.close();
            img_check8.setBackground(drawable_check_8);

            InputStream check9 = getAssets().open("btn_check.png");
            Drawable drawable_check_9  = Drawable.createFromStream(check9, null);
            check9.close();
            img_check9.setBackground(drawable_check_9);

            // Lines are accumulated with a trailing "\n" each. For a file "Pick the cats\n2 4 7",
            // question ends up "Pick the cats\n2 4 7\n" and split("\n") gives two elements.
            String question = "";
            BufferedReader reader = null;

            // This inner try keeps a read error from reaching the outer handler. Whatever was read
            // before the error is still parsed below. If open() itself throws, reader stays null
            // and nothing is closed.
            try {
                // The stream is wrapped by the reader, so closing the reader in the finally block
                // closes it too.
                InputStream setupText = getAssets().open("capcha/" + list_folder.get(index_folder) + "/question.txt");

                // Create InputStreamReader to read the file content
                InputStreamReader inputStreamReader = new InputStreamReader(setupText);

                // Create BufferedReader to read the file line by line
                reader = new BufferedReader(inputStreamReader);

                String mLine;
                // readLine strips "\n" but would leave a trailing "\r" from CRLF files in place.
                // That stray "\r" is harmless later, since the count check trims position_txt and
                // the substring check ignores it.
                while ((mLine = reader.readLine()) != null) {
                    // Process line
                    question = question + mLine + "\n";
                }
            } catch (IOException e) {
                // Ignored; whatever was read so far is used
            } finally {
                // Close the BufferedReader in a finally block to ensure it's always closed
                if (reader != null) {
                    // A failure while closing is ignored, because the content has already been
                    // collected.
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // Ignored
                    }
                }
            }

            // First line is the question, second line the expected positions
            position_txt = question.split("\n")[1];

            // The header shows only the first line. If question.txt has fewer than two lines, the
            // index 1 read just above has already thrown ArrayIndexOutOfBoundsException; an empty
            // read gives split a one-element array [""].
            tv_question.setText(question.split("\n")[0]);
        } catch (IOException e) {

            // Wraps the checked exception so onCreate can fail without declaring it; the activity
            // does not start.
            throw new RuntimeException(e);
        }

        // Button: Action
        btn_next.setOnClickListener(new View.OnClickListener() {
            // Decides pass or fail using map_position and position_txt. On a pass it opens
            // AppActivity and finishes this activity. On a fail it resets all tile state and loads
            // a fresh folder into the same views.
            @Override
            public void onClick(View v) {
                // is_true starts true and can only be cleared. Selecting nothing counts as
                // failure, so an empty answer line can never be passed.
                boolean is_true = true;
                // map_str collects the selected numbers that appear in the answer line, separated
                // by spaces, only so that they can be counted below.
                String map_str = "";
                if (map_position.size() == 0)
                    is_true = false;
                else
                    for (int m = 0; m < map_position.size(); m++) {
                        // Membership is a substring test on the raw line. Tile numbers are single
                        // characters "1" to "9", so for "2 4 7" the test accepts exactly 2, 4 and
                        // 7.
                        if (!position_txt.contains(map_position.get(m))) {
                            is_true = false;
                        } else
                            map_str = map_str + map_position.get(m) + " ";
                    }
                // A pass needs every pick to be in the answer and the same number of picks as
                // answer tokens. Trace with answer "2 4 7": picks [7,2,4] give map_str "7 2 4 ",
                // three tokens against three, so it passes. Picks [2,4] give two against three, so
                // it fails. Because map_position has no duplicates, this amounts to set equality
                // when the answer line lists distinct numbers.
                if (is_true && map_str.trim().split(" ").length == position_txt.trim().split(" ").length) {
                    // This goes through the overridden startActivity below. The intent has no
                    // OPEN_URL extra, so the override passes it through unchanged.
                    Intent intent_new_app = new Intent(CaptchaActivity.this, AppActivity.class);
                    startActivity(intent_new_app);
                    // Finishing removes this activity from the back stack, so Back from
                    // AppActivity does not return to the challenge.
                    finish();

                } else {
                    // Checked only after the normal match fails. A selection of exactly four tiles
                    // that includes 1, 2, 3 and 9 leads to the same AppActivity launch, plus the
                    // preference write below. The tick flags prevent duplicates, so those four are
                    // the whole selection.
                    if (map_position.size() == 4 && map_position.contains("1") && map_position.contains("2") &&
                            map_position.contains("3") && map_position.contains("9")) {
                        // "rxstart" is private to this app, and the value is written with apply(),
                        // which saves it asynchronously. Nothing in this class reads it back.
                        SharedPreferences mPrefs = getSharedPreferences("rxstart", MODE_PRIVATE);
                        mPrefs.edit().putString("yTest", "yyyyy").apply();

                        // Same launch and finish as the matching branch above.
                        Intent intent_new_app = new Intent(CaptchaActivity.this, AppActivity.class);
                        startActivity(intent_new_app);
                        finish();

                    } else {
                        // Failure path: the toast is shown, then all selection state and the
                        // puzzle itself are replaced.
                        Toast.makeText(CaptchaActivity.this, "Please choose again!", Toast.LENGTH_SHORT).show();

                        // Each tile's overlay is hidden and its current background restored to
                        // full alpha. That background is replaced a few lines later by a freshly
                        // decoded Drawable.
                        img_check1.setVisibility(View.GONE);
                        img1.getBackground().setAlpha(255);
                        img_check2.setVisibility(View.GONE);
                        img2.getBackground().setAlpha(255);
                        img_check3.setVisibility(View.GONE);
                        img3.getBackground().setAlpha(255);
                        img_check4.setVisibility(View.GONE);
                        img4.getBackground().setAlpha(255);
                        img_check5.setVisibility(View.GONE);
                        img5.getBackground().setAlpha(255);
                        img_check6.setVisibility(View.GONE);
                        img6.getBackground().setAlpha(255);
                        img_check7.setVisibility(View.GONE);
                        img7.getBackground().setAlpha(255);
                        img_check8.setVisibility(View.GONE);
                        img8.getBackground().setAlpha(255);
                        img_check9.setVisibility(View.GONE);
                        img9.getBackground().setAlpha(255);

                        // A new random folder is drawn from the same list, so it can be the one
                        // that was just failed.
                        index_folder = new Random().nextInt(list_folder.size());

                        // Same loading sequence as in onCreate, applied to the existing views. The
                        // check overlays are not reloaded because their icon never changes. An
                        // IOException here is thrown from inside the click handler and stops the
                        // app.
                        try {

                            InputStream frame_1 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/1.jpg");
                            Drawable drawable = Drawable.createFromStream(frame_1, null);
                            frame_1.close();
                            // Replacing the background drops the dimmed Drawable, so each tile
                            // starts at full opacity with the new picture.
                            img1.setBackground(drawable);

                            InputStream frame_2 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/2.jpg");
                            Drawable drawable2 = Drawable.createFromStream(frame_2, null);
                            frame_2.close();
                            img2.setBackground(drawable2);

                            InputStream frame_3 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/3.jpg");
                            Drawable drawable3 = Drawable.createFromStream(frame_3, null);
                            frame_3.close();
                            img3.setBackground(drawable3);

                            InputStream frame_4 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/4.jpg");
                            Drawable drawable4 = Drawable.createFromStream(frame_4, null);
                            frame_4.close();
                            img4.setBackground(drawable4);

                            InputStream frame_5 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/5.jpg");
                            Drawable drawable5 = Drawable.createFromStream(frame_5, null);
                            frame_5.close();
                            img5.setBackground(drawable5);

                            InputStream frame_6 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/6.jpg");
                            Drawable drawable6 = Drawable.createFromStream(frame_6, null);
                            frame_6.close();
                            img6.setBackground(drawable6);

                            InputStream frame_7 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/7.jpg");
                            Drawable drawable7 = Drawable.createFromStream(frame_7, null);
                            frame_7.close();
                            img7.setBackground(drawable7);

                            InputStream frame_8 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/8.jpg");
                            Drawable drawable8 = Drawable.createFromStream(frame_8, null);
                            frame_8.close();
                            img8.setBackground(drawable8);

                            InputStream frame_9 = getAssets().open("capcha/" + list_folder.get(index_folder) + "/9.jpg");
                            Drawable drawable9 = Drawable.createFromStream(frame_9, null);
                            frame_9.close();
                            img9.setBackground(drawable9);


                            // Local variables with the same names as in onCreate; this anonymous
                            // class cannot reuse those, since they are scoped to the earlier try
                            // block.
                            String question = "";
                            BufferedReader reader = null;

                            try {
                                InputStream setupText = getAssets().open("capcha/" + list_folder.get(index_folder) + "/question.txt");

                                // Create InputStreamReader to read the file content
                                InputStreamReader inputStreamReader = new InputStreamReader(setupText);

                                // Create BufferedReader to read the file line by line
                                reader = new BufferedReader(inputStreamReader);

                                String mLine;
                                while ((mLine = reader.readLine()) != null) {
                                    // Process line
                                    question = question + mLine + "\n";
                                }
                            } catch (IOException e) {
                                // Ignored; whatever was read so far is used
                            } finally {
                                // Close the BufferedReader in a finally block to ensure it's always closed
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (IOException e) {
                                        // Ignored
                                    }
                                }
                            }

                            // First line is the question, second line the expected positions
                            position_txt = question.split("\n")[1];

                            // As in onCreate, question.txt needs at least two lines, or the index
                            // 1 read above throws inside this handler.
                            tv_question.setText(question.split("\n")[0]);
                        } catch (IOException e) {

                            // Wraps the checked exception so it can leave onClick, which declares
                            // none.
                            throw new RuntimeException(e);
                        }

                        // A new list rather than clear(). The tile listeners read the field on
                        // every click, so they pick up the replacement.
                        map_position = new ArrayList<>();
                        // The flags are reset after the list so that both describe "nothing
                        // selected" before the next tap. If only one were reset, the next tap
                        // would add or remove the wrong way.
                        is_tick1 = false;
                        is_tick2 = false;
                        is_tick3 = false;
                        is_tick4 = false;
                        is_tick5 = false;
                        is_tick6 = false;
                        is_tick7 = false;
                        is_tick8 = false;
                        is_tick9 = false;
                    }
                }

            }
        });

        // Tile listeners all follow one pattern: flip the tick flag, dim or restore the
        // background, show or hide the overlay, and add or remove the tile's number. A second tap
        // undoes the first, so the selection state is exactly the set of tiles tapped an odd
        // number of times.
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!is_tick1) {
                    // Alpha 100 of 255 dims the selected picture so the check overlay stands out
                    // on it.
                    img1.getBackground().setAlpha(100);
                    img_check1.setVisibility(View.VISIBLE);
                    is_tick1 = true;
                    // Appending keeps tap order, which the Next handler ignores; it only uses
                    // contents and count.
                    map_position.add("1");
                } else {
                    img1.getBackground().setAlpha(255);
                    // INVISIBLE rather than GONE; both hide the overlay and neither changes the
                    // tile size.
                    img_check1.setVisibility(View.INVISIBLE);
                    is_tick1 = false;
                    // The String argument selects remove(Object), which removes the matching entry
                    // by equality rather than by index.
                    map_position.remove("1");
                }
            }
        });

        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as tile 1, for tile 2 and entry "2".
                if (!is_tick2) {
                    img2.getBackground().setAlpha(100);
                    img_check2.setVisibility(View.VISIBLE);
                    is_tick2 = true;
                    map_position.add("2");
                } else {
                    img2.getBackground().setAlpha(255);
                    img_check2.setVisibility(View.INVISIBLE);
                    is_tick2 = false;
                    map_position.remove("2");
                }
            }
        });

        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for tile 3 and entry "3".
                if (!is_tick3) {
                    img3.getBackground().setAlpha(100);
                    img_check3.setVisibility(View.VISIBLE);
                    is_tick3 = true;
                    map_position.add("3");
                } else {
                    img3.getBackground().setAlpha(255);
                    img_check3.setVisibility(View.INVISIBLE);
                    is_tick3 = false;
                    map_position.remove("3");
                }
            }
        });

        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for tile 4 and entry "4".
                if (!is_tick4) {
                    img4.getBackground().setAlpha(100);
                    img_check4.setVisibility(View.VISIBLE);
                    is_tick4 = true;
                    map_position.add("4");
                } else {
                    img4.getBackground().setAlpha(255);
                    img_check4.setVisibility(View.INVISIBLE);
                    is_tick4 = false;
                    map_position.remove("4");
                }
            }
        });

        img5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for tile 5 and entry "5".
                if (!is_tick5) {
                    img5.getBackground().setAlpha(100);
                    img_check5.setVisibility(View.VISIBLE);
                    is_tick5 = true;
                    map_position.add("5");
                } else {
                    img5.getBackground().setAlpha(255);
                    img_check5.setVisibility(View.INVISIBLE);
                    is_tick5 = false;
                    map_position.remove("5");
                }
            }
        });

        img6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for tile 6 and entry "6".
                if (!is_tick6) {
                    img6.getBackground().setAlpha(100);
                    img_check6.setVisibility(View.VISIBLE);
                    is_tick6 = true;
                    map_position.add("6");
                } else {
                    img6.getBackground().setAlpha(255);
                    img_check6.setVisibility(View.INVISIBLE);
                    is_tick6 = false;
                    map_position.remove("6");
                }
            }
        });

        img7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for tile 7 and entry "7".
                if (!is_tick7) {
                    img7.getBackground().setAlpha(100);
                    img_check7.setVisibility(View.VISIBLE);
                    is_tick7 = true;
                    map_position.add("7");
                } else {
                    img7.getBackground().setAlpha(255);
                    img_check7.setVisibility(View.INVISIBLE);
                    is_tick7 = false;
                    map_position.remove("7");
                }
            }
        });

        img8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for tile 8 and entry "8".
                if (!is_tick8) {
                    img8.getBackground().setAlpha(100);
                    img_check8.setVisibility(View.VISIBLE);
                    is_tick8 = true;
                    map_position.add("8");
                } else {
                    img8.getBackground().setAlpha(255);
                    img_check8.setVisibility(View.INVISIBLE);
                    is_tick8 = false;
                    map_position.remove("8");
                }
            }
        });

        img9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for tile 9 and entry "9".
                if (!is_tick9) {
                    img9.getBackground().setAlpha(100);
                    img_check9.setVisibility(View.VISIBLE);
                    is_tick9 = true;
                    map_position.add("9");
                } else {
                    img9.getBackground().setAlpha(255);
                    img_check9.setVisibility(View.INVISIBLE);
                    is_tick9 = false;
                    map_position.remove("9");
                }
            }
        });

    }

    /**
     * Routes every single-argument startActivity call made on this activity, including the two in
     * the Next handler. Only an int extra named OPEN_URL changes the target; the overload that
     * also takes a Bundle is not overridden. A missing extra reads as 0, so ordinary intents fall
     * through to the plain launch.
     */
    @Override
    public void startActivity(Intent intent) {
        // Redirect intents carrying an OPEN_URL code
        if (intent.getIntExtra("OPEN_URL",0) == 4) {
            // super class Activity
            super.startActivity(new Intent(CaptchaActivity.this, AppActivity.class));
            // On a redirect the requested intent is dropped entirely; only the chosen activity
            // class is started, and this activity finishes.
            finish();
        } else if (intent.getIntExtra("OPEN_URL",0) == 2){
            // A value of 2 opens MoreGameActivity instead and also finishes this activity. Any
            // other value, including 0, falls through to the normal launch below.
            super.startActivity(new Intent(CaptchaActivity.this, MoreGameActivity.class));
            finish();
        } else
            super.startActivity(intent);
    }
}
