package com.obmevio.android.api.b;

/**
 * A cached request's key (its file name) and how often it has been tried. Ordered and equal by key.
 */
public class CacheItem implements Comparable<CacheItem> {
  private static final int MAX_RETRY_COUNT = 10;

  private final String key;
  private int retryCount;

  public CacheItem(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public int getRetryCount() {
    return retryCount;
  }

  /**
   * Counts one try; false once MAX_RETRY_COUNT tries have been made.
   */
  public boolean canRetry() {
    if (retryCount >= MAX_RETRY_COUNT) {
      return false;
    }
    retryCount++;
    return true;
  }

  @Override
  public int compareTo(CacheItem other) {
    return key.compareTo(other.key);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CacheItem)) {
      return false;
    }
    return key.equals(((CacheItem) o).key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }
}
