package com.dorsadex.odf.ocr.client;

import com.dorsadex.odf.ocr.domain.OcrTaskResponse;

import java.util.Map;

/**
 * Client interface to OCR SDK runtime service
 */
public interface OcrClient {

  /**
   * Executes a health check on an OCR SDK runtime service
   *
   * @return 'true' if OCR SDK runtime service alive and healthy
   */
  boolean healthCheck();

  /**
   * Download results in ODF XML format
   *
   * @param taskId task ID
   * @param result result page
   * @return result in ODF XML format
   */
  byte[] download(String taskId, int result);

  /**
   * @param taskId task ID
   * @return result in ODF XML format
   */
  byte[] downloadFirst(String taskId);

  /**
   * Download preprocessed image
   *
   * @param taskId task ID
   * @param page   page number
   * @return byte array containing preprocessed image
   */
  byte[] downloadPreprocessed(String taskId, int page);

  /**
   * Get task status
   *
   * @param taskId task ID
   * @return task status
   */
  OcrTaskResponse getTaskStatus(String taskId);

  /**
   * @param taskId  task ID
   * @param pattern ODF XML pattern
   * @return submitted task info
   */
  OcrTaskResponse submitPattern(String taskId, byte[] pattern);

  /**
   * @param image image as byte array
   * @return submitted task info
   */
  OcrTaskResponse submitImage(byte[] image);

  /**
   * @param taskId task ID
   * @param image  image as byte array
   * @return submitted task info
   */
  OcrTaskResponse submitImage(String taskId, byte[] image);

  /**
   * @param image         image to process
   * @param processParams processing parameters
   * @return submitted task info
   */
  OcrTaskResponse processImage(byte[] image, Map<String, String> processParams);

  /**
   * @param image         image to process
   * @param pattern       ODF XML pattern
   * @param processParams processing parameters
   * @return submitted task info
   */
  OcrTaskResponse processImage(byte[] image, byte[] pattern, Map<String, String> processParams);

  /**
   * @param taskId        task ID
   * @param processParams processing parameters
   * @return processed document info
   */
  OcrTaskResponse processDocument(String taskId, Map<String, String> processParams);
}
