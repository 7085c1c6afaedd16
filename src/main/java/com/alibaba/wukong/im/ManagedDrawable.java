/*
 * Wraps a decoded drawable that can be dropped and fetched again later. draw asks the owner's
 * cache while nothing is bound and falls back to the original drawable. The size, alpha, filter
 * and opacity calls follow whichever of the two is bound. unbind and recycle only clear
 * references, and recycle also turns every later draw into a no-op.
 */
package com.alibaba.wukong.im;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * What a view shows for a loaded url: the decoded drawable while bound, else the view's original
 * drawable. unbind drops the decoded drawable; the next draw fetches it again from the owner's
 * memory cache. recycle drops both for good. The bitmap itself is never recycled here, since the
 * memory cache and other views share it.
 */
public class ManagedDrawable extends Drawable {
    /**
     * Null after unbind or recycle, or after a cache miss; draw refills it.
     */
    private Drawable real;
    private Drawable original;
    private final String url;
    private final ImageMagicianImpl owner;
    /**
     * Passed with url to getCachedDrawable on every refill, so the same url in another mode is
     * looked up apart.
     */
    private final int displayMode;
    /**
     * Once set it is never cleared, so draw stays a no-op for good.
     */
    private boolean recycled;

    private ManagedDrawable(Drawable real, String url, ImageMagicianImpl owner, Drawable original, int displayMode) {
        this.real = real;
        this.url = url;
        this.owner = owner;
        this.original = original;
        this.displayMode = displayMode;
    }

    public static ManagedDrawable wrap(Drawable real, String url, ImageMagicianImpl owner, Drawable original,
            View view, int displayMode) {
        return new ManagedDrawable(real, url, owner, original, displayMode);
    }

    @Override
    public void draw(Canvas canvas) {
        if (recycled) {
            return;
        }
        // A miss leaves real null, so the next draw asks the cache again.
        if (real == null) {
            real = owner.getCachedDrawable(url, displayMode);
        }
        Drawable shown = real != null ? real : original;
        if (shown != null) {
            // Bounds are copied on every draw because the shown drawable can change between draws,
            // from original to a refilled real.
            shown.setBounds(getBounds());
            shown.draw(canvas);
        }
    }

    public void recycle() {
        recycled = true;
        real = null;
        original = null;
    }

    public void unbind() {
        real = null;
    }

    public boolean isRecycled() {
        return recycled;
    }

    /**
     * Counts only a bound BitmapDrawable, so this gives 0 after unbind even while the bitmap may
     * still sit in the cache.
     */
    public long getMemorySize() {
        return real instanceof BitmapDrawable ? ((BitmapDrawable) real).getBitmap().getByteCount() : 0;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public Drawable getCurrent() {
        // Returns the wrapper itself while unbound, not the original.
        return real != null ? real : this;
    }

    @Override
    public int getIntrinsicWidth() {
        Drawable shown = real != null ? real : original;
        // -1 is the Drawable value for having no intrinsic size.
        return shown != null ? shown.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        Drawable shown = real != null ? real : original;
        return shown != null ? shown.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        // Applied to the bound drawable only; nothing is kept for one that draw fetches later.
        if (real != null) {
            real.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (real != null) {
            real.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT while unbound, since the original or nothing may be drawn then.
        return real != null ? real.getOpacity() : PixelFormat.TRANSLUCENT;
    }
}
