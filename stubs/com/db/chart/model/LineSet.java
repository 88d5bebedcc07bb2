/*
 * Stand-in for the chart library's LineSet class
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 */
package com.db.chart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a line's points (label, value, column) and its line and dot styling, and draws nothing
 * itself; ChartView reads them through the getters when it paints.
 */
public class LineSet {

    private final List<String> labels = new ArrayList<String>();
    private final List<Float> values = new ArrayList<Float>();
    private final List<Integer> columns = new ArrayList<Integer>();

    private boolean dots;
    private int dotsColor = 0xFF000000;
    private float dotsRadius = 4f;
    private float dotsStrokeThickness;
    private int dotsStrokeColor = 0xFF000000;
    private int lineColor = 0xFF000000;
    private float lineThickness = 1f;

    public LineSet() {
    }

    /**
     * Adds one point per label/value pair. The i-th x index gives the point's column; points
     * without an x index use their position i.
     */
    public void addPoints(ArrayList<String> labels, ArrayList<Float> values, ArrayList<Integer> xIndices) {
        int n = Math.min(labels.size(), values.size());
        for (int i = 0; i < n; i++) {
            this.labels.add(labels.get(i));
            this.values.add(values.get(i));
            this.columns.add(xIndices != null && i < xIndices.size() ? xIndices.get(i) : i);
        }
    }

    public LineSet setDots(boolean dots) {
        this.dots = dots;
        return this;
    }

    public LineSet setDotsColor(int color) {
        this.dotsColor = color;
        return this;
    }

    public LineSet setDotsRadius(float radius) {
        this.dotsRadius = radius;
        return this;
    }

    public LineSet setDotsStrokeThickness(float thickness) {
        this.dotsStrokeThickness = thickness;
        return this;
    }

    public LineSet setDotsStrokeColor(int color) {
        this.dotsStrokeColor = color;
        return this;
    }

    public LineSet setLineColor(int color) {
        this.lineColor = color;
        return this;
    }

    public LineSet setLineThickness(float thickness) {
        this.lineThickness = thickness;
        return this;
    }

    public int size() {
        return values.size();
    }

    public String getLabel(int i) {
        return labels.get(i);
    }

    public float getValue(int i) {
        return values.get(i);
    }

    public int getColumn(int i) {
        return columns.get(i);
    }

    public boolean hasDots() {
        return dots;
    }

    public int getDotsColor() {
        return dotsColor;
    }

    public float getDotsRadius() {
        return dotsRadius;
    }

    public float getDotsStrokeThickness() {
        return dotsStrokeThickness;
    }

    public int getDotsStrokeColor() {
        return dotsStrokeColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getLineThickness() {
        return lineThickness;
    }
}
