/*
 * Holds one borrower's record: name, next of kin, a three-line address with city, county and
 * postcode, phone numbers, email, barcode, deposit, and class and teacher details. fromCursor
 * reads each column by name from a database row and builds the object through the full constructor
 * that takes an id. The constructor without an id leaves id at 0, and the five-argument
 * constructor fills only id, barcode, name, phone and class, leaving the other strings null and
 * the deposit at 0.
 */
package com.alnodex.free.booklibrary;

import android.database.Cursor;

public class Borrower {
    /**
     * 0 until it is given by fromCursor, by an id constructor, or by setId.
     */
    private int id;
    private String barcode;
    private String name;
    private String nokName;
    private String address1;
    private String address2;
    private String address3;
    private String city;
    private String county;
    private String postcode;
    private String directLine;
    private String mobile;
    private String email;
    /**
     * Stored as a double, read with getDouble in fromCursor.
     */
    private double deposit;
    private String stuClass;
    private String teacher;
    private String teacherEmail;
    private String notes;

    public Borrower() {

    }

    /**
     * Short form: every field not named here stays null, and deposit stays 0.
     */
    public Borrower(int id, String barcode, String name, String directLine, String stuClass) {
        this.id = id;
        this.barcode = barcode;
        this.name = name;
        this.stuClass = stuClass;
        this.directLine = directLine;
    }

    /**
     * In this parameter order barcode comes after email, not after id as in the short constructor;
     * fromCursor passes its values in this order, so any reordering must change both.
     */
    public Borrower(int id, String name, String nokName, String address1, String address2, String address3, String city, String county, String postcode, String directLine, String mobile, String email, String barcode, double deposit, String stuClass, String teacher, String teacherEmail) {
        this.id = id;
        this.name = name;
        this.nokName = nokName;
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.city = city;
        this.county = county;
        this.postcode = postcode;
        this.directLine = directLine;
        this.mobile = mobile;
        this.email = email;
        this.barcode = barcode;
        this.deposit = deposit;
        this.stuClass = stuClass;
        this.teacher = teacher;
        this.teacherEmail = teacherEmail;
    }

    /**
     * Same order as the full constructor but without an id, so id stays 0 until setId is called.
     */
    public Borrower(String name, String nokName, String address1, String address2, String address3, String city, String county, String postcode, String directLine, String mobile, String email, String barcode, double deposit, String stuClass, String teacher, String teacherEmail) {
        this.name = name;
        this.nokName = nokName;
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.city = city;
        this.county = county;
        this.postcode = postcode;
        this.directLine = directLine;
        this.mobile = mobile;
        this.email = email;
        this.barcode = barcode;
        this.deposit = deposit;
        this.stuClass = stuClass;
        this.teacher = teacher;
        this.teacherEmail = teacherEmail;
    }
    /**
     * Every getter and setter from here on reads or writes only its own field with no checks, so
     * null and empty strings pass through unchanged.
     */
    public String getStuClass() {
        return stuClass;
    }

    public void setDeposit(double deposit) {
        this.deposit = deposit;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDirectLine(String directLine) {
        this.directLine = directLine;
    }

    public String getNotes() {
        return notes;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTeacherEmail() {
        return teacherEmail;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getDeposit() {
        return deposit;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getDirectLine() {
        return directLine;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setNokName(String nokName) {
        this.nokName = nokName;
    }

    public String getEmail() {
        return email;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getCity() {
        return city;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCounty() {
        return county;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getNokName() {
        return nokName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress1() {
        return address1;
    }

    public void setStuClass(String stuClass) {
        this.stuClass = stuClass;
    }

    public String getAddress2() {
        return address2;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getAddress3() {
        return address3;
    }

    public void setTeacherEmail(String teacherEmail) {
        this.teacherEmail = teacherEmail;
    }

    public int getId() {
        return id;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getName() {
        return name;
    }
    /**
     * Every column read below must be selected by the query; a missing name gives index -1, and
     * the read at that index throws.
     */
    public static Borrower fromCursor(Cursor cursor) {
        double deposit =  cursor.getDouble(cursor.getColumnIndex("Deposit"));
        int id =  cursor.getInt(cursor.getColumnIndex("_id"));

        String name = cursor.getString(cursor.getColumnIndex("Name"));
        String nokName = cursor.getString(cursor.getColumnIndex("NOKName"));

        String address1 = cursor.getString(cursor.getColumnIndex("Address1"));
        String address2 = cursor.getString(cursor.getColumnIndex("Address2"));
        String address3 = cursor.getString(cursor.getColumnIndex("Address3"));

        String city = cursor.getString(cursor.getColumnIndex("City"));
        String county = cursor.getString(cursor.getColumnIndex("County"));

        String postcode = cursor.getString(cursor.getColumnIndex("Postcode"));
        String directLine = cursor.getString(cursor.getColumnIndex("DirectLine"));
        String mobile = cursor.getString(cursor.getColumnIndex("Mobile"));
        String email = cursor.getString(cursor.getColumnIndex("Email"));
        String barcode = cursor.getString(cursor.getColumnIndex("Barcode"));

        String stuClass = cursor.getString(cursor.getColumnIndex("StuClass"));
        String teacher = cursor.getString(cursor.getColumnIndex("Teacher"));
        String teacherEmail = cursor.getString(cursor.getColumnIndex("TeacherEmail"));

        // The arguments follow the full constructor's order, with barcode after email and then
        // deposit.
        Borrower borrower = new Borrower( id, name, nokName, address1, address2, address3, city, county, postcode, directLine, mobile, email, barcode, deposit, stuClass, teacher, teacherEmail);
        return borrower;
    }

}
