/*
 * Centred, icon-only cell: green circle for Boolean true, black for false, and no icon for null,
 * since dialer is null.
 */
package com.melvanix.autoretriever.view;

import com.melvanix.autoretriever.view.images.Images;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class OnlineOffLineCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1474156063706361035L;
    private Icon online = Images.getIcon("greencircle16.gif");
    private Icon offline = Images.getIcon("blackcircle16.gif");
    private Icon dialer = null;

    public OnlineOffLineCellRenderer() { setHorizontalAlignment(DefaultTableCellRenderer.CENTER); }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        // The superclass method is skipped, so no text or selection colours are applied; a
        // non-Boolean value throws ClassCastException.
        if (value == null) setIcon(dialer);
        else setIcon(((Boolean)value).booleanValue() ? online : offline);
        return this;
    }
}
