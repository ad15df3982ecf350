package com.aldavia.media;

/**
 * Resource constants for shared media resources.
 */
public final class R {
  private R() {
  }
}
