/*
 * Logs each outgoing OCR request at debug level with its method and URI, passes the request and
 * body unchanged to the next step of the interceptor chain, then logs the response status code and
 * returns that response unaltered.
 */
package com.dorsadex.odf.ocr.client;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

class OcrClientRequestLogger implements ClientHttpRequestInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(OcrClientRequestLogger.class);

  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
    logger.debug("OCR request: {} {}", request.getMethod(), request.getURI());
    // If execute throws, the exception propagates and no response line is logged.
    ClientHttpResponse response = execution.execute(request, body);
    logger.debug("OCR response: {} {} -> {}", request.getMethod(), request.getURI(), response.getStatusCode().value());
    return response;
  }
}
