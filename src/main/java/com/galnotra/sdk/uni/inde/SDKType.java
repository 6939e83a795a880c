package com.galnotra.sdk.uni.inde;

/**
 * The channel SDK in use. Its name is the channel's plat value in server requests and part of the
 * meta-data keys and of the notify path.
 */
public enum SDKType {
  TYPE_TAPTAP_INAPP("taptap_inapp");

  /**
   * Not the constant's name(): TYPE_TAPTAP_INAPP gives "taptap_inapp".
   */
  private final String name;

  SDKType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
