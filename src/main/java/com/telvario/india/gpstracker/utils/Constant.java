package com.telvario.india.gpstracker.utils;

import okhttp3.MediaType;

public class Constant {

    /** The media type of the JSON request bodies. */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
