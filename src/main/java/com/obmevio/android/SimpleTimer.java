package com.obmevio.android;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts whole seconds while started, on the main Looper. stop() pauses and keeps the count; when
 * the count reaches finishSeconds, onEnd fires once and the timer stops with its count reset.
 */
public class SimpleTimer {
  private static final long TICK_MILLIS = 1000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private long finishSeconds;
  private long elapsedSeconds;
  private boolean running;
  private OnTickListener onTickListener;
  private OnEndListener onEndListener;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      elapsedSeconds++;
      long secondsLeft = Math.max(finishSeconds - elapsedSeconds, 0);
      if (onTickListener != null) {
        onTickListener.onTick(secondsLeft);
      }
      if (secondsLeft > 0) {
        handler.postDelayed(this, TICK_MILLIS);
        return;
      }
      // Stopped and reset before onEnd, so the listener may start the timer again.
      stop();
      elapsedSeconds = 0;
      if (onEndListener != null) {
        onEndListener.onEnd();
      }
    }
  };

  public SimpleTimer(long finishSeconds) {
    this.finishSeconds = finishSeconds;
  }

  public void start() {
    if (running) {
      return;
    }
    running = true;
    handler.postDelayed(tick, TICK_MILLIS);
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }

  public void setFinishSeconds(long finishSeconds) {
    this.finishSeconds = finishSeconds;
  }

  public void setOnTickListener(OnTickListener onTickListener) {
    this.onTickListener = onTickListener;
  }

  public void setOnEndListener(OnEndListener onEndListener) {
    this.onEndListener = onEndListener;
  }

  public interface OnTickListener {
    void onTick(long secondsLeft);
  }

  public interface OnEndListener {
    void onEnd();
  }
}
