/*
 * Renders a header cell by turning the column value into HTML. The & and < characters are escaped,
 * each newline becomes <br>, and the result is centred in an html block on this one reused label.
 * Colours come from the table's header at each call, and so does the font unless one was given to
 * the constructor.
 */
package com.melvanix.pqswing.util.swing;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer that shows each "\n" of a column name as a line break, lines centred.
 */
public class MultilineTableHeaderRenderer extends JLabel implements TableCellRenderer {
    /**
     * Shown for a column without a name.
     */
    private String defaultText;
    private Font font;

    public MultilineTableHeaderRenderer(String defaultText) {
        this(defaultText, null);
    }

    public MultilineTableHeaderRenderer(String defaultText, Font font) {
        this.defaultText = defaultText;
        this.font = font;
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        String text = value == null ? defaultText : value.toString();
        // & must be escaped before < or the &lt; just written would become &amp;lt;. For example,
        // "A<B" followed by a newline and "C" becomes A&lt;B<br>C.
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
        setText("<html><center>" + text + "</center></html>");
        // Without a table or header, the label keeps the colours and font from the previous call.
        if (table != null && table.getTableHeader() != null) {
            setForeground(table.getTableHeader().getForeground());
            setBackground(table.getTableHeader().getBackground());
            setFont(font != null ? font : table.getTableHeader().getFont());
        }
        return this;
    }
}
