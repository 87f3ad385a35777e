/*
 * Keeps a disk-backed queue of requests to replay, one ".wglog" JSON file per CacheItem key under
 * the app cache's "Request" folder. store() writes a file and queues the item, and run() replays
 * the first queued item as a POST. The reply decides whether the item is removed, resent after a
 * token refresh or left for a later run. remove() always calls scheduleRun(), so each removal arms
 * the next replay 30 seconds later on the Handler's thread.
 */
package com.obmevio.android.api.b;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obmevio.android.GsonHolder;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.api.services.AuthInterceptor;
import com.obmevio.android.utility.FileUtils;
import com.obmevio.android.utility.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestCache implements Runnable {
  /**
   * Every replay is sent with this content type, whatever the request's original method.
   */
  private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

  // store() and remove() also run on OkHttp's threads.
  private SortedSet<CacheItem> pendingTasks = Collections.synchronizedSortedSet(new TreeSet<>());
  private File cacheDir;
  /**
   * Created with no Looper argument, so the constructor must run on a thread that has a Looper,
   * and run() executes there.
   */
  private Handler handler;

  public RequestCache(Context context) {
    handler = new Handler();
    cacheDir = new File(context.getCacheDir(), "Request");
    if (!cacheDir.exists()) {
      cacheDir.mkdir();
    }

    File[] files = cacheDir.listFiles();
    for (File file : files) {
      if (file.getName().endsWith(".wglog")) {
        // Rebuilds the queue from files left by earlier runs, so stored requests outlive the
        // process.
        pendingTasks.add(new CacheItem(FileUtils.parseFileName(file.getName())));
      }
    }
  }

  private File fileFor(String filename) {
    return new File(cacheDir, filename + ".wglog");
  }

  public void store(Request request) {
    CachedRequest post = new CachedRequest.Builder()
      .setUrl(request.url().toString())
      .setBody(StringUtils.bodyToString(request))
      .build();

    try {
      // The request tag must be a CacheItem; another type throws ClassCastException, which the
      // IOException handler does not catch.
      CacheItem cacheItem = (CacheItem) request.tag();
      File file = fileFor(cacheItem.getKey());
      try (FileOutputStream fos = new FileOutputStream(file)) {
        fos.write(GsonHolder.GSON.toJson(post).getBytes());
      }
      Log.d("WgCache", "store file=" + file.getName());

      // The item is queued only after its file is written, so a failed write leaves nothing
      // queued.
      pendingTasks.add(cacheItem);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void remove(Object tag) {
    if (tag != null && tag instanceof CacheItem) {
      CacheItem cacheItem = (CacheItem) tag;
      File file = fileFor(cacheItem.getKey());
      if (file.exists()) {
        Log.d("WgCache", "delete file=" + file.getName());
        file.delete();
      }

      pendingTasks.remove(cacheItem);
    }
    // Runs even when the tag is null or not a CacheItem, so every call pushes the next replay 30
    // seconds out.
    scheduleRun();
  }

  public void scheduleRun() {
    // Removing the earlier post first keeps at most one run pending and restarts the delay, e.g.
    // two calls 10 s apart fire once, 30 s after the second.
    handler.removeCallbacks(this);
    handler.postDelayed(this, 30 * 1000);
  }

  @Override
  public void run() {
    if (pendingTasks.isEmpty()) {
      return;
    }

    CacheItem cacheItem = pendingTasks.first();
    // Exhausted or unreadable items are dropped through remove(), which also schedules the next
    // item.
    if (!cacheItem.canRetry()) {
      remove(cacheItem);
      return;
    }

    File file = fileFor(cacheItem.getKey());
    if (!file.exists()) {
      Log.d("WgCache", file.getName() + " is not exist.");
      remove(cacheItem);
      return;
    }

    Log.d("WgCache", "retry=" + cacheItem.getRetryCount() + ", " + cacheItem.getKey());

    CachedRequest cached;
    Request request;
    try {
      cached = GsonHolder.GSON.fromJson(FileUtils.readFile(file), CachedRequest.class);
      request = new Request.Builder()
        .url(cached.getUrl())
        .post(RequestBody.create(FORM_MEDIA_TYPE, cached.getBody()))
        .tag(cacheItem)
        .build();
    } catch (Exception e) {
      Log.d("WgCache", "Parse request failed");
      remove(cacheItem);
      return;
    }

    ApiClient.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // A network failure is only logged; the item stays queued until something calls
        // scheduleRun() again.
        Log.e("WgCache", e.getMessage(), e);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        String responseStr = response.body().string();
        try {
          ApiResponse base = GsonHolder.GSON.fromJson(responseStr, ApiResponse.class);
          Object tag = response.request().tag();
          if (base.isSuccess()) {
            remove(tag);
          } else {
            int errorCode = base.getErrorCode();
            switch (errorCode) {
              case 1006: {
                // Refresh the access token and resend the cached request
                try {
                  AuthInterceptor.refreshAccessToken();
                  // Resends a clone with this same callback, since an OkHttp call can execute only
                  // once.
                  call.clone().enqueue(this);
                } catch (Exception ignored) {
                }
              }
              break;

              case 1357:
              case 1363: {
                remove(tag);
              }
              break;

              default: {
                // Other error codes keep the file and item and try again after the 30 second
                // delay.
                scheduleRun();
              }
              break;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  public boolean hasPending() {
    return !pendingTasks.isEmpty();
  }

  /**
   * Pending Handler posts are left in place; a later run() finds the set empty and returns.
   */
  public void clearCache() {
    Log.d("WgCache", "Request cache clear.");
    pendingTasks.clear();
    File[] files = cacheDir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.getName().endsWith(".wglog")) {
          file.delete();
        }
      }
    }
  }
}
