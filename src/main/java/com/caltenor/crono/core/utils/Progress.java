/*
 * Immutable pair of completed and total unit counts, for example 512 of 2048 bytes. Either count
 * may be null, and no ratio is computed.
 */
package com.caltenor.crono.core.utils;

/** Unidades (bytes) completadas sobre el total. */
public class Progress {

    private final Long completedUnitCount;
    private final Long totalUnitCount;

    public Progress(Long completedUnitCount, Long totalUnitCount) {
        this.completedUnitCount = completedUnitCount;
        this.totalUnitCount = totalUnitCount;
    }

    public Long getCompletedUnitCount() {
        return completedUnitCount;
    }

    public Long getTotalUnitCount() {
        return totalUnitCount;
    }
}
