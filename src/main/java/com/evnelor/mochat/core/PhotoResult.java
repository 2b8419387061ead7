/*
 * Holds either a user-to-URL photo map or an error text from a photo request; each factory fills
 * only one of the two.
 */
package com.evnelor.mochat.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class PhotoResult
{
    @SerializedName("imageUrls")
    HashMap<String, String> imageUrls;

    public HashMap<String, String> getImageUrls() {
        return imageUrls;
    }

    String error;
    public String getError() { return error; }

    public static PhotoResult ofError(String err) {
        PhotoResult result = new PhotoResult();
        // A null error becomes an empty string, so getError is non-null on every result built by
        // ofError.
        result.error = err == null ? "" : err;
        return result;
    }

    public static PhotoResult ofImageUrls(HashMap<String, String> urls) {
        PhotoResult result = new PhotoResult();
        result.imageUrls = urls;
        return result;
    }
}
