/*
 * Loads asset images into BitmapDrawables through one shared instance. loadDrawable answers from
 * an LRU memory cache, or else queues a decode on a single background thread. It then posts the
 * result back to the main thread, where the result is cached and handed to the ImageLoadTask.
 * Cache writes and task callbacks therefore happen on the main thread, and decodes run one at a
 * time in request order.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes the galleries' asset images off the main thread and keeps them in a memory cache.
 */
public final class ImageLoader {

    private static ImageLoader instance;

    private final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * The cache is measured in bytes and capped at an eighth of the heap limit, so a 256 MB heap
     * gives a 32 MB cache; the min keeps the cast within int range.
     */
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return value.getBitmap().getByteCount();
                }
            };

    private ImageLoader(Context context) {
        resources = context.getResources();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context's resources, so the shared instance is not tied to
            // whichever screen asked first.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached image at once, or null and hands the image to the task once it is
     * decoded (null where the asset can't be read).
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadTask task) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // A path asked for again before its decode finishes is decoded again, and each request's
        // task still gets its own result.
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable drawable = decode(assetPath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (drawable != null) {
                            cache.put(assetPath, drawable);
                        }
                        task.onImageLoaded(drawable);
                    }
                });
            }
        });
        return null;
    }

    private BitmapDrawable decode(String assetPath) {
        try (InputStream in = resources.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
        } catch (IOException e) {
            return null;
        }
    }
}
