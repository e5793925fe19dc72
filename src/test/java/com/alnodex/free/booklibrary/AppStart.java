/*
 * Starts the launcher activity under Robolectric and lays its window out at 480 by 800 pixels. It
 * prints the visible texts by walking the view tree, then draws the same window into a bitmap and
 * saves it as a PNG. Native graphics mode is what lets draw and compress produce real pixels
 * instead of placeholders.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as Android starts it: the launcher activity under Robolectric. Run with the
 * README's start command; it prints the texts of the first screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup drives the activity through its start-up lifecycle, and visible attaches the
        // window so its decor view can be measured and drawn.
        Activity activity = Robolectric.buildActivity(ItemListActivity.class).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs followed by a manual layout fix the size at 480 by 800. Both the text walk
        // and the picture then see that screen whatever display Robolectric emulates.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first, parents before children, so texts print in view order.
     * Visibility is checked only on the TextView itself, so a visible TextView inside a hidden
     * parent still prints.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
