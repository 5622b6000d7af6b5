/*
 * Lists the layout names that a ChartLayoutStore holds under a given title, and loads the one the
 * user picks. showModal refills the list, marks the dialog cancelled and shows it. When the dialog
 * is modal, setVisible returns only once a button handler disposes it. Only the Load handler
 * clears the cancelled flag, so showModal returns true only for Load with a row selected.
 */
package com.melvanix.pqswing.trendcharter;

import com.melvanix.pqswing.charts.LayoutSeriesDescription;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.settings.ChartLayoutStore;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LoadLayoutDialog extends JDialog {

	private DefaultListModel layoutsModel = new DefaultListModel();
	private JList layoutList = new JList(layoutsModel);

    private static final double BORDER = 5;
    private static final double ROW = -2.0;
    private ChartLayoutStore layoutStore;

    public LoadLayoutDialog(ChartLayoutStore layouts, Frame frame, boolean modal) {
        super(frame, "Load a Chart Layout", modal);
        layoutStore = layouts;
        setResizable(true);
        getContentPane().setLayout(new TableLayout(
                new double[][] { { BORDER, ROW, BORDER, -1.0, BORDER},
                { BORDER, ROW, -1.0, ROW, ROW, ROW, ROW, BORDER} }));
        getContentPane().add(SwingFactory.createHeader("Available Layouts"), "1,1, 3,1");
        getContentPane().add(new JScrollPane(layoutList), "1,2, 3,2" );
        getContentPane().add(createButtonPanel(), "1,6, 3,6");
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton loadButton = new JButton("Load",
                SwingFactory.getIcon("addcharts16.gif"));
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButton_actionPerformed();
            }
        });
        buttonPanel.add(loadButton);
        JButton cancelButton = new JButton("Cancel",
                SwingFactory.getIcon("cancel16.gif"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButton_actionPerformed();
            }
        });
        buttonPanel.add(cancelButton);
        return buttonPanel;
    }

    private boolean cancelled = false;

    public boolean showModal(String layoutStoreTitle) throws Exception {
    	// The list is rebuilt on each call, so one dialog instance can be reused for different
    	// store titles.
    	layoutsModel.clear();
    	for (String layout : layoutStore.listLayouts(layoutStoreTitle)) {
    		layoutsModel.addElement(layout);
    	}
        // Preset to cancelled so that closing the window by any route other than Load counts as a
        // cancel.
        cancelled = true;
        setVisible(true);
        // Load pressed with no row selected is also reported as false, and selectedLayout then
        // keeps whatever it held before.
        if (cancelled || layoutList.getSelectedValue() == null)
        	return false;
        selectedLayout = layoutStore.loadLayout(layoutStoreTitle,layoutList.getSelectedValue().toString());
        return true;
    }

    /**
     * Stays null until the first successful showModal and is not cleared when a later call returns
     * false.
     */
    public LayoutSeriesDescription[][] selectedLayout = null;

    // EXIT DIALOG
    private void okButton_actionPerformed() {
        // Clearing the flag before dispose is what lets showModal see this close as a Load.
        cancelled = false;
        dispose();
    }

    // EXIT DIALOG
    private void cancelButton_actionPerformed() {
        cancelled = true;
        dispose();
    }


}
