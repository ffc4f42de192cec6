/*
 * Runs an image quiz over the resource array of pictures. Each list row selects a picture, the
 * toggle reveals its text answer, and the right and wrong buttons mark the checked item,
 * optionally move on, and update the score in the title. The ListView's checked position is the
 * shared notion of "current item": getItem, the buttons, DecodeBitmap and goToListItem all read
 * it. Pictures are decoded only after the first layout has recorded the view size. They are
 * sampled down to roughly that size and fitted into the view through the static currentMatrix.
 * Answer state is saved to and restored from the instance Bundle as arrays in origList order, and
 * the menu filters, shuffles and resets the same items.
 */
package com.lorvetia.rfc.freesample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity {

    ScrollView scrollView;
    ToggleButton tglShowAnswer;
    Button btnRight;
    Button btnWrong;
    TextView textView;
    ListView listView;
    ImageButton imgbtnResize;
    TypedArray imgs;
    SharedPreferences prefs;
    ImageView imgView;
    /**
     * These hold the image view's size from its first layout; both stay 0 until then, and
     * updateImage skips decoding while they do.
     */
    int width, height;

    /**
     * This matrix is static and is replaced by updateImage for each new picture; autoscaleImage
     * then edits it in place and installs it on the view.
     */
    public static Matrix currentMatrix = new Matrix();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imgView = (ImageView) findViewById(R.id.imageView);
        imgs = getResources().obtainTypedArray(R.array.images);
        tglShowAnswer = (ToggleButton) findViewById(R.id.tglShowAnswer);
        textView = (TextView) findViewById(R.id.textView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        imgbtnResize = (ImageButton) findViewById(R.id.imageButton);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnWrong = (Button) findViewById(R.id.btnWrong);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int orientation = getResources().getConfiguration().orientation;

        // The switch has only a default branch, so every orientation takes the same setup path.
        switch (orientation) {
            default:
                // The view uses a MATRIX scale type so that the image matrix, not a built-in scale
                // mode, positions the picture.
                imgView.setOnTouchListener(new com.lorvetia.rfc.freesample.TouchListeners.TouchListener());
                imgView.setScaleType(ImageView.ScaleType.MATRIX);
                imgView.setImageMatrix(currentMatrix);
                imgView.setImageBitmap(null);

                // This redraws the checked row's picture at the fitted size, replacing the current
                // matrix.
                imgbtnResize.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listView.getCheckedItemCount() > 0) {
                            updateImage(listView.getCheckedItemPosition());
                        }
                    }
                });
                List<Item> listItems = new ArrayList<>();
                // One item is created per image entry, with its display order and resource index
                // both equal to the array index at first.
                for (int i = 0; i < getResources().getStringArray(R.array.images).length; i++) {
                    Item newItem = new Item();
                    newItem.set_answered(false);
                    newItem.set_correct(false);
                    newItem.set_originalArrayListPosition(i);
                    newItem.set_resourceArrayPosition(i);
                    listItems.add(newItem);
                }

                AdapterImage adapterImage = new AdapterImage(listItems, R.layout.list_item_row, this);

                listView = (ListView) findViewById(R.id.listView);
                listView.setAdapter(adapterImage);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        goToListItem(position);
                    }
                });
                // A NoSuchMethodError from a missing platform method is swallowed, leaving no row
                // checked.
                try {
                    // Checking the first row gives getItem a current item before any click.
                    if (listView.getCheckedItemCount() == 0) {
                        listView.setItemChecked(0, true);
                    }

                } catch (NoSuchMethodError ignored) {
                }
                tglShowAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Item tempItem = getItem();
                        if (tempItem != null) {
                            if (isChecked) {
                                // The answer is looked up by resource index, so the answers array
                                // must line up index for index with the images array.
                                textView.setText(getResources().getStringArray(R.array.answers)[tempItem.get_resourceArrayPosition()]);
                                scrollView.setVisibility(View.VISIBLE);

                            } else {
                                textView.setText("");
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                                scrollView.setVisibility(View.INVISIBLE);
                            }

                        }
                    }
                });
                // When AutoNext is on, which is the default, the button moves to the next row;
                // goToListItem wraps the last row to 0 (for example, 10 rows: 9 becomes 10, then
                // 0).
                btnRight.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Item tempItem = getItem();
                        if (tempItem != null) {
                            tempItem.set_answered(true);
                            tempItem.set_correct(true);
                            if (prefs.getBoolean("AutoNext", true)) {
                                goToListItem(listView.getCheckedItemPosition() + 1);
                            } else {
                                ((AdapterImage) listView.getAdapter()).notifyDataSetChanged();
                            }
                            updateTitle();

                        }
                    }
                });
                // This mirrors the right button but marks the item answered and wrong, so its flag
                // turns red.
                btnWrong.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Item tempItem = getItem();
                        if (tempItem != null) {
                            tempItem.set_answered(true);
                            tempItem.set_correct(false);
                            if (prefs.getBoolean("AutoNext", true))
                                goToListItem(listView.getCheckedItemPosition() + 1);
                            else
                                ((AdapterImage) listView.getAdapter()).notifyDataSetChanged();
                            updateTitle();
                        }
                    }
                });
                // Sets the initial image size once the layout is done
                imgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // Removing the listener makes this run once; an error thrown where the
                            // removal method is missing is ignored.
                            imgView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (NoSuchMethodError | NullPointerException ignored) {
                        }

                        width = imgView.getWidth();
                        height = imgView.getHeight();
                        if (listView.getCheckedItemCount() > 0) {
                            // Selecting the checked row again now decodes its picture, because
                            // width and height are known.
                            goToListItem(listView.getCheckedItemPosition());
                        }
                    }
                });

                //Ad
                if (!getSharedPreferences("Prefs", MODE_PRIVATE).getBoolean("NeverShowAgain", false)) {
                    View v = getLayoutInflater().inflate(R.layout.toast_ad, null);
                    ImageButton imgbtn = (ImageButton) v.findViewById(R.id.imageButton);
                    imgbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This opens a store page through an ACTION_VIEW intent.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=APP_ID_PLACEHOLDER"));
                            startActivity(intent);
                        }
                    });
                    new AlertDialog.Builder(this)
                            .setTitle("RADIANT")
                            .setView(v)
                            .setPositiveButton("Not now", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("NeverShowAgain", true);
                                    // commit writes synchronously, so the flag is on disk before
                                    // the dialog closes.
                                    editor.commit();
                                }
                            })
                            .show();
                }

                break;
        }

    }

    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // The three arrays are parallel and follow origList order, which the restore loop relies
        // on; the display-order number is not saved.
        boolean[] answered = new boolean[((AdapterImage) listView.getAdapter()).origList.size()];
        boolean[] correct = new boolean[((AdapterImage) listView.getAdapter()).origList.size()];
        int[] resArrayPosition = new int[((AdapterImage) listView.getAdapter()).origList.size()];
        int i = 0;
        for (Item itm : ((AdapterImage) listView.getAdapter()).origList) {
            answered[i] = itm.get_answered();
            correct[i] = itm.get_correct();
            resArrayPosition[i] = itm.get_resourceArrayPosition();
            i++;
        }
        savedInstanceState.putBooleanArray("answered", answered);
        savedInstanceState.putBooleanArray("correct", correct);
        savedInstanceState.putIntArray("resArrayPos", resArrayPosition);
        // The checked position falls back to 0 when no row is checked.
        if (listView.getCheckedItemCount() > 0) {
            savedInstanceState.putInt("currentPosition", listView.getCheckedItemPosition());
        } else {
            savedInstanceState.putInt("currentPosition", 0);
        }

        // The ListView's own state carries its checked row and scroll position.
        Parcelable state = listView.onSaveInstanceState();

        savedInstanceState.putParcelable("listViewState", state);
    }

    /**
     * The score is computed over the adapter's current list, so it narrows while filtered. For
     * example, 3 correct of 4 answered gives "3 / 4; 75%", with the percent formatted for the
     * default locale; with nothing answered it shows 0%.
     */
    public void updateTitle() {

        int numCorrect = ((AdapterImage) listView.getAdapter()).getCorrect();
        int numAnswered = ((AdapterImage) listView.getAdapter()).getAnswered();

        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        // The guard avoids dividing by zero before any answer is given.
        double percentPct = numAnswered == 0 ? 0 : (double) numCorrect / numAnswered;
        String percentPctString = percentFormat.format(percentPct);
        this.setTitle(numCorrect + " / " + numAnswered + "; " + percentPctString);
    }

    /**
     * onCreate has already rebuilt origList in resource order, so each item i takes back saved
     * entry i, including its resource index, and a shuffled image order survives the restore. The
     * arrays match origList's length because both come from the same images array.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        int i = 0;
        for (Item itm : ((AdapterImage) listView.getAdapter()).origList) {
            itm.set_answered(savedInstanceState.getBooleanArray("answered")[i]);
            itm.set_correct(savedInstanceState.getBooleanArray("correct")[i]);
            itm.set_resourceArrayPosition(savedInstanceState.getIntArray("resArrayPos")[i]);
            i++;
        }

        updateTitle();

        Parcelable state = savedInstanceState.getParcelable("listViewState");

        // Restoring the ListView state brings back the checked row, which getItem and the buttons
        // use.
        listView.onRestoreInstanceState(state);

    }

    /**
     * The result indexes the adapter's current list, so under the filter it is the nth wrong item,
     * not the nth item overall; it is null when no row is checked.
     */
    public Item getItem() {
        if (listView.getCheckedItemCount() > 0) {
            return ((AdapterImage) listView.getAdapter()).getItem(listView.getCheckedItemPosition());
        } else {
            return null;
        }
    }

    /**
     * Making a row current means checking and highlighting it, hiding any revealed answer, and
     * loading its picture.
     */
    public void goToListItem(int position) {
        // Only a position exactly equal to the count wraps to 0, which covers the +1 step from the
        // last row.
        if (position == listView.getCount()) {
            position = 0;
        }
        listView.setItemChecked(position, true);
        ((AdapterImage) listView.getAdapter()).setSelectedIndex(position);
        // Unchecking the toggle fires its listener only if it was checked; the next three lines
        // hide the answer either way.
        tglShowAnswer.setChecked(false);
        textView.setText("");
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        scrollView.setVisibility(View.INVISIBLE);
        updateImage(position);
        // Rows 0 and 1 scroll to the top; later rows scroll two past the target, so a couple of
        // following rows stay visible (position 5 scrolls to 7).
        if (position < 2) {
            listView.smoothScrollToPosition(0);
        } else {
            listView.smoothScrollToPosition(position + 2);
        }
    }

    /**
     * A fresh identity matrix drops any pan or zoom from the previous picture before the new one
     * is fitted.
     */
    public void updateImage(int position) {
        currentMatrix = new Matrix();
        imgView.setImageBitmap(null);
        if ((width + height) != 0) {
            // The limit is the larger view side, for example 1080 for a 1080 x 1920 view.
            DecodeBitmap(position, Math.max(height, width), imgView);
        }
    }

    /**
     * The picture decoded is always the checked row's, read through getItem(); goToListItem checks
     * the row before calling in, so the two agree. The method returns null when the size limit is
     * below 1, no row is checked, or decoding fails.
     */
    public Bitmap DecodeBitmap(int position, int IMAGE_MAX_SIZE, ImageView imageView) {
        Bitmap bitmap = null;
        if (IMAGE_MAX_SIZE >= 1) {
            Item tempItem = getItem();
            if (tempItem != null) {
                //Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first decode reads only the image bounds, with no pixels allocated.
                o.inJustDecodeBounds = true;
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeResource(getResources(), imgs.getResourceId(tempItem.get_resourceArrayPosition(), -1), o);

                int itrs = 1;
                int scale = 1;
                // The loop runs at most six passes and stops once the shorter side fits within the
                // limit. Each pass picks the power of two closest to the larger side divided by
                // the limit, using at least 2. For example, a limit of 1080 and a 4320-pixel
                // larger side give 1080/4320 = 0.25, so log base 0.5 is 2 and the step is 2^2 = 4.
                while (itrs < 7 && Math.min(o.outHeight, o.outWidth) > IMAGE_MAX_SIZE) {
                    int s = Math.max((int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / ((double) Math.max(o.outHeight, o.outWidth))) / Math.log(0.5))), 2);
                    // Steps multiply, so the sample size stays a power of two across passes, such
                    // as 4 and then 8.
                    scale = scale * s;

                    itrs++;
                    System.out.println("Trying scale = " + scale + "; "
                            + o.outHeight + " x " + o.outWidth + "; "
                            + IMAGE_MAX_SIZE);
                    o.inSampleSize = scale;
                    // Bounds are measured again at the new sample size, so the next check sees the
                    // reduced dimensions.
                    BitmapFactory.decodeResource(getResources(), imgs.getResourceId(tempItem.get_resourceArrayPosition(), -1), o);

                }
                // With bounds-only mode off, this decode produces real pixels at the final sample
                // size.
                o.inJustDecodeBounds = false;
                {
                    bitmap = BitmapFactory.decodeResource(getResources(), imgs.getResourceId(tempItem.get_resourceArrayPosition(), -1), o);
                    try {
                        // If decoding returned null, reading its size throws; the catch then
                        // leaves the view empty.
                        autoscaleImage(new Point(bitmap.getWidth(), bitmap.getHeight()), imageView);
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        imageView.setImageBitmap(null);
                    }
                }
            }

        }
        return bitmap;
    }

    /**
     * Rewrites the shared matrix in place so the bitmap is scaled uniformly and centred in the
     * view. For example, a 500 x 1000 bitmap in a 1000 x 1000 view gets scale 1 and moves 250
     * pixels right.
     */
    public static void autoscaleImage(Point currDimensions, ImageView imageView) {
        Matrix m = currentMatrix;

        RectF drawableRect = new RectF(0, 0, currDimensions.x, currDimensions.y);
        RectF viewRect = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
        m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        imageView.setImageMatrix(m);

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.autoNext);
        // The checkbox shows the stored AutoNext value, which defaults to true as it does in the
        // button handlers.
        item.setChecked(prefs.getBoolean("AutoNext", true));
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.goToPlayStore:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                startActivity(intent);
                break;
            case R.id.autoNext:

                SharedPreferences.Editor editor = prefs.edit();
                // The checkbox state is flipped by hand, and the new value is saved with apply,
                // which writes asynchronously.
                if (item.isChecked()) {
                    item.setChecked(false);
                    editor.putBoolean("AutoNext", false);
                } else {
                    item.setChecked(true);
                    editor.putBoolean("AutoNext", true);
                }
                editor.apply();
                break;
            case R.id.showIncorrect:
                // Unchecking this shows the full list again and returns to its first row.
                if (item.isChecked()) {
                    item.setChecked(false);
                    ((AdapterImage) listView.getAdapter()).resetData();
                    goToListItem(0);

                } else {
                    item.setChecked(true);
                    // The filter publishes later, so the first row is shown once it has.
                    ((AdapterImage) listView.getAdapter()).getFilter().filter("true", new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            goToListItem(0);
                        }
                    });
                }
                break;
            case R.id.randomize:
                // Shuffling origList in place reorders the items shared with the adapter, and
                // renumbering gives the row labels the new order 1..n. Resource indexes are
                // untouched, so each picture keeps its answer.
                List<Item> tempList = ((AdapterImage) listView.getAdapter()).origList;
                Collections.shuffle(tempList);
                int i = 0;
                for (Item itm : tempList) {
                    itm.set_originalArrayListPosition(i);
                    i++;
                }
                // A new adapter over the shuffled list starts unfiltered, because its items and
                // origList are the same list.
                AdapterImage adapterImage = new AdapterImage(tempList, R.layout.list_item_row, MainActivity.this);

                listView.setAdapter(adapterImage);
                updateTitle();
                goToListItem(0);
                break;
            case R.id.clear:
                new AlertDialog.Builder(this)
                        .setTitle("Are you sure?")
                        .setPositiveButton("Yes - reset!", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Every item in the full list is cleared, not just the visible
                                // ones, and the list is then unfiltered before reselecting the
                                // checked row.
                                for (Item itm : ((AdapterImage) listView.getAdapter()).origList) {
                                    itm.set_answered(false);
                                    itm.set_correct(false);
                                }
                                ((AdapterImage) listView.getAdapter()).resetData();
                                goToListItem(listView.getCheckedItemPosition());
                                updateTitle();
                            }
                        })
                        .setNegativeButton("No - go back!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                break;
        }

        return true;
    }

}
