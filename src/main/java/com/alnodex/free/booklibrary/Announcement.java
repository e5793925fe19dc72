/*
 * Holds one announcement: the constructor sets each of the six fields once, and the getters only
 * read them back without checking or converting anything.
 */
package com.alnodex.free.booklibrary;

public class Announcement {
    private int id;
    private String title;
    private String message;
    private boolean hasImage;
    private String imageUrl;
    private int imageId;

    public Announcement(int id, String title, String message, boolean hasImage, String imageUrl, int imageId) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.hasImage = hasImage;
        this.imageUrl = imageUrl;
        this.imageId = imageId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the flag exactly as given to the constructor; it is not worked out from imageUrl.
     */
    public boolean hasImage() {
        return hasImage;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
