/*
 * Shows a single-selection list of template names with Load, Delete and New buttons, where the
 * Load and Delete actions are switched on only while a name is selected. The caller supplies the
 * three actions, fills the list through setTemplates and reads the choice back through
 * getSelectedTemplate.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.FlowLayout;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AllTemplatesPanel extends BaseTreeNodePanel
{
    public AllTemplatesPanel(Action newTemplate, Action load, Action delete)
    {
        super("description16.gif", "All Templates");
        
        // Both actions must be stored before createPanel runs, since it calls setEnabled on them;
        // swapping these lines with the add call would throw a NullPointerException.
        loadAction = load;
        deleteAction = delete;

        add(createPanel(newTemplate));
    }

    private JPanel createPanel(Action newTemplate)
    {
        JPanel panel = new JPanel(new TableLayout(new double[][] { { BORDER, -1.0, BORDER }, { BORDER, ROW, -1.0, BORDER, -2.0, BORDER }}));

        panel.add(SwingFactory.createHeader("All Templates"), "1,1");

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                loadAction.setEnabled(list.getSelectedValue() != null);
                deleteAction.setEnabled(list.getSelectedValue() != null);
            }

        });
        
        // The listener fires only on later selection changes, so the starting state is set by
        // hand; the list is empty here, so both actions start disabled.
        loadAction.setEnabled(list.getSelectedValue() != null);
        deleteAction.setEnabled(list.getSelectedValue() != null);

        panel.add(new JScrollPane(list), "1,2");
        panel.add(createButtonPanel(newTemplate), "1,4");

        return panel;
    }

    private JPanel createButtonPanel(Action newTemplate)
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        
        panel.add(new JButton(loadAction));
        panel.add(new JButton(deleteAction));
        panel.add(new JButton(newTemplate));

        return panel;
    }
    
    /**
     * Replaces the whole list in the collection's iteration order; duplicate names become separate
     * entries, and a null collection throws.
     */
    public void setTemplates(Collection<String> templates)
    {
        listModel.clear();
        
        for(String template: templates)
        {
            listModel.addElement(template);
        }
    }
    
    /**
     * Returns null when no name is selected.
     */
    public Object getSelectedTemplate()
    {
        return list.getSelectedValue();
    }
    
    private DefaultListModel listModel = new DefaultListModel();
    
    private Action loadAction;
    private Action deleteAction;
    
    public JList list = new JList(listModel);
    
    private static int BORDER = 15;
    private static double ROW = -2.0;
}
