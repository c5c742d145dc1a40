package com.weldenor.aladdincore.redis;

/**
 * Helper object utilized upon a new LUA response received.
 */
public class LUAResponse implements Comparable<LUAResponse> {

  public String id;
  public String value;
  public String[] namespace;

  @Override
  public int compareTo(LUAResponse another) {
    // Orders by id only; sorting throws if either id is null, as in plain GET results.
    return this.id.compareTo(another.id);
  }
}
