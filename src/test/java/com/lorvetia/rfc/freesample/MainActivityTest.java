/*
 * Drives MainActivity under Robolectric and checks what a user would see: the case list, the shown
 * image, the answer panel, row flag colours, the title score, dialogs, started intents and the
 * image matrix. Each test starts a fresh activity through launch(), which keeps the controller so
 * a test can relaunch or recreate. Helpers either read state, often from list rows the adapter
 * builds on demand, or act through clicks, menu items and synthetic touch events. Every acting
 * helper idles the main looper afterwards, so posted work has run before a test asserts. Filter
 * results may arrive later, so filter tests poll through await.
 */
package com.lorvetia.rfc.freesample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The action a second finger going down produces: ACTION_POINTER_DOWN with pointer index 1 in
     * the index bits, which matches the pointer id 1 that touch() gives the second point.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /**
     * Replaced by every launch(), so it always refers to the most recently launched activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        // setup() runs create, start and resume, and visible() attaches the window so views get
        // laid out, which the image matrix and the screen size depend on.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Passing no recycled view makes the adapter build a fresh row from its current data, so
        // rows off screen, such as position 24, can be read too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String number(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.txtNum)).getText().toString();
    }

    private static int flag(MainActivity activity, int position) {
        // The cast assumes rloFlag's background is a plain colour, which is how the adapter marks
        // a case.
        return ((ColorDrawable) row(activity, position).findViewById(R.id.rloFlag).getBackground()).getColor();
    }

    private static int checked(MainActivity activity) {
        // Returns ListView.INVALID_POSITION, -1, when nothing is checked.
        return ((ListView) activity.findViewById(R.id.listView)).getCheckedItemPosition();
    }

    private static int count(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount();
    }

    /** The drawable the shown bitmap was decoded from. */
    private static String image(MainActivity activity) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // The shadow bitmap remembers the resource id it was decoded from, so tests compare
        // drawable names such as "a1" instead of pixels.
        return activity.getResources().getResourceEntryName(shadowOf(bitmap).getCreatedFromResId());
    }

    private static String answer(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    private static void open(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Goes through the list's own click path, with the adapter's item id, as a tap on the row
        // would.
        list.performItemClick(list, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Chooses a menu item as the action bar's overflow menu does. */
    private static void choose(MainActivity activity, int id) {
        // Routes the item through the window's options panel, so the activity's menu handling runs
        // as it does for a tap in the overflow menu.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** On a device the filter publishes later through the main looper; Robolectric filters at once. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 250 times, 20 ms apart, about 5 seconds, idling the looper each round so
        // results posted from the filter thread get delivered; on timeout it returns quietly and
        // the caller's assert reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void awaitCount(MainActivity activity, int expected) throws InterruptedException {
        await(() -> count(activity) == expected);
        // Asserts again so a timeout fails with the expected and actual counts.
        assertEquals(expected, count(activity));
    }

    /**
     * Builds one event carrying one pointer per point, with ids 0, 1 and so on in argument order.
     */
    private static void touch(View view, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Both times are now, meta and button state 0, precision 1, and device, edge flags, source
        // and flags 0; dispatching to the view itself reaches its touch handling without going
        // through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] at(float x, float y) {
        return new float[]{x, y};
    }

    @Test
    public void launchListsEveryCaseAndShowsTheFirstImage() {
        MainActivity activity = launch();
        assertEquals(25, count(activity));
        assertEquals("1", number(activity, 0));
        assertEquals("25", number(activity, 24));
        assertEquals(0, checked(activity));
        assertEquals("a1", image(activity));
        // A non-identity matrix shows the image was scaled or moved to fit the view at launch.
        assertFalse(((ImageView) activity.findViewById(R.id.imageView)).getImageMatrix().isIdentity());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
    }

    @Test
    public void promoDialogOpensTheStoreAndCanBeSilenced() {
        MainActivity activity = launch();
        // The promo dialog appears on launch, so the latest dialog is it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.imageButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=APP_ID_PLACEHOLDER", intent.getDataString());

        // The positive button only closes the dialog: the next launch shows a new one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        launch();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(dialog, second);

        // After the negative button the next launch shows no dialog, so the latest one is still
        // second.
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        launch();
        assertEquals(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void openingACaseShowsItsImageAndHidesTheAnswer() {
        MainActivity activity = launch();
        // Turning the answer on first shows that opening another case hides it again.
        click(activity, R.id.tglShowAnswer);
        open(activity, 6);
        assertEquals(6, checked(activity));
        assertEquals("gbm", image(activity));
        assertEquals("", answer(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
    }

    @Test
    public void toggleShowsAndHidesTheCheckedCasesAnswer() {
        MainActivity activity = launch();
        open(activity, 6);
        click(activity, R.id.tglShowAnswer);
        // In these tests the answer text is "Case " followed by the image's drawable name.
        assertEquals("Case gbm", answer(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        click(activity, R.id.tglShowAnswer);
        assertEquals("", answer(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
    }

    @Test
    public void markingSetsFlagsScoreAndMovesOn() {
        MainActivity activity = launch();
        click(activity, R.id.btnRight);
        assertEquals(1, checked(activity));
        click(activity, R.id.btnWrong);
        assertEquals(2, checked(activity));
        // Right marks are opaque green, wrong ones red and unmarked cases white; the title reads
        // right / marked with the percentage, here 1 of 2 gives 50%.
        assertEquals(0xFF00FF00, flag(activity, 0));
        assertEquals(Color.RED, flag(activity, 1));
        assertEquals(Color.WHITE, flag(activity, 2));
        assertEquals("1 / 2; 50%", activity.getTitle().toString());
        // Marking the last case, position 24, wraps the selection back to the first case.
        open(activity, 24);
        click(activity, R.id.btnRight);
        assertEquals(0, checked(activity));
        assertEquals("a1", image(activity));
    }

    @Test
    public void autoNextOffKeepsTheCaseAndIsStored() {
        MainActivity activity = launch();
        choose(activity, R.id.autoNext);
        // The default passed to getBoolean is the opposite of the expected value, so a missing key
        // fails the assert too.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("AutoNext", true));
        click(activity, R.id.btnWrong);
        assertEquals(0, checked(activity));
        assertEquals(Color.RED, flag(activity, 0));
        choose(activity, R.id.autoNext);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("AutoNext", false));
    }

    @Test
    public void showIncorrectListsOnlyWrongCasesWithTheirNumbers() throws InterruptedException {
        MainActivity activity = launch();
        click(activity, R.id.btnRight);
        click(activity, R.id.btnWrong);
        click(activity, R.id.btnWrong);
        // After right, wrong, wrong only the cases numbered 2 and 3 remain, and they keep their
        // original numbers rather than being renumbered.
        choose(activity, R.id.showIncorrect);
        awaitCount(activity, 2);
        assertEquals("2", number(activity, 0));
        assertEquals("3", number(activity, 1));
        assertEquals("ap2", image(activity));

        open(activity, 1);
        // Choosing the item again restores all 25 cases and moves to the first one, even though
        // filtered position 1 was open.
        choose(activity, R.id.showIncorrect);
        assertEquals(25, count(activity));
        assertEquals(0, checked(activity));
        assertEquals("a1", image(activity));
    }

    @Test
    public void filterWithNoWrongAnswersKeepsTheList() throws InterruptedException {
        MainActivity activity = launch();
        click(activity, R.id.btnRight);
        AdapterImage adapter = (AdapterImage) ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        final boolean[] done = {false};
        // With one right mark and no wrong ones the count stays 25, so awaitCount could not tell
        // that filtering finished; the listener's flag is the completion signal instead.
        adapter.getFilter().filter("true", count -> done[0] = true);
        await(() -> done[0]);
        assertTrue(done[0]);
        assertEquals(25, count(activity));

        // A filtered list stays as well once its only wrong case is marked right.
        click(activity, R.id.btnWrong);
        choose(activity, R.id.showIncorrect);
        awaitCount(activity, 1);
        click(activity, R.id.btnRight);
        // No listener here, so the test idles once and checks that the single filtered row is
        // still shown.
        adapter.getFilter().filter("true");
        ShadowLooper.idleMainLooper();
        assertEquals(1, count(activity));
    }

    @Test
    public void randomizeRenumbersAndKeepsEachImageWithItsAnswer() {
        MainActivity activity = launch();
        choose(activity, R.id.randomize);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            // After shuffling, numbers follow list position 1 to 25, while each image must still
            // go with its own answer.
            assertEquals(String.valueOf(i + 1), number(activity, i));
            open(activity, i);
            click(activity, R.id.tglShowAnswer);
            assertEquals("Case " + image(activity), answer(activity));
            order.append(image(activity)).append(' ');
        }
        // Compares against the first five images of the launch order to show the order changed.
        assertFalse(order.toString().startsWith("a1 ap2 cysts discosteo du "));
    }

    @Test
    public void clearAsksThenResetsMarksAndFilter() throws InterruptedException {
        MainActivity activity = launch();
        click(activity, R.id.btnRight);
        click(activity, R.id.btnWrong);
        choose(activity, R.id.showIncorrect);
        awaitCount(activity, 1);

        choose(activity, R.id.clear);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leaves the marks and the filtered list as they were.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, count(activity));
        assertEquals(Color.RED, flag(activity, 0));

        choose(activity, R.id.clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(25, count(activity));
        assertEquals(Color.WHITE, flag(activity, 0));
        assertEquals("a1", image(activity));
        assertTrue(activity.getTitle().toString().startsWith("0 / 0"));
    }

    @Test
    public void storeMenuOpensThePublisherSearch() {
        MainActivity activity = launch();
        choose(activity, R.id.goToPlayStore);
        // Like the promo dialog's button, this menu item starts an ACTION_VIEW intent with a
        // market URI, here a publisher search.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pub:ExamplePublisher", intent.getDataString());
    }

    @Test
    public void dragPansPinchZoomsAndFitButtonResets() {
        MainActivity activity = launch();
        ImageView view = activity.findViewById(R.id.imageView);
        Matrix fitted = new Matrix(view.getImageMatrix());

        touch(view, MotionEvent.ACTION_DOWN, at(50, 50));
        touch(view, MotionEvent.ACTION_MOVE, at(150, 110));
        touch(view, MotionEvent.ACTION_UP, at(150, 110));
        Matrix expected = new Matrix(fitted);
        // Dragging from (50, 50) to (150, 110) shifts the fitted matrix by (100, 60).
        expected.postTranslate(100, 60);
        assertEquals(expected, view.getImageMatrix());

        touch(view, MotionEvent.ACTION_DOWN, at(50, 100));
        touch(view, SECOND_DOWN, at(50, 100), at(150, 100));
        touch(view, MotionEvent.ACTION_MOVE, at(0, 100), at(200, 100));
        // Fingers 100 apart spread to 200 apart around the same midpoint (100, 100), so the matrix
        // scales by 2 about that point.
        expected.postScale(2, 2, 100, 100);
        assertEquals(expected, view.getImageMatrix());

        // The fit button brings back the matrix the image had at launch.
        click(activity, R.id.imageButton);
        assertEquals(fitted, view.getImageMatrix());
    }

    @Test
    public void shortPressesAndCloseFingersLeaveTheImage() {
        MainActivity activity = launch();
        ImageView view = activity.findViewById(R.id.imageView);
        Matrix fitted = new Matrix(view.getImageMatrix());
        touch(view, MotionEvent.ACTION_DOWN, at(50, 50));
        // A 10 pixel move in each direction is too small to pan.
        touch(view, MotionEvent.ACTION_MOVE, at(60, 60));
        assertEquals(fitted, view.getImageMatrix());
        // Fingers only 5 pixels apart do not start a pinch, so the later spread changes nothing.
        touch(view, SECOND_DOWN, at(50, 50), at(55, 50));
        touch(view, MotionEvent.ACTION_MOVE, at(50, 50), at(150, 50));
        assertEquals(fitted, view.getImageMatrix());
    }

    @Test
    public void decodeSamplesLargeImagesDownAndNeedsAPositiveLimit() {
        MainActivity activity = launch();
        ImageView view = activity.findViewById(R.id.imageView);
        // With a limit of 100 the decoded bitmap is 80 wide, and a limit of 0 yields null.
        assertEquals(80, activity.DecodeBitmap(0, 100, view).getWidth());
        assertNull(activity.DecodeBitmap(0, 0, view));
    }

    @Test
    public void recreatingKeepsMarksOrderAndCheckedCase() {
        MainActivity activity = launch();
        choose(activity, R.id.randomize);
        click(activity, R.id.btnRight);
        click(activity, R.id.btnWrong);
        open(activity, 5);
        String shown = image(activity);
        // Recreation goes through saved state, and controller.get() then returns the new instance,
        // so the old reference must be replaced.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        assertEquals(0xFF00FF00, flag(activity, 0));
        assertEquals(Color.RED, flag(activity, 1));
        assertEquals(5, checked(activity));
        assertEquals(shown, image(activity));
        assertEquals("1 / 2; 50%", activity.getTitle().toString());
    }
}
