package com.alvovan.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.InputStream;

/**
 * Loads one image URL in the background and shows it in the given ImageView, then tells the
 * listener. A failed download leaves the view as it was.
 */
public class DownloadImage extends AsyncTask<String, Void, Bitmap> {

    public interface LoadImage {
        void onDownloadSuccess();
    }

    private ImageView imageView;
    private LoadImage listener;

    public DownloadImage(ImageView imageView, LoadImage listener) {
        this.imageView = imageView;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream stream = HttpRequest.get(urls[0]).stream();
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        } catch (Exception e) {
            PDGLog.message("Image download failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            listener.onDownloadSuccess();
        }
    }
}
