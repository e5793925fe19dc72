package com.alnodex.free.booklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support: the steps and checks several test classes share (screens, lists, dialogs, the database). */
class Screens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(int res) {
        return app().getString(res);
    }

    /** The text of the view with this id in the screen, row or dialog. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loaders query on background threads: let them finish. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Idles the main looper until done holds: the app's network tasks run on background threads. */
    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("no " + what + " within 20 s (is stubs/server/start.sh running?)");
            }
            Thread.sleep(10);
        }
    }

    // --- the database and the settings ---

    static BookLibraryDatabase db() {
        return new BookLibraryDatabase(app());
    }

    /** The first column of the query's first row, or null when there is none. */
    static String column(String sql) {
        BookLibraryDatabase db = db();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    static long addBook(String name, String bookId, String category) {
        BookLibraryDatabase db = db();
        long id = db.insertBook(new BookRecord(name, "", "", "", "", category, "", "", "", "",
                false, 0, "", 0, false, "", bookId));
        db.close();
        return id;
    }

    static String stored(String column, long id) {
        BookLibraryDatabase db = db();
        Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM BookTable WHERE _id=?", new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            db.close();
        }
    }

    static int addBorrower(String name, String stuClass, String barcode) {
        BookLibraryDatabase db = db();
        int id = (int) db.insertContact(new Borrower(0, barcode, name, "", stuClass));
        db.close();
        return id;
    }

    static void setPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
    }

    static void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    // --- screens ---

    static ItemListActivity launcher() {
        return Robolectric.buildActivity(ItemListActivity.class).setup().get();
    }

    /** Taps the options-menu item with this title in the screen's toolbar. */
    static void tapMenu(Activity activity, int toolbarId, int titleRes) {
        idle();
        Menu menu = ((Toolbar) activity.findViewById(toolbarId)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (text(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
                idle();
                return;
            }
        }
        fail("no menu item " + text(titleRes));
    }

    /** The intent the screen started last, checked to start cls. */
    static Intent started(Activity from, Class<? extends Activity> cls) {
        // One queue for every start, with or without a result, so device requests come in order.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started from " + from, started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** The activity the screen started, built from that very intent. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /** Launcher → the menu item with this title → the screen built from the intent it started. */
    static <T extends Activity> T open(int titleRes, Class<T> cls) {
        ItemListActivity launcher = launcher();
        tapMenu(launcher, R.id.toolbar, titleRes);
        return follow(launcher, cls);
    }

    /** Taps the launcher row showing text and builds the borrower's screen it starts. */
    static ItemDetailActivity openDetail(ItemListActivity launcher, String text) {
        RecyclerView rows = list(launcher.getWindow().getDecorView(), R.id.item_list);
        rows.getChildAt(column(rows, R.id.content).indexOf(text)).performClick();
        return follow(launcher, ItemDetailActivity.class);
    }

    // --- views, lists and dialogs ---

    /** Lays the view out on a 1000 x 2000 px screen, so that a list binds its rows. */
    static <T extends View> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        return view;
    }

    static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        return layout(list);
    }

    /** The texts of the views with this id in the list's rows, the header row included. */
    static List<String> column(RecyclerView list, int id) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the dialog the screen shows and taps its OK button. */
    static void answer(String typed) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the date picker the screen shows (its "datePicker" fragment) and taps OK. */
    static void pickDate(FragmentActivity screen, int year, int month, int day) {
        idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // --- the device's barcode scanner and the web service's captcha ---

    /** The barcode scanner app, as installed on the device. */
    static void installScanner() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, filter);
    }

    /**
     * Taps the scan button and answers the scanner's request as the scanner app would: a code of
     * 13 digits (a book's ISBN) comes as an EAN-13, the library's labels and cards as Code 128.
     */
    static void scan(Activity activity, int buttonId, String code) {
        activity.findViewById(buttonId).performClick();
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        Intent result = new Intent().putExtra("SCAN_RESULT", code)
                .putExtra("SCAN_RESULT_FORMAT", code.matches("\\d{13}") ? "EAN_13" : "CODE_128");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    /**
     * Reads a captcha code as a person reads the picture: fetches the captcha page the login
     * screen shows and reads the code the PNG carries in its tEXt chunk "Code".
     */
    static String readCaptcha() throws IOException {
        try (DataInputStream in = new DataInputStream(new URL("https://www.booklibrary.example/cimage.aspx").openStream())) {
            in.skipBytes(8);
            while (true) {
                byte[] data = new byte[in.readInt()];
                byte[] type = new byte[4];
                in.readFully(type);
                in.readFully(data);
                in.readInt();
                String chunk = new String(data, StandardCharsets.ISO_8859_1);
                if (new String(type, StandardCharsets.ISO_8859_1).equals("tEXt") && chunk.startsWith("Code\0")) {
                    return chunk.substring(5);
                }
            }
        }
    }
}
