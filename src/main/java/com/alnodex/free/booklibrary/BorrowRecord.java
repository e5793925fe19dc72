/*
 * Holds one loan of a book to a contact, as read from a database row, and works out how many whole
 * days the loan is overdue. fromCursor reads the columns by name and builds the record with the
 * nine-argument constructor, then sets the creation date separately because that constructor does
 * not take it. Dates stay as strings and are parsed only when getOverdueDays runs, through
 * DateUtils.parseDateTime.
 */
package com.alnodex.free.booklibrary;

import android.database.Cursor;

import com.alnodex.free.booklibrary.net.DateUtils;

import java.util.Date;

public class BorrowRecord {
    private int id;
    private int bookId;
    private String bookName;
    private int contactId;
    private String contactName;
    private String dueDate;
    private String returnedDate;
    private boolean returned;
    private String remarks;
    private String barcode;
    private String createdDate;


    public BorrowRecord() {

    }

    public BorrowRecord(int id, int contactId, int bookId, String bookName, String contactName, String dueDate, String returnedDate, boolean returned, String barcode) {
        this.id = id;
        this.contactId = contactId;

        this.bookId = bookId;

        this.bookName = bookName;
        this.contactName = contactName;

        this.dueDate = dueDate;
        this.returnedDate = returnedDate;
        this.returned = returned;
        this.barcode = barcode;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setReturned(boolean returned) {
        this.returned = returned;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public int getContactId() {
        return contactId;
    }

    public void setReturnedDate(String returnedDate) {
        this.returnedDate = returnedDate;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getBookId() {
        return bookId;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getContactName() {
        return contactName;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isReturned() {
        return returned;
    }

    public String getReturnedDate() {
        return returnedDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * A returned loan counts from the due date to the return date, and an open loan counts from
     * the due date to now. The result is whole days, truncated: a return 2 days and 5 hours after
     * the due moment gives 190,800,000 ms / 86,400,000 = 2. It is 0 if a date fails to parse or
     * the end is not after the due date.
     */
    public long getOverdueDays() {
        long diff = 0;
        if(returned){
            Date returnedDate = DateUtils.parseDateTime(getReturnedDate());
            Date dueDate = DateUtils.parseDateTime(getDueDate());
            if(returnedDate !=null && dueDate != null && returnedDate.after(dueDate)) {
                // Because after() already made the difference positive, Math.abs changes nothing.
                // 24*60*60*1000 is 86,400,000 ms per day, which fits in an int.
                diff = Math.abs(returnedDate.getTime() - dueDate.getTime()) / (24 * 60 * 60 * 1000);
            }
        }
        else{
            Date currentDateTime = new Date();
            Date dueDate = DateUtils.parseDateTime(getDueDate());
            if(currentDateTime != null && dueDate != null && currentDateTime.after(dueDate)){
                diff = Math.abs(currentDateTime.getTime() - dueDate.getTime()) / (24 * 60 * 60 * 1000);
            }
        }

        return diff;
    }

    public static BorrowRecord fromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for a column the query did not select, and reading at -1
        // throws, so the query must include every column read here.
        int id =  cursor.getInt(cursor.getColumnIndex("_id"));
        int bookID =  cursor.getInt(cursor.getColumnIndex("BookID"));
        String bookName = cursor.getString(cursor.getColumnIndex("BookName"));

        int contactID =  cursor.getInt(cursor.getColumnIndex("ContactID"));
        String contactName = cursor.getString(cursor.getColumnIndex("ContactName"));

        String dueDate = cursor.getString(cursor.getColumnIndex("DueDate"));
        String returnedDate = cursor.getString(cursor.getColumnIndex("ReturnedDate"));

        String bookBarCode = cursor.getString(cursor.getColumnIndex("BookBarCode"));

        String createdDate = cursor.getString(cursor.getColumnIndex("CreatedDate"));

        int returnedInt =  cursor.getInt(cursor.getColumnIndex("Returned"));
        // Any positive stored value counts as returned, and zero or a negative value as not
        // returned.
        boolean returned = returnedInt>0;

        BorrowRecord record = new BorrowRecord(id, contactID, bookID,bookName ,contactName ,dueDate, returnedDate, returned, bookBarCode);
        // The created date is set after construction because no constructor takes it.
        record.setCreatedDate(createdDate);

        return record;
    }

}
