/*
 * Decodes a UrlConnectionTask's response body into a Bitmap and sets it on the given ImageView
 * once the task finishes.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pellaTia.androidAppUtils.UrlConnectionTask;

import java.io.InputStream;

/**
 * Downloads an image and shows it in the ImageView; a failed download leaves the view as it is.
 */
public class CaricaImmagine extends UrlConnectionTask<Bitmap> {

    private final ImageView immagine;

    public CaricaImmagine(Context context, ImageView immagine) {
        super(context);
        this.immagine = immagine;
    }

    @Override
    protected Bitmap processResponse(InputStream inputStream) {
        // decodeStream returns null for data it cannot decode, and onPostExecute treats that the
        // same as a failed download.
        return BitmapFactory.decodeStream(inputStream);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) immagine.setImageBitmap(bitmap);
    }
}
