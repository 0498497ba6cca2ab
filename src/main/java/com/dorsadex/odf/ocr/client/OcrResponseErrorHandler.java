/*
 * Turns every HTTP error response seen by the RestTemplate into a thrown
 * RestClientResponseException whose message joins the status code, the status text and the body
 * decoded as text. toException reads the body through the overridden getResponseBody, and
 * encodeContent tells a body that could not be read apart from one that was empty.
 */
package com.dorsadex.odf.ocr.client;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestClientResponseException;

/**
 * Custom {@code ResponseErrorHandler} that reports HTTP error code and status text and adds response body if available
 */
class OcrResponseErrorHandler extends DefaultResponseErrorHandler {

  private static final Logger logger = LoggerFactory.getLogger(OcrResponseErrorHandler.class);
  /**
   * Sentinel compared by reference in encodeContent, so it marks a failed read, not merely an
   * empty body.
   */
  private static final byte[] EMPTY_BODY = new byte[0];

  @Override
  public void handleError(ClientHttpResponse response) throws IOException {
    throw toException(response);
  }

  // NOTE: this method will be called only in case of error
  // see "DefaultResponseErrorHandler.hasError" method for details
  @Override
  protected byte[] getResponseBody(ClientHttpResponse response) {
    try {
      return FileCopyUtils.copyToByteArray(response.getBody());
    } catch (IOException e) {
      logger.warn("Failed reading response body", e);
      return EMPTY_BODY;
    }
  }

  @SuppressWarnings("WeakerAccess")
  RestClientResponseException toException(ClientHttpResponse response) throws IOException {
    int statusCode = response.getStatusCode().value();
    byte[] responseBody = getResponseBody(response);
    Charset charset = getCharset(response);
    // E.g. a 404 with body 'no task' gives '404 Not Found: no task'.
    String message = String.format("%d %s: %s", statusCode, response.getStatusText(), encodeContent(responseBody, charset));

    return new RestClientResponseException(message, statusCode, response.getStatusText(), response.getHeaders(), responseBody, charset);
  }

  private static String encodeContent(byte[] responseBody, Charset charset) {
    if (ArrayUtils.isEmpty(responseBody)) {
      // A read that succeeded but found nothing yields a different zero-length array, so that case
      // reports no content.
      return responseBody == EMPTY_BODY ? "[failed reading error content]" : "[no error content]";
    }
    try {
      // Falls back to UTF-8 when the response declares no charset.
      return new String(responseBody, charset != null ? charset : StandardCharsets.UTF_8);
    } catch (Exception e) {
      logger.warn("Failed encoding error response body", e);
      return String.format("[failed converting error content to string, size=%d charset=%s]", responseBody.length, charset);
    }
  }
}
