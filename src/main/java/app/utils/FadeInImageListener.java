/*
 * Fades an image in the first time its URI finishes loading in this process. Later loads of the
 * same URI, from any listener instance, show without animation.
 */
package app.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInImageListener extends SimpleImageLoadingListener {

    /**
     * Static and shared by all instances, so the fade state spans every list and screen. It is
     * synchronized because load callbacks may arrive from several listeners, and nothing here
     * removes entries.
     */
    static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

    @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            boolean firstDisplay = !loadedUrls.contains(imageUri);
            if (firstDisplay) {
                FadeInBitmapDisplayer.animate(imageView, 500);
                loadedUrls.add(imageUri);
            }
        }
    }
}
