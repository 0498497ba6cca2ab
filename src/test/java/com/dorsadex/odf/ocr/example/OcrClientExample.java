package com.dorsadex.odf.ocr.example;

import com.dorsadex.odf.ocr.client.OcrClient;
import com.dorsadex.odf.ocr.client.OcrClientBuilder;
import com.dorsadex.odf.ocr.domain.OcrParam;
import com.dorsadex.odf.ocr.domain.OcrTaskResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Processes an image file with an OCR SDK runtime service and prints the task status and the first result.
 * Arguments: IMAGE_FILE [BASE_URL], the base URL being http://localhost:8090 by default.
 */
public class OcrClientExample {

  public static void main(String[] args) throws IOException {
    // Without an image path, the program prints usage and exits with status 2 before any network
    // call.
    if (args.length < 1) {
      System.err.println("Usage: OcrClientExample IMAGE_FILE [BASE_URL]");
      System.exit(2);
    }
    String baseUrl = args.length > 1 ? args[1] : "http://localhost:8090";
    // useSdk12 selects the /api/v2 paths, as the client test shows.
    OcrClient client = new OcrClientBuilder(baseUrl).useSdk12().build();
    System.out.println("Healthy: " + client.healthCheck());

    byte[] image = Files.readAllBytes(Path.of(args[0]));
    OcrTaskResponse response = client.processImage(image, Map.of(OcrParam.LANGUAGE, "en"));
    String taskId = response.getTask().getId();
    System.out.println("Task " + taskId + ": " + client.getTaskStatus(taskId).getTask().getStatus());
    // The result bytes are decoded as UTF-8, and only the first result is printed.
    System.out.println(new String(client.downloadFirst(taskId), StandardCharsets.UTF_8));
  }
}
