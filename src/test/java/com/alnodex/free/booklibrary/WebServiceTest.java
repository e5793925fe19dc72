/*
 * Runs the app's registration, login, messaging, announcement, search and sync screens against the
 * web service at the configured hosts. It checks each result on screen and also by calling the
 * service and the local database directly. Setup installs a default uncaught-exception handler and
 * a ProxySelector that records every URI. Teardown restores both and fails the test if any thread
 * threw. Network work runs in AsyncTasks behind progress dialogs, so settle and waitUntil poll
 * until it ends instead of assuming timings. Most tests first register a fresh account through
 * newAccount and log in, because later calls need the stored token.
 */
package com.alnodex.free.booklibrary;

import static com.alnodex.free.booklibrary.Screens.app;
import static com.alnodex.free.booklibrary.Screens.column;
import static com.alnodex.free.booklibrary.Screens.db;
import static com.alnodex.free.booklibrary.Screens.follow;
import static com.alnodex.free.booklibrary.Screens.idle;
import static com.alnodex.free.booklibrary.Screens.launcher;
import static com.alnodex.free.booklibrary.Screens.layout;
import static com.alnodex.free.booklibrary.Screens.open;
import static com.alnodex.free.booklibrary.Screens.readCaptcha;
import static com.alnodex.free.booklibrary.Screens.started;
import static com.alnodex.free.booklibrary.Screens.text;
import static com.alnodex.free.booklibrary.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnodex.free.booklibrary.net.BookSoapClient;
import com.alnodex.free.booklibrary.net.XmlResponseParser;
import com.alnodex.free.booklibrary.services.SyncService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registration, login, messages, announcements, global search and book sync from the app's own
 * screens against the running stand-in of the library's web service (stubs/server/start.sh; the
 * hosts and truststore come from surefire's argLine).
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private static final String REGISTER_URL = "https://www.booklibrary-service.example/PublicWeb.asmx";
    private static final String TOPICS_URL = "https://service.example/PublicWeb.asmx";
    private static final String REPLIES_URL = "https://www.library-service.example/PublicWeb.asmx";
    /**
     * Threads of the app add to these lists while the test reads them, hence copy-on-write lists.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private final List<URI> requested = new CopyOnWriteArrayList<>();
    /**
     * Captured when the test instance is created, before recordCrashes replaces the default. The
     * recording selector delegates to it, and noCrash puts it back.
     */
    private final ProxySelector direct = ProxySelector.getDefault();

    /**
     * An exception no thread catches would end the app on a device: each test fails on one. Each
     * address the app and the test connect to is noted in requested.
     */
    @Before
    public void recordCrashes() {
        // Without this handler a background thread that throws would just die, and the test would
        // not notice.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Connections that consult the default ProxySelector pass through select, so each URI is
        // noted while the real proxy choice is kept.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { requested.add(uri); return direct.select(uri); }
            // Required by ProxySelector; failed connections are left for the caller to report.
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
    }

    @After
    public void noCrash() {
        // Restored before the crash check, so a failing test doesn't leave the recording selector
        // in place for the next one.
        ProxySelector.setDefault(direct);
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (!crashes.isEmpty()) {
            // The first crash becomes the cause; later ones stay only in the list.
            throw new AssertionError("the app crashed", crashes.get(0));
        }
    }

    @Test
    public void registerFromTheLoginScreenAfterARefusedTelephone() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.txtSignup).performClick();
        Intent toRegister = started(login, RegisterActivity.class);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        // nanoTime makes the email unique on each run; the service refuses an email it already
        // holds, as the end of this test shows.
        String email = "maria" + System.nanoTime() + "@school.example";
        type(register, R.id.input_name, "Maria Lopez");
        type(register, R.id.input_email, email);
        type(register, R.id.input_password, "garden12");
        type(register, R.id.input_password2, "garden12");
        // A telephone with no digits, which the form must refuse without sending.
        type(register, R.id.input_telephone, "call me");

        register.findViewById(R.id.btn_signup).performClick();
        settle();
        assertEquals(text(R.string.entervalidtel), ((EditText) register.findViewById(R.id.input_telephone)).getError().toString());
        assertEquals(text(R.string.registerfailed), ShadowToast.getTextOfLatestToast());
        // After the refusal the form stays open, so the user can correct it.
        assertFalse(register.isFinishing());

        type(register, R.id.input_telephone, "01632 960123");
        // a request that never answers: the task times out and the form can be sent again
        ShadowPausedAsyncTask.overrideExecutor(neverRun -> { });
        register.findViewById(R.id.btn_signup).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(register.findViewById(R.id.btn_signup).isEnabled());
        // reset restores the normal executor, so the next click really sends.
        ShadowPausedAsyncTask.reset();
        register.findViewById(R.id.btn_signup).performClick();
        settle();
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The toast joins the service's raw answer with the success text.
        assertTrue(ShadowToast.showedToast("register response: Registered " + text(R.string.regsuccessful)));
        // the service holds the account now: the same email can't register twice
        String again = new BookSoapClient().registerAccount(REGISTER_URL, "Maria Lopez", "garden12", email,
                words(R.array.aword)[3], 1, 3, "01632 960123");
        assertTrue(again, again.contains("<RegisterAccountXResult>Error: "));

        // Handing the register screen's OK result back to the login screen must make login close
        // as well.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInWithTheCaptchaShownAfterAWrongCode() throws Exception {
        // The account is made through the client, not the register screen, so this test covers
        // only login.
        String email = newAccount("shelf42");
        LoginActivity login = openLogin();
        ImageView captcha = login.findViewById(R.id.vcodeImg);
        // The captcha image loads in the background; waitUntil polls until a bitmap 170 pixels
        // wide is shown.
        waitUntil("the captcha image", () -> bitmapWidth(captcha.getDrawable()) == 170);

        // A refused code shows the failure toast and stores no token, so token() reads empty.
        logIn(login, email, "shelf42", "12X45");
        assertEquals(text(R.string.loginfailed), ShadowToast.getTextOfLatestToast());
        assertEquals("", token());
        assertFalse(login.isFinishing());

        // With the code from readCaptcha, the login succeeds, stores a 32-character token and
        // closes the screen.
        logIn(login, email, "shelf42", readCaptcha());
        assertEquals(text(R.string.loginsuccessful), ShadowToast.getTextOfLatestToast());
        assertEquals(32, token().length());
        assertTrue(login.isFinishing());
    }

    @Test
    public void announcementsListAndDetailWithImages() throws Exception {
        // a fetch that never answers: after its time the screen is usable again
        ShadowPausedAsyncTask.overrideExecutor(neverRun -> { });
        open(R.string.announcements, AnnouncementActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowPausedAsyncTask.reset();

        // A second, normal opening fetches the three announcements the service lists.
        AnnouncementActivity announcements = open(R.string.announcements, AnnouncementActivity.class);
        settle();
        RecyclerView list = announcements.findViewById(R.id.item_list);
        assertEquals(3, list.getAdapter().getItemCount());
        layout(list);
        View first = list.getChildAt(0);
        assertEquals("Library closed on Friday", text(first, R.id.name));
        ImageView image = first.findViewById(R.id.annoucementImage);
        // Images load after the rows; 320 pixels is the width of the announcement's bitmap once it
        // is in place.
        waitUntil("the announcement's image", () -> bitmapWidth(image.getDrawable()) == 320);

        first.performClick();
        AnnouncementDetailActivity detail = follow(announcements, AnnouncementDetailActivity.class);
        assertEquals("Library closed on Friday", text(detail, R.id.txtTitle));
        assertTrue(text(detail, R.id.txtMessage).startsWith("The library is closed"));
        ImageView detailImage = detail.findViewById(R.id.imgAnnouncement);
        waitUntil("the detail's image", () -> bitmapWidth(detailImage.getDrawable()) == 320);
    }

    @Test
    public void newTopicSentSyncedAndAReplySent() throws Exception {
        // A fresh account and login, so token() holds the token the direct client calls below use.
        logIn(openLogin(), newAccount("topics9"), "topics9", readCaptcha());
        ChatBoxActivity chat = open(R.string.messaging, ChatBoxActivity.class);
        settle();

        // The fab opens the new-topic dialog, whose positive button sends the topic.
        chat.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtTitle)).setText("Lost scarf");
        ((EditText) dialog.findViewById(R.id.txtMsg)).setText("Has anyone handed in a blue scarf?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The service id stored for the sent row; the replies below are posted under it.
        String scarfId = column("SELECT ServerID FROM YQMessageTable WHERE Title='Lost scarf' AND Sent=1");
        // onService with a null parent lists this new account's topics; only the scarf topic
        // exists yet, so it is index 0.
        assertEquals("Has anyone handed in a blue scarf?", onService(TOPICS_URL, null).getJSONObject(0).getString("Message"));

        // topics and replies the user wrote elsewhere reach the app by its syncs, which tell the
        // service their local ids
        BookSoapClient service = new BookSoapClient();
        // These topics go in through the client, so only the sync started by fab2 can bring them
        // into the app.
        service.addNewClientMessage(TOPICS_URL, token(), "", "Easter opening", "Is the library open at Easter?", -1);
        service.addNewClientMessage(TOPICS_URL, token(), "", "Book fair", "When is the book fair?", -1);
        chat.findViewById(R.id.fab2).performClick();
        settle();
        RecyclerView topics = chat.findViewById(R.id.item_list);
        waitUntil("three topics listed", () -> topics.getAdapter().getItemCount() == 3);
        // After the sync, each topic on the service carries its local _id as cId, including the
        // two the app did not write.
        assertClientIds(onService(TOPICS_URL, null), "YQMessageTable");

        service.addNewClientMessage(REPLIES_URL, token(), scarfId, "n/a", "Seen at the desk?", -1);
        service.addNewClientMessage(REPLIES_URL, token(), scarfId, "n/a", "Try the gym.", -1);
        Thread.sleep(1100); // written a moment before the thread syncs them
        layout(topics);
        // rowWithTitle searches only the rows laid out on screen.
        rowWithTitle(topics, "Lost scarf").performClick();
        SubMessageActivity thread = follow(chat, SubMessageActivity.class);
        settle();
        ((EditText) thread.findViewById(R.id.msgText)).setText("It has a red stripe.");
        thread.findViewById(R.id.sendMsg).performClick();
        settle();
        // The box is emptied only once the reply was sent.
        assertEquals("", ((EditText) thread.findViewById(R.id.msgText)).getText().toString());
        JSONArray replies = onService(REPLIES_URL, scarfId);
        // Index 2 is the reply sent from the app, after the two posted through the client.
        assertEquals("It has a red stripe.", replies.getJSONObject(2).getString("Message"));
        // Three local replies: the two synced in and the one sent.
        assertEquals("3", column("SELECT count(*) FROM YQSubMessageTable WHERE ParentID=" + scarfId));
        assertClientIds(replies, "YQSubMessageTable");
        // The created time the service holds is stored unchanged in the local row.
        assertEquals(replies.getJSONObject(0).getString("created"),
                column("SELECT Created FROM YQSubMessageTable WHERE ServerID=" + replies.getJSONObject(0).getInt("Id")));
        // below its header, each row of the thread has the id of its own reply
        RecyclerView.Adapter<?> thread2 = ((RecyclerView) thread.findViewById(R.id.listView1)).getAdapter();
        // Four items are one header row plus the three replies.
        waitUntil("the three replies listed", () -> thread2.getItemCount() == 4);
        // group_concat lists the local ids of the replies, which must match adapter rows 1 to 3 in
        // that order.
        assertEquals(column("SELECT group_concat(_id) FROM YQSubMessageTable WHERE ParentID=" + scarfId),
                thread2.getItemId(1) + "," + thread2.getItemId(2) + "," + thread2.getItemId(3));
        // Covers the app's requests and the test's own, since both went through the recording
        // selector.
        assertHttpsOnly();
    }

    @Test
    public void topicNotOnTheServiceYetOpensAndAsksToSendItAgain() throws Exception {
        logIn(openLogin(), newAccount("unsent1"), "unsent1", readCaptcha());
        BookLibraryDatabase db = db();
        // A topic stored only locally; the database is closed so the screen opens its own
        // connection.
        db.insertMessage(new Message(-1, -1, "Unsent topic", "Written offline", false, true, false, "2024-05-02 10:00:00", "", ""));
        db.close();
        ChatBoxActivity chat = open(R.string.messaging, ChatBoxActivity.class);
        settle();
        RecyclerView topics = chat.findViewById(R.id.item_list);
        waitUntil("the topic listed", () -> topics.getAdapter().getItemCount() == 1);
        layout(topics);

        rowWithTitle(topics, "Unsent topic").performClick();
        SubMessageActivity thread = follow(chat, SubMessageActivity.class);
        settle();
        ((EditText) thread.findViewById(R.id.msgText)).setText("A reply");
        thread.findViewById(R.id.sendMsg).performClick();
        // The reply isn't sent; a toast asks to send the topic again first.
        assertEquals(text(R.string.resubmittopicmessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsScrolledIntoViewShowTheirOwnSendState() throws Exception {
        logIn(openLogin(), newAccount("scroll5"), "scroll5", readCaptcha());
        BookLibraryDatabase db = db();
        db.insertMessage(new Message(-1, -1, "Unsent topic", "Written offline", false, true, false, "2024-05-02 10:00:00", "", ""));
        // Parent 739 is 700 + 39, the server id given to "Topic 39" in the loop below, so this
        // unsent reply sits in that topic's thread.
        db.insertSubMessage(new MessageReply(-1, -1, 739, "Unsent reply", false, true, false, "2024-05-02 10:00:00", "", ""));
        // 40 sent topics and 40 sent replies make both lists longer than the screen, so rows are
        // recycled while scrolling.
        for (int i = 0; i < 40; i++) {
            db.insertMessage(new Message(-1, 700 + i, "Topic " + i, "Sent", true, false, false, "2024-05-02 10:00:00", "sync", ""));
            db.insertSubMessage(new MessageReply(-1, 800 + i, 739, "Reply " + i, true, true, false, "2024-05-02 10:00:00", "sync", ""));
        }
        db.close();
        ChatBoxActivity chat = open(R.string.messaging, ChatBoxActivity.class);
        settle();
        RecyclerView topics = chat.findViewById(R.id.item_list);
        // 41 is the 40 sent topics plus the unsent one.
        waitUntil("the topics listed", () -> topics.getAdapter().getItemCount() == 41);
        // Only the unsent topic may show the error icon; a recycled row that kept an earlier row's
        // icon would add a second title to the set.
        assertEquals(Collections.singleton("Unsent topic"), rowsShowing(topics, R.id.itemtitle, R.id.icon, R.drawable.error));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The count of shown dialogs is unchanged after the icon tap, so tapping a sent topic's
        // icon opens no dialog.
        rowWithTitle(topics, "Topic 39").findViewById(R.id.icon).performClick(); // a sent topic is not sent again
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        rowWithTitle(topics, "Topic 39").performClick();
        SubMessageActivity thread = follow(chat, SubMessageActivity.class);
        settle();
        RecyclerView replies = thread.findViewById(R.id.listView1);
        // 42 is one header row, the 40 sent replies and the unsent one.
        waitUntil("the replies listed", () -> replies.getAdapter().getItemCount() == 42);
        assertEquals(Collections.singleton("Unsent reply"), rowsShowing(replies, R.id.msgTextView, R.id.arrowIcon, R.drawable.arrow_bg1error));
    }

    @Test
    public void responsesLaidOutOnSeveralLinesGiveTheResultAskedFor() throws Exception {
        // Newlines and indentation between elements put whitespace text nodes around the result,
        // which the parser must skip.
        String login = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n <soap:Body>\n"
                + "  <EnterXWithCResponse xmlns=\"http://tempuri.org/\">\n   <EnterXWithCResult>f00d:7</EnterXWithCResult>\n"
                + "  </EnterXWithCResponse>\n </soap:Body>\n</soap:Envelope>\n";
        assertEquals("f00d:7", new XmlResponseParser().parseEnterXResult(stream(login)));
        // The same envelope with an empty result element, which must give an empty string.
        String none = login.replace("<EnterXWithCResult>f00d:7</EnterXWithCResult>", "<SearchByTitleFreeResult></SearchByTitleFreeResult>");
        assertEquals("", new XmlResponseParser().parseElementByName(stream(none), "searchbytitlefreeresult"));
    }

    @Test
    public void searchByIsbnAndTitleAndAddAResultWithItsCover() throws Exception {
        SearchBookActivity search = open(R.string.global_search, SearchBookActivity.class);
        RecyclerView results = search.findViewById(R.id.item_list);

        // The same field takes an ISBN or a title; the radio buttons choose which search runs.
        type(search, R.id.txtSearchISBN, "9780141439518");
        search.findViewById(R.id.fab).performClick();
        settle();
        assertEquals(1, results.getAdapter().getItemCount());
        layout(results);
        assertEquals("Pride and Prejudice", text(results.getChildAt(0), R.id.content));
        ImageView cover = results.getChildAt(0).findViewById(R.id.imageView1);
        // The cover loads after the row; 120 pixels is its bitmap's width.
        waitUntil("the result's cover", () -> bitmapWidth(cover.getDrawable()) == 120);

        ((RadioButton) search.findViewById(R.id.radioSearchTitle)).setChecked(true);
        type(search, R.id.txtSearchISBN, "great expectations");
        search.findViewById(R.id.fab).performClick();
        settle();
        assertEquals(1, results.getAdapter().getItemCount());
        layout(results);
        assertEquals("Great Expectations", text(results.getChildAt(0), R.id.content));

        // Adding the book saves its cover to shared storage, which needs this permission.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        results.getChildAt(0).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(text(R.string.book_addedtolib), ShadowToast.getTextOfLatestToast());
        // The added book takes its author and ISBN from the search result, and its cover file is
        // named after the ISBN.
        assertEquals("Charles Dickens|9780141439570|9780141439570.png",
                column("SELECT Author || '|' || ISBN || '|' || FileName FROM BookTable WHERE BookName='Great Expectations' AND BookID='9780141439570'"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "bookfolder/9780141439570.png");
        // The file may still be half written; pictureHeight returns -1 until it decodes to its
        // height of 160.
        waitUntil("the saved cover", () -> pictureHeight(saved) == 160);
    }

    @Test
    public void hourlyAlarmSyncsAnUnsyncedBook() throws Exception {
        logIn(openLogin(), newAccount("upload7"), "upload7", readCaptcha());
        BookLibraryDatabase db = db();
        // A new book has no SyncTime yet, which is what the sync looks for.
        long id = db.insertBook(new BookRecord(0, "The Secret Garden", "9780141336534", "Frances Hodgson Burnett",
                "An orphan finds a hidden garden.", "SG-0001", "Fiction", ""));
        db.close();

        // Opening the launcher schedules the alarm that is fired next.
        launcher();
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds SyncService from the
        // recorded intent and runs one command itself.
        Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
        waitUntil("the book marked synced", () -> column("SELECT SyncTime FROM BookTable WHERE _id=" + id) != null);

        // The list escapes quotes as &quot;, so the book's JSON is matched in that form, with its
        // local row id as clientid.
        String list = new BookSoapClient().downloadBookList("https://www.library-service.example/PublicWeb.asmx", token());
        assertTrue(list, list.contains("{&quot;clientid&quot;:" + id + ",&quot;bookname&quot;:&quot;The Secret Garden&quot;"));
        assertHttpsOnly();
    }

    /** The token and what it carries travel over https only. */
    private void assertHttpsOnly() {
        for (URI uri : requested) {
            // Port 80 is refused too, so plain-http traffic is caught even when the scheme is not
            // "http".
            assertFalse(uri.toString(), uri.getScheme().equals("http") || uri.getPort() == 80);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String[] words(int arrayId) {
        return app().getResources().getStringArray(arrayId);
    }

    /** Waits until no progress dialog of the app's network tasks is showing. */
    private static void settle() throws InterruptedException {
        // A progress dialog still showing means a network task is running; if none was ever shown,
        // the wait ends at once.
        waitUntil("end of the network tasks", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static View rowWithTitle(RecyclerView list, String title) {
        // Only child views are searched, so the row must be laid out on screen; otherwise this
        // throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.itemtitle);
            if (title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Scrolls the list to its end a little at a time, as a finger does: the rows seen showing that image. */
    private static Set<String> rowsShowing(RecyclerView list, int textId, int imageId, int drawable) {
        // A TreeSet keeps each title once however often its row is seen, and sorts them for
        // comparison with the expected set.
        Set<String> showing = new TreeSet<>();
        layout(list);
        // 40 steps of 100 pixels scroll 4000 pixels, past the end of lists of 41 or 42 rows.
        for (int step = 0; step < 40; step++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                Drawable shown = ((ImageView) list.getChildAt(i).findViewById(imageId)).getDrawable();
                // Drawables are compared by constant state, since every getDrawable returns a new
                // object that shares the same state.
                if (shown != null && shown.getConstantState() == app().getDrawable(drawable).getConstantState()) {
                    showing.add(text(list.getChildAt(i), textId));
                }
            }
            list.scrollBy(0, 100);
        }
        return showing;
    }

    private static int bitmapWidth(Drawable d) {
        // -1 when there is no bitmap, so waitUntil keeps polling instead of throwing.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private static int pictureHeight(File file) {
        try {
            // decodeFile returns null for a missing file; a file still being written may also
            // throw, which is caught below.
            Bitmap picture = BitmapFactory.decodeFile(file.getPath());
            return picture == null ? -1 : picture.getHeight();
        } catch (RuntimeException stillBeingWritten) {
            return -1;
        }
    }

    private static String token() {
        // Opens and closes its own database connection, so the screens keep theirs.
        BookLibraryDatabase db = db();
        try {
            return db.getLastAuthToken();
        } finally {
            db.close();
        }
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The user's topics (parent null) or the replies of topic parent, as the service lists them. */
    private static JSONArray onService(String url, String parent) throws Exception {
        BookSoapClient service = new BookSoapClient();
        XmlResponseParser parser = new XmlResponseParser();
        // Both replies are XML, which the parser turns into a JSON array string.
        return new JSONArray(parent == null
                ? parser.parseTopLevelMessages(stream(service.getTopLevelMessages(url, token())))
                : parser.parseSubLevelMessages(stream(service.getSubLevelMessages(url, token(), parent))));
    }

    /** Each message's client id on the service is its local id. */
    private static void assertClientIds(JSONArray messages, String table) throws Exception {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            // The whole message is the failure text, so a mismatch shows which message it was.
            assertEquals(m.toString(), column("SELECT _id FROM " + table + " WHERE ServerID=" + m.getInt("Id")), m.getString("cId"));
        }
    }

    /** An account on the service, registered as RegisterActivity does; returns its email. */
    private static String newAccount(String password) {
        // nanoTime keeps the email unique, since the service refuses one it already holds.
        String email = "reader" + System.nanoTime() + "@school.example";
        String reply = new BookSoapClient().registerAccount(REGISTER_URL, "Reader", password, email,
                words(R.array.bword)[7], 2, 7, "01632 960000");
        // The result element must begin with "Registered", or the reply is shown as the failure.
        assertTrue(reply, reply.contains("<RegisterAccountXResult>Registered<"));
        return email;
    }

    private static LoginActivity openLogin() {
        return open(R.string.menu_login, LoginActivity.class);
    }

    private static void logIn(LoginActivity login, String email, String password, String code) throws InterruptedException {
        // Fills the three login fields, taps login, and waits until the request ends.
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        type(login, R.id.input_code, code);
        login.findViewById(R.id.btn_login).performClick();
        settle();
    }
}
