/*
 * Defines the parameter names accepted for image processing, groups them by how they are sent, and
 * turns a plain string map into request values. FILE and PATTERN are the binary multipart parts.
 * DICTIONARY and ORIGINAL_TEXT come in as strings but are wrapped by prepareProcessImageParams as
 * in-memory text files, and every other value passes through as a plain string. The sets are built
 * once at class load, and STRING_PARAMS is derived from the others, so a name added to ALL_PARAMS
 * becomes a string parameter unless it is also listed as binary.
 */
package com.dorsadex.odf.ocr.domain;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.dorsadex.odf.ocr.util.FileByteArrayResource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents param for process image.
 *
 */
public class OcrParam {

    /**
     * Private so the class is only a holder of constants and the static helper.
     */
    private OcrParam() {
    }

    // Object params
    public static final String DICTIONARY = "dictionary";

    public static final String ORIGINAL_TEXT = "originalText";

    public static final String PATTERN = "pattern";

    public static final String FILE = "file";

    // String params
    public static final String CORRECT_SKEW = "correctSkew";
    public static final String EXPORT_FORMAT = "exportFormat";
    public static final String XML_WRITE_RECOGNITION_VARIANTS = "xml:writeRecognitionVariants";
    public static final String DETECT_LANGUAGE = "detectLanguage";
    public static final String LOW_RESOLUTION_MODE = "lowResolutionMode";
    public static final String PROFILE = "profile";
    public static final String LANGUAGE = "language";
    public static final String ENGINE = "engine";
    public static final String CORRECT_ORIENTATION = "correctOrientation";
    public static final String CUSTOM_REGIONS = "customRegions";
    public static final String SKIP_PREPROCESSING = "skipPreprocessing";
    public static final String USE_ONLY_CUSTOM_REGIONS = "useOnlyCustomRegions";
    public static final String USE_WORDS_FROM_DICTIONARY_ONLY = "useWordsFromDictionaryOnly";
    public static final String ALPHABET_EXTENSION = "alphabetExtension";
    public static final String ALLOWED_REGION_TYPES = "allowedRegionTypes";
    public static final String CUSTOM_ALPHABET = "customAlphabet";
    public static final String SKIP_TEXT_LAYER_EXTRACTION = "skipTextLayerExtraction";
    public static final String REMOVE_NOISE_MODELS = "removeNoiseModels";
    public static final String REMOVE_GARBAGE_SIZE = "removeGarbageSize";
    public static final String DEBUG = "debug";
    public static final String USE_DEFAULT_PATTERN = "useDefaultPattern";
    public static final String DISCARD_COLOR_IMAGE = "discardColorImage";
    public static final String ENHANCE_LOCAL_CONTRAST = "enhanceLocalContrast";
    public static final String PRIORITY = "priority";
    public static final String TIMEOUT = "timeout";
    public static final String TASK_ID = "taskId";
    public static final String STORE_PREPROCESSED_DOC = "storePreprocessedDoc";

    /**
     * Every known name; Guava's ImmutableSet keeps the listed order when iterated. A new parameter
     * must be added here to show up in STRING_PARAMS.
     */
    public static final Set<String> ALL_PARAMS = ImmutableSet.of(
            FILE, CORRECT_SKEW, EXPORT_FORMAT, XML_WRITE_RECOGNITION_VARIANTS, DETECT_LANGUAGE, LOW_RESOLUTION_MODE,
            PROFILE, LANGUAGE, ENGINE, CORRECT_ORIENTATION, CUSTOM_REGIONS, SKIP_PREPROCESSING, USE_ONLY_CUSTOM_REGIONS,
            USE_WORDS_FROM_DICTIONARY_ONLY, DICTIONARY, ALPHABET_EXTENSION, PATTERN,
            ALLOWED_REGION_TYPES, CUSTOM_ALPHABET, SKIP_TEXT_LAYER_EXTRACTION, ORIGINAL_TEXT, REMOVE_NOISE_MODELS,
            REMOVE_GARBAGE_SIZE, DEBUG, USE_DEFAULT_PATTERN, DISCARD_COLOR_IMAGE,
            ENHANCE_LOCAL_CONTRAST, PRIORITY, TIMEOUT, TASK_ID, STORE_PREPROCESSED_DOC
    );

    public static final Set<String> BINARY_MULTIPART_PARAMS = ImmutableSet.of(
            FILE, PATTERN
    );

    // Params with text files
    public static final Set<String> MULTIPART_FOR_PROCESS_IMAGE = ImmutableSet.of(
            DICTIONARY, ORIGINAL_TEXT
    );

    /**
     * Everything except FILE and PATTERN, so DICTIONARY and ORIGINAL_TEXT count as string
     * parameters even though they are later sent as text files; immutableCopy takes a fixed
     * snapshot of the live difference view.
     */
    public static final Set<String> STRING_PARAMS = Sets.difference(ALL_PARAMS, BINARY_MULTIPART_PARAMS)
            .immutableCopy();

    /**
     * Keys are not checked against ALL_PARAMS; any key is copied into the result.
     */
    public static Map<String, Object> prepareProcessImageParams(Map<String, String> params) {
        if (params.isEmpty()) {
            return Collections.emptyMap();
        }
        // LinkedHashMap keeps the caller's key order in the result.
        Map<String, Object> result = new LinkedHashMap<>(params.size());
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            // For example, key dictionary with value "a b" becomes a resource holding those UTF-8
            // bytes and named dictionary.txt, while key language stays the plain string.
            Object value = MULTIPART_FOR_PROCESS_IMAGE.contains(key)
                    ? new FileByteArrayResource(entry.getValue(), String.format("%s.txt", key))
                    : entry.getValue();
            result.put(key, value);
        }
        return result;
    }
}
