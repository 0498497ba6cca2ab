/*
 * Checks how processImage parameters are prepared for a multipart request. Dictionary and
 * original-text values become FileByteArrayResource parts named dictionary.txt and
 * originalText.txt, while other values such as the language stay plain strings. An empty map gives
 * an empty result.
 */
package com.dorsadex.odf.ocr.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.odf.ocr.util.FileByteArrayResource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OcrParamTest {

    @Test
    void turnsTextParamsIntoFilesAndKeepsOthersAsStrings() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(OcrParam.DICTIONARY, "alpha beta");
        params.put(OcrParam.ORIGINAL_TEXT, "original");
        params.put(OcrParam.LANGUAGE, "en");

        Map<String, Object> prepared = OcrParam.prepareProcessImageParams(params);

        assertEquals(new FileByteArrayResource("alpha beta", "dictionary.txt"), prepared.get(OcrParam.DICTIONARY));
        assertEquals(new FileByteArrayResource("original", "originalText.txt"), prepared.get(OcrParam.ORIGINAL_TEXT));
        assertEquals("en", prepared.get(OcrParam.LANGUAGE));
        // The size check shows that no entry is added or dropped.
        assertEquals(3, prepared.size());
        assertTrue(OcrParam.prepareProcessImageParams(Map.of()).isEmpty());
    }
}
