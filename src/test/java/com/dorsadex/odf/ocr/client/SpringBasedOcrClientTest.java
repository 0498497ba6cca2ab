/*
 * Exercises OcrClient end to end over HTTP against an OcrServiceStub started once on a free local
 * port and shared by all tests, each of which opens its own tasks. The stub builds each result as
 * XML from what it received (page number, image size, pattern size, parameters), so the tests
 * check those values in the results instead of recognised text. The authentication tests start
 * their own servers.
 */
package com.dorsadex.odf.ocr.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.odf.ocr.domain.OcrParam;
import com.dorsadex.odf.ocr.domain.OcrStatus;
import com.dorsadex.odf.ocr.domain.OcrTaskResponse;
import com.dorsadex.odf.ocr.stub.OcrServiceStub;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestClientResponseException;

class SpringBasedOcrClientTest {

  /**
   * The images differ in length, 5 and 3 bytes, so a result's imageSize attribute shows which page
   * it came from.
   */
  private static final byte[] IMAGE = {1, 2, 3, 4, 5};
  private static final byte[] OTHER_IMAGE = {6, 7, 8};
  private static final byte[] PATTERN = "<pattern/>".getBytes(StandardCharsets.UTF_8);
  /**
   * 32 ASCII characters make a 256-bit key, the shortest key the Nimbus HS256 signer and verifier
   * accept.
   */
  private static final String JWT_SECRET = "0123456789abcdef0123456789abcdef";

  private static OcrServiceStub service;
  private static OcrClient client;

  @BeforeAll
  static void startService() throws IOException {
    service = new OcrServiceStub(0);
    service.start();
    client = new OcrClientBuilder(service.getUrl()).build();
  }

  @AfterAll
  static void stopService() {
    service.stop();
  }

  @Test
  void healthCheck() throws IOException {
    assertTrue(client.healthCheck());

    // A port bound and released by a ServerSocket has no listener, so the second client cannot
    // connect and healthCheck must return false rather than throw.
    int freePort;
    try (ServerSocket socket = new ServerSocket(0)) {
      freePort = socket.getLocalPort();
    }
    assertFalse(new OcrClientBuilder("http://localhost:" + freePort).build().healthCheck());
  }

  @Test
  void submitImageAddsPagesToTask() {
    String taskId = client.submitImage(IMAGE).getTask().getId();
    // Passing the task id appends a page to the existing task, so the id and the SUBMITTED status
    // are unchanged and page 2 (pages count from 1) is OTHER_IMAGE.
    OcrTaskResponse second = client.submitImage(taskId, OTHER_IMAGE);

    assertEquals(taskId, second.getTask().getId());
    assertEquals(OcrStatus.SUBMITTED, second.getTask().getStatus());
    assertArrayEquals(OTHER_IMAGE, client.downloadPreprocessed(taskId, 2));
    NullPointerException e = assertThrows(NullPointerException.class, () -> client.submitImage(null, IMAGE));
    assertEquals("This method does not accept null task ID, use #submitImage(byte[]) instead", e.getMessage());
  }

  @Test
  void processDocumentWithPattern() {
    String taskId = client.submitImage(IMAGE).getTask().getId();
    client.submitPattern(taskId, PATTERN);

    OcrTaskResponse response = client.processDocument(taskId, Map.of(OcrParam.LANGUAGE, "de"));

    assertEquals(OcrStatus.COMPLETED, response.getTask().getStatus());
    String result = new String(client.downloadFirst(taskId), StandardCharsets.UTF_8);
    // patternSize is the byte length of the stored pattern, 10 for <pattern/>, and each parameter
    // comes back as a param element named by its key.
    assertTrue(result.contains("patternSize=\"" + PATTERN.length + "\""), result);
    assertTrue(result.contains("<param name=\"language\">de</param>"), result);
  }

  @Test
  void processImageWithAndWithoutPattern() {
    // The ampersand must reappear escaped as &amp; in the result, which shows the value crossed
    // the multipart request unchanged.
    Map<String, String> params = Map.of(OcrParam.DICTIONARY, "alpha & beta");
    String withoutPattern = client.processImage(IMAGE, params).getTask().getId();
    String withPattern = client.processImage(IMAGE, PATTERN, params).getTask().getId();

    String result = new String(client.downloadFirst(withoutPattern), StandardCharsets.UTF_8);
    assertTrue(result.contains("<param name=\"dictionary\">alpha &amp; beta</param>"), result);
    assertFalse(result.contains("patternSize"), result);
    result = new String(client.downloadFirst(withPattern), StandardCharsets.UTF_8);
    assertTrue(result.contains("patternSize=\"" + PATTERN.length + "\""), result);
  }

  @Test
  void getTaskStatus() {
    String submitted = client.submitImage(IMAGE).getTask().getId();
    // processImage submits and processes in one call, so this task is COMPLETED while the first
    // one stays SUBMITTED.
    String processed = client.processImage(IMAGE, Map.of()).getTask().getId();

    assertEquals(OcrStatus.SUBMITTED, client.getTaskStatus(submitted).getTask().getStatus());
    OcrTaskResponse response = client.getTaskStatus(processed);
    assertEquals(processed, response.getTask().getId());
    assertEquals(OcrStatus.COMPLETED, response.getTask().getStatus());
  }

  @Test
  void downloadResultsAndPreprocessedPages() {
    String taskId = client.submitImage(IMAGE).getTask().getId();
    client.submitImage(taskId, OTHER_IMAGE);
    client.processDocument(taskId, Map.of());

    String first = new String(client.downloadFirst(taskId), StandardCharsets.UTF_8);
    String second = new String(client.download(taskId, 2), StandardCharsets.UTF_8);
    assertTrue(first.contains("page=\"1\" imageSize=\"" + IMAGE.length + "\""), first);
    assertTrue(second.contains("page=\"2\" imageSize=\"" + OTHER_IMAGE.length + "\""), second);
    assertArrayEquals(IMAGE, client.downloadPreprocessed(taskId, 1));
  }

  @Test
  void apiVersionSetsBaseUrl() {
    // The path and query of the given URL are dropped; only scheme, host and port remain, followed
    // by the version path.
    String url = service.getUrl() + "/some/path?query";
    SpringBasedOcrClient sdk11 = (SpringBasedOcrClient) new OcrClientBuilder(url).build();
    SpringBasedOcrClient sdk12 = (SpringBasedOcrClient) new OcrClientBuilder(url).useSdk12().build();

    assertEquals(service.getUrl() + "/api/v1", sdk11.getBaseUrl());
    assertEquals(service.getUrl() + "/api/v2", sdk12.getBaseUrl());
    // The stub serves both versions from one task map, so a task made through one version is found
    // through the other.
    String taskId = sdk11.submitImage(IMAGE).getTask().getId();
    assertEquals(OcrStatus.SUBMITTED, sdk12.getTaskStatus(taskId).getTask().getStatus());
  }

  @Test
  void basicAndJwtAuth() throws Exception {
    // New servers are used because requireBasicAuth and requireJwtAuth apply to every request on a
    // server, so setting them on the shared one would refuse the shared client's calls.
    OcrServiceStub basicService = new OcrServiceStub(0);
    OcrServiceStub jwtService = new OcrServiceStub(0);
    basicService.requireBasicAuth("user", "password");
    jwtService.requireJwtAuth(JWT_SECRET);
    basicService.start();
    jwtService.start();
    try {
      Duration period = Duration.ofMinutes(5);
      assertAccepted(new OcrClientBuilder(basicService.getUrl()).withBasicAuth("user", "password").build());
      assertAccepted(new OcrClientBuilder(jwtService.getUrl()).withJwtAuth("issuer", JWT_SECRET, period).build());
      assertUnauthorized(new OcrClientBuilder(basicService.getUrl()).withBasicAuth("user", "wrong").build());
      // The upper-cased secret has the same length but is another key, so the token fails
      // verification.
      assertUnauthorized(new OcrClientBuilder(jwtService.getUrl()).withJwtAuth("issuer", JWT_SECRET.toUpperCase(), period).build());
    } finally {
      basicService.stop();
      jwtService.stop();
    }
  }

  @Test
  void errorCarriesServiceText() {
    RestClientResponseException e = assertThrows(RestClientResponseException.class, () -> client.getTaskStatus("no-such-task"));

    assertEquals(404, e.getStatusCode().value());
    // The message joins the status code and reason with the plain-text body the service sent.
    assertEquals("404 Not Found: Unknown task: no-such-task", e.getMessage());
  }

  private static void assertAccepted(OcrClient authClient) {
    assertEquals(OcrStatus.SUBMITTED, authClient.submitImage(IMAGE).getTask().getStatus());
  }

  private static void assertUnauthorized(OcrClient authClient) {
    RestClientResponseException e = assertThrows(RestClientResponseException.class, () -> authClient.submitImage(IMAGE));
    // The basic and the JWT refusal texts both contain "Wrong or missing", so one check covers
    // either scheme.
    assertTrue(e.getMessage().startsWith("401 "), e.getMessage());
    assertTrue(e.getMessage().contains("Wrong or missing"), e.getMessage());
  }
}
