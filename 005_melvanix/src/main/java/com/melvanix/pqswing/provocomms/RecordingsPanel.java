/*
 * Shows retrieval and recording state for a recorder and offers buttons for the retrieval,
 * recording and viewing actions passed in. The constructor builds a fixed grid once. refresh reads
 * memory size and event totals from a ProvoCommsSession, and the unretrieved size and last
 * retrieval date from the retrieval service, then writes them into the progress bar and text
 * fields. Failures from the service fall back to zero records and Never instead of propagating.
 */
package com.melvanix.pqswing.provocomms;

import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.melvanix.recorders.provo2.ProvoCommsSession;
import com.melvanix.recorders.provo2.VectoProvoNativeRetrievalService;

import java.awt.Color;
import java.awt.FlowLayout;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class RecordingsPanel extends BaseTreeNodePanel {
    /**
     * Its maximum is the recorder memory size and its value the unretrieved count, both set on
     * each refresh.
     */
    private JProgressBar memoryprogressBar = new JProgressBar();
    private int BORDER_SPACE = 5;


    public RecordingsPanel(Action startRetrieval, Action stopRetrieval, Action startRecording, Action stopRecording,
                           Action viewEvents, Action viewTrends, Action generateReports) {
        super("import16.gif", "Recordings");
        add(createPanel(startRetrieval, stopRetrieval, startRecording, stopRecording, viewEvents, viewTrends, generateReports));
    }

    private JTextField eventsCapturedText = new JTextField();
    private JTextField previousRetrievalText = new JTextField();


    private JPanel createPanel(Action startRetrieval, Action stopRetrieval, Action startRecording, Action stopRecording,
                               Action viewEvents, Action viewTrends, Action generateReports) {

        // Row 2 is a border-width gap between the events row and the progress bar. Rows 4 onward
        // hold the retrieval, viewing and trending sections.
        JPanel panel = new JPanel(
            new TableLayout(
					new double[][]{
						{BORDER_SPACE, TableLayout.PREFERRED, BORDER_SPACE, TableLayout.PREFERRED, BORDER_SPACE, TableLayout.FILL, BORDER_SPACE},
						{BORDER_SPACE, TableLayout.PREFERRED, BORDER_SPACE, TableLayout.PREFERRED, //events
                         TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                         TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                         TableLayout.PREFERRED, TableLayout.PREFERRED, BORDER_SPACE, TableLayout.PREFERRED}
					}
				)
			);


        panel.add(new JLabel("Events captured since configuration"), "1,1, r,c");
        panel.add(eventsCapturedText, "3,1, l,c");

        panel.add(new JLabel("Unretrieved Recordings"), "1,3, r,c");
        memoryprogressBar.setStringPainted( true );
        panel.add(memoryprogressBar, "3,3, 5,3");        

        panel.add(new JLabel("Previous Retrieval"), "1,4, r,c");
        previousRetrievalText.setEditable(false);
        previousRetrievalText.setBackground(Color.WHITE);
        panel.add(previousRetrievalText, "3,4, l,c");

        // Each button group spans columns 1 to 5, so its buttons flow from the left edge instead
        // of sitting in one cell.
        panel.add(createButtonPanel( new Action[]{startRetrieval, stopRetrieval} ), "1,5, 5,5");

        panel.add(SwingFactory.createHeader("Retrieved Recordings"), "1,6, 5,6");

        panel.add(new JLabel( "After successful retrieval, recordings can be viewed:" ), "1,7, 5,7");
        panel.add(createButtonPanel( new Action[]{viewEvents, viewTrends, generateReports} ), "1,8, 5,8");

        panel.add(SwingFactory.createHeader("Cyclic Trending"), "1,9, 5,9");
        panel.add(createButtonPanel( new Action[]{startRecording, stopRecording} ), "1,10, 5,10");

        return panel;
    }

    /**
     * One button per action, in array order, packed left to right.
     */
    private JPanel createButtonPanel(Action[] actions) {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (int i = 0; i < actions.length; i++) {
            buttonPanel.add(new JButton(actions[i]));
        }
        return buttonPanel;
    }

    public void refresh(ProvoCommsSession commsSession, VectoProvoNativeRetrievalService retriever) {
        // The maximum must be set before the value because the progress bar's range model clamps
        // the value into range. With an old maximum of 100, memSize 1000 and 500 unretrieved,
        // setting the value first would leave it at 100. A count above memSize is clamped to the
        // maximum, while the text still shows the real count.
        memoryprogressBar.setMaximum( commsSession.contents.status.memSize );
        int unretrieved = 0;
        // If this throws IOException, unretrieved stays 0, so the bar shows empty and reads 0
        // record(s).
        try {
            unretrieved = retriever.getUnretrievedStorageSize();
        } catch (IOException e) {
            //can cope with this here...
        }
        memoryprogressBar.setValue( unretrieved );
        memoryprogressBar.setString( unretrieved + " record(s)" );
        eventsCapturedText.setText("  " + commsSession.contents.status.getTotalEventsSinceConfig() + "  ");

        // Stays Never if fetching or formatting the most recent retrieval date throws anything,
        // since the catch takes every Throwable.
        String date = "Never";
        try {
            date =  SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format( retriever.getDateOfMostRecentRetrieval() );
        }
        catch(Throwable e) {
            //ignore
        }
        previousRetrievalText.setText("  " + date + "  ");
    }
}
