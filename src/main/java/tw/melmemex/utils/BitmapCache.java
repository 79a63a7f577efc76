/*
 * Keeps one process-wide LRU cache of bitmaps, sized in kilobytes, and fills image views from it.
 * Missing bitmaps are loaded on a background task through a caller-supplied source. A generation
 * counter ties each load to the cache state it started under: invalidate empties the cache and
 * bumps the counter, and a load that finishes under an older generation is discarded and
 * restarted. Callers get the shared object through getInstance or getDefaultInstance, and the
 * cache helpers all go through that static instance.
 */
package tw.melmemex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

public class BitmapCache {
  private static BitmapCache instance;
  private LruCache<String, Bitmap> cache;
  /**
   * Incremented only by invalidate; each load compares against it when it completes.
   */
  private int generation = 0;
  public interface BitmapSource{

    public Bitmap load();
  }

  private BitmapCache(int maxSizeKb) {
    cache = new LruCache<String, Bitmap>(maxSizeKb){

      @Override
      protected int sizeOf(String key, Bitmap value) {
        return getBitmapSizeKb(key, value);
      }

      protected int getBitmapSizeKb(String key, Bitmap bitmap) {
        // Integer division, so a bitmap under 1024 bytes counts as 0 KB and a 4000-byte one counts
        // as 3 KB.
        return bitmap.getByteCount()/1024;
      }
    };
  }

  private void putBitmap(String key, Bitmap bitmap) {
    // An existing entry under the same key is kept, not replaced.
    if(getBitmap(key) == null) {
      instance.cache.put(key, bitmap);
    }
  }

  private void removeBitmap(String key) {
    if(getBitmap(key) != null) {
      instance.cache.remove(key);
    }
  }

  private Bitmap getBitmap(String key) {
    return instance.cache.get(key);
  }


  public static BitmapCache getDefaultInstance() {
    // One tenth of the heap limit; for example, a 256 MB heap gives 262144 KB and a cache of 26214
    // KB.
    return getInstance(getMaxMemoryKb()/10);
  }

  public static BitmapCache getInstance(int maxSizeKb) {
    // The first call creates the cache at the given size. Every later call resizes the existing
    // cache instead, so the latest size wins.
    if(instance == null) {
      synchronized (BitmapCache.class) {
        if(instance == null) {
          instance = new BitmapCache(maxSizeKb);
        }
      }
    } else {
      instance.cache.resize(maxSizeKb);
    }
    return  instance;
  }

  public static int getMaxMemoryKb() {
    return (int) (Runtime.getRuntime().maxMemory()/1024);
  }

  private class LoadTask extends AsyncTask<Void, Void, Bitmap>{
    private final Context context;
    private final ImageView imageView;
    private final int generation;
    private final String cacheKey;
    private final BitmapSource source;

    public LoadTask(Context context, ImageView imageView, int generation, String cacheKey, BitmapSource source) {
      super();
      this.context = context;
      this.imageView = imageView;
      this.generation = generation;
      this.cacheKey = cacheKey;
      this.source = source;
    }

    protected Bitmap loadBitmap(Void... params) {
      return source.load();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      // Runs source.load off the main thread; the result reaches deliver on the main thread
      // through onPostExecute.
      return loadBitmap(params);
    }

    protected void deliver(Bitmap bitmap) {
      if(bitmap != null) {
        if(BitmapCache.this.generation == generation) {
          BitmapCache.this.putBitmap(cacheKey, bitmap);
          imageView.setImageBitmap(bitmap);
        } else {
          // the cache was invalidated while loading, so load again for the current generation
          BitmapCache.this.removeBitmap(cacheKey);
          LoadTask newTask = new LoadTask(context, imageView, BitmapCache.this.generation, cacheKey, source);
          newTask.execute();
        }
      } else {
        // A null load clears the view to transparent rather than leaving the previous image.
        imageView.setImageDrawable(context.getResources().getDrawable(android.R.color.transparent));
      }
    }


    @Override
    protected void onPostExecute(Bitmap bitmap) {
      deliver(bitmap);
    }
  }

  public void display(Context context, ImageView imageView, String cacheKey,
                         BitmapSource source) {
    Bitmap bitmap = BitmapCache.this.getBitmap(generation + "," + cacheKey);
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
    } else {
      LoadTask task = new LoadTask(context, imageView, generation, cacheKey, source);
      task.execute();
    }
  }

  public void invalidate() {
    if(cache != null) {
      cache.evictAll();
    }
    generation++;
  }
}
