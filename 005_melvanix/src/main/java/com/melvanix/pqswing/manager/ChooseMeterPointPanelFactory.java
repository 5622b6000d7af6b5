/*
 * Builds the content of the import dialog that asks under which Meter Point name a recording file
 * is stored: a read-only blurb, the file's metadata two entries per row, a field for a new name, a
 * list of existing names, a VT ratio field and Import/Cancel buttons. populatePanel fills and
 * wires the widget fields, and the caller later reads the outcome from those same fields through
 * getSelectedMeterPoint and getVTRatio. Focus, key and selection listeners keep the radio choice,
 * the Import button's state and the VT ratio in step with what the user touches.
 */
package com.melvanix.pqswing.manager;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.math.NumberUtils;

public class ChooseMeterPointPanelFactory {
    private CellConstraints cc = new CellConstraints();

    private DefaultListModel meterPointsModel = new DefaultListModel();

    private JList meterPointsList = new JList(meterPointsModel);

    private JTextField meterPointEdit = new JTextField("");

    private JRadioButton selectMPRadio = new JRadioButton("Existing");

    private JRadioButton enterMPRadio = new JRadioButton("New", null, true);

    private JTextField vtRatioEdit = new JTextField("1", 10);

    private JButton cancelButton = new JButton("Cancel");

    private JButton importButton = new JButton("Import");

    /**
     * The group makes New and Existing mutually exclusive, so exactly one of them is selected at
     * any time; getSelectedMeterPoint picks its source from that choice.
     */
    public ChooseMeterPointPanelFactory() {
        ButtonGroup group = new ButtonGroup();
        group.add(selectMPRadio);
        group.add(enterMPRadio);
    }

    private String[] blurbParts = new String[] { "The file ", " contains recordings captured by the recorder ",
            ". These recordings will be accessed only via the Meter Point name chosen here. Either choose an existing Meter Point, or enter a new one. Comment fields from the file are listed to help you to choose an appropriate VT ratio and Meter Point name." };

    /**
     * The getters depend on this having run, since it wires the listeners and sets the initial
     * selection and ratio; the map supplies both the list entries and the ratio shown for each
     * name.
     */
    @SuppressWarnings("boxing")
    public void populatePanel(JPanel panel, String recorderName, String fileName, double vtRatio, Properties metaData,
            final Map<String, Double> existingMeterPoints, ActionListener onImport, ActionListener onCancel) {

        // Pre-populate lists
        for (String meterPoint : existingMeterPoints.keySet()) {
            meterPointsModel.addElement(meterPoint);
        }

        // Focusing the list switches to "Existing" and enables Import only when a name is
        // selected.
        meterPointsList.addFocusListener(new FocusAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void focusGained(FocusEvent e) {
                selectMPRadio.setSelected(true);
                importButton.setEnabled(meterPointsList.getSelectedValue() != null);
            }
        });
        meterPointsList.addListSelectionListener(new ListSelectionListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void valueChanged(ListSelectionEvent event) {
                // Each selection change replaces the VT field with the ratio stored for that name,
                // discarding any value typed there before.
                String selectedMP = (String) meterPointsList.getSelectedValue();
                showVTRatio(existingMeterPoints.get(selectedMP));
            }
        });
        meterPointEdit.addFocusListener(new FocusAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void focusGained(FocusEvent e) {
                enterMPRadio.setSelected(true);
                // The radio was just set to New, so this reduces to the length test: "ab" or "  ab
                // " leaves Import disabled, while "abc" enables it.
                importButton.setEnabled(selectMPRadio.isSelected() || meterPointEdit.getText().trim().length() > 2);
            }
        });
        meterPointEdit.setColumns(32);
        // Both typed and released keys re-run the same rule, so Import follows the text as it is
        // edited.
        meterPointEdit.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void keyReleased(KeyEvent e) {
                importButton.setEnabled(selectMPRadio.isSelected() || meterPointEdit.getText().trim().length() > 2);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void keyTyped(KeyEvent e) {
                importButton.setEnabled(selectMPRadio.isSelected() || meterPointEdit.getText().trim().length() > 2);
            }
        });

        importButton.setEnabled(false);

        // Content sits on odd rows 1 to 17 with 3dlu gaps between them; row 11 holds the
        // existing-names list and is the only row that grows with the dialog.
        FormLayout layout = new FormLayout("p, 3dlu, p:grow", // cols
                "p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, d:grow, 3dlu, p, 3dlu, p, 3dlu, p"); // rows

        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();

        // A non-editable, non-opaque wrapping text area reads like a label but breaks the long
        // blurb at word boundaries.
        JTextArea blurb = new JTextArea(blurbParts[0] + fileName + blurbParts[1] + recorderName + blurbParts[2]);
        blurb.setWrapStyleWord(true);
        blurb.setLineWrap(true);
        blurb.setOpaque(false);
        blurb.setEditable(false);

        // Stepping r by 2 skips each gap row, so the sequence below must stay in step with the row
        // specification.
        int r = 1;

        builder.add(blurb, cc.xyw(1, r, 3));

        r += 2;
        builder.addSeparator("View comments from the file to be imported", cc.xyw(1, r, 3));

        r += 2;
        builder.add(createCommentsPanel(metaData), cc.xyw(1, r, 3, "fill, fill"));

        r += 2;
        builder.addSeparator("Choose Meter Point name", cc.xyw(1, r, 3));

        r += 2;
        builder.add(enterMPRadio, cc.xy(1, r));
        builder.add(meterPointEdit, cc.xy(3, r));

        r += 2;
        builder.add(selectMPRadio, cc.xy(1, r, "left, top"));
        builder.add(new JScrollPane(meterPointsList), cc.xy(3, r, "fill, fill"));

        r += 2;
        builder.addSeparator("Enter VT ratio", cc.xyw(1, r, 3));

        r += 2;
        builder.addLabel("VT Ratio ", cc.xy(1, r, "right, center"));
        vtRatioEdit.setHorizontalAlignment(JTextField.RIGHT);
        builder.add(vtRatioEdit, cc.xy(3, r, "left, center"));

        r += 2;
        importButton.addActionListener(onImport);
        cancelButton.addActionListener(onCancel);
        JPanel buttons = ButtonBarFactory.buildOKCancelBar(importButton, cancelButton);
        builder.add(buttons, cc.xyw(1, r, 3, "fill, fill"));

        // Selecting index 0 fires the selection listener, which shows the first name's stored
        // ratio; with an empty list the call selects nothing. The next line then overwrites the
        // field with the passed ratio, so that value is what the user sees first.
        meterPointsList.setSelectedIndex(0);
        showVTRatio(vtRatio);

        panel.setLayout(new BorderLayout());
        panel.add(builder.getPanel(), BorderLayout.CENTER);

        meterPointEdit.requestFocus();
    }

    /**
     * toPlainString matters after stripping zeros: 100.0 becomes 1E+2, which toPlainString writes
     * as "100".
     */
    @SuppressWarnings("boxing")
    private void showVTRatio(double ratio) {
        // Shows the full value with no grouping and a decimal point: 1.0 shows as "1", and 3.14 shows as "3.14".
        vtRatioEdit.setText(BigDecimal.valueOf(ratio).stripTrailingZeros().toPlainString());
    }

    /**
     * In New mode the typed name is returned trimmed; in Existing mode the list selection is read,
     * so an entry must be selected then.
     */
    public String getSelectedMeterPoint() {
        return enterMPRadio.isSelected() ? meterPointEdit.getText().trim() : meterPointsList.getSelectedValue()
            .toString();
    }

    private JComponent createCommentsPanel(Properties metaData) {
        String rows = "";
        // Adds one content-and-gap pair per two entries, plus one: five entries give i = 0, 2, 4,
        // so three pairs and six rows, enough for content rows 1, 3 and 5.
        for (int i = 0; i <= metaData.size(); i += 2) {
            rows += "p,3dlu,";
        }
        FormLayout layout = new FormLayout("right:pref, 3dlu, pref:grow, 10dlu, right:pref, 3dlu, pref:grow", rows);
        PanelBuilder builder = new PanelBuilder(layout);

        List<String> l = new ArrayList<String>();
        for (Object o : metaData.keySet()) {
            l.add(o.toString());
        }
        Collections.sort(l);

        for (int i = 0; i < l.size();) {
            int row = 1 + i;
            String leftTitle = l.get(i++);
            builder.addLabel(leftTitle + ":", cc.xy(1, row));
            builder.addLabel(metaData.getProperty(leftTitle), cc.xy(3, row));

            // With an odd count the last row has only a left entry: keys A, B, C put A and B on
            // row 1 and C alone on row 3.
            if (i >= metaData.size()) {
                continue;
            }
            String rightTitle = l.get(i++);
            builder.addLabel(rightTitle + ":", cc.xy(5, row));
            builder.addLabel(metaData.getProperty(rightTitle), cc.xy(7, row));
        }

        return builder.getPanel();
    }

    public double getVTRatio() {
        // Text that does not parse as a number, including an empty field, yields 1; "2.5" yields
        // 2.5.
        return NumberUtils.toDouble(vtRatioEdit.getText(), 1);
    }
}
