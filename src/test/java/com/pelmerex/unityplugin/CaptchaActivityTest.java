/*
 * Robolectric tests that drive CaptchaActivity only through its views and compare the outcome with
 * the activity's own assets. The helpers assume a fixed view tree: under the main layout, child 0
 * is the header, children 1 to 3 are rows of three cells (picture at index 0, check mark at index
 * 1), and child 4 is the next button. The expected answer is read from question.txt in the folder
 * the activity picked, so the tests hold whichever question is dealt. A wrong, empty or partial
 * answer must show a toast and deal again, while a right answer or the fixed pattern must start
 * AppActivity and finish.
 */
package com.pelmerex.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The runner gives each test a fresh application, so preferences, toasts and started intents do
 * not carry over from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaActivityTest {

    /** Starts the app as Android does: the package's launch intent names the activity to open. */
    private static CaptchaActivity open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher entry, so the cast below also checks that
        // CaptchaActivity is the launcher; any other activity fails with ClassCastException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the first question is already dealt when the
        // activity is returned.
        return (CaptchaActivity) Robolectric.buildActivity(start, launch).setup().get();
    }

    private static ViewGroup mainLayout(CaptchaActivity captcha) {
        ViewGroup content = captcha.findViewById(android.R.id.content);
        // The activity's root view wraps the main layout one level down, which is why
        // getChildAt(0) is applied twice.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Picture n (1 to 9, row by row) when part is 0, its check mark when part is 1. */
    private static ImageView cell(CaptchaActivity captcha, int n, int part) {
        // For n = 5, the row is child 1 + 4/3 = 2 and the cell is 4 % 3 = 1, which is the middle
        // of the second row.
        ViewGroup row = (ViewGroup) mainLayout(captcha).getChildAt(1 + (n - 1) / 3);
        return (ImageView) ((ViewGroup) row.getChildAt((n - 1) % 3)).getChildAt(part);
    }

    private static void tap(CaptchaActivity captcha, String... positions) {
        for (String position : positions) {
            cell(captcha, Integer.parseInt(position), 0).performClick();
        }
    }

    private static void next(CaptchaActivity captcha) {
        mainLayout(captcha).getChildAt(4).performClick();
    }

    /** The lines of question.txt in the folder that the captcha picked. */
    private static List<String> question(CaptchaActivity captcha) throws Exception {
        // This reads the current index_folder each time, so it follows a new deal after a wrong
        // answer.
        String folder = captcha.list_folder.get(captcha.index_folder);
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                captcha.getAssets().open("capcha/" + folder + "/question.txt")))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String[] answer(CaptchaActivity captcha) throws Exception {
        // The second line holds the answer positions separated by single spaces. A double space
        // would give an empty entry, and parseInt in tap would then throw.
        return question(captcha).get(1).trim().split(" ");
    }

    private static String header(CaptchaActivity captcha) {
        return ((TextView) mainLayout(captcha).getChildAt(0)).getText().toString();
    }

    private static void assertGameOpened(CaptchaActivity captcha) {
        // If nothing was started, this is null and the test fails with NullPointerException rather
        // than an assertion message.
        Intent started = shadowOf(captcha).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(captcha.isFinishing());
    }

    private static void assertDealtAgain(CaptchaActivity captcha) {
        assertEquals("Please choose again!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(captcha).getNextStartedActivity());
        assertFalse(captcha.isFinishing());
    }

    @Test
    public void opensCaptchaFromLaunchIntent() throws Exception {
        CaptchaActivity captcha = open();

        // containsAll lets extra folders in the assets pass, as long as q1 and q2 are among them.
        assertTrue(captcha.list_folder.containsAll(Arrays.asList("q1", "q2")));
        assertEquals(question(captcha).get(0), header(captcha));
        for (int n = 1; n <= 9; n++) {
            assertNotNull(cell(captcha, n, 0).getBackground());
            assertNotNull(cell(captcha, n, 1).getBackground());
            assertEquals(View.GONE, cell(captcha, n, 1).getVisibility());
        }
    }

    @Test
    public void tapTicksAndUnticksPicture() throws Exception {
        CaptchaActivity captcha = open();

        tap(captcha, "5");
        // A ticked picture is dimmed to alpha 100, and unticking restores full alpha, 255.
        assertEquals(100, cell(captcha, 5, 0).getBackground().getAlpha());
        assertEquals(View.VISIBLE, cell(captcha, 5, 1).getVisibility());
        // map_position holds the ticked positions as strings in the order they were tapped.
        assertEquals(List.of("5"), captcha.map_position);

        tap(captcha, "5");
        assertEquals(255, cell(captcha, 5, 0).getBackground().getAlpha());
        assertFalse(cell(captcha, 5, 1).isShown());
        assertTrue(captcha.map_position.isEmpty());
    }

    @Test
    public void rightAnswerOpensGame() throws Exception {
        CaptchaActivity captcha = open();

        tap(captcha, answer(captcha));
        next(captcha);

        assertGameOpened(captcha);
    }

    @Test
    public void wrongAnswerDealsNewCaptcha() throws Exception {
        CaptchaActivity captcha = open();
        List<String> right = Arrays.asList(answer(captcha));
        // Takes the lowest position not in the answer; for the answer "2 5" that is "1". If the
        // answer used all nine positions, get() would throw.
        String wrong = "123456789".chars().mapToObj(c -> String.valueOf((char) c))
                .filter(p -> !right.contains(p)).findFirst().get();
        // assertNotSame compares drawable objects, so it proves the pictures were reloaded, not
        // that another folder was chosen.
        Object oldPicture = cell(captcha, 1, 0).getBackground();

        tap(captcha, wrong);
        next(captcha);

        assertDealtAgain(captcha);
        assertNotSame(oldPicture, cell(captcha, 1, 0).getBackground());
        assertEquals(question(captcha).get(0), header(captcha));
        assertTrue(captcha.map_position.isEmpty());
        for (int n = 1; n <= 9; n++) {
            assertEquals(View.GONE, cell(captcha, n, 1).getVisibility());
        }
        // Tapping after the deal shows that the old tick was cleared and that the new pictures
        // still respond to clicks.
        tap(captcha, wrong);
        assertEquals(List.of(wrong), captcha.map_position);
    }

    @Test
    public void nextWithNothingTickedDealsNewCaptcha() throws Exception {
        CaptchaActivity captcha = open();

        next(captcha);

        assertDealtAgain(captcha);
    }

    @Test
    public void partOfTheAnswerIsWrong() throws Exception {
        CaptchaActivity captcha = open();
        String[] right = answer(captcha);

        // Drops the last answer position; with a one-position answer this ticks nothing, which
        // must be rejected too.
        tap(captcha, Arrays.copyOf(right, right.length - 1));
        next(captcha);

        assertDealtAgain(captcha);
    }

    @Test
    public void fixedPatternStoresFlagAndOpensGame() throws Exception {
        CaptchaActivity captcha = open();

        tap(captcha, "1", "2", "3", "9");
        next(captcha);

        // The flag is stored under key yTest in the private preferences file rxstart.
        assertEquals("yyyyy", captcha.getSharedPreferences("rxstart", Context.MODE_PRIVATE)
                .getString("yTest", null));
        assertGameOpened(captcha);
    }

    @Test
    public void openUrlExtraRoutesIntents() throws Exception {
        CaptchaActivity captcha = open();
        // The activity's startActivity routes intents by the OPEN_URL extra: 4 opens the game, 2
        // opens MoreGameActivity, and both finish the captcha.
        captcha.startActivity(new Intent().putExtra("OPEN_URL", 4));
        assertGameOpened(captcha);

        captcha = open();
        captcha.startActivity(new Intent().putExtra("OPEN_URL", 2));
        Intent started = shadowOf(captcha).getNextStartedActivity();
        assertEquals(MoreGameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(captcha.isFinishing());
        // Creates MoreGameActivity from the started intent so that its onCreate is run at least
        // once without throwing.
        Robolectric.buildActivity(MoreGameActivity.class, started).setup();

        captcha = open();
        Intent given = new Intent(Intent.ACTION_VIEW);
        captcha.startActivity(given);
        // An intent without OPEN_URL is passed on as the same object, and the captcha stays open.
        assertSame(given, shadowOf(captcha).getNextStartedActivity());
        assertFalse(captcha.isFinishing());
    }
}
