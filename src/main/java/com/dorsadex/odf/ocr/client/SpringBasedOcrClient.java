/*
 * Implements each OcrClient operation as one HTTP call on the RestTemplate it is given, relying on
 * that template for the base URI, authentication, error handling and XML conversion. Downloads
 * send a GET with an octet-stream Accept header and return the raw bytes, while the status, submit
 * and process calls ask for XML and map it to OcrTaskResponse. Submissions post multipart forms
 * with the image under the file part and an optional pattern under the pattern part. Every method
 * builds fresh headers through prepareHeaders, so calls share no mutable state beyond the
 * template.
 */
package com.dorsadex.odf.ocr.client;

import com.dorsadex.odf.ocr.domain.OcrParam;
import com.dorsadex.odf.ocr.domain.OcrTaskResponse;
import com.dorsadex.odf.ocr.util.FileByteArrayResource;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring-powered implementation of {@code OcrClient} interface
 */
public class SpringBasedOcrClient implements OcrClient {

  private static final Logger logger = LoggerFactory.getLogger(SpringBasedOcrClient.class);

  /**
   * Joined with a leading slash where it is used, unlike the other paths, which already carry one.
   */
  private static final String HEALTH_CHECK_PATH = "health-check";
  private static final String DOWNLOAD_PATH = "/cloud/download";
  private static final String DOWNLOAD_PREPROCESSED_PATH = "/cloud/download/preprocessed";
  private static final String GET_TASK_STATUS_PATH = "/cloud/getTaskStatus";
  private static final String SUBMIT_PATTERN_PATH = "/cloud/submitPattern";
  private static final String SUBMIT_IMAGE_PATH = "/cloud/submitImage";
  private static final String PROCESS_IMAGE_PATH = "/cloud/processImage";
  private static final String PROCESS_DOCUMENT_PATH = "/cloud/processDocument";

  private static final String FILE_REQUEST_PART = "file";
  private static final String FILE_VALUE_FILE_NAME = "file.bin";
  private static final String PATTERN_REQUEST_PART = "pattern";
  private static final String PATTERN_VALUE_FILE_NAME = "pattern.bin";
  private static final String TASK_ID_PARAM = "taskId";

  /**
   * Kept only for getBaseUrl; requests resolve their paths through the template's own URI handler.
   */
  private final String baseUrl;

  private final RestTemplate restTemplate;

  public SpringBasedOcrClient(String baseUrl, RestTemplate restTemplate) {
    this.baseUrl = baseUrl;
    this.restTemplate = restTemplate;
  }

  @Override
  public boolean healthCheck() {
    try {
      ResponseEntity<String> responseEntity = restTemplate.getForEntity("/" + HEALTH_CHECK_PATH, String.class);
      // Only 200 counts as healthy, so any other 2xx or 3xx status returns false here, while error
      // statuses that the template's error handler turns into a RestClientException end up in the
      // catch.
      return responseEntity.getStatusCode() == HttpStatus.OK;
    } catch (RestClientException e) {
      // RestClientException usually means that URL is invalid or service is unavailable
      logger.warn("Health check request failed: {}", e.getMessage(), e);
      return false;
    }
  }

  @Override
  public byte[] download(String taskId, int result) {
    HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_OCTET_STREAM);

    // The template expands and encodes the variables; e.g. taskId abc and result 2 give
    // /cloud/download?taskId=abc&result=2.
    return restTemplate
      .exchange(
        DOWNLOAD_PATH + "?taskId={taskId}&result={result}",
        HttpMethod.GET,
        new HttpEntity<>(headers),
        byte[].class,
        taskId,
        result
      )
      .getBody();
  }

  @Override
  public byte[] downloadFirst(String taskId) {
    // Shortcut that always requests result number 1.
    return download(taskId, 1);
  }

  @Override
  public byte[] downloadPreprocessed(String taskId, int page) {
    HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_OCTET_STREAM);

    return restTemplate
      .exchange(
        DOWNLOAD_PREPROCESSED_PATH + "?taskId={taskId}&page={page}", HttpMethod.GET, new HttpEntity<>(headers), byte[].class, taskId, page)
      .getBody();
  }

  @Override
  public OcrTaskResponse getTaskStatus(String taskId) {
    HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);

    return restTemplate
      .exchange(GET_TASK_STATUS_PATH + "?taskId={taskId}", HttpMethod.GET, new HttpEntity<>(headers), OcrTaskResponse.class, taskId)
      .getBody();
  }

  @Override
  public OcrTaskResponse submitPattern(String taskId, byte[] pattern) {
    MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
    requestBody.add(PATTERN_REQUEST_PART, new FileByteArrayResource(pattern, PATTERN_VALUE_FILE_NAME));

    // Accept asks for the XML OcrTaskResponse reply, while Content-Type marks the request body as
    // a multipart form.
    HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

    HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(requestBody, headers);

    return restTemplate.postForEntity(SUBMIT_PATTERN_PATH + "?taskId={taskId}", requestEntity, OcrTaskResponse.class, taskId).getBody();
  }

  @Override
  public OcrTaskResponse submitImage(byte[] image) {
    MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
    // No taskId query parameter is sent, so the service receives only the image.
    requestBody.add(FILE_REQUEST_PART, new FileByteArrayResource(image, FILE_VALUE_FILE_NAME));

    HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

    HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(requestBody, headers);

    return restTemplate.postForEntity(SUBMIT_IMAGE_PATH, requestEntity, OcrTaskResponse.class).getBody();
  }

  @Override
  public OcrTaskResponse submitImage(String taskId, byte[] image) {
    // Null is rejected before any request is made; callers without a task ID use the one-argument
    // overload, which omits the query parameter.
    Objects.requireNonNull(taskId, "This method does not accept null task ID, use #submitImage(byte[]) instead");

    MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
    requestBody.add(FILE_REQUEST_PART, new FileByteArrayResource(image, FILE_VALUE_FILE_NAME));

    HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

    HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(requestBody, headers);

    return restTemplate.postForEntity(SUBMIT_IMAGE_PATH + "?taskId={taskId}", requestEntity, OcrTaskResponse.class, taskId).getBody();
  }

  @Override
  public OcrTaskResponse processImage(byte[] image, Map<String, String> processParams) {
    MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
    requestBody.add(FILE_REQUEST_PART, new FileByteArrayResource(image, FILE_VALUE_FILE_NAME));
    // Whatever OcrParam.prepareProcessImageParams yields is added as extra form fields after the
    // file part, in the insertion order that LinkedMultiValueMap keeps.
    OcrParam.prepareProcessImageParams(processParams).forEach(requestBody::add);

    HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

    HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(requestBody, headers);

    return restTemplate.postForEntity(PROCESS_IMAGE_PATH, requestEntity, OcrTaskResponse.class).getBody();
  }

  @Override
  public OcrTaskResponse processImage(byte[] image, byte[] pattern, Map<String, String> processParams) {
    MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
    requestBody.add(FILE_REQUEST_PART, new FileByteArrayResource(image, FILE_VALUE_FILE_NAME));
    // Same form as the overload without a pattern, plus the pattern part between the file and the
    // parameters.
    requestBody.add(PATTERN_REQUEST_PART, new FileByteArrayResource(pattern, PATTERN_VALUE_FILE_NAME));
    OcrParam.prepareProcessImageParams(processParams).forEach(requestBody::add);

    HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

    HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(requestBody, headers);

    return restTemplate.postForEntity(PROCESS_IMAGE_PATH, requestEntity, OcrTaskResponse.class).getBody();
  }

  @Override
  public OcrTaskResponse processDocument(String taskId, Map<String, String> processParams) {
    // Holds String values only, since no file part is sent; the task ID travels in the form body
    // rather than in the query string.
    MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
    requestBody.add(TASK_ID_PARAM, taskId);
    // A null map throws NullPointerException here, and a taskId key in the map is appended as a
    // second value next to the one added above rather than replacing it.
    processParams.forEach(requestBody::add);

    HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

    HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(requestBody, headers);

    return restTemplate.postForEntity(PROCESS_DOCUMENT_PATH, requestEntity, OcrTaskResponse.class).getBody();
  }

  String getBaseUrl() {
    return baseUrl;
  }

  @SuppressWarnings("WeakerAccess")
  RestTemplate getRestTemplate() {
    return restTemplate;
  }

  /**
   * Returns a new instance on each call because callers then set Content-Type on it.
   */
  private HttpHeaders prepareHeaders(MediaType mediaType) {
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(mediaType));
    return headers;
  }
}
