/*
 * Builds a button-like frame that draws a picture under a button-background overlay. `init` adds
 * an `EdoImageView2` that fills the frame with center crop, then a plain view with the button
 * drawable on top of it. The public methods pass images and a black-and-white setting to that
 * image view.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;

public class EdoImageButton extends FrameLayout {
    EdoImageView2 imageView;
    int inset;
    static final String TAG = EdoImageButton.class.getSimpleName();

    public EdoImageButton(Context ctx) {
        super(ctx);
        init();
    }

    public EdoImageButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    private void init() {
        // Holds -5 dp converted to pixels.
        inset = AQUtility.dip2pixel(getContext(), -5f);

        LayoutParams lparams = new LayoutParams(-1, -1);
        View bck = new View(getContext());
        bck.setLayoutParams(lparams);
        bck.setBackgroundResource(R.drawable.edo_button);
        imageView = new EdoImageView2(getContext());
        imageView.enableRadius(false);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.edo_button);
        addView(imageView);
        // The overlay is added after the image, so it is drawn over it. The image shows the same
        // button drawable until `setImage` replaces it.
        addView(bck);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setBlackWhite(boolean enable) {
        imageView.setBlackWhite(enable);
    }
}
