/*
 * BookRecord holds one book's catalog data as a mutable bean with one private field per attribute
 * and plain getters and setters. fromCursor builds an instance from the current row of a database
 * cursor by reading named columns, passing most of them to the full constructor and applying the
 * rest through setters. toFieldString turns every stored field except language into a single
 * bracketed text line. Only getFileName, getEdition and getReservedBy swap null for an empty
 * string; the other getters return stored values unchanged.
 */
package com.alnodex.free.booklibrary;

import android.database.Cursor;

public class BookRecord {
	
	// Fields
	private int recordId; // id
	/**
	 * Every constructor sets -1 here except the eight-argument one, where it keeps Java's default
	 * of 0; fromCursor always overwrites it with the GlobalID column.
	 */
	private int globalId; // global id
	
	private String bookName; // BookName
	private String isbn; // ISBN	
	private String author; // Author
	private String description; // Desc 
	private String category; // category
	private String barcode; // Barcode	
	private String bookId; // BookID
	private String fileName; // FileName
	private String chineseName; // ChineseName
	private String publisher;
	private String translator;
	private boolean original;
	private int yearOfPublication;
	private String edition;
	private int pages;
	private boolean withCd;
	private String price;
			
	/**
	 * Read from the Error column as an int and never interpreted in this class.
	 */
	private int error; // Error
	private String edited; // Edited
	private String syncTime; // SyncTime
	private String reservedBy;
	private String notes;
	/**
	 * Neither fromCursor nor toFieldString touches this field, so it holds a value only after
	 * setLanguage is called.
	 */
	private String language; // exchange files only, no column
	
	// Constructor
	public BookRecord(int rid, String bookName, String category) {
		// Only id, name and category are set; the other strings stay null, the ints 0 and the
		// flags false.
		recordId = rid;
		globalId = -1;
		this.bookName = bookName;
		this.category = category;
	}
	
	/**
	 * Sets only the core text fields; globalId is not assigned, and fields such as publisher,
	 * pages or notes stay at their Java defaults.
	 */
	public BookRecord(int rid, String name, String isbn, String author, String desc, String barcode, String category, String fileName) {
		recordId = rid;		
		bookName = name;
		this.isbn = isbn;
		this.author = author;
		description = desc;
		this.barcode = barcode;
		this.category = category;
		this.fileName = fileName;
	}
	
	/**
	 * fromCursor uses this constructor; error, edited and syncTime are not parameters and must be
	 * applied separately, and the -1 assigned to globalId is provisional.
	 */
	public BookRecord(int rid, String name, String isbn, String author, String desc, String barcode, String category, String fileName, 
			String chineseName, String publisher, String translator, boolean original, 
			int yearOfPublication, String edition, int pages, boolean withCd, String price, String bookId,
			String reservedBy, String notes) {
		recordId = rid;
		globalId = -1;
		bookName = name;
		this.isbn = isbn;
		this.author = author;
		description = desc;
		this.barcode = barcode;
		this.category = category;
		this.fileName = fileName;
		this.chineseName = chineseName;
		this.publisher = publisher;
		this.translator = translator;
		this.original = original;
		this.yearOfPublication = yearOfPublication;
		this.edition = edition;
		this.pages = pages;
		this.withCd = withCd;
		this.price = price;
		this.bookId = bookId;
		this.reservedBy = reservedBy;
		this.notes = notes;
	}
	
	// Constructor without id
	public BookRecord(String name, String isbn, String author, String desc, String barcode, String category, String fileName, 
			String chineseName, String publisher, String translator, boolean original, 
			int yearOfPublication, String edition, int pages, boolean withCd, String price, String bookId) {
		// recordId stays 0, and reservedBy and notes stay null, so a caller that needs them must
		// use the setters.
		globalId = -1;
		bookName = name;
		this.isbn = isbn;
		this.author = author;
		description = desc;
		this.barcode = barcode;
		this.category = category;
		this.fileName = fileName;
		this.chineseName = chineseName;
		this.publisher = publisher;
		this.translator = translator;
		this.original = original;
		this.yearOfPublication = yearOfPublication;
		this.edition = edition;
		this.pages = pages;
		this.withCd = withCd;
		this.price = price;
		this.bookId = bookId;
	}
	
	/**
	 * Apart from globalId, every field keeps its Java default, so string getters without a null
	 * check return null.
	 */
	public BookRecord() {
		globalId = -1;
	}
	
	/**
	 * Reads the row the cursor currently points at, so it must be positioned on a valid row. Each
	 * value is looked up by column name, which means the query's projection must include every
	 * column named below. The cursor is neither moved nor closed here.
	 */
	public static BookRecord fromCursor(Cursor cursor) {		
		int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
		int globalId = cursor.getInt(cursor.getColumnIndex("GlobalID"));
		String bname = cursor.getString(cursor.getColumnIndex("BookName"));
		String isbn = cursor.getString(cursor.getColumnIndex("ISBN"));
		String author = cursor.getString(cursor.getColumnIndex("Author"));
		String desc = cursor.getString(cursor.getColumnIndex("Desc"));
		String category = cursor.getString(cursor.getColumnIndex("category"));
		String barcode = cursor.getString(cursor.getColumnIndex("Barcode"));
		String bookId = cursor.getString(cursor.getColumnIndex("BookID"));
		String fileName = cursor.getString(cursor.getColumnIndex("FileName"));
		String chineseName = cursor.getString(cursor.getColumnIndex("ChineseName"));
		String publisher = cursor.getString(cursor.getColumnIndex("Publisher"));
		String translator = cursor.getString(cursor.getColumnIndex("Translator"));
		
		String reservedBy = cursor.getString(cursor.getColumnIndex("ReservedBy"));
		
		String edited = cursor.getString(cursor.getColumnIndex("Edited"));
		String syncTime = cursor.getString(cursor.getColumnIndex("SyncTime"));
		// Both flags are stored as integers and only the exact value 1 counts as true, so a stored
		// 2 or -1 comes back as false.
		int original = cursor.getInt(cursor.getColumnIndex("IsOriginal"));
		int withCd = cursor.getInt(cursor.getColumnIndex("WithCD"));
		String edition = cursor.getString(cursor.getColumnIndex("Edition"));
		int yearofpub = cursor.getInt(cursor.getColumnIndex("YearOfPublication"));
		int error = cursor.getInt(cursor.getColumnIndex("Error"));
		String price = cursor.getString(cursor.getColumnIndex("Price"));
		int pages = cursor.getInt(cursor.getColumnIndex("Pages"));
		String notes = cursor.getString(cursor.getColumnIndex("Notes"));
		
		BookRecord br = new BookRecord(recordId, bname, isbn, author, desc, barcode, category, fileName, 
				chineseName, publisher, translator, original == 1, yearofpub, edition, pages, 
				withCd == 1, price, bookId, reservedBy, notes);
		// These four values have no constructor parameter, so they are set after construction.
		// setGlobalId replaces the -1 that the constructor assigned with the stored GlobalID.
		br.setError(error);
		br.setGlobalId(globalId);
		br.setEdited(edited);
		br.setSyncTime(syncTime);
		return br;
	}
	
	/**
	 * Wraps each value in brackets and separates them with commas, in an order that differs from
	 * the constructors; for example, bookId comes right after author. Null strings appear as the
	 * text null, booleans as true or false, and brackets inside values are not escaped. A record
	 * with id 5 and name Atlas starts with "[5],[Atlas],". language is not included.
	 */
	public String toFieldString() {
		return "[" + String.valueOf(recordId) + "],[" + bookName + "],[" + isbn + "],[" + author + "],[" 
		+ bookId + "],[" + description + "],[" + barcode + "],[" + category + "],[" + fileName + "],[" + String.valueOf(error)+ "]," +
				"[" + chineseName + "],[" + publisher + "],[" + translator + "],[" + original +"],["
				+String.valueOf(yearOfPublication) + "]," +
				"[" + edition + "],[" +
				String.valueOf(pages)+ "],[" + withCd + "],[" + price +"],[" + edited + "],[" + syncTime + "],["
				+ globalId + "],[" + notes + "],[" + reservedBy + "]";
	}
	
	public void setRecordId(int rid) {
		recordId = rid;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	
	public void setOriginal(boolean original) {
		this.original = original;
	}
	
	public int getRecordId() {
		return recordId;
	}

	public void setGlobalId(int globalId) {
		this.globalId = globalId;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setWithCd(boolean withCd) {
		this.withCd = withCd;
	}
	
	public int getGlobalId() {
		return globalId;
	}

	public void setYearOfPublication(int yearOfPublication) {
		this.yearOfPublication = yearOfPublication;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getBookId() {
		return bookId;
	}

	public void setEdited(String edited) {
		this.edited = edited;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public String getEdited() {
		return edited;
	}

	public void setSyncTime(String syncTime) {
		this.syncTime = syncTime;
	}
	
	public void setError(int error) {
		this.error = error;
	}

	public String getSyncTime() {
		return syncTime;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getBookName() {
		return bookName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getError() {
		return error;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getAuthor() {
		return author;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setChineseName(String chineseName) {
		this.chineseName = chineseName;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getCategory() {
		return category;
	}

	public void setTranslator(String translator) {
		this.translator = translator;
	}

	/**
	 * Returns an empty string when fileName is null, so callers can call string methods on the
	 * result without a null check.
	 */
	public String getFileName() {
		return fileName != null ? fileName : "";
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getChineseName() {
		return chineseName;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public String getPublisher() {
		return publisher;
	}

	public void setReservedBy(String reservedBy) {
		this.reservedBy = reservedBy;
	}

	public String getTranslator() {
		return translator;
	}

	public boolean isOriginal() {
		return original;
	}

	public int getYearOfPublication() {
		return yearOfPublication;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	/**
	 * Returns an empty string for a null edition, as getFileName does for file names.
	 */
	public String getEdition() {
		return edition != null ? edition : "";
	}

	public int getPages() {
		return pages;
	}

	public boolean isWithCd() {
		return withCd;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * A null reservedBy, which the constructor without id always leaves, comes back as an empty
	 * string.
	 */
	public String getReservedBy() {
		return reservedBy != null ? reservedBy : "";
	}

	/**
	 * Unlike the three getters above, this may return null, for example on a record built by the
	 * constructor without id.
	 */
	public String getNotes() {
		return notes;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Returns null unless setLanguage was called, because no constructor and not fromCursor assign
	 * this field.
	 */
	public String getLanguage() {
		return language;
	}
}
