/*
 * Holds one book's summary values, set once in the constructor. There are getters but no setters,
 * so an instance never changes after creation. The accessionNo argument is the value that getCode
 * returns.
 */
package com.alnodex.free.booklibrary;

public class BookSummary {

    private int id;
    private String name;
    private String code;
    private boolean available;
    private String description;
    private int quantity;

    public BookSummary(int id, String name, String accessionNo, boolean avail, String desc, int qty){
        this.id = id;
        code = accessionNo;
        this.name = name;
        this.available = avail;
        this.description = desc;
        this.quantity = qty;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
