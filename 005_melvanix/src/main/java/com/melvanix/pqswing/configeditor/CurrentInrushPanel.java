/*
 * Edits current inrush settings: a lower and an upper threshold per phase for four phases, given
 * as a percent of Irated, plus RMS/phasor and waveform trend sections with before, after and
 * maximum cycle counts. A master checkbox gates the form: when it is cleared, the phase and trend
 * checkboxes are disabled and every text field becomes read-only. The show methods load values
 * into the widgets, and each checkbox listener calls a do method that recomputes which fields can
 * be edited; doCurrentInrushCheck runs all of them.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pqswing.commons.BaseTreeNodePanel;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CurrentInrushPanel extends BaseTreeNodePanel
{
    /**
     * Instance fields such as explanation and the widget arrays are already initialised when this
     * body runs, so createPanel can place them directly.
     */
    public CurrentInrushPanel()
    {
        super("inrush16.gif", "Current Inrush");

        add(SwingFactory.createStrippedScrollPane(createPanel()));
        
        setTooltips();
    }

    private JPanel createPanel()
    {
        // Columns 1 to 6 hold the content between the two BORDER columns; rows run from 1 to 24
        // between two 5-pixel rows, and rows 20 to 24 stay empty.
        JPanel panel = new JPanel(new TableLayout(new double[][] { { BORDER, ROW, ROW, ROW, ROW, ROW, -1.0, BORDER }, { 5.0, ROW, ROW, ROW, ROW,
                        ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, 5.0 } }));

        panel.add(SwingFactory.createMultilineLabel(explanation), "1,1, 6,1");

        panel.add(currentInrushCheck, "1,2, 6,2");
        currentInrushCheck.addActionListener(new CurrentInrushCheckBoxListener());
        
        panel.add(SwingFactory.createHeader("Trigger Thresholds"), "1,3, 6,3");
        
        upperThresholdLabel.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 4));
        lowerThresholdLabel.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 4));
        
        panel.add(upperThresholdLabel, "2,4,3,4");
        panel.add(lowerThresholdLabel, "5,4,6,4");

        // Phase x goes on row x + 5, so phases 1 to 4 land on rows 5 to 8, with the upper
        // threshold in columns 1 to 3 and the lower in columns 4 to 6, under the labels placed on
        // row 4.
        for(int x = 0; x < 4; x++)
        {
            lowIratedText[x].setColumns(5);
            highIratedText[x].setColumns(5);

            lowPersIrated[x].setHorizontalTextPosition(JCheckBox.LEFT);
            // There is one listener per checkbox, but each rescans all four phases of its side, so
            // toggling one phase also refreshes the others.
            lowPersIrated[x].addActionListener(new LowPersIratedListener());
            
            highPersIrated[x].setHorizontalTextPosition(JCheckBox.LEFT);
            highPersIrated[x].addActionListener(new HighPersIratedListener());
            
            addCheckBoxRow(panel, x + 5, highPersIrated[x], highIratedText[x], " % of Irated ", lowPersIrated[x], lowIratedText[x], " % of Irated ");
        }
        
        panel.add(SwingFactory.createHeader("RMS and Phasor trends of events"), "1,10, 6,10");
        
        panel.add(rmsTrendCheck, "1,11, 6,11");
        rmsTrendCheck.addActionListener(new RMSPhasorTrendsListener());
        
        // Each trend section uses three addEditRow rows: the prefix label in column 1, the field
        // in column 2 and the suffix in column 3.
        addEditRow(panel, 12, "Start recording ", rmsCyclesBeforeEdit, " cycles before the event");
        addEditRow(panel, 13, "Stop recording ", rmsCyclesAfterEdit, " cycles after the event");
        addEditRow(panel, 14, "Record a maximum of ", maxRMSCyclesEdit, " cycles during the event");

        panel.add(SwingFactory.createHeader("Sinusoidal waveform trends of events"), "1,15, 6,15");

        panel.add(waveformTrendCheck, "1,16, 6,16");
        waveformTrendCheck.addActionListener(new SinusoidalWaveformListener());
        
        addEditRow(panel, 17, "Start recording ", waveformCyclesBeforeEdit, " cycles before the event");
        addEditRow(panel, 18, "Stop recording ", waveformCyclesAfterEdit, " cycles after the event");
        addEditRow(panel, 19, "Record a maximum of ", maxWaveformCyclesEdit, " cycles during the event");

        return panel;
    }

    /**
     * The row number is built into the constraint string, so it must be one of the rows declared
     * in createPanel.
     */
    private static void addEditRow(JPanel panel, int row, String preText, JTextField textField, String postText)
    {
        panel.add(new JLabel(preText), "1," + row + ", r,c");
        textField.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(textField, "2," + row);
        panel.add(new JLabel(postText), "3," + row);
    }

    /**
     * The first checkbox and field fill columns 1 to 3 and the second pair fills columns 4 to 6,
     * each followed by its suffix label.
     */
    private static void addCheckBoxRow(JPanel panel, int row, JCheckBox checkboxField1, JTextField textField1, String postText1, JCheckBox checkboxField2,JTextField textField2, String postText2)
    {
        panel.add(checkboxField1, "1," + row + ",r,c");
        textField1.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(textField1, "2," + row);
        panel.add(new JLabel(postText1), "3," + row);
        panel.add(checkboxField2, "4," + row + ",r,c");
        textField2.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(textField2, "5," + row);
        panel.add(new JLabel(postText2), "6," + row);
    }

    /**
     * channel is the array index 0 to 3, and any other value throws
     * ArrayIndexOutOfBoundsException. Thresholds show one decimal with a dot whatever the user's
     * locale: for example, 12.34 becomes "12.3" and 105 becomes "105.0".
     */
    public void showChannelSettings(int channel, boolean lowOn, double lowI, boolean highOn, double highI)
    {
        lowIratedText[channel].setText(singleDigitFractionFormatter.format(lowI));
        lowPersIrated[channel].setSelected(lowOn);
        highIratedText[channel].setText(singleDigitFractionFormatter.format(highI));
        highPersIrated[channel].setSelected(highOn);
        
        // setSelected fires no ActionEvent, so the listeners stay silent; this call recomputes
        // every enabled and editable state, the trend fields included, from the new checkbox
        // values.
        doCurrentInrushCheck();
    }
    
    public void showWaveformTrendSettings(ConfigTemplate.AttachedStorer storerSettings)
    {
        // This runs with the checkbox state from before the update; the setEditable calls below
        // then set the fields from storerSettings.enabled and the master checkbox.
        doWaveformCheck();
        
        // The "0" pattern prints no fraction and no grouping separator, so 3000 shows as "3000".
        waveformTrendCheck.setSelected(storerSettings.enabled);
        waveformCyclesBeforeEdit.setText(integerFormatter.format(storerSettings.preTriggerSamples));
        waveformCyclesAfterEdit.setText(integerFormatter.format(storerSettings.postTriggerSamples));
        maxWaveformCyclesEdit.setText(integerFormatter.format(storerSettings.maxContinuousSamples));
        
        // setSelected fires no action, so editability is set directly here; the trend checkbox's
        // enabled state stays as doCurrentInrushCheck last set it.
        waveformCyclesBeforeEdit.setEditable(storerSettings.enabled && currentInrushCheck.isSelected());
        waveformCyclesAfterEdit.setEditable(storerSettings.enabled && currentInrushCheck.isSelected());
        maxWaveformCyclesEdit.setEditable(storerSettings.enabled && currentInrushCheck.isSelected());
    }
    
    public void showPhasorTrendSettings(ConfigTemplate.AttachedStorer storerSettings)
    {
        // Same order as showWaveformTrendSettings: the final editable state comes from
        // storerSettings.enabled and the master checkbox, not from this call.
        doRMSPhasorTrendCheck();

        rmsTrendCheck.setSelected(storerSettings.enabled);
        rmsCyclesBeforeEdit.setText(integerFormatter.format(storerSettings.preTriggerSamples));
        rmsCyclesAfterEdit.setText(integerFormatter.format(storerSettings.postTriggerSamples));
        maxRMSCyclesEdit.setText(integerFormatter.format(storerSettings.maxContinuousSamples));
        
        // This follows the same rule as the waveform fields: they are editable only while this
        // trend checkbox and the master checkbox are both selected.
        rmsCyclesBeforeEdit.setEditable(storerSettings.enabled && currentInrushCheck.isSelected());
        rmsCyclesAfterEdit.setEditable(storerSettings.enabled && currentInrushCheck.isSelected());
        maxRMSCyclesEdit.setEditable(storerSettings.enabled && currentInrushCheck.isSelected());
    }
    
    
    private class CurrentInrushCheckBoxListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            doCurrentInrushCheck();
        }
    }
    /**
     * Aligns every dependent widget with the master checkbox; showChannelSettings also uses it as
     * the shared refresh step after loading values.
     */
    public void doCurrentInrushCheck()
    {
        for(int i = 0; i < 4; i++)
        {
            // Phase checkboxes are disabled, not cleared, so their ticks survive and take effect
            // again when the master checkbox is selected once more.
            lowPersIrated[i].setEnabled(currentInrushCheck.isSelected());
            highPersIrated[i].setEnabled(currentInrushCheck.isSelected());
        }
        
        // The threshold checks test the master checkbox themselves, so they can run in both
        // branches.
        doLowPersIratedCheck(); // turn text box on or off
        doHighPersIratedCheck(); // turn text box on or off

        waveformTrendCheck.setEnabled(currentInrushCheck.isSelected());
        rmsTrendCheck.setEnabled(currentInrushCheck.isSelected());

        // The trend checks read only their own checkbox, so they run only here; calling them while
        // the master checkbox is off would make the trend fields editable.
        if(currentInrushCheck.isSelected())
        {
            doWaveformCheck(); // turn text boxes on or off
            doRMSPhasorTrendCheck(); // turn text boxes on or off
        }
        else
        {
            waveformCyclesBeforeEdit.setEditable(false);
            waveformCyclesAfterEdit.setEditable(false);
            maxWaveformCyclesEdit.setEditable(false);

            rmsCyclesBeforeEdit.setEditable(false);
            rmsCyclesAfterEdit.setEditable(false);
            maxRMSCyclesEdit.setEditable(false);
        }
    }
    
    private class LowPersIratedListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            doLowPersIratedCheck();
        }
    }
    private void doLowPersIratedCheck()
    {
        // Example: with the master checkbox on and the Phase 3 lower box unticked,
        // lowIratedText[2] is read-only while the others follow their own boxes; with the master
        // checkbox off, all four are read-only.
        if(currentInrushCheck.isSelected())
        {
            for(int i = 0; i < 4; i++)
            {
                lowIratedText[i].setEditable(lowPersIrated[i].isSelected());
            }
        }
        else
        {
            for(int i = 0; i < 4; i++)
            {
                lowIratedText[i].setEditable(false);
            }
        }
    }
    
    private class HighPersIratedListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            doHighPersIratedCheck();
        }
    }
    private void doHighPersIratedCheck()
    {
        if(currentInrushCheck.isSelected())
        {
            for(int i = 0; i < 4; i++)
            {
                highIratedText[i].setEditable(highPersIrated[i].isSelected());
            }
        }
        else
        {
            for(int i = 0; i < 4; i++)
            {
                highIratedText[i].setEditable(false);
            }
        }
    }
    
    private class SinusoidalWaveformListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            doWaveformCheck();
        }
    }
    /**
     * Ignores the master checkbox, so callers must test it first, as doCurrentInrushCheck does.
     */
    private void doWaveformCheck()
    {
        waveformCyclesBeforeEdit.setEditable(waveformTrendCheck.isSelected());
        waveformCyclesAfterEdit.setEditable(waveformTrendCheck.isSelected());
        maxWaveformCyclesEdit.setEditable(waveformTrendCheck.isSelected());
    }

    private class RMSPhasorTrendsListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            doRMSPhasorTrendCheck();
        }
    }
    private void doRMSPhasorTrendCheck()
    {
        rmsCyclesBeforeEdit.setEditable(rmsTrendCheck.isSelected());
        rmsCyclesAfterEdit.setEditable(rmsTrendCheck.isSelected());
        maxRMSCyclesEdit.setEditable(rmsTrendCheck.isSelected());
    }
    
    /**
     * Field initialisers run in order, and this one must stay above the threshold arrays or their
     * constructors would receive null. Locale.ROOT keeps the decimal separator a dot.
     */
    private NumberFormat singleDigitFractionFormatter = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ROOT));
    /**
     * The same ordering rule holds for the cycle fields; unlike the threshold formatter, this one
     * uses the default locale's symbols.
     */
    private NumberFormat integerFormatter = new DecimalFormat("0");
    
    private String explanation = "Current Inrush is recorded when a single-cycle RMS current exceeds the configured minimum or maximum thresholds.";
    
    public JCheckBox currentInrushCheck = new JCheckBox("Enable Current Inrush recording");

    /**
     * Index i in these arrays is phase i + 1; lowPersIrated[i] decides whether lowIratedText[i] is
     * editable, and the high arrays pair the same way.
     */
    public JCheckBox[] lowPersIrated = { new JCheckBox("Phase 1"), new JCheckBox("Phase 2"), new JCheckBox("Phase 3"), new JCheckBox("Phase 4") };
    public JFormattedTextField[] lowIratedText = { new JFormattedTextField(singleDigitFractionFormatter), new JFormattedTextField(singleDigitFractionFormatter), new JFormattedTextField(singleDigitFractionFormatter), new JFormattedTextField(singleDigitFractionFormatter) };

    public JCheckBox[] highPersIrated = { new JCheckBox("Phase 1"), new JCheckBox("Phase 2"), new JCheckBox("Phase 3"), new JCheckBox("Phase 4") };
    public JFormattedTextField[] highIratedText = { new JFormattedTextField(singleDigitFractionFormatter), new JFormattedTextField(singleDigitFractionFormatter), new JFormattedTextField(singleDigitFractionFormatter), new JFormattedTextField(singleDigitFractionFormatter) };
    
    /**
     * The waveform fields are editable only while waveformTrendCheck and currentInrushCheck are
     * both selected; the RMS fields follow rmsTrendCheck the same way.
     */
    public JFormattedTextField waveformCyclesBeforeEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField waveformCyclesAfterEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField maxWaveformCyclesEdit = new JFormattedTextField(integerFormatter);
    
    public JFormattedTextField rmsCyclesBeforeEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField rmsCyclesAfterEdit = new JFormattedTextField(integerFormatter);
    public JFormattedTextField maxRMSCyclesEdit = new JFormattedTextField(integerFormatter);
    
    public JCheckBox waveformTrendCheck = new JCheckBox("Enable waveform trending during an event");
    public JCheckBox rmsTrendCheck = new JCheckBox("Enable RMS and Phasor trending during an event");
    
    private JLabel upperThresholdLabel = new JLabel("Upper Threshold");
    private JLabel lowerThresholdLabel = new JLabel("Lower Threshold");
    
    private static int BORDER = 10;
    private static double ROW = -2.0;

    /**
     * The accepted ranges appear only as tooltip text here.
     */
    private void setTooltips()
    {
        lowIratedText[0].setToolTipText("Enter a threshold between 1 and 99 %");
        lowIratedText[1].setToolTipText("Enter a threshold between 1 and 99 %");
        lowIratedText[2].setToolTipText("Enter a threshold between 1 and 99 %");
        lowIratedText[3].setToolTipText("Enter a threshold between 1 and 99 %");
        
        highIratedText[0].setToolTipText("Enter a threshold between 1 and 1000 %");
        highIratedText[1].setToolTipText("Enter a threshold between 1 and 1000 %");
        highIratedText[2].setToolTipText("Enter a threshold between 1 and 1000 %");
        highIratedText[3].setToolTipText("Enter a threshold between 1 and 1000 %");
        
        waveformCyclesBeforeEdit.setToolTipText("Enter a number of cycles between 1 and 10");
        waveformCyclesAfterEdit.setToolTipText("Enter a number of cycles between 1 and 150");
        maxWaveformCyclesEdit.setToolTipText("Enter a number of cycles between 1 and 150");
        
        rmsCyclesBeforeEdit.setToolTipText("Enter a number of cycles between 1 and 10");
        rmsCyclesAfterEdit.setToolTipText("Enter a number of cycles between 1 and 10");
        maxRMSCyclesEdit.setToolTipText("Enter a number of cycles between 1 and 3000");
    }
}
