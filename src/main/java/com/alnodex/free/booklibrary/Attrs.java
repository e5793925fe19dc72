package com.alnodex.free.booklibrary;

public class Attrs {

    public static class Styleable {
        public static final int[] GifView = R.styleable.GifView;
    }
}
