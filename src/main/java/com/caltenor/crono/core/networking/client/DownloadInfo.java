/*
 * Mutable holder for download figures; total is a nullable Long so an unknown size can stay null,
 * while downloaded and speed default to 0 until set.
 */
package com.caltenor.crono.core.networking.client;

/* Estado de una descarga: bytes descargados, velocidad (bytes/s) y total */
public class DownloadInfo {

    private long downloaded;
    private int speed;
    private Long total;

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
