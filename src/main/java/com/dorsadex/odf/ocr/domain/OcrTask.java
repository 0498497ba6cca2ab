/*
 * Holds a task's id and status; JAXB binds both to the id and status attributes of an XML element
 * through the annotated getters, and toString renders the two fields.
 */
package com.dorsadex.odf.ocr.domain;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Represents recognition task.
 *
 */
public class OcrTask {

    private String id;

    private OcrStatus status;

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute(name = "status")
    public OcrStatus getStatus() {
        return status;
    }

    public void setStatus(OcrStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "OcrTask{" +
                "id='" + id + '\'' +
                ", status=" + status +
                '}';
    }
}
