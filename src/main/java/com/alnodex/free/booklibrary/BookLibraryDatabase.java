/*
 * Keeps a small library system in one on-device SQLite file. It holds borrowers (the contact
 * table), books, categories, loans and loan history, messages with their replies, web auth tokens,
 * user names, deletion records and image numbers. SQLiteOpenHelper creates every table from the
 * string constants the first time the file is opened. Each method then calls getWritableDatabase
 * and builds its SQL from the shared column-name constants, so schema strings and queries must
 * change together. Query methods return open Cursors that the caller must close. Insert, update
 * and import methods map model objects field by field into ContentValues, and the importers feed
 * parsed XML records to those inserts, counting the rows written.
 */
package com.alnodex.free.booklibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alnodex.free.booklibrary.net.BookLibraryXml;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Single helper for the whole database. Every method reopens through getWritableDatabase, which
 * SQLiteOpenHelper caches, so repeated calls share one open connection rather than opening new
 * ones.
 */
public class BookLibraryDatabase extends SQLiteOpenHelper {

	// COMMON COLUMNS
	public static final String KEY_ROWID = "_id";
	/**
	 * Server-side id stored in both message tables. It lets findMessageIdByServerId and
	 * findSubMessageIdByServerId map a server id back to the local _id.
	 */
	public static final String KEY_SERVER_ID = "ServerID";
	public static final String KEY_CREATED = "Created";
	/**
	 * Readed, IsReply and Sent are 0/1 flag columns in both message tables, and each defaults to 0
	 * when an insert omits it.
	 */
	public static final String KEY_READED = "Readed";
	public static final String KEY_IS_REPLY = "IsReply";
	public static final String KEY_SENT = "Sent";

	// DELETE HISTORY TABLE
	public static final String TABLE_DELETE = "DeleteHistoryTable";
	/**
	 * Delete-history columns: LastEdited is filled by SQLite's CURRENT_TIMESTAMP default on
	 * insert, and LastSync stays NULL because insertDeleteHistory never sets it.
	 */
	public static final String KEY_LAST_EDITED = "LastEdited";
	public static final String KEY_LAST_SYNC = "LastSync";
	/**
	 * Holds the ids passed to insertDeleteHistory as a single text value, so several ids must
	 * already be joined into one string by the caller.
	 */
	public static final String KEY_IDS = "IDS";
	/**
	 * Kind of record the deleted ids belong to; addBookDeletion writes the literal "book" here.
	 */
	public static final String KEY_TYPE = "Type";

	// IMAGE TABLE
	public static final String TABLE_IMAGE = "ImageTable";
	/**
	 * Blob column name for the image table; no method in this class reads or writes it.
	 */
	public static final String KEY_IMAGE_DATA = "Image_BLOB";

	// IMAGE NUMBER LOG
	private static final String KEY_ID = "ID";

	// MESSAGE TABLE
	public static final String TABLE_YQ_MESSAGE = "YQMessageTable";
	public static final String KEY_TITLE = "Title";
	public static final String KEY_MESSAGE_BODY = "Message";
	public static final String KEY_ATTACHMENT_FILE_NAME = "AttachmentFileName";
	public static final String KEY_REPLY_BY = "ReplyBy";
	/**
	 * The SQL column name is exactly the string given here and differs from KEY_SYNC_TIME, so
	 * message-table queries must use this constant and not the generic sync-time key.
	 */
	public static final String KEY_MESSAGE_SYNC_TIME = "SycnTime";

	// SUB-MESSAGE TABLE
	public static final String TABLE_YQ_SUB_MESSAGE = "YQSubMessageTable";
	/**
	 * Sub-message column filled from MessageReply.getParentId; the schema has no foreign key, so
	 * no link to the message table is enforced.
	 */
	public static final String KEY_PARENT_ID = "ParentID";

	// CONTACT TABLE
	public static final String TABLE_CONTACTS = "ContactTable";

	public static final String KEY_NAME = "Name";
	public static final String KEY_DIRECTLINE = "DirectLine";
	public static final String KEY_ADDRESS1 = "Address1";
	public static final String KEY_ADDRESS2 = "Address2";
	public static final String KEY_ADDRESS3 = "Address3";
	public static final String KEY_CITY = "City";
	public static final String KEY_COUNTY = "County";
	public static final String KEY_POST_CODE = "Postcode";
	public static final String KEY_EMAIL = "Email";
	public static final String KEY_STU_CLASS = "StuClass";
	public static final String KEY_TEACHER = "Teacher";
	public static final String KEY_MOBILE = "Mobile";
	public static final String KEY_BARCODE = "Barcode";
	public static final String KEY_TEACHER_EMAIL = "TeacherEmail";
	public static final String KEY_NOK_NAME = "NOKName";
	public static final String KEY_DEPOSIT = "Deposit";
	/**
	 * Text column present in both the contact and borrow tables. insertContact and updateContact
	 * fill it from Borrower.getNotes, insertBorrowRecord fills it from BorrowRecord.getRemarks,
	 * and borrowBook fills it from its webId argument.
	 */
	public static final String KEY_WEB_ID = "GlobalBorrowerID";

	// GENERIC
	public static final String KEY_EDITED = "Edited";
	/**
	 * Book rows count as unsynced while SyncTime is NULL or sorts before Edited. Inserts and
	 * updates refresh Edited, and markBookSynced refreshes SyncTime.
	 */
	public static final String KEY_SYNC_TIME = "SyncTime";

	// BOOK TABLE
	public static final String TABLE_BOOKS = "BookTable";

	/**
	 * The same string as KEY_BOOK_BORROWED, so a book name column called BookName exists in both
	 * the book and borrow tables.
	 */
	public static final String KEY_BOOK_NAME = "BookName";
	public static final String KEY_CHINESE_NAME = "ChineseName";
	public static final String KEY_ISBN = "ISBN";
	public static final String KEY_AUTHOR = "Author";
	/**
	 * Books store the category name as text, not a category row id, which is why
	 * updateBookCategory renames by matching old text.
	 */
	public static final String KEY_CAT = "category";
	public static final String KEY_DESC = "Desc";
	public static final String KEY_TRANSLATOR = "Translator";
	public static final String KEY_EDITION = "Edition";
	public static final String KEY_FILE_NAME = "FileName";
	public static final String KEY_NOTES = "Notes";
	public static final String KEY_IS_ORIGINAL = "IsOriginal";
	/**
	 * TEXT catalogue id in the book table. searchBooks and queryBookByBookId match on it, and it
	 * differs from the numeric _id.
	 */
	public static final String KEY_BOOK_ID = "BookID";
	public static final String KEY_WITH_CD = "WithCD";
	public static final String KEY_PRICE = "Price";
	public static final String KEY_ERROR = "Error";
	public static final String KEY_PAGES = "Pages";
	/**
	 * INTEGER with default 0 in the book table; the insert and update methods copy
	 * BookRecord.getGlobalId into it.
	 */
	public static final String KEY_BOOK_WEB_ID = "GlobalID";
	public static final String KEY_YEAR = "YearOfPublication";
	public static final String KEY_RESERVED_BY = "ReservedBy";
	public static final String KEY_PUBLISHER = "Publisher";

	// CATEGORY TABLE
	public static final String TABLE_CATEGORIES = "CategoryTable";
	/**
	 * Alias of KEY_NAME, so the category table's column is also called Name.
	 */
	public static final String KEY_CAT_NAME = KEY_NAME;

	// BORROW TABLE
	public static final String TABLE_BORROW = "BorrowBooksTable";

	public static final String KEY_DUE_DATE = "DueDate";
	/**
	 * Loan start time column; it is named CreatedDate and defaults to CURRENT_TIMESTAMP when
	 * borrowBook leaves it unset.
	 */
	public static final String KEY_BORROWED_DATE = "CreatedDate";
	public static final String KEY_RETURNED_DATE = "ReturnedDate";
	/**
	 * Loan rows copy the book's name at borrow time, so later renames of the book do not change
	 * existing loans.
	 */
	public static final String KEY_BOOK_BORROWED = "BookName";
	public static final String KEY_BOOK_BORROWED_BARCODE = "BookBarCode";
	public static final String KEY_CONTACT_BORROWED = "ContactName";
	public static final String KEY_CONTACT_BORROWED_ID = "ContactID";
	/**
	 * Same column name as KEY_BOOK_ID, but declared INTEGER in the borrow table. borrowBook fills
	 * it with the numeric book id.
	 */
	public static final String KEY_BOOK_BORROWED_ID = "BookID";
	/**
	 * 0 while a loan is open and 1 after returnBook or returnBookByBarcode. The "active" queries
	 * filter on Returned = 0.
	 */
	public static final String KEY_RETURNED = "Returned";

	// USER TABLE
	public static final String KEY_USER_NAME = "UserName";

	// HISTORY TABLE
	public static final String TABLE_BORROW_HISTORY = "BorrowBooksHistoryTable";

	// USER
	public static final String TABLE_USER = "UserTable";

	// WEB USER
	public static final String TABLE_WEB_USER = "UserWebTable";
	public static final String KEY_AUTH_TOKEN = "AuthToken";
	public static final String KEY_USER_ID = "UserID";
	/**
	 * File name SQLiteOpenHelper opens in the app's database directory.
	 */
	static final String DATABASE_NAME = "contacts_data.db";
	/**
	 * Schema version handed to SQLiteOpenHelper. The helper calls onUpgrade only when this exceeds
	 * the version stored in an existing file.
	 */
	static final int DATABASE_VERSION = 1;

	/**
	 * Borrower table. _id is AUTOINCREMENT, so ids deleted by deleteContact are not reused for
	 * rows inserted without an explicit id.
	 */
	static final String DATABASE_CREATE_CONTACT = "CREATE TABLE "
			+ TABLE_CONTACTS + " (" + KEY_ROWID + " INTEGER PRIMARY KEY "
			+ " AUTOINCREMENT," + KEY_NAME + " TEXT," + KEY_STU_CLASS
			+ " TEXT," + KEY_TEACHER + " TEXT," + KEY_TEACHER_EMAIL + " TEXT,"
			+ KEY_ADDRESS1 + " TEXT," + KEY_ADDRESS2 + " TEXT," + KEY_ADDRESS3
			+ " TEXT," + KEY_CITY + " TEXT," + KEY_COUNTY + " TEXT,"
			+ KEY_POST_CODE + " TEXT," + KEY_DIRECTLINE + " TEXT," + KEY_WEB_ID
			+ " TEXT," + KEY_MOBILE + " TEXT," + KEY_NOK_NAME + " TEXT,"
			+ KEY_DEPOSIT + " NUMERIC," + KEY_SYNC_TIME + " DATETIME,"
			+ KEY_EDITED + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ KEY_BARCODE + " TEXT," + KEY_EMAIL
			+ " TEXT" + ");";

	/**
	 * Book table. IsOriginal, WithCD, Error and GlobalID default to 0, so inserts that skip them
	 * still read back as 0 rather than NULL.
	 */
	static final String DATABASE_CREATE_BOOK = "CREATE TABLE " + TABLE_BOOKS
			+ " (" + KEY_ROWID + " INTEGER PRIMARY KEY " + " AUTOINCREMENT,"
			+ KEY_BOOK_NAME + " TEXT," + KEY_CHINESE_NAME + " TEXT," + KEY_ISBN
			+ " TEXT," + KEY_AUTHOR + " TEXT," + KEY_DESC + " TEXT," + KEY_BARCODE + " TEXT,"
			+ KEY_CAT + " TEXT," + KEY_PUBLISHER + " TEXT," + KEY_TRANSLATOR
			+ " TEXT," + KEY_IS_ORIGINAL + " INTEGER DEFAULT 0," + KEY_YEAR
			+ " INTEGER," + KEY_EDITION + " TEXT," + KEY_BOOK_ID + " TEXT,"
			+ KEY_PAGES + " INTEGER," + KEY_SYNC_TIME + " DATETIME,"
			+ KEY_ERROR + " INTEGER DEFAULT 0," + KEY_BOOK_WEB_ID
			+ " INTEGER DEFAULT 0," + KEY_WITH_CD + " INTEGER DEFAULT 0,"
			+ KEY_PRICE + " TEXT," + KEY_NOTES + " TEXT," + KEY_EDITED
			+ " DATETIME DEFAULT CURRENT_TIMESTAMP," + KEY_RESERVED_BY
			+ " TEXT," + KEY_FILE_NAME
			+ " TEXT" + ");";

	/**
	 * Category table, holding only an auto id and a name. Duplicate names are allowed because no
	 * UNIQUE constraint is declared.
	 */
	static final String DATABASE_CREATE_CATEGORIES = "CREATE TABLE "
			+ TABLE_CATEGORIES + " (" + KEY_ROWID
			+ " INTEGER PRIMARY KEY  AUTOINCREMENT," + KEY_NAME
			+ " TEXT);";

	/**
	 * Loan table. Returned defaults to 0, so a fresh loan counts as active until a return method
	 * sets it.
	 */
	static final String DATABASE_CREATE_BORROW = "CREATE TABLE "
			+ TABLE_BORROW + " (" + KEY_ROWID
			+ " INTEGER PRIMARY KEY  AUTOINCREMENT," + KEY_CONTACT_BORROWED_ID
			+ " INTEGER," + KEY_BORROWED_DATE + " DATETIME  DEFAULT CURRENT_TIMESTAMP,"
			+ KEY_DUE_DATE + " DATETIME," + KEY_BOOK_BORROWED + " TEXT," + KEY_BOOK_BORROWED_BARCODE + " TEXT," + KEY_CONTACT_BORROWED + " TEXT,"+ KEY_WEB_ID + " TEXT,"+
			KEY_RETURNED_DATE +" DATETIME,"+KEY_RETURNED +" INTEGER DEFAULT 0,"+KEY_BOOK_BORROWED_ID+" INTEGER"
			+ ");";

	/**
	 * Loan history table, with the same loan columns but no Returned flag or web id.
	 */
	static final String DATABASE_CREATE_HISTORY = "CREATE TABLE "
			+ TABLE_BORROW_HISTORY + " (" + KEY_CONTACT_BORROWED_ID
			+ " INTEGER," + KEY_ROWID
			+ " INTEGER PRIMARY KEY  AUTOINCREMENT," + KEY_BORROWED_DATE + " DATETIME ," + KEY_DUE_DATE
			+ " DATETIME," + KEY_BOOK_BORROWED + " TEXT,"
			+ KEY_BOOK_BORROWED_BARCODE + " TEXT," + KEY_CONTACT_BORROWED
			+ " TEXT,"  + KEY_RETURNED_DATE +" DATETIME,"
			+ KEY_BOOK_BORROWED_ID + " INTEGER);";

	/**
	 * Web-user rows. getLastAuthToken reads the newest row by highest _id, and clearWebUsers
	 * empties the table.
	 */
	static final String DATABASE_CREATE_WEB_USER = "CREATE TABLE " + TABLE_WEB_USER
			+ " (" + KEY_ROWID + " INTEGER PRIMARY KEY  AUTOINCREMENT,"
			+ KEY_AUTH_TOKEN + " TEXT,"
			+ KEY_CREATED + " DATETIME  DEFAULT CURRENT_TIMESTAMP,"+
			KEY_USER_ID + " TEXT"
			+ ");";

	/**
	 * Local user names. getLastUserName returns the name on the row with the highest _id.
	 */
	static final String DATABASE_CREATE_USER = "CREATE TABLE " + TABLE_USER
			+ " (" + KEY_ROWID + " INTEGER PRIMARY KEY  AUTOINCREMENT,"
			+ KEY_USER_NAME + " TEXT,"
			+ KEY_CREATED + " DATETIME  DEFAULT CURRENT_TIMESTAMP,"+
			KEY_EMAIL + " TEXT"
			+ ");";

	/**
	 * Top-level messages. The local _id is AUTOINCREMENT, and ServerID is kept separately for
	 * matching with the server.
	 */
	static final String DATABASE_CREATE_MESSAGE = "CREATE TABLE " + TABLE_YQ_MESSAGE
			+ " (" + KEY_SERVER_ID + " INTEGER,"+KEY_ROWID + " INTEGER PRIMARY KEY "
			+ " AUTOINCREMENT," + KEY_CREATED + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ KEY_READED + " INTEGER DEFAULT 0," +
			KEY_IS_REPLY + " INTEGER DEFAULT 0,"
			+ KEY_SENT + " INTEGER DEFAULT 0,"+
			KEY_TITLE + " TEXT,"+
			KEY_MESSAGE_BODY + " TEXT,"+
			KEY_ATTACHMENT_FILE_NAME + " TEXT,"+
			KEY_MESSAGE_SYNC_TIME + " DATETIME,"+
			KEY_REPLY_BY + " TEXT"
			+ ");";

	/**
	 * Reply messages. This matches the message table without Title and with an added ParentID.
	 */
	static final String DATABASE_CREATE_SUB_MESSAGE = "CREATE TABLE " + TABLE_YQ_SUB_MESSAGE
			+ " (" + KEY_SERVER_ID + " INTEGER,"+KEY_ROWID + " INTEGER PRIMARY KEY "
			+ " AUTOINCREMENT," + KEY_CREATED + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ KEY_READED + " INTEGER DEFAULT 0," +
			KEY_IS_REPLY + " INTEGER DEFAULT 0,"
			+ KEY_SENT + " INTEGER DEFAULT 0,"+
			KEY_MESSAGE_BODY + " TEXT,"+
			KEY_PARENT_ID + " INTEGER,"+
			KEY_ATTACHMENT_FILE_NAME + " TEXT,"+
			KEY_MESSAGE_SYNC_TIME + " DATETIME,"+
			KEY_REPLY_BY + " TEXT"
			+ ");";

	/**
	 * Image table with an INTEGER PRIMARY KEY, so _id is the rowid alias here.
	 */
	static final String DATABASE_CREATE_IMAGE = "CREATE TABLE " + TABLE_IMAGE
			+ " (" + KEY_ROWID + " INTEGER PRIMARY KEY,"
			+ KEY_IMAGE_DATA + " BLOG"
			+ ");";


	/**
	 * Deletion log. insertDeleteHistory adds one row per call with a type label and an id string.
	 */
	static final String DATABASE_CREATE_DELETE_HISTORY = "CREATE TABLE " + TABLE_DELETE
			+ " (" + KEY_ROWID + " INTEGER PRIMARY KEY,"
			+ KEY_TYPE + " TEXT,"
			+ KEY_LAST_EDITED + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ KEY_LAST_SYNC + " DATETIME,"
			+ KEY_IDS + " TEXT"
			+ ");";

	/**
	 * One-column table with no declared key. Row order therefore comes only from SQLite's implicit
	 * ROWID, which getLastImageNo sorts on.
	 */
	static final String DATABASE_CREATE_IMAGE_NO_LOG= "CREATE TABLE " + "ImageNOLog"
			+ " ("+ KEY_ID + " INTEGER );";

	/**
	 * Records answers with an insertion timestamp. No method in this class reads or writes it.
	 */
	static final String DATABASE_CREATE_AGREED_TERMS= "CREATE TABLE " + "AgreedTerms"
			+ " ("+ "Answer" + " TEXT, "+
			"TimeAgreed" + " DATETIME DEFAULT CURRENT_TIMESTAMP);";

	/**
	 * Passes a null CursorFactory, so default cursors are used. No file is opened until the first
	 * getWritableDatabase call.
	 */
	public BookLibraryDatabase(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate only when the file has no schema yet. All 13 CREATE
		// statements run here in a single pass, and a failure in any of them aborts creation.
		db.execSQL(DATABASE_CREATE_CONTACT);
		db.execSQL(DATABASE_CREATE_BOOK);
		db.execSQL(DATABASE_CREATE_CATEGORIES);
		db.execSQL(DATABASE_CREATE_BORROW);
		db.execSQL(DATABASE_CREATE_HISTORY);
		db.execSQL(DATABASE_CREATE_WEB_USER);
		db.execSQL(DATABASE_CREATE_USER);
		db.execSQL(DATABASE_CREATE_MESSAGE);
		db.execSQL(DATABASE_CREATE_SUB_MESSAGE);
		db.execSQL(DATABASE_CREATE_IMAGE);
		db.execSQL(DATABASE_CREATE_DELETE_HISTORY);
		db.execSQL(DATABASE_CREATE_IMAGE_NO_LOG);
		db.execSQL(DATABASE_CREATE_AGREED_TERMS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only writes a warning log entry and runs no SQL.
		Log.w("LOG_TAG", "Upgrading database from version " + oldVersion
				+ " to " + newVersion
				+ ",          which will destroy all old data");
	}

	public Cursor queryContactSummaries(){
		// Lightweight list cursor with id, name and class only, in SQLite's default row order
		// because no ORDER BY is given.
		return  this.getWritableDatabase().query(TABLE_CONTACTS,
				new String[] { KEY_ROWID, KEY_NAME, KEY_STU_CLASS },
				null,
				null,
				null, null, null); // order
	}

	public Cursor queryAllContacts() {

			// Full borrower projection for export or listing. Callers reading by column position
			// depend on the order of this array.
			return this.getWritableDatabase().query(TABLE_CONTACTS,
					new String[] { KEY_ROWID, KEY_NAME, KEY_NOK_NAME,
							KEY_ADDRESS1,KEY_ADDRESS2,KEY_ADDRESS3,KEY_CITY,KEY_COUNTY,KEY_WEB_ID,KEY_POST_CODE,
							KEY_DIRECTLINE, KEY_MOBILE, KEY_EMAIL,KEY_DEPOSIT,KEY_BARCODE,
						KEY_STU_CLASS , KEY_TEACHER,KEY_TEACHER_EMAIL},
					null,
					null,
					null, null, null); // order

	}

	public Cursor queryBorrowsByContactId(String id){
		// Every loan for one borrower, returned or not. The id string is bound as a parameter and
		// compared against the INTEGER ContactID column.
		return  this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
				+ "," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_WEB_ID + "," + KEY_DUE_DATE + "," +
				KEY_BOOK_BORROWED + "," + KEY_BOOK_BORROWED_BARCODE +
				"," + KEY_CONTACT_BORROWED + "," +
				KEY_BORROWED_DATE +
				" FROM " + TABLE_BORROW +" WHERE "+KEY_CONTACT_BORROWED_ID+"=?", new String[]{String.valueOf(id)});
	}

	public Cursor queryBorrowsByBookNameLike(String name){
		// Substring match on the copied book name. The name is wrapped in %...%, so "har" matches
		// any title containing it, and a % or _ inside the name also acts as a wildcard.
		return  this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
				+ "," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_WEB_ID + "," + KEY_DUE_DATE + "," +
				KEY_BOOK_BORROWED + "," + KEY_BOOK_BORROWED_BARCODE +
				"," + KEY_CONTACT_BORROWED + "," +
				KEY_BORROWED_DATE +
				" FROM " + TABLE_BORROW +" WHERE "+KEY_BOOK_BORROWED+" LIKE ?", new String[]{"%" + name + "%"});
	}

	public Cursor queryAllBorrows(){
		// All loans with both returned and open rows included, in default row order.
		return this.getWritableDatabase().query(TABLE_BORROW,
				new String[] { KEY_BOOK_BORROWED_ID, KEY_DUE_DATE,KEY_BORROWED_DATE, KEY_BOOK_BORROWED,KEY_CONTACT_BORROWED,KEY_CONTACT_BORROWED_ID,KEY_WEB_ID,KEY_ROWID,
						KEY_RETURNED,KEY_RETURNED_DATE,KEY_BOOK_BORROWED_BARCODE },
				null,
				null,
				null, null, null); // order
	}

	public Cursor queryBorrowsByContactNameLike(String name){
		// Same substring matching as queryBorrowsByBookNameLike, but applied to the borrower name
		// stored on each loan.
		return  this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
				+ "," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_WEB_ID + "," + KEY_DUE_DATE + "," +
				KEY_BOOK_BORROWED + "," + KEY_BOOK_BORROWED_BARCODE +
				"," + KEY_CONTACT_BORROWED + "," +
				KEY_BORROWED_DATE +
				" FROM " + TABLE_BORROW +" WHERE "+KEY_CONTACT_BORROWED+" LIKE ?", new String[]{"%" + name + "%"});
	}

	public Cursor queryAllBooks(){
		// Full book projection including Edited and SyncTime. Callers reading by column position
		// depend on the order of this array.
		return this.getWritableDatabase().query(TABLE_BOOKS,
				new String[] {
						KEY_ROWID, KEY_BOOK_NAME,KEY_CHINESE_NAME, KEY_ISBN,
						KEY_AUTHOR,KEY_DESC,KEY_BARCODE,KEY_CAT,KEY_PUBLISHER,KEY_TRANSLATOR,
						KEY_IS_ORIGINAL,KEY_YEAR,KEY_EDITION,KEY_BOOK_ID,KEY_PAGES,KEY_ERROR,KEY_BOOK_WEB_ID,
						KEY_WITH_CD,KEY_PRICE,KEY_NOTES,KEY_EDITED,KEY_RESERVED_BY,KEY_FILE_NAME,KEY_SYNC_TIME},
				null,
				null,
				null, null, null); // order
	}

	public Cursor queryBookSummaries(){
		// Book list cursor with id, both names and the category text.
		return  this.getWritableDatabase().query(TABLE_BOOKS,
				new String[] { KEY_ROWID, KEY_BOOK_NAME, KEY_CHINESE_NAME,KEY_CAT },
				null,
				null,
				null, null, null); // order
	}

	public Cursor queryContactById(int id){
		// Zero or one row, since _id is the primary key. The int id is converted to a string for
		// the bound argument.
		return  this.getWritableDatabase().query(TABLE_CONTACTS,
				new String[]{KEY_ROWID, KEY_NAME, KEY_DIRECTLINE, KEY_MOBILE, KEY_EMAIL,KEY_DEPOSIT,KEY_STU_CLASS ,
						KEY_TEACHER,KEY_TEACHER_EMAIL,KEY_ADDRESS1,KEY_ADDRESS2,KEY_ADDRESS3,
						KEY_CITY,KEY_COUNTY,KEY_POST_CODE,KEY_NOK_NAME,KEY_BARCODE,KEY_WEB_ID},
				KEY_ROWID + "= ?", new String[]{String.valueOf(id)}, null, null, null);

	}

	public Cursor queryBookById(int id){
		// Zero or one row by _id. _id itself is not in the projection, and GlobalID is listed
		// twice, so callers must read columns by this exact position.
		return  this.getWritableDatabase().query(TABLE_BOOKS,
				new String[] {KEY_BOOK_NAME, KEY_ISBN, KEY_BOOK_ID,
						KEY_CAT,KEY_BARCODE,KEY_AUTHOR,KEY_DESC,KEY_FILE_NAME,KEY_CHINESE_NAME,
						KEY_PUBLISHER,KEY_EDITION,KEY_PAGES,KEY_PRICE,KEY_WITH_CD,KEY_IS_ORIGINAL,
						KEY_TRANSLATOR, KEY_YEAR,KEY_BOOK_WEB_ID,KEY_RESERVED_BY, KEY_NOTES, KEY_ERROR,KEY_BOOK_WEB_ID,KEY_EDITED },
				KEY_ROWID + "= ?",  new String[]{String.valueOf(id)}, null, null, null);
	}

	public Cursor searchContacts(String search){
		// The DISTINCT query matches the term as a substring of name, barcode, next-of-kin name or
		// class. The same %term% pattern is bound four times, once per placeholder, and SQLite
		// LIKE ignores case only for ASCII letters.
		return  this.getWritableDatabase().query(true, TABLE_CONTACTS,
				new String[] { KEY_ROWID, KEY_NAME, KEY_STU_CLASS },
				KEY_NAME + " LIKE ? OR "+KEY_BARCODE +" LIKE ? OR " +  KEY_NOK_NAME + " LIKE ? OR "+KEY_STU_CLASS+" LIKE ?",
				new String[]{"%" + search + "%", "%" + search + "%", "%" + search + "%", "%" + search + "%"}, //selectionArg
				null, null, null, null);
	}

	public Cursor searchBooks(String search){
		// DISTINCT substring search over the Chinese name, catalogue BookID and book name, with
		// the pattern bound once per placeholder.
		return  this.getWritableDatabase().query(true, TABLE_BOOKS,
				new String[] { KEY_ROWID, KEY_BOOK_NAME,KEY_CHINESE_NAME,KEY_CAT },
				KEY_CHINESE_NAME + " LIKE ? OR " +  KEY_BOOK_ID + " LIKE ? OR "+KEY_BOOK_NAME+" LIKE ?",
				new String[]{"%" + search + "%", "%" + search + "%", "%" + search + "%"}, //selectionArg
				null, null, null, null);
	}



	/**
	 * Adds a borrower with an auto-assigned _id. insert returns the new row id, or -1 if SQLite
	 * rejects the row.
	 */
	public long insertContact(Borrower c) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, c.getName());
		values.put(KEY_BARCODE, c.getBarcode());
		values.put(KEY_ADDRESS1, c.getAddress1());
		values.put(KEY_ADDRESS2, c.getAddress2());
		values.put(KEY_ADDRESS3, c.getAddress3());
		values.put(KEY_CITY, c.getCity());
		values.put(KEY_COUNTY, c.getCounty());
		values.put(KEY_POST_CODE, c.getPostcode());
		values.put(KEY_DEPOSIT, c.getDeposit());
		values.put(KEY_EMAIL, c.getEmail());
		values.put(KEY_NOK_NAME, c.getNokName());
		values.put(KEY_MOBILE, c.getMobile());
		values.put(KEY_DIRECTLINE, c.getDirectLine ());
		values.put(KEY_STU_CLASS, c.getStuClass ());
		values.put(KEY_TEACHER, c.getTeacher ());
		values.put(KEY_TEACHER_EMAIL, c.getTeacherEmail ());

		// Edited is written as local time text in yyyy-MM-dd HH:mm:ss.SSS form, overriding the
		// column's CURRENT_TIMESTAMP default.
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
		String dateStr = simpleDateFormat.format(date);

		values.put(KEY_EDITED, dateStr);
		// The borrower's notes value is stored in the GlobalBorrowerID column.
		values.put(KEY_WEB_ID, c.getNotes ());
		return this.getWritableDatabase().insert(TABLE_CONTACTS, KEY_ROWID, values);
	}
	
	/**
	 * Like insertContact, but keeps the caller's id. An id already present violates the primary
	 * key, so insert returns -1 and importContactRecords does not count that row.
	 */
	public long insertContactWithId(Borrower c) {
		
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, c.getName());
		// An explicit _id also advances the AUTOINCREMENT counter when it is higher, so later
		// automatic ids start above it.
		values.put(KEY_ROWID, c.getId());
		values.put(KEY_BARCODE, c.getBarcode());
		values.put(KEY_ADDRESS1, c.getAddress1());
		values.put(KEY_ADDRESS2, c.getAddress2());
		values.put(KEY_ADDRESS3, c.getAddress3());
		values.put(KEY_CITY, c.getCity());
		values.put(KEY_COUNTY, c.getCounty());
		values.put(KEY_POST_CODE, c.getPostcode());
		values.put(KEY_DEPOSIT, c.getDeposit());
		values.put(KEY_EMAIL, c.getEmail());
		values.put(KEY_NOK_NAME, c.getNokName());
		values.put(KEY_MOBILE, c.getMobile());
		values.put(KEY_DIRECTLINE, c.getDirectLine ());
		values.put(KEY_STU_CLASS, c.getStuClass ());
		values.put(KEY_TEACHER, c.getTeacher ());
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
		String dateStr = simpleDateFormat.format(date);

		values.put(KEY_EDITED, dateStr);
		values.put(KEY_TEACHER_EMAIL, c.getTeacherEmail ());
		values.put(KEY_WEB_ID, c.getNotes ());

			return this.getWritableDatabase().insert(TABLE_CONTACTS, KEY_ROWID, values);

	}

	/**
	 * Records deleted ids under a type label. LastEdited comes from the column default, and the
	 * new row id is returned, or -1 on failure.
	 */
	public long insertDeleteHistory(String type, String ids) {
		
		ContentValues values = new ContentValues();
		values.put(KEY_IDS, ids);
		values.put(KEY_TYPE, type);

		return this.getWritableDatabase().insert(TABLE_DELETE, KEY_ROWID,
				values);

	}
	
	public long insertMessage(Message m) {
		// Stores a message using only the fields set here. Attachment name, reply-by and sync time
		// stay NULL on insert.
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, m.getTitle());
		values.put(KEY_MESSAGE_BODY, m.getBody());
		// Boolean values from the model are bound as 1 or 0 in the INTEGER flag columns.
		values.put(KEY_READED, m.isReaded());
		values.put(KEY_SENT, m.isSent());
		values.put(KEY_IS_REPLY, m.isReply());
		values.put(KEY_SERVER_ID, m.getServerId());
		// Created is set from the model, replacing the CURRENT_TIMESTAMP default; a null value
		// from getCreated is stored as NULL.
		values.put(KEY_CREATED, m.getCreated());
		return this.getWritableDatabase().insert(TABLE_YQ_MESSAGE, KEY_ROWID, values);
	}
	
	public long insertSubMessage(MessageReply m) {
		// Reply counterpart of insertMessage. It has no title and adds the parent value.
		ContentValues values = new ContentValues();
		values.put(KEY_MESSAGE_BODY, m.getBody());
		values.put(KEY_READED, m.isReaded());
		values.put(KEY_SENT, m.isSent());
		values.put(KEY_IS_REPLY, m.isReply());
		values.put(KEY_PARENT_ID, m.getParentId());
		values.put(KEY_SERVER_ID, m.getServerId());
		values.put(KEY_CREATED, m.getCreated());
		return this.getWritableDatabase().insert(TABLE_YQ_SUB_MESSAGE, KEY_ROWID, values);
	}

	public void updateMessage(Message m){
	    // Overwrites every listed column on the row whose _id equals getMessageId. If no row
	    // matches, nothing changes and the method still returns normally.
	    ContentValues values = new ContentValues();
	    values.put(KEY_TITLE, m.getTitle());
	    values.put(KEY_MESSAGE_BODY, m.getBody());
	    values.put(KEY_READED, m.isReaded());
	    values.put(KEY_SENT, m.isSent());
	    values.put(KEY_IS_REPLY, m.isReply());
	    values.put(KEY_SERVER_ID, m.getServerId());
	    values.put(KEY_CREATED, m.getCreated());
	    // The id is an int concatenated into the WHERE clause, so no selection arguments are
	    // needed.
	    this.getWritableDatabase().update(TABLE_YQ_MESSAGE, values, KEY_ROWID + "=" + String.valueOf(m.getMessageId()), null);
	}

	public void updateSubMessage(MessageReply m){
	    // Same as updateMessage but for the reply table, including ParentID.
	    ContentValues values = new ContentValues();
	    values.put(KEY_MESSAGE_BODY, m.getBody());
	    values.put(KEY_READED, m.isReaded());
	    values.put(KEY_SENT, m.isSent());
	    values.put(KEY_IS_REPLY, m.isReply());
	    values.put(KEY_PARENT_ID, m.getParentId());
	    values.put(KEY_SERVER_ID, m.getServerId());
	    values.put(KEY_CREATED, m.getCreated());
	    this.getWritableDatabase().update(TABLE_YQ_SUB_MESSAGE, values, KEY_ROWID + "=" + String.valueOf(m.getMessageId()), null);
	}

    public Cursor queryMessage(int id){

        // One message by local _id. The _id is also in the projection, so callers can read it back
        // from the row.
        return this.getWritableDatabase().query(TABLE_YQ_MESSAGE,
                new String[] { KEY_TITLE, KEY_MESSAGE_BODY,KEY_READED,KEY_SENT,KEY_IS_REPLY,KEY_SERVER_ID,KEY_CREATED,KEY_ROWID,KEY_ATTACHMENT_FILE_NAME,
                        KEY_REPLY_BY,KEY_MESSAGE_SYNC_TIME},
                KEY_ROWID + "= ? ", //selection
                new String[] { String.valueOf(id) }, //selectionArg
                null, null, null);
    }

	public Cursor querySubMessage(int id){

        // One reply by local _id, with ParentID included so the caller can find its thread.
        return this.getWritableDatabase().query(TABLE_YQ_SUB_MESSAGE,
                new String[] { KEY_MESSAGE_BODY, KEY_READED,KEY_SENT,KEY_IS_REPLY,KEY_PARENT_ID,KEY_SERVER_ID,KEY_CREATED,KEY_ROWID,
						KEY_ATTACHMENT_FILE_NAME,
                        KEY_REPLY_BY,KEY_MESSAGE_SYNC_TIME},
                KEY_ROWID + "= ? ", //selection
                new String[] { String.valueOf(id) }, //selectionArg
                null, null, null);
    }

	public int deleteContact(String id) {
		// Returns the number of rows removed: 1 if the id existed, otherwise 0. Loans pointing at
		// this borrower are left untouched.
		return this.getWritableDatabase().delete(TABLE_CONTACTS, "_id=?",
				new String[] { id });
	}

	public void insertImageNo(int imageNo) {
		// Appends one image number. getLastImageNo later reads the most recently appended value.
		ContentValues values = new ContentValues();
		values.put(KEY_ID, imageNo);
		this.getWritableDatabase().insert("ImageNOLog",KEY_ID,values);
	}

	public long insertBook(BookRecord b) {
		// Adds a book with an auto-assigned id, returning the row id or -1.
		ContentValues values = new ContentValues();
		values.put(KEY_BOOK_NAME, b.getBookName());
		values.put(KEY_ISBN, b.getIsbn());
		values.put(KEY_AUTHOR, b.getAuthor());
		values.put(KEY_DESC, b.getDescription());
		values.put(KEY_CAT, b.getCategory());
		values.put(KEY_BARCODE, b.getBarcode());
		values.put(KEY_FILE_NAME, b.getFileName());
		values.put(KEY_CHINESE_NAME, b.getChineseName());
		values.put(KEY_NOTES, b.getNotes ());
		values.put(KEY_RESERVED_BY, b.getReservedBy ());
		values.put(KEY_BOOK_WEB_ID, b.getGlobalId ());
		values.put(KEY_PUBLISHER, b.getPublisher ());
		values.put(KEY_TRANSLATOR, b.getTranslator ());
		// Flags are written only when true. Otherwise the column default 0 applies, which gives
		// the same stored value.
		if (b.isOriginal ()){
		    values.put(KEY_IS_ORIGINAL, 1);
        }
		if (b.isWithCd()){
		    values.put(KEY_WITH_CD, 1);
        }
		// Year and pages are written only when positive, so 0 or a negative value leaves the
		// column NULL on a new row.
		if (b.getYearOfPublication () > 0){
		    values.put(KEY_YEAR, b.getYearOfPublication ());
        }
		if (b.getPages () > 0){
		    values.put(KEY_PAGES, b.getPages ());
        }
		values.put(KEY_EDITION, b.getEdition ());

		values.put(KEY_PRICE, b.getPrice ());
		values.put(KEY_BOOK_ID, b.getBookId());

        // This formatter uses the default locale. The resulting text sorts chronologically as a
        // string, which the SyncTime < Edited comparison in queryUnsyncedBooks depends on.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS");
        String dateStr = simpleDateFormat.format(new Date());

        values.put(KEY_EDITED, dateStr);
		return this.getWritableDatabase().insert(TABLE_BOOKS, KEY_ROWID, values);
	}

    /**
     * Same as insertBook but keeps the caller's record id as _id. A duplicate id makes insert
     * return -1, and importBooks then does not count it.
     */
    public long insertBookWithId(BookRecord b) {
        ContentValues values = new ContentValues();
        values.put(KEY_BOOK_NAME, b.getBookName());
        values.put(KEY_ROWID, b.getRecordId());
        values.put(KEY_ISBN, b.getIsbn());
        values.put(KEY_AUTHOR, b.getAuthor());
        values.put(KEY_DESC, b.getDescription());
        values.put(KEY_CAT, b.getCategory());
        values.put(KEY_BARCODE, b.getBarcode());
        values.put(KEY_FILE_NAME, b.getFileName());
        values.put(KEY_CHINESE_NAME, b.getChineseName());
        values.put(KEY_BOOK_WEB_ID, b.getGlobalId ());
        values.put(KEY_NOTES, b.getNotes ());
        values.put(KEY_RESERVED_BY, b.getReservedBy ());
        values.put(KEY_PUBLISHER, b.getPublisher ());
        values.put(KEY_TRANSLATOR, b.getTranslator ());
		if (b.isOriginal ()){
		    values.put(KEY_IS_ORIGINAL, 1);
        }
		if (b.isWithCd()){
            values.put(KEY_WITH_CD, 1);
        }
		if (b.getYearOfPublication () > 0){
            values.put(KEY_YEAR, b.getYearOfPublication ());
        }
		if (b.getPages () > 0){
            values.put(KEY_PAGES, b.getPages ());
        }
        values.put(KEY_EDITION, b.getEdition ());
        values.put(KEY_PRICE, b.getPrice ());
        values.put(KEY_BOOK_ID, b.getBookId());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS");
        String dateStr = simpleDateFormat.format(new Date());

		values.put(KEY_EDITED, dateStr);

		return this.getWritableDatabase().insert(TABLE_BOOKS, KEY_ROWID, values);
	}

    public void updateContact(Borrower c) {
        // Rewrites every borrower field except _id and refreshes Edited to the current local time.
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, c.getName());
        values.put(KEY_STU_CLASS, c.getStuClass());
        values.put(KEY_TEACHER, c.getTeacher());
        values.put(KEY_TEACHER_EMAIL, c.getTeacherEmail());
        values.put(KEY_ADDRESS1, c.getAddress1());
        values.put(KEY_ADDRESS2, c.getAddress2());
        values.put(KEY_ADDRESS3, c.getAddress3());
        values.put(KEY_CITY, c.getCity());
        values.put(KEY_COUNTY, c.getCounty());
        values.put(KEY_POST_CODE, c.getPostcode());
        values.put(KEY_DEPOSIT, c.getDeposit());
        values.put(KEY_EMAIL, c.getEmail());
        values.put(KEY_NOK_NAME, c.getNokName());
        values.put(KEY_MOBILE, c.getMobile());
        values.put(KEY_BARCODE, c.getBarcode());
        values.put(KEY_DIRECTLINE, c.getDirectLine ());
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String dateStr = simpleDateFormat.format(date);
        values.put(KEY_EDITED, dateStr);
        values.put(KEY_WEB_ID, c.getNotes ());

        // Matches by Borrower.getId. A missing id updates zero rows, and nothing reports that.
        this.getWritableDatabase().update(TABLE_CONTACTS, values, KEY_ROWID + "=" + String.valueOf(c.getId()), null);
    }

    public void updateBook(BookRecord b) {

        ContentValues values = new ContentValues();
        values.put(KEY_DESC, b.getDescription());
        values.put(KEY_CAT, b.getCategory());
        values.put(KEY_BOOK_NAME, b.getBookName());
        values.put(KEY_ISBN, b.getIsbn());
        values.put(KEY_AUTHOR, b.getAuthor());
        values.put(KEY_BARCODE, b.getBarcode());
        values.put(KEY_FILE_NAME, b.getFileName());
        values.put(KEY_CHINESE_NAME, b.getChineseName());
        values.put(KEY_NOTES, b.getNotes());
        values.put(KEY_RESERVED_BY, b.getReservedBy ());
        values.put(KEY_PUBLISHER, b.getPublisher ());
        values.put(KEY_TRANSLATOR, b.getTranslator ());
        values.put(KEY_BOOK_WEB_ID, b.getGlobalId ());
        // Unlike the insert methods, flags are written both ways, so clearing a flag on the model
        // sets the column back to 0.
        values.put(KEY_IS_ORIGINAL, b.isOriginal () ? 1 : 0);
        values.put(KEY_WITH_CD, b.isWithCd() ? 1 : 0);
        // A year or page count of 0 or less leaves the stored value unchanged rather than clearing
        // it.
        if (b.getYearOfPublication () > 0){
            values.put(KEY_YEAR, b.getYearOfPublication ());
        }
        if (b.getPages () > 0){
            values.put(KEY_PAGES, b.getPages ());
        }
        values.put(KEY_EDITION, b.getEdition ());
        values.put(KEY_PRICE, b.getPrice ());
        values.put(KEY_BOOK_ID, b.getBookId());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS");
        String dateStr = simpleDateFormat.format(new Date());
        values.put(KEY_EDITED, dateStr);
        // Error is only raised here: a value of 1 or more is stored, while 0 leaves the current
        // value in place, so this method never resets it.
        if (b.getError () >= 1){
            values.put(KEY_ERROR, b.getError ());
        }
        this.getWritableDatabase().update(TABLE_BOOKS, values, KEY_ROWID + "=" + String.valueOf(b.getRecordId()), null);
    }

    public void updateCategory(NamedItem category){
        // Renames one category row by its id. Books keep the old category text until
        // updateBookCategory is also called.
        ContentValues values = new ContentValues();
        values.put(KEY_CAT_NAME, category.getName ());
        this.getWritableDatabase().update(TABLE_CATEGORIES, values, KEY_ROWID + "=" + String.valueOf(category.getId ()), null);
    }

    public long insertBookCategory(String name) {
		// Adds a category by name and returns the new row id, or -1 on failure.
		ContentValues values = new ContentValues();
		values.put(KEY_CAT_NAME, name);

		return this.getWritableDatabase().insert(TABLE_CATEGORIES,
                KEY_ROWID, values);
    }

	public int deleteBook(String id) {
		// Returns the number of rows deleted. Deletion records are kept separately through
		// addBookDeletion.
		return this.getWritableDatabase().delete(TABLE_BOOKS, "_id=?", new String[]{id});
	}

    public void addBookDeletion(String ids) {

        insertDeleteHistory("book", ids);
    }

    public int findBook(String id) {
        // Existence check by _id. It returns the id itself when the row exists and -1 when it does
        // not, and the cursor is closed in finally even if reading throws.
        Cursor c = this.getWritableDatabase().query(TABLE_BOOKS, new String[]{KEY_ROWID},
                KEY_ROWID + "= ?", new String[]{id}, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    public Cursor queryBookByBookId(String id) {
        // Looks a book up by its catalogue BookID text. Several books may share one BookID, since
        // the column has no uniqueness rule.
        return this.getWritableDatabase().query(TABLE_BOOKS, new String[]{KEY_ROWID, KEY_BOOK_NAME, KEY_CHINESE_NAME,
                    KEY_BOOK_ID},
                KEY_BOOK_ID + "= ?",
                new String[]{String.valueOf(id)}, null, null, null);
    }

    public Cursor queryActiveBorrowsByBook(int bookId) {
        // Open loans for one book: both BookID and Returned = 0 are bound as strings and compared
        // against the INTEGER columns.
        String[] f = {KEY_CONTACT_BORROWED_ID, KEY_DUE_DATE,  KEY_BOOK_BORROWED,KEY_CONTACT_BORROWED};
        return this.getWritableDatabase().query(TABLE_BORROW, f,
                KEY_BOOK_BORROWED_ID + "=?" + " AND "+KEY_RETURNED + "=?",
                new String[]{String.valueOf(bookId),String.valueOf(0)}, null, null, null);
    }

    public Cursor queryBorrowsByBook(int bookId) {
        // Every loan of one book, returned or open, with ReturnedDate so the caller can tell which
        // is which.
        String[] f = {KEY_CONTACT_BORROWED_ID, KEY_DUE_DATE,  KEY_CONTACT_BORROWED,KEY_BOOK_BORROWED,KEY_RETURNED_DATE};
        return this.getWritableDatabase().query(TABLE_BORROW, f,
                KEY_BOOK_BORROWED_ID + "=?",
                new String[]{String.valueOf(bookId)}, null, null, null);
    }

    public Cursor queryActiveBorrowsByContact(int contactId) {
        // Open loans for one borrower, with the same Returned = 0 filter as
        // queryActiveBorrowsByBook.
        String[] f = {KEY_BOOK_BORROWED_ID, KEY_DUE_DATE,  KEY_BOOK_BORROWED};
        return this.getWritableDatabase().query(TABLE_BORROW, f,
                KEY_CONTACT_BORROWED_ID + "=?" + " AND "+KEY_RETURNED + "=?",
                new String[]{String.valueOf(contactId),String.valueOf(0)}, null, null, null);
    }

    public Cursor queryBorrowsByContact(int contactId) {
        // Full loan history for one borrower, including returned loans.
        String[] f = {KEY_BOOK_BORROWED_ID, KEY_DUE_DATE,  KEY_BOOK_BORROWED,KEY_RETURNED_DATE};
        return this.getWritableDatabase().query(TABLE_BORROW, f,
                KEY_CONTACT_BORROWED_ID + "=?",
                new String[]{String.valueOf(contactId)}, null, null, null);
    }

	
	public Cursor queryContactByBarcode(String barcode) {
		// Exact barcode match on borrowers; the cursor is empty when the barcode is unknown.
		return this.getWritableDatabase().query(TABLE_CONTACTS, new String[] { KEY_ROWID, KEY_NAME, KEY_STU_CLASS,KEY_WEB_ID }, KEY_BARCODE + "= ?",
                new String[]{String.valueOf(barcode)}, null, null, null);
	}

	public Cursor queryActiveBorrowByBarcode(String barcode) {
		// Open loans whose stored book barcode matches exactly. More than one row is possible if
		// the same barcode was lent twice without a return.
		return this.getWritableDatabase().query(TABLE_BORROW, new String[]
                                {KEY_ROWID, KEY_CONTACT_BORROWED_ID, KEY_BOOK_BORROWED_ID,
						KEY_RETURNED_DATE,KEY_DUE_DATE,KEY_BOOK_BORROWED,KEY_BOOK_BORROWED_BARCODE,
						KEY_CONTACT_BORROWED,KEY_WEB_ID }, KEY_BOOK_BORROWED_BARCODE + "= ? AND "+KEY_RETURNED +
						"= ?",
				new String[] { String.valueOf(barcode),String.valueOf(0) }, null, null, null);
	}

	public Cursor queryUnsyncedBooks() {

		// Books needing upload. The selection compares the two text timestamps directly, so a row
		// counts when SyncTime is NULL or sorts earlier than Edited.
		return this.getWritableDatabase().query(TABLE_BOOKS, new String[]{KEY_BOOK_NAME, KEY_ISBN,
						KEY_BOOK_ID, KEY_CAT,
                        KEY_BARCODE, KEY_AUTHOR, KEY_DESC,
				KEY_FILE_NAME,KEY_CHINESE_NAME,KEY_PUBLISHER, KEY_EDITION, KEY_PAGES,
				KEY_PRICE,KEY_WITH_CD,KEY_IS_ORIGINAL,KEY_TRANSLATOR,KEY_YEAR,KEY_ROWID,KEY_RESERVED_BY,KEY_NOTES,KEY_ERROR,
				KEY_BOOK_WEB_ID,KEY_EDITED,KEY_SYNC_TIME},
                "SyncTime is null or SyncTime< Edited",
				null, null, null, null);

	}

	public boolean markBookSynced(String id){
        ContentValues values = new ContentValues();
        // books whose SyncTime is older than Edited are returned by queryUnsyncedBooks

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS");
        String dateStr = simpleDateFormat.format(new Date());

        values.put(KEY_SYNC_TIME, dateStr);
        // Stamps SyncTime with the current time so the row leaves queryUnsyncedBooks until Edited
        // changes again. Returns true when at least one row was updated.
        return this.getWritableDatabase().update(TABLE_BOOKS, values,
                KEY_ROWID + "=" + "?",  new String[]{id}) > 0;
    }

    public boolean updateBookCategory(String oldName, String newName) {
        ContentValues values = new ContentValues();
        // Moves every book whose category text equals oldName to newName, returning true if any
        // book changed.
        values.put(KEY_CAT, newName);

        return this.getWritableDatabase().update(TABLE_BOOKS, values,
                KEY_CAT + "=" + "?",  new String[]{String.valueOf(oldName)}) > 0;
    }

	public Cursor queryCategories() {
		String[] columns = {KEY_ROWID, KEY_CAT_NAME};
		// Categories sorted by name ignoring ASCII case, so "apple" and "Apple" sort together.
		String sql = "SELECT "+KEY_ROWID+","+KEY_CAT_NAME+" FROM "+TABLE_CATEGORIES + " ORDER BY "+KEY_CAT_NAME + " COLLATE NOCASE ASC;";
		return this.getWritableDatabase().rawQuery(sql, null);

	}

	public Cursor queryCategoryNames() {
        String[] columns = {KEY_ROWID, KEY_CAT_NAME};
        // Same query and ordering as queryCategories.
        String sql = "SELECT "+KEY_ROWID+","+KEY_CAT_NAME+" FROM "+TABLE_CATEGORIES + " ORDER BY "+KEY_CAT_NAME + " COLLATE NOCASE ASC;";
        return this.getWritableDatabase().rawQuery(sql, null);

    }

	public Cursor queryBorrowsByDueDate(String date, String contactId) {
		// The date argument is used as a prefix. Passing just the yyyy-MM-dd part matches any due
		// time on that day for the given borrower.
		return this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
		+ "," +KEY_RETURNED_DATE+","+KEY_RETURNED+","+KEY_DUE_DATE+","+KEY_WEB_ID+
				"," +KEY_BOOK_BORROWED +"," +KEY_BOOK_BORROWED_BARCODE +
		"," +KEY_CONTACT_BORROWED+"," +KEY_BORROWED_DATE +
                " FROM "+TABLE_BORROW + " WHERE "+KEY_DUE_DATE + " LIKE ? AND "+KEY_CONTACT_BORROWED_ID+
				"=?", new String[]{date + "%", String.valueOf(contactId)});
	}

    public Cursor queryBorrowsByDueDateAndBookId(String date, String bookId) {
        // Same prefix match on DueDate, limited to one book id.
        return this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
                + "," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_DUE_DATE + "," + KEY_WEB_ID +
                "," + KEY_BOOK_BORROWED + "," + KEY_BOOK_BORROWED_BARCODE +
                "," + KEY_CONTACT_BORROWED + "," +KEY_BORROWED_DATE +
                " FROM " + TABLE_BORROW + " WHERE " +KEY_DUE_DATE + " LIKE ? AND " +KEY_BOOK_BORROWED_ID +
                "=?", new String[]{date + "%", String.valueOf(bookId)});
    }

    public Cursor queryBorrowsByReturnDateAndContact(String date, String contactId) {
        // Prefix match on ReturnedDate for one borrower. Open loans have a NULL ReturnedDate, so
        // they never match.
        return this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
                + "," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_DUE_DATE + "," + KEY_BOOK_BORROWED +
                "," + KEY_WEB_ID + "," + KEY_BOOK_BORROWED_BARCODE +
                "," + KEY_CONTACT_BORROWED + "," +KEY_BORROWED_DATE +
                " FROM " + TABLE_BORROW + " WHERE " +KEY_RETURNED_DATE + " LIKE ? AND " +KEY_CONTACT_BORROWED_ID +
                "=?", new String[]{date + "%", String.valueOf(contactId)});
    }

	public Cursor queryBorrowsReturnedOn(String date) {
		// Every loan whose ReturnedDate starts with the given date text, across all borrowers and
		// books.
		return this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
				+ "," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_DUE_DATE + "," + KEY_BOOK_BORROWED +
				"," + KEY_WEB_ID + "," + KEY_BOOK_BORROWED_BARCODE +
				"," + KEY_CONTACT_BORROWED + "," +KEY_BORROWED_DATE +
				" FROM " + TABLE_BORROW + " WHERE " +KEY_RETURNED_DATE + " LIKE ?", new String[]{date + "%"});
	}

	public Cursor queryBorrowsByReturnDateAndBook(String date, String bookId) {
		// Returned-on-date prefix match limited to one book id.
		return this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
				+ "," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_DUE_DATE + "," + KEY_BOOK_BORROWED +
				"," + KEY_WEB_ID + "," + KEY_BOOK_BORROWED_BARCODE +
				"," + KEY_CONTACT_BORROWED + "," +KEY_BORROWED_DATE +
				" FROM " + TABLE_BORROW + " WHERE " +KEY_RETURNED_DATE + " LIKE ? AND " +KEY_BOOK_BORROWED_ID +
				"=?", new String[]{date + "%", String.valueOf(bookId)});
	}

	public Cursor queryBorrowsDueOn(String date) {
		// Every loan due on the given date prefix, whether returned or not.
		return this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID+
				"," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_DUE_DATE + "," + KEY_WEB_ID+
				"," + KEY_BOOK_BORROWED + "," + KEY_BOOK_BORROWED_BARCODE +
				"," +KEY_CONTACT_BORROWED+"," +KEY_BORROWED_DATE+
				" FROM " + TABLE_BORROW + " WHERE " +KEY_DUE_DATE + " LIKE ?", new String[]{date + "%"});
	}

	// the argument is inserted as an SQL expression
	public Cursor queryBorrowsCreatedBefore(String date) {
		// The date string follows < as raw SQL. A text date needs its own single quotes, so that
		// it compares against the CreatedDate text rather than being parsed as an expression.
		return this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID+
				"," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_DUE_DATE + "," + KEY_BOOK_BORROWED +
				"," + KEY_BOOK_BORROWED_BARCODE + "," + KEY_CONTACT_BORROWED + "," + KEY_WEB_ID +
				"," + KEY_BORROWED_DATE +
				" FROM " + TABLE_BORROW + " WHERE " + KEY_BORROWED_DATE + " < " + date, null);
	}

	public Cursor queryBorrowsByContactName(String contactName, String bookId) {
	    // Substring match on the stored borrower name, combined with an exact book id.
	    return this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
				+ "," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_WEB_ID + "," + KEY_DUE_DATE + "," +
				KEY_BOOK_BORROWED + "," + KEY_BOOK_BORROWED_BARCODE +
				"," + KEY_CONTACT_BORROWED + "," +
                KEY_BORROWED_DATE +
				" FROM " + TABLE_BORROW +" WHERE "+KEY_CONTACT_BORROWED+" LIKE ? AND "+KEY_BOOK_BORROWED_ID+"=?",
				new String[]{"%" + contactName + "%", String.valueOf(bookId)});
    }

	public Cursor queryBorrowsByBookName(String bookName, String contactId) {
	    // Substring match on the stored book name, combined with an exact borrower id.
	    return this.getWritableDatabase().rawQuery("SELECT "+KEY_ROWID+","+KEY_CONTACT_BORROWED_ID+","+KEY_BOOK_BORROWED_ID
				+ "," + KEY_RETURNED_DATE + "," + KEY_RETURNED + "," + KEY_WEB_ID + "," + KEY_DUE_DATE + "," +
				KEY_BOOK_BORROWED + "," + KEY_BOOK_BORROWED_BARCODE +
				"," + KEY_CONTACT_BORROWED + "," +
                KEY_BORROWED_DATE +
				" FROM " + TABLE_BORROW +" WHERE "+KEY_BOOK_BORROWED+" LIKE ? AND "+KEY_CONTACT_BORROWED_ID+"=?",
				new String[]{"%" + bookName + "%", String.valueOf(contactId)});
    }

	public Cursor queryActiveBorrowsByBookId(String bookId) {
	    // Open loans for a book id given as text; bookId is bound directly without conversion.
	    return this.getWritableDatabase().query(TABLE_BORROW, new String[]{KEY_ROWID, KEY_CONTACT_BORROWED_ID, KEY_BOOK_BORROWED_ID,
                        KEY_RETURNED_DATE,KEY_DUE_DATE,KEY_BOOK_BORROWED,KEY_BOOK_BORROWED_BARCODE,
                        KEY_CONTACT_BORROWED,KEY_WEB_ID}, KEY_BOOK_BORROWED_ID+ "= ? AND "+KEY_RETURNED +
                        "= ?",
                new String[]{bookId, String.valueOf(0)}, null, null, null);
	}

	public int findMessageIdByServerId(int serverId){
        // Returns the local _id of the first message with this server id, or -1 when none exists.
        // If duplicates exist, SQLite's row order picks which one is returned.
        int messageId = -1;
        String selectQuery = "SELECT "+KEY_ROWID+" FROM "+TABLE_YQ_MESSAGE+" WHERE "+KEY_SERVER_ID+"="+String.valueOf(serverId);
        Cursor c = this.getWritableDatabase().rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()){
            messageId = c.getInt(0);
        }
        if (c != null) c.close();
        return messageId;
    }


	public int findSubMessageIdByServerId(int serverId){
        // Same lookup as findMessageIdByServerId but over the reply table.
        int messageId = -1;
        String selectQuery = "SELECT "+KEY_ROWID+" FROM "+TABLE_YQ_SUB_MESSAGE+" WHERE "+KEY_SERVER_ID+"="+String.valueOf(serverId);
        Cursor c = this.getWritableDatabase().rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()){
            messageId = c.getInt(0);
        }
        if (c != null) c.close();
        return messageId;
    }

	public String getLastUserName() {
		// Returns the user name on the highest-_id row, or "" when the table is empty.
		String user = "";
		Cursor cursor = this.getWritableDatabase().rawQuery("SELECT "+KEY_USER_NAME+" FROM "+TABLE_USER+" ORDER BY "
						+ KEY_ROWID + " DESC limit 1;",
                null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
            user = cursor.getString(cursor.getColumnIndex(KEY_USER_NAME));
		}
		if (cursor != null) cursor.close();
		return user;
	}

	public long insertWebUser(String authToken, String userId) {

		ContentValues values = new ContentValues();
		values.put(KEY_AUTH_TOKEN, authToken);
		values.put(KEY_USER_ID, userId);
		return this.getWritableDatabase().insert(TABLE_WEB_USER, KEY_ROWID,
											 values);
    }

    public String getLastAuthToken() {

		String authToken = "";
		Cursor cursor = this.getWritableDatabase().rawQuery("SELECT "
                + KEY_AUTH_TOKEN + "," + KEY_USER_ID + " FROM "
                + TABLE_WEB_USER
                + " ORDER BY " + KEY_ROWID + " DESC limit 1;",
                null);
        try {
            // moving to first position of Cursor
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // getting the auth token from cursor
                    authToken = cursor.getString(cursor
                            .getColumnIndex(KEY_AUTH_TOKEN));
                }
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            // closing the cursor
			cursor.close();
		}
		return authToken;
	}

	public void clearWebUsers(){
		// Removes every stored token; getLastAuthToken then returns "".
		this.getWritableDatabase().execSQL("DELETE FROM " + TABLE_WEB_USER);
	}

    public int importBorrowRecords(InputStream is, boolean auto){
        // Parses loan records from XML and inserts each one. It returns how many inserts produced
        // a positive row id, and a failure stops the loop while still returning the count so far.
        int count = 0;
        // Opening the database first makes sure the schema exists before any record is inserted.
        this.getWritableDatabase();
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS");
            calendar.setTime(new Date());
            // Computed once before the loop, so every record missing a creation date receives this
            // same timestamp.
            String createdDate = simpleDateFormat.format(calendar.getTime());
            BookLibraryXml bookLibraryXml = new BookLibraryXml();
            List<BorrowRecord> records = bookLibraryXml.parseBorrowRecords(is, auto);
            for (int i = 0; i < records.size(); ++i) {
                BorrowRecord record = records.get(i);
                if (record != null) {
                    if (record.getCreatedDate() == null)
                        record.setCreatedDate(createdDate);
                    // insertBorrowRecord reuses the record's own id as _id, so a record whose id
                    // already exists is rejected and not counted.
                    long rowId = insertBorrowRecord(record);
                    if (rowId > 0)
                        count++;
                }
            }

        } catch (Exception e) {
            String msg = e.getMessage();
        }
        return count;
    }

    public int importContactRecords(InputStream is, boolean auto){
        // Imports full borrower records. With auto set, new ids are assigned; otherwise the ids in
        // the XML are kept. The return value is the number of rows inserted.
        int count = 0;
        this.getWritableDatabase();
        try {

            BookLibraryXml bookLibraryXml = new BookLibraryXml();
            List<Borrower> records = bookLibraryXml.parseFullContactItems(is);
            for (int i = 0; i < records.size(); ++i) {
                Borrower record = records.get(i);
                if (record != null) {
                    long rowId = 0;
                    // Choosing insertContactWithId keeps ids that existing loan rows may refer to
                    // through ContactID.
                    if (auto)
                        rowId = insertContact(record);
                    else
                        rowId = insertContactWithId(record);
                    if (rowId > 0)
                        count++;
                }
            }

        } catch (Exception e) {
            String msg = e.getMessage();
        }
        return count;
    }

    public int importBooks(InputStream is, boolean auto) {
        // Imports books, with the same auto versus keep-id choice as importContactRecords, and
        // returns the number of books inserted.
        int count = 0;
        this.getWritableDatabase();
        try {

            BookLibraryXml bookLibraryXml = new BookLibraryXml();
            List<BookRecord> records = bookLibraryXml.parseBookItems(is);
            for (int i = 0; i < records.size(); ++i) {
                BookRecord record = records.get(i);
                if (record != null) {
					// insert book item
					long rowId = 0;
					// With auto false, records keep their parsed record id, so a re-import of the
					// same file inserts nothing new.
					if (auto)
						rowId = insertBook(record);
					else
						rowId = insertBookWithId(record);
					if (rowId > 0)
						count++;
				}

			}

		} catch (Exception ex) {
			String msg1 = ex.getMessage();
		}
		return count;
	}

	public int importCategories(InputStream is){
        // Imports categories by name. Null entries are skipped, and because names are not unique,
        // repeated imports add duplicates.
        int count = 0;
        this.getWritableDatabase();
        try {
            BookLibraryXml bookLibraryXml = new BookLibraryXml();
            List<NamedItem> items = bookLibraryXml.parseCategories(is);
            for (int i = 0 ; i< items.size();++i){
                NamedItem item = items.get(i);
                if (item == null)
                    continue;
                long rowId = 0;
                rowId = this.insertCategory(item);
                if (rowId > 0)
                    count++;
            }

        } catch (Exception ex) {
            String msg1 = ex.getMessage();
        }
        return count;
	}

    public int importContacts(InputStream is) {
        // Imports basic borrower entries and replaces each barcode with one derived from its list
        // position, so any barcode parsed from the XML is discarded.
        int count = 0;
        this.getWritableDatabase();
        try {
            BookLibraryXml bookLibraryXml = new BookLibraryXml();
            List<Borrower> contacts = bookLibraryXml.parseContactItems(is);
            for (int i = 0; i < contacts.size(); ++i) {
                Borrower item = contacts.get(i);
                // The position is zero-padded to four digits: index 0 gives "RCS0001" and index 41
                // gives "RCS0042". From the 10000th item onward the number grows past four digits.
                item.setBarcode("RCS" + String.format("%04d", i + 1));// length 7
                if (item != null) {
                    long rowId = insertContact(item);
                    if (rowId > 0)
                        count++;
                }
            }

        } catch (Exception ex) {
            String msg1 = ex.getMessage();
        }
        return count;
    }

    public void deleteReturnedBorrows() {
        // Deletes every loan marked returned. Open loans stay in the table.
        this.getWritableDatabase().execSQL("DELETE FROM " + TABLE_BORROW +" WHERE "+KEY_RETURNED+"="+String.valueOf(1));
    }

    public Cursor queryOverdueBorrows() {
        String[] f = {KEY_BOOK_BORROWED_ID, KEY_DUE_DATE,  KEY_BOOK_BORROWED,KEY_CONTACT_BORROWED, KEY_CONTACT_BORROWED_ID,
                KEY_ROWID,KEY_RETURNED,KEY_RETURNED_DATE,
                KEY_BORROWED_DATE,KEY_WEB_ID,KEY_BOOK_BORROWED_BARCODE};
        Date d = new Date();
        // Open loans whose DueDate text sorts before SQLite's datetime('now'), which is UTC text
        // in yyyy-MM-dd HH:mm:ss form.
        return this.getWritableDatabase().query(TABLE_BORROW, f,
                KEY_DUE_DATE + "< datetime('now') AND " + KEY_RETURNED + "=0",
                null, null, null, null);
    }

    public long insertBorrowRecord(BorrowRecord b) {
        // Inserts a loan exactly as given, including its _id. Returned is written as 1 or 0
        // explicitly instead of relying on the column default, and the result is the row id or -1.
        ContentValues values = new ContentValues();
        values.put(KEY_ROWID, b.getId());
        values.put(KEY_CONTACT_BORROWED_ID, b.getContactId ());
        values.put(KEY_BOOK_BORROWED_ID, b.getBookId ());
        values.put(KEY_CONTACT_BORROWED,b.getContactName ());
        values.put(KEY_WEB_ID,b.getRemarks ());
        if (b.isReturned ()){
            values.put(KEY_RETURNED, 1);
        }else {
            values.put(KEY_RETURNED, 0);
        }

        values.put(KEY_BOOK_BORROWED,b.getBookName ());
        values.put(KEY_DUE_DATE,b.getDueDate ());
        values.put(KEY_RETURNED_DATE,b.getReturnedDate ());
        // When the created date is null, CreatedDate is stored as NULL because an explicit value
        // overrides the column default. importBorrowRecords fills it in beforehand.
        values.put(KEY_BORROWED_DATE, b.getCreatedDate());
        values.put(KEY_BOOK_BORROWED_BARCODE, b.getBarcode());
        return this.getWritableDatabase().insert(TABLE_BORROW, KEY_ROWID, values);
    }

	/**
	 * Opens a loan due a number of days from now. CreatedDate uses the column default, and the
	 * result is true when the insert returned a positive row id.
	 */
	public boolean borrowBook(int contactId, int bookId ,int days,
						   String bookName,String bookBarCode,String contactName,boolean startimeDefault,String webId)  {
        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_BORROWED_ID, contactId);
        values.put(KEY_BOOK_BORROWED_ID, bookId);
        values.put(KEY_BOOK_BORROWED,bookName);
        values.put(KEY_CONTACT_BORROWED,contactName);
        values.put(KEY_BOOK_BORROWED_BARCODE, bookBarCode);
        values.put(KEY_WEB_ID, webId);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS");
        c.setTime(new Date());

        // Adds calendar days, so days = 14 at 10:30 gives a due time 14 days later at 10:30, with
        // the same milliseconds.
        c.add(Calendar.DAY_OF_YEAR, days);

        Date date = c.getTime();
        String dateStr = simpleDateFormat.format(date);
        // When set, the due time moves to 23:59:59 on the due day. Milliseconds are not reset, so
        // they keep the current value.
        if (startimeDefault){
            c.set(Calendar.HOUR_OF_DAY,23);
            c.set (Calendar.MINUTE, 59);
            c.set (Calendar.SECOND, 59);
            date = c.getTime();
            dateStr = simpleDateFormat.format(date);
            values.put(KEY_DUE_DATE, dateStr);

        }else{
            values.put(KEY_DUE_DATE,dateStr);
        }
        return this.getWritableDatabase().insert(TABLE_BORROW, KEY_ROWID, values) > 0;
    }

    /**
     * Opens a loan with an explicit due date. When dueDate is not in day/month/year form, it falls
     * back to the days offset used by the other overload.
     */
    public boolean borrowBook(int contactId, int bookId ,
							  String dueDate, int days, String bookName,String bookBarCode,String contactName,
									  boolean defaultStartTime,String webId)  {
        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_BORROWED_ID, contactId);
        values.put(KEY_BOOK_BORROWED_ID, bookId);
        values.put(KEY_BOOK_BORROWED, bookName);
        values.put(KEY_CONTACT_BORROWED, contactName);
        values.put(KEY_BOOK_BORROWED_BARCODE, bookBarCode);
        values.put(KEY_WEB_ID, webId);
        Calendar c = Calendar.getInstance();
        // due date given as day/month/year
        String[] df = dueDate.split("/");
        // Exactly three slash-separated parts are needed. Non-numeric parts make Integer.valueOf
        // throw, and a null dueDate fails at split, because nothing here catches either.
        if (df.length == 3) {
            c.setTime(new Date());
            // Calendar months are zero-based, so the month part is reduced by one. The time of day
            // stays at the current time unless defaultStartTime moves it to 23:59:59.
            c.set(Integer.valueOf(df[2]), Integer.valueOf(df[1]) - 1, Integer.valueOf(df[0]));
            if (defaultStartTime) {
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
            }
            Date date = c.getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS");
            String dateStr = simpleDateFormat.format(date);
            values.put(KEY_DUE_DATE, dateStr);
        }
    else{
            // Fallback path: it computes the due date exactly as the days-based borrowBook
            // overload does.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS");
            c.setTime(new Date());
            c.add(Calendar.DAY_OF_YEAR, days);
            Date date = c.getTime();
            dueDate = simpleDateFormat.format(date);
            if (defaultStartTime) {
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                date = c.getTime();
                dueDate = simpleDateFormat.format(date);
                values.put(KEY_DUE_DATE, dueDate);

            } else {
                values.put(KEY_DUE_DATE, dueDate);
            }

	    }

    return this.getWritableDatabase().insert(TABLE_BORROW, KEY_ROWID, values) > 0;
}

    public long insertCategory(NamedItem n) {
		// Adds a category from a NamedItem's name, ignoring its id, and returns the new row id or
		// -1.
		ContentValues values = new ContentValues();
		values.put(KEY_CAT_NAME, n.getName ());

		return this.getWritableDatabase().insert(TABLE_CATEGORIES, KEY_ROWID,
				values);
	}

    public long returnBookByBarcode(String barcode){
		// Closes every open loan with this book barcode at once, stamping the current local time.
		// It returns the number of rows changed, which is 0 when nothing was open.
		int returned = 1;
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		String dateStr = simpleDateFormat.format(date);

		ContentValues values = new ContentValues();
		values.put(KEY_RETURNED, returned);
		values.put(KEY_RETURNED_DATE,dateStr);
		int rows = this.getWritableDatabase().update(TABLE_BORROW, values,
													 KEY_BOOK_BORROWED_BARCODE +
													 "=?" + " AND " +
													 KEY_RETURNED + "=?",
													 new String[]{String.valueOf
																		  (barcode),
																  String.valueOf
																		  (0)});
		return rows;
	}

    public boolean returnBook(int borrowId) {
		// Closes one loan by its _id and returns true if the row exists. An already returned loan
		// is updated again, so its ReturnedDate moves to now.
		int returned = 1;
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		String dateStr = simpleDateFormat.format(date);

		ContentValues values = new ContentValues();
		values.put(KEY_RETURNED, returned);
		values.put(KEY_RETURNED_DATE,dateStr);

		return this.getWritableDatabase().update(TABLE_BORROW, values,
				KEY_ROWID + "=?", new String[] { String.valueOf(borrowId) }) > 0;

	}

	public int getLastImageNo(){
		// Reads the ID from the most recently inserted ImageNOLog row, using the implicit ROWID
		// for order. It returns 0 when the log is empty.
		Cursor cursor = this.getWritableDatabase().rawQuery(
				"SELECT ID from ImageNOLog  order by ROWID DESC limit 1", null);
		int no = 0;
		if (cursor != null && cursor.moveToFirst()) {

			no = cursor.getInt(0);
		}
		cursor.close();
		return no;
	}

}
