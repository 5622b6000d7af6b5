// Stand-in for JGoodies UIF's com.jgoodies.swing.panels.SimpleInternalFrame (not on Maven Central):
// a panel with a title bar (icon, title, optional toolbar) over its content.
package com.jgoodies.swing.panels;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class SimpleInternalFrame extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JLabel titleLabel;
    private final JPanel header = new JPanel(new BorderLayout());
    private JToolBar toolBar;
    private Component content;

    public SimpleInternalFrame(Icon icon, String title) {
        this(icon, title, null, null);
    }

    /** Content added later with add(Component) goes to the centre, as with setContent. */
    public SimpleInternalFrame(Icon icon, String title, JToolBar bar, JComponent content) {
        super(new BorderLayout());
        titleLabel = new JLabel(title, icon, JLabel.LEADING);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
        header.add(titleLabel, BorderLayout.WEST);
        super.add(header, BorderLayout.NORTH);
        setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")));
        setToolBar(bar);
        if (content != null) setContent(content);
        setSelected(false);
    }

    public void setToolBar(JToolBar bar) {
        if (toolBar != null) header.remove(toolBar);
        toolBar = bar;
        if (bar != null) {
            bar.setOpaque(false);
            header.add(bar, BorderLayout.EAST);
        }
        header.revalidate();
    }

    public void setContent(Component c) {
        add(c);
        revalidate();
        repaint();
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // Anything but the title bar is the content (subclasses add theirs directly) and replaces
        // the current one in the centre.
        if (comp != header) {
            if (content != null) remove(content);
            content = comp;
            constraints = BorderLayout.CENTER;
        }
        super.addImpl(comp, constraints, index);
    }

    /** A selected frame shows its title bar in the active title colours. */
    public void setSelected(boolean selected) {
        header.setOpaque(selected);
        header.setBackground(UIManager.getColor(selected ? "InternalFrame.activeTitleBackground" : "InternalFrame.inactiveTitleBackground"));
        titleLabel.setForeground(UIManager.getColor(selected ? "InternalFrame.activeTitleForeground" : "InternalFrame.inactiveTitleForeground"));
        repaint();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public Icon getFrameIcon() {
        return titleLabel.getIcon();
    }
}
