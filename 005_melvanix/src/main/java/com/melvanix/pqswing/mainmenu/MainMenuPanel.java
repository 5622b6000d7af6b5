/*
 * Lays out the main menu on a TableLayout grid. The connect panel and the other-tasks menu sit in
 * the right column, and the meter point list spans the left column. The list's actions and their
 * selection modes come from the caller.
 */
package com.melvanix.pqswing.mainmenu;

import com.melvanix.pqswing.commons.ListSelectionPanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the PQ Recorder Manager main menu.
 */
public class MainMenuPanel {
	private static int BORDER_SPACE = 10;
	
	public ConnectPanel connectPanel = new ConnectPanel();
	public ListSelectionPanel recordingsPanel = new ListSelectionPanel("Select Meter Point(s)");
	
	/**
	 * These constants map to ListSelectionPanel's enable modes, and the controller passes one per
	 * action.
	 */
	public static int SINGLE_ONLY = ListSelectionPanel.ENABLE_ON_SINGLE_SELECTION;
	public static int MULTIPLE = ListSelectionPanel.ENABLE_ON_ANY_SELECTION;
    
	public void constructUI(JPanel panel, Action[] meterPointMenu, int[] meterPointMenuSelection, JComponent otherTasksMenu, boolean showWarning) {
        recordingsPanel.setMenu(meterPointMenu, meterPointMenuSelection);
	   	// Cells are addressed as "column,row". Columns 0, 2 and 4 and rows 1 and 5 are fixed
	   	// spacers of BORDER_SPACE, and row 3 is half that.
	   	panel.setLayout(new TableLayout(new double[][] {
	   			{BORDER_SPACE, -1, BORDER_SPACE, -2, BORDER_SPACE},
	   			{-2, BORDER_SPACE, -1, BORDER_SPACE/2, -2, BORDER_SPACE, -2}}));
	    panel.setOpaque(true);
	    panel.setBackground(Color.GRAY);

	    panel.add(SwingFactory.borderMe("connect_creating16.gif", "Connect to a Recorder", connectPanel), "3,2");
	    // The recordings list spans rows 2 to 4 of column 1, beside both right-hand cells.
	    panel.add(SwingFactory.borderMe("eye16.gif", "View and Manage Recordings", recordingsPanel), " 1,2, 1,4");
	    panel.add(otherTasksMenu, "3, 4");
	   
	   	// Row 6 stays empty unless the warning is requested.
	   	if (showWarning) {
	   		showDataSourceWarning(panel);
	   	}
	}
	
	private void showDataSourceWarning(JPanel bigPanel) {
		JLabel warningLabel = new JLabel("Working offline (Central Database not found)", SwingFactory.getIcon("warn48.gif"), JLabel.LEFT);
		warningLabel.setFont(new Font(null, Font.BOLD, 16));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(warningLabel, BorderLayout.CENTER);
		// The warning spans all columns, 0 to 4, of the last row.
		bigPanel.add(panel, "0,6, 4,6");
	}
}
