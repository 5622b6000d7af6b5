// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the title beside an axis.
package com.klg.jclass.chart;

public class JCAxisTitle {
    private String text = "";
    private int rotation;
    private int placement;
    private boolean visible = true;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
