/*
 * One segmentation rule held in public final fields: an id, an occurrence count, an operator and
 * an interval in seconds, set once in the constructor and never checked.
 */
package com.calravik.retail.android.internal.model;

import java.io.Serializable;

public final class SegmentationProperty implements Serializable {
    public final String segmentationId;
    public final int occurrences;
    public final SegmentationOperator operator;
    public final int intervalSeconds;

    public SegmentationProperty(String segmentationId, int occurrences, SegmentationOperator operator, int intervalSeconds) {
        this.segmentationId = segmentationId;
        this.occurrences = occurrences;
        this.operator = operator;
        this.intervalSeconds = intervalSeconds;
    }
}
