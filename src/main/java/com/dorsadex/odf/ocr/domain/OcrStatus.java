/*
 * Lists the states a recognition task can be in, mapped to their XML names such as InProgress for
 * IN_PROGRESS, and sorts them into failed, completed or still pending.
 */
package com.dorsadex.odf.ocr.domain;

import jakarta.xml.bind.annotation.XmlEnumValue;

import java.util.Arrays;
import java.util.List;

/**
 * Represents status of recognition task.
 */
public enum OcrStatus {

    @XmlEnumValue(value = "Submitted")
    SUBMITTED,
    @XmlEnumValue(value = "Queued")
    QUEUED,
    @XmlEnumValue(value = "Scheduled")
    SCHEDULED,
    @XmlEnumValue(value = "InProgress")
    IN_PROGRESS,
    @XmlEnumValue(value = "Completed")
    COMPLETED,
    @XmlEnumValue(value = "ProcessingFailed")
    PROCESSING_FAILED,
    @XmlEnumValue(value = "Deleted")
    DELETED,
    @XmlEnumValue(value = "Cancelled")
    CANCELLED;

    private static final List<OcrStatus> FAILED_STATUSES = Arrays.asList(CANCELLED, DELETED, PROCESSING_FAILED);

    /**
     * True for CANCELLED, DELETED and PROCESSING_FAILED; the four pending states return false both
     * here and from isCompleted.
     */
    public boolean isFailed() {
        return FAILED_STATUSES.contains(this);
    }

    public boolean isCompleted() {
        return this == COMPLETED;
    }
}
