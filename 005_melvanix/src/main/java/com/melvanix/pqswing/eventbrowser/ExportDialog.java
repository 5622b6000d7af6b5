/*
 * Dialog with two export buttons, laid out with TableLayout. The clipboard button passes the table
 * in myJTable to ExcelAdapter, which copies all of it. The caller assigns myJTable and then calls
 * showModal.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.pqswing.util.win32.ExcelAdapter;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;

public class ExportDialog extends JDialog  {

	// sizes for TableLayout.
	private static final double BORDER = 5.0;
	private static final double ROW = -2.0;

	/**
	 * Must be assigned before the clipboard button is pressed, since its handler builds the
	 * ExcelAdapter from this table.
	 */
	public JTable myJTable;

	public ExportDialog(Frame frame, boolean modal) {
		super(frame, "Export Events", modal);		

		setResizable(false);

		TableLayout m_docLayout = new TableLayout(
			new double[][] {   
				{ BORDER, ROW , BORDER, -1.0 , BORDER } ,
				{ BORDER, ROW , ROW , ROW , ROW , ROW , ROW , ROW , ROW , ROW , ROW , BORDER }  
		} ); 

		this.getContentPane().setLayout( m_docLayout );
		getContentPane().add(createButtonPanel(), "1,1, 3,1");
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	       
		JButton csvButton = new JButton("Export to CSv format");
		csvButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				csvButton_actionPerformed();
			}
		});
		buttonPanel.add(csvButton);
	       
		JButton clipboardButton = new JButton("Export to Clipboard");
		clipboardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clipboardButton_actionPerformed();
			}
		});
		buttonPanel.add(clipboardButton);
		return buttonPanel;
	}

	private void csvButton_actionPerformed() {
	}

	private void clipboardButton_actionPerformed() {
		// A new adapter is built on each click, so it uses whatever table myJTable holds at that
		// moment.
		ExcelAdapter exceladapter = new ExcelAdapter(myJTable);
		exceladapter.copyAll();
	}

	/**
	 * When the dialog is modal, setVisible blocks until the dialog closes. The result is false in
	 * every case.
	 */
	public boolean showModal() {
		setVisible(true);
		return false;
	}
}
