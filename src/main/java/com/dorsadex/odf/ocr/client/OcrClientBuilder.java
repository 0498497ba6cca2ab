/*
 * Assembles an OcrClient: the fluent setters pick the API version and at most one authentication
 * interceptor, and build() turns that state into a configured RestTemplate wrapped in a
 * SpringBasedOcrClient. Each auth setter overwrites the previous choice, so the last one called
 * before build() wins. build() reads the builder state at call time, so setters called afterwards
 * do not change clients already built.
 */
package com.dorsadex.odf.ocr.client;

import com.dorsadex.odf.ocr.jwt.JwtCache;
import com.dorsadex.util.jwt.JwtService;
import com.dorsadex.util.jwt.TenantIdProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.ClassUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class OcrClientBuilder {

  /**
   * Subject name passed to JwtCache when the caller does not supply one.
   */
  private static final String DEFAULT_JWT_SERVICE_USERNAME = "OCR_CLIENT_JWT_SUBJECT";

  private final String baseUrl;
  /**
   * Defaults to the deprecated SDK_11 path unless useSdk12() is called.
   */
  private OcrApiVersion apiVersion = OcrApiVersion.SDK_11;
  /**
   * Null means no authentication; build() filters it out rather than registering a null
   * interceptor.
   */
  private ClientHttpRequestInterceptor authInterceptor;

  public OcrClientBuilder(String baseUrl) {
    this.baseUrl = Objects.requireNonNull(baseUrl, "Base URL must not be null");
  }

  /**
   * @deprecated SDK 1.1 is deprecated, please use SDK 1.2
   */
  @Deprecated
  public OcrClientBuilder useSdk11() {
    apiVersion = OcrApiVersion.SDK_11;
    return this;
  }

  public OcrClientBuilder useSdk12() {
    apiVersion = OcrApiVersion.SDK_12;
    return this;
  }

  public OcrClientBuilder withoutAuth() {
    this.authInterceptor = null;
    return this;
  }

  public OcrClientBuilder withBasicAuth(String username, String password) {
    this.authInterceptor = new BasicAuthenticationInterceptor(username, password);
    return this;
  }

  public OcrClientBuilder withJwtAuth(JwtService jwtService, Duration tokenReusePeriod) {
    return withJwtAuth(jwtService, tokenReusePeriod, DEFAULT_JWT_SERVICE_USERNAME);
  }

  public OcrClientBuilder withJwtAuth(JwtService jwtService, Duration tokenReusePeriod, String jwtServiceUsername) {
    JwtCache jwtCache = new JwtCache(jwtService, tokenReusePeriod, jwtServiceUsername);
    this.authInterceptor = new JwtAuthorizationInterceptor(jwtCache);
    return this;
  }

  /**
   * Builds a JwtService from the issuer and secret, then takes the default subject name through
   * the two-argument overload.
   */
  public OcrClientBuilder withJwtAuth(String jwtIssuer, String jwtSecret, Duration tokenReusePeriod) {
    JwtService jwtService = new JwtService();
    jwtService.setTenantIdProvider(new TenantIdProvider());
    jwtService.setIssuer(jwtIssuer);
    jwtService.setSecret(jwtSecret);

    return withJwtAuth(jwtService, tokenReusePeriod);
  }

  public OcrClient build() {
    // The logger comes first and the auth interceptor second, and RestTemplate runs interceptors
    // in list order; a null authInterceptor leaves only the logger.
    List<ClientHttpRequestInterceptor> interceptors =
      Stream.of(new OcrClientRequestLogger(), authInterceptor).filter(Objects::nonNull).collect(Collectors.toList());
    RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
    restTemplate.setErrorHandler(new OcrResponseErrorHandler());
    restTemplate.setInterceptors(interceptors);
    // Runs after the RestTemplate constructor has filled in its default converters, because it
    // edits that list in place.
    replaceXmlDatabindConverterWithJaxb(restTemplate);
    String baseUriTemplate = createBaseUriTemplate();
    // Relative paths used by SpringBasedOcrClient, such as /cloud/getTaskStatus, are resolved
    // against this base.
    restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUriTemplate));

    return new SpringBasedOcrClient(baseUriTemplate, restTemplate);
  }

  // use JAXB implementation to read XML responses
  @SuppressWarnings("unchecked")
  private static void replaceXmlDatabindConverterWithJaxb(RestTemplate restTemplate) {
    ClassLoader classLoader = restTemplate.getClass().getClassLoader();
    boolean jackson2XmlPresent = ClassUtils.isPresent("com.fasterxml.jackson.dataformat.xml.XmlMapper", classLoader);
    boolean jaxb2Present = ClassUtils.isPresent("javax.xml.bind.Binder", classLoader);

    // Only when both libraries are on the classpath is the Jackson XML converter removed by class
    // name and a JAXB root-element converter appended to the end of the list; otherwise the
    // converters stay as RestTemplate created them.
    if (jackson2XmlPresent && jaxb2Present) {
      restTemplate.getMessageConverters().removeIf(converter ->
        converter.getClass().getCanonicalName().equals("org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter"));
      try {
        restTemplate.getMessageConverters()
          .add((HttpMessageConverter) Class.forName("org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter").newInstance());
      } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
        // should never happen
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * @return template <i>protocol</i>://<i>authority</i>/api/v<i>version</i>
   * where <i>protocol</i> and <i>authority</i> - taken from provided base URL
   */
  private String createBaseUriTemplate() {
    try {
      URL url = new URL(baseUrl);
      return String.format("%s://%s/%s", url.getProtocol(), url.getAuthority(), apiVersion.getPath());
    } catch (MalformedURLException e) {
      // A bad URL therefore fails during build() rather than on the first request.
      throw new IllegalArgumentException(String.format("Unable to parse provided URL: '%s'", baseUrl), e);
    }
  }
}
