/*
 * Replacement for LazyList's ImageLoader (not served by any registry): shows the default avatar,
 * loads the bitmap off the UI thread, caches it in memory and sets it on the UI thread when the
 * view still shows that URL.
 */
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import de.telneto.BirthdayCalendar.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private final Map<String, Bitmap> mCache = new ConcurrentHashMap<String, Bitmap>();
    private final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored and nothing is cached on disk, only in memory. LazyList's ImageLoader
     * builds a file cache from this context.
     */
    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        mViews.put(imageView, String.valueOf(url));
        Bitmap cached = url == null ? null : mCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(R.drawable.default_avatar);
        if (url == null) {
            return;
        }
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.w("ImageLoader", "could not load " + url, e);
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                mCache.put(url, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(mViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
