/*
 * An abstract image kept by MemoryCache: its size, drawing surface and cost, invalidation, and
 * cropping or transforming into a new entry.
 */
package com.opera.mini;

/**
 * An image kept in a MemoryCache; its usage is what it costs the cache.
 */
public abstract class CacheEntry {
   public abstract int getUsage();

   public abstract int getWidth();

   public abstract int getHeight();

   public abstract Graphics getGraphics();

   public abstract void invalidate();

   public abstract CacheEntry createSubImage(int x, int y, int w, int h, int dx, int dy, int dw, int dh,
         int transform, int anchor, int alpha, boolean copy);
}
