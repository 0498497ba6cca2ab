package com.dorsadex.odf.ocr.client;

/**
 * api/v1 - this is the first OCR SDK runtime client interface
 * api/v2 - this is the second OCR SDK runtime client interface
 */
public enum OcrApiVersion {

  /**
   * Path segment that OcrClientBuilder appends after the base URL's authority.
   */
  SDK_11("api/v1"),
  SDK_12("api/v2");

  private final String path;

  OcrApiVersion(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
