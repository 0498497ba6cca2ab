/*
 * Adds a bearer token to every outgoing request made through a RestTemplate that registers this
 * interceptor, fetching the token from the JwtCache at the moment each request is sent.
 */
package com.dorsadex.odf.ocr.client;

import com.dorsadex.odf.ocr.jwt.JwtCache;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

class JwtAuthorizationInterceptor implements ClientHttpRequestInterceptor {

  private static final String AUTHORIZATION_HEADER_VALUE_TEMPLATE = "Bearer %s";

  private final JwtCache jwtCache;

  JwtAuthorizationInterceptor(JwtCache jwtCache) {
    this.jwtCache = jwtCache;
  }

  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
    // The header is set rather than added, so any Authorization value already on the request is
    // replaced; e.g. token abc yields 'Bearer abc'.
    request.getHeaders().set(HttpHeaders.AUTHORIZATION, String.format(AUTHORIZATION_HEADER_VALUE_TEMPLATE, jwtCache.getToken()));
    return execution.execute(request, body);
  }
}
