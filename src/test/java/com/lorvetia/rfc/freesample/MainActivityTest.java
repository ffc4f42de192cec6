package com.lorvetia.rfc.freesample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private String rowNumber(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtNum)).getText().toString();
    }

    @Test
    public void launchListsEveryCaseAndShowsTheFirstImage() {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("1", rowNumber(list, 0));
        assertEquals("25", rowNumber(list, 24));
        assertEquals(0, list.getCheckedItemPosition());
        ImageView image = activity.findViewById(R.id.imageView);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertFalse(image.getImageMatrix().isIdentity());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
    }
}
