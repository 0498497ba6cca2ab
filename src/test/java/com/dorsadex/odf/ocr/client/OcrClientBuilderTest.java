/*
 * Checks that building a client from a base URL that is not a URL throws IllegalArgumentException
 * quoting the given text.
 */
package com.dorsadex.odf.ocr.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OcrClientBuilderTest {

  @Test
  void refusesBaseUrlThatIsNotUrl() {
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new OcrClientBuilder("no url here").build());
    assertTrue(e.getMessage().contains("'no url here'"), e.getMessage());
  }
}
