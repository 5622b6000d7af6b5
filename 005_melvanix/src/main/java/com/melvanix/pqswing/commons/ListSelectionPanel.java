/*
 * Shows a titled, scrollable list with an optional column of action buttons to its right, and
 * enables or disables those actions from the number of selected rows. The constructor lays out the
 * label and list and hooks selection changes to setActionStates. setMenu supplies the actions with
 * a parallel array of enable modes, and setListData replaces the items and re-applies the modes.
 */
package com.melvanix.pqswing.commons;

import com.melvanix.pqswing.util.swing.TableLayout;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Generic panel consisting of a list and various copy/add/remove/etc buttons.
 * Caters for various modes of enablement
 */
public class ListSelectionPanel extends JPanel 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Values for entries of the enableStrategy array; any value other than 1 or 2 keeps the action
	 * enabled.
	 */
	public static int ENABLE_ALLWAYS=0;
	public static int ENABLE_ON_SINGLE_SELECTION=1;
	public static int ENABLE_ON_ANY_SELECTION=2;
	
	private static int BORDER_WIDTH=5;
	
	private DefaultListModel selectionListModel=new DefaultListModel();
	private JList selectionList=new JList(selectionListModel);
	private Action menu[]=null;
		
	private int[]     menuEnableStrategy=null;

	public ListSelectionPanel(String listTitle)
	{
		// Columns are border, stretching list, border, action panel at preferred width, border;
		// rows are border, title, stretching list, a preferred row, border.
		setLayout(new TableLayout(
				new double[][] 
				            {
				              { BORDER_WIDTH, TableLayout.FILL, BORDER_WIDTH, TableLayout.PREFERRED, BORDER_WIDTH },
				              { BORDER_WIDTH, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, BORDER_WIDTH }
				            }));
	    add(new JLabel(listTitle),"1, 1, l, t");
	    add(new JScrollPane(selectionList),"1, 2");
	    selectionList.addListSelectionListener(new ListSelectionListener(){
	    	public void valueChanged(ListSelectionEvent e) {
	    		setActionStates();
	    	}	
	    });
	}
	
	/**
	 * actions and enableStrategy are paired by index, so enableStrategy needs at least as many
	 * entries as actions. States are first applied at the next selection change or setListData
	 * call.
	 */
	public void setMenu(Action[] actions,int[] enableStrategy)
	{
		this.menu=actions;
		this.menuEnableStrategy=enableStrategy;
	    
	    JPanel actionsPanel=SwingFactory.createMenuPanel(actions);

	    actionsPanel.setOpaque(false);
	    add(actionsPanel,"3,2");
	    
	    validate();
	}
	
	private void setActionStates() {
		// Example: with two rows selected, numSelected is 2, so single-selection actions turn off
		// and any-selection actions turn on.
		int numSelected=selectionList.getSelectedValues().length;
		if (this.menu==null) return;
		for (int i=0;i<this.menu.length;i++)
		{
			if (this.menuEnableStrategy[i]==ENABLE_ON_SINGLE_SELECTION)
			{
				this.menu[i].setEnabled(numSelected==1);	
			}else if (this.menuEnableStrategy[i]==ENABLE_ON_ANY_SELECTION)
		    {
			this.menu[i].setEnabled(numSelected>0);
		    }
		    else
		    {
			this.menu[i].setEnabled(true);	
		    }
		}
	}

	public void setListData(Object[] values)
	{
		// Clearing drops the selection, so the setActionStates call below sees zero selected and
		// disables both selection-dependent modes.
		this.selectionListModel.clear();
		for (int i=0;i<values.length;i++)
		{
			selectionListModel.addElement(values[i]);
		}
		setActionStates();
	}
	
	public Object[] getSelection()
	{
		return this.selectionList.getSelectedValues();
	}

}
