/*
 * Plain holder with getters and setters; only addFileItem has logic, creating the video list on
 * first use.
 */
package com.daldenix.vtecsalemaster.Widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One mark on a display picture: its place as fractions (0..1) of the picture width and height,
 * its type ("display" or a spec type), number, attachment ids and, once resolved by ShowPage,
 * its PDF path and videos. The resolved PDF path and videos are transient: MyFileItem holds views
 * and a Context, and a pack read back from saved state starts unresolved, so ShowPage resolves
 * it again.
 */
public class MarkPack implements Serializable {

    public int num;
    public int[] attachment_ids;
    /**
     * Index of the pack in its picture's list, set by ShowPage.
     */
    public int position;

    /**
     * Example: 0.5 and 0.25 place the mark at half the picture's width and a quarter of its
     * height, whatever size the picture is drawn at.
     */
    private double xProportion;
    private double yProportion;
    private String type;
    /**
     * Transient fields come back null after deserialization, so getPdfPath and getVideos must be
     * null-checked on restored packs.
     */
    private transient String pdfPath;
    private transient ArrayList<MyFileItem> videos;

    public double getxProportion() {
        return xProportion;
    }

    public void setxProportion(double xProportion) {
        this.xProportion = xProportion;
    }

    public double getyProportion() {
        return yProportion;
    }

    public void setyProportion(double yProportion) {
        this.yProportion = yProportion;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    /**
     * Null until the first addFileItem.
     */
    public List<MyFileItem> getVideos() {
        return videos;
    }

    public void addFileItem(MyFileItem item) {
        if (videos == null) {
            videos = new ArrayList<>();
        }
        // Items are appended in call order; the same item added twice appears twice.
        videos.add(item);
    }
}
