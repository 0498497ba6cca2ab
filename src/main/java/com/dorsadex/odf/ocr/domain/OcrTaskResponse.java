/*
 * Binds a JAXB root element named response that wraps a single task element.
 */
package com.dorsadex.odf.ocr.domain;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Represents response of task status request.
 *
 */
@XmlRootElement(name = "response")
public class OcrTaskResponse {

    private OcrTask task;

    /**
     * The annotation sits on the getter, so JAXB reads and writes the task through this getter and
     * setter pair.
     */
    @XmlElement(name = "task")
    public OcrTask getTask() {
        return task;
    }

    public void setTask(OcrTask task) {
        this.task = task;
    }

    @Override
    public String toString() {
        return "OcrTaskResponse{" +
                "task=" + task +
                '}';
    }
}
