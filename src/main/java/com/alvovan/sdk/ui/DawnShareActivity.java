/*
 * Shares an image to Facebook: onCreate loads the bitmap named by the "uri" extra and hands it to
 * the Facebook share call. The result that arrives in onActivityResult goes to the Facebook
 * callback first and is then reported to the SDK's share listener. Every path that ends the
 * activity reports success or failure to that listener first.
 */
package com.alvovan.sdk.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;
import com.alvovan.sdk.util.PDGListener;

import java.io.IOException;

public class DawnShareActivity extends AppCompatActivity{

    /**
     * Taken from PDGCore in onCreate, before any failure can be reported.
     */
    PDGListener.ShareListener listener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DawnBreak.getFacebookCallback().onActivityResult(requestCode, resultCode, data);
        // The outcome is reported after the Facebook callback has seen the result. Only RESULT_OK
        // counts as shared.
        if (resultCode == RESULT_OK) listener.onShareSuccess();
        else listener.onShareFailed("Share cancelled.");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dawn_share);
        Bundle bundle   = getIntent().getExtras();
        listener        = PDGCore.instance().shareListener;

        // Without extras there is no image to share, so the user sees a toast and the listener
        // gets a failure.
        if(bundle != null){
            String uri      = bundle.getString("uri");
            Uri imageUri    = Uri.parse(uri);
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                PDGCore.instance().Facebook().sharePhoto(this, bitmap);
            }
            catch (IOException e) {
                // An unreadable image ends the share as failed; the exception comes before
                // sharePhoto, so no share screen opens.
                e.printStackTrace();
                listener.onShareFailed("Failed proccessing image.");
                finish();
            }
        }
        else{
            UIHelper.createShortToast(this, "Share failed");
            listener.onShareFailed("URL link missing.");
            finish();
        }
    }

}
