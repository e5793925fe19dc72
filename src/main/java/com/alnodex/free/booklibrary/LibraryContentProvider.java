/*
 * Exposes the library's SQLite tables to other components through content URIs under one
 * authority. Each request URI is first turned into an integer code by the static UriMatcher. The
 * switch on that code picks the table and, for URIs ending in a number, adds a WHERE filter built
 * from that last segment. Reads go through SQLiteQueryBuilder and return a cursor that watches the
 * request URI. Inserts, updates and deletes run on the writable database from the helper created
 * in onCreate and then notify observers of the request URI. Only the book and contact tables
 * accept writes; the borrow-record and message tables can only be queried here.
 */
package com.alnodex.free.booklibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

public class LibraryContentProvider extends ContentProvider {

    /**
     * Created in onCreate. Each operation asks it for the writable database instead of keeping an
     * open handle in a field.
     */
    private BookLibraryDatabase dbHelper;

    // used for the UriMatcher
    private static final int BOOKS = 10;
    /**
     * Each collection code is paired with an item code ten higher whose URI adds a numeric last
     * segment, for example BOOKS 10 and BOOK_ID 20.
     */
    private static final int BOOK_ID = 20;
    private static final int CONTACTS = 30;
    private static final int CONTACT_ID = 40;
    private static final int BOOK_BORROWS = 50;
    private static final int BOOK_BORROW_ID = 60;
    private static final int BOOKS_BORROWED = 70;
    private static final int BOOKS_BORROWED_ID = 80;
    private static final int BOOK_BORROWERS = 90;
    private static final int BOOK_BORROWERS_ID = 100;
    private static final int TOP_MESSAGES = 110;
    private static final int TOP_MESSAGES_ID = 120;
    private static final int SUB_MESSAGES = 130;
    private static final int SUB_MESSAGES_ID = 140;
    private static final int SUB_MESSAGES_PID = 150;
    private static final int SUB_MESSAGES_PID_ID = 160;

    /**
     * Every public URI below and every matcher entry is built from this authority and the path
     * constants, so changing a path changes both the URIs clients use and what the matcher
     * accepts.
     */
    private static final String AUTHORITY = "uk.co.yqsolutions.free.libraryprovider";
    private static final String BOOKS_PATH = "books";
    private static final String CONTACTS_PATH = "contacts";
    private static final String BOOK_BORROW_PATH = "bookborrowrecord";
    private static final String BOOK_BORROW_BYCON_PATH = "booksborrowed";
    private static final String BOOK_BORROW_BYB_PATH = "bookborrowers";
    private static final String TOP_MESSAGES_PATH = "topmessages";
    private static final String SUB_MESSAGES_PATH = "submessages";
    private static final String SUB_MESSAGES_PID_PATH = "submessagespid";
    public static final Uri CONTACTS_URI = Uri.parse("content://" + AUTHORITY
        + "/" + CONTACTS_PATH);
    public static final Uri BOOKS_URI = Uri.parse("content://" + AUTHORITY
        + "/" + BOOKS_PATH);
    public static final Uri BOOK_BORROW_RECORD_URI = Uri.parse("content://"
        + AUTHORITY + "/" + BOOK_BORROW_PATH);
    /**
     * This URI and BOOK_BORROWERS_URI both read the borrow table; they differ only in which column
     * a trailing number filters on in query.
     */
    public static final Uri BOOKS_BORROWED_URI = Uri.parse("content://"
        + AUTHORITY + "/" + BOOK_BORROW_BYCON_PATH);
    public static final Uri BOOK_BORROWERS_URI = Uri.parse("content://"
        + AUTHORITY + "/" + BOOK_BORROW_BYB_PATH);
    public static final Uri TOP_MESSAGES_URI = Uri.parse("content://"
        + AUTHORITY + "/" + TOP_MESSAGES_PATH);
    public static final Uri SUB_MESSAGES_URI = Uri.parse("content://"
        + AUTHORITY + "/" + SUB_MESSAGES_PATH);
    public static final Uri SUB_MESSAGES_PID_URI = Uri.parse("content://"
        + AUTHORITY + "/" + SUB_MESSAGES_PID_PATH);
    /**
     * Parses to the same URI as CONTACTS_URI, since both use CONTACTS_PATH.
     */
    public static final Uri CONTACT_LIST_URI = Uri.parse("content://"
        + AUTHORITY + "/" + CONTACTS_PATH);

    /**
     * With NO_MATCH, match() returns -1 for an unregistered URI, which reaches the default branch
     * and an IllegalArgumentException in every operation.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, BOOKS_PATH, BOOKS);
        // The # wildcard accepts a segment made only of digits, so books/12 yields BOOK_ID while
        // books/abc matches nothing.
        URI_MATCHER.addURI(AUTHORITY, BOOKS_PATH + "/#", BOOK_ID);
        URI_MATCHER.addURI(AUTHORITY, CONTACTS_PATH, CONTACTS);
        URI_MATCHER.addURI(AUTHORITY, CONTACTS_PATH + "/#", CONTACT_ID);
        URI_MATCHER.addURI(AUTHORITY, BOOK_BORROW_PATH, BOOK_BORROWS);
        URI_MATCHER.addURI(AUTHORITY, BOOK_BORROW_PATH + "/#", BOOK_BORROW_ID);
        URI_MATCHER.addURI(AUTHORITY, BOOK_BORROW_BYCON_PATH, BOOKS_BORROWED);
        URI_MATCHER.addURI(AUTHORITY, BOOK_BORROW_BYCON_PATH + "/#",
            BOOKS_BORROWED_ID);
        URI_MATCHER.addURI(AUTHORITY, BOOK_BORROW_BYB_PATH, BOOK_BORROWERS);
        URI_MATCHER.addURI(AUTHORITY, BOOK_BORROW_BYB_PATH + "/#",
            BOOK_BORROWERS_ID);
        URI_MATCHER.addURI(AUTHORITY, TOP_MESSAGES_PATH, TOP_MESSAGES);
        URI_MATCHER.addURI(AUTHORITY, TOP_MESSAGES_PATH + "/#", TOP_MESSAGES_ID);
        URI_MATCHER.addURI(AUTHORITY, SUB_MESSAGES_PATH, SUB_MESSAGES);
        URI_MATCHER
            .addURI(AUTHORITY, SUB_MESSAGES_PATH + "/#", SUB_MESSAGES_ID);
        URI_MATCHER.addURI(AUTHORITY, SUB_MESSAGES_PID_PATH, SUB_MESSAGES_PID);
        URI_MATCHER.addURI(AUTHORITY, SUB_MESSAGES_PID_PATH + "/#",
            SUB_MESSAGES_PID_ID);
        // A parent id of -1 has a minus sign that # does not accept, so this literal entry routes
        // submessagespid/-1 to the same code, and query then filters on ParentID=-1.
        URI_MATCHER.addURI(AUTHORITY, SUB_MESSAGES_PID_PATH + "/-1", SUB_MESSAGES_PID_ID);
    }

    /**
     * Validates a projection against one combined list of column names drawn from all tables, so a
     * name valid for any table passes whichever table the URI selects. A null projection skips the
     * check, and repeated names in either list collapse in the sets.
     */
    private void checkProjection(String[] projection) {
        String[] available = { "_id", "Desc", "Author", "ISBN", "Publisher",
            "Barcode", "BookName", "category", "Edition", "FileName", "_id",
            "Name", "StuClass", "Teacher", "TeacherEmail", "Address1",
            "Address2", "Address3", "City", "County", "Postcode", "Barcode",
            "DirectLine", "Email", "Deposit", "NOKName", "Mobile",
            "ContactID", "BookID", "BookName", "ContactName", "_id",
            "BookBarCode", "DueDate", "Returned", "ReturnedDate",
            "CreatedDate", "_id", "Title", "Message", "Created", "_id",
            "Message", "Created", "ParentID" };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(
                Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(
                Arrays.asList(available));
            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException(
                    "Unknown columns in projection");
            }
        }
    }

    /**
     * Deletes only from the book and contact tables; the other matched codes, such as borrow
     * records or messages, throw just like an unknown URI. Returns the row count that
     * SQLiteDatabase.delete reports.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        String id;
        switch (uriType) {
        case BOOKS:
            rowsDeleted = sqlDB.delete("BookTable",
                selection, selectionArgs);
            break;
        case BOOK_ID:
            id = uri.getLastPathSegment();
            // For an item URI the id is spliced in as text and ANDed with any caller selection.
            // For example books/3 with selection Name=? becomes _id=3 and Name=? with the caller's
            // arguments, while an empty selection deletes by id alone with no arguments.
            if (TextUtils.isEmpty(selection)) {
                rowsDeleted = sqlDB.delete("BookTable",
                    "_id=" + id, null);
            } else {
                rowsDeleted = sqlDB.delete("BookTable",
                    "_id=" + id + " and "
                        + selection, selectionArgs);
            }
            break;
        case CONTACTS:
            rowsDeleted = sqlDB.delete("ContactTable",
                selection, selectionArgs);
            break;
        case CONTACT_ID:
            id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                rowsDeleted = sqlDB.delete("ContactTable",
                    "_id=" + id, null);
            } else {
                rowsDeleted = sqlDB.delete("ContactTable",
                    "_id=" + id + " and "
                        + selection, selectionArgs);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the request URI are told of a change even when no row was removed; an
        // unmatched URI has already thrown, so it never notifies.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Returns a directory type for the listed collection URIs and an item type only for book,
     * contact and borrow-record ids. The booksborrowed and bookborrowers URIs and the id forms of
     * the message URIs are not listed, so they throw.
     */
    @Override
    public String getType(Uri uri) {
        String type = "";
        switch (URI_MATCHER.match(uri)) {
        case BOOKS:
            type = "vnd.android.cursor.dir/vnd.yq.books";
            break;
        case BOOK_ID:
            type = "vnd.android.cursor.item/vnd.yq.books";
            break;
        case CONTACTS:
            type = "vnd.android.cursor.dir/vnd.yq.contacts";
            break;
        case CONTACT_ID:
            type = "vnd.android.cursor.item/vnd.yq.contacts";
            break;
        case BOOK_BORROWS:
            type = "vnd.android.cursor.dir/vnd.yq.bookborrowrecord";
            break;
        case BOOK_BORROW_ID:
            type = "vnd.android.cursor.item/vnd.yq.bookborrowrecord";
            break;
        case TOP_MESSAGES:
            type = "vnd.android.cursor.dir/vnd.yq.topmessages";
            break;
        case SUB_MESSAGES:
            type = "vnd.android.cursor.dir/vnd.yq.submessages";
            break;
        case SUB_MESSAGES_PID:
            type = "vnd.android.cursor.dir/vnd.yq.submessagespid";
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    /**
     * Accepts only the book and contact collection URIs and builds the new row's URI from the
     * matching path and the row id, so row id 42 in the book table gives books/42.
     * SQLiteDatabase.insert returns -1 when the insert fails, and that value is placed in the
     * returned URI unchanged.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        long id = 0;
        String contentPath = "";
        switch (uriType) {
        case BOOKS:
            id = sqlDB.insert("BookTable", null, values);
            contentPath = BOOKS_PATH;
            break;
        case CONTACTS:
            id = sqlDB.insert("ContactTable", null, values);
            contentPath = CONTACTS_PATH;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies the collection URI that was passed in, not the new row's URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse("content://" + AUTHORITY + "/" + contentPath + "/" + id);
    }

    /**
     * Only constructs the helper; returning true reports the provider as loaded, and the database
     * is opened later by the getWritableDatabase calls.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new BookLibraryDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Runs before the URI is matched, so a bad column name is rejected even for an unknown
        // URI.
        checkProjection(projection);
        // Set the table
        switch (URI_MATCHER.match(uri)) {
        // Each id case appends its filter and then falls through, with no break, into its
        // collection case to set the table. books/5 therefore queries BookTable with _id=5, which
        // SQLiteQueryBuilder ANDs with the caller's selection.
        case BOOK_ID:
            queryBuilder
                .appendWhere("_id=" + uri.getLastPathSegment());
        case BOOKS:
            queryBuilder.setTables("BookTable");
            break;
        case CONTACT_ID:
            queryBuilder
                .appendWhere("_id=" + uri.getLastPathSegment());
        case CONTACTS:
            queryBuilder.setTables("ContactTable");
            break;
        case BOOK_BORROW_ID:
            queryBuilder
                .appendWhere("_id=" + uri.getLastPathSegment());
        case BOOK_BORROWS:
            queryBuilder.setTables("BorrowBooksTable");
            break;
        // The three borrow URIs share BorrowBooksTable and differ in the filtered column: the
        // record's own _id, ContactID or BookID. For example booksborrowed/8 lists the rows whose
        // ContactID is 8.
        case BOOKS_BORROWED_ID:
            queryBuilder
                .appendWhere("ContactID=" + uri.getLastPathSegment());
        case BOOKS_BORROWED:
            queryBuilder.setTables("BorrowBooksTable");
            break;
        case BOOK_BORROWERS_ID:
            queryBuilder
                .appendWhere("BookID=" + uri.getLastPathSegment());
        case BOOK_BORROWERS:
            queryBuilder.setTables("BorrowBooksTable");
            break;
        case TOP_MESSAGES_ID:
            queryBuilder
                .appendWhere("_id=" + uri.getLastPathSegment());
        case TOP_MESSAGES:
            queryBuilder.setTables("YQMessageTable");
            break;
        case SUB_MESSAGES_ID:
            queryBuilder
                .appendWhere("_id=" + uri.getLastPathSegment());
        case SUB_MESSAGES:
            queryBuilder.setTables("YQSubMessageTable");
            break;
        // Filters sub-messages by their parent rather than by their own id, and this includes the
        // -1 form registered separately.
        case SUB_MESSAGES_PID_ID:
            queryBuilder
                    .appendWhere("ParentID=" + uri.getLastPathSegment());
        case SUB_MESSAGES_PID:
            queryBuilder.setTables("YQSubMessageTable");
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Grouping and having are null; sortOrder is passed through unchecked, and a null
        // sortOrder leaves the row order to SQLite.
        Cursor cursor = queryBuilder.query(database, projection, selection,
            selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Mirrors delete: only book and contact URIs are accepted, the item id is ANDed onto any
     * selection, and the result is the count that SQLiteDatabase.update returns.
     */
    @Override
    public int update(Uri uri, ContentValues values,
        String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsUpdated = 0;
        String id;
        switch (uriType) {
        case BOOKS:
            rowsUpdated = sqlDB.update("BookTable", values,
                selection, selectionArgs);
            break;
        case BOOK_ID:
            id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                rowsUpdated = sqlDB.update("BookTable", values,
                    "_id=" + id, null);
            } else {
                rowsUpdated = sqlDB.update("BookTable", values,
                    "_id=" + id + " and "
                        + selection, selectionArgs);
            }
            break;
        case CONTACTS:
            rowsUpdated = sqlDB.update("ContactTable",
                values, selection, selectionArgs);
            break;
        case CONTACT_ID:
            id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                rowsUpdated = sqlDB.update("ContactTable",
                    values, "_id=" + id, null);
            } else {
                rowsUpdated = sqlDB.update("ContactTable",
                    values, "_id=" + id + " and "
                        + selection, selectionArgs);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // As in delete, the request URI is notified even when zero rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

}
