/*
 * Shows the recorder configuration that applied to a chosen event as a form of text fields
 * covering the recorder, configuration date, voltage settings, optional current settings and
 * recording template. showEvent loads the event's configuration settings from the data source and
 * parses them. It then writes formatted values into long-lived text fields and rebuilds the form,
 * so the current section appears only when the parsed settings report valid current inputs. init
 * must run first: it fetches the template action that createPanel wraps in a button, and it
 * installs an initial form with the current section shown.
 */
package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.swing.panels.SimpleInternalFrame;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RecorderConfigEventView implements IEventViewController {

    private SimpleInternalFrame panel = new SimpleInternalFrame(
            SwingFactory.getIcon("config_obj16.gif") , "Recorder Configuration");

    private WindowController windowController;
    private Action viewTemplate;

    public void init(WindowController wc) {
        this.windowController = wc;
        // Fetched before createPanel, because the form's last button is built from this action.
        viewTemplate = wc.getAction("viewtemplate-eventbrowser-command");
        panel.setContent(SwingFactory.createStrippedScrollPane(createPanel(true)));
        panel.setToolBar(wc.createToolBar("impedoconfigtools-eventbrowser-menu"));
    }

    public boolean showEvent(RecordedEvent theEvent) {
        try {
            // Any failure in loading, parsing or displaying is swallowed and reported as false;
            // fields set before the failure keep their new text.
            ConfigSettingsParser config = new ConfigSettingsParser(theEvent.loadConfigSettings(windowController.context.dataSource), theEvent.getRecorderName());
            showConfig(config);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public JPanel getPanel() {
        return panel;
    }


    /**
     * These fields outlive each rebuild, so a new form built by showConfig shows the text already
     * written into them.
     */
    private JTextField configDateField = new JTextField();
    private JTextField frequencyField = new JTextField();
    private JTextField connectionField = new JTextField();
    private JTextField secondaryVField = new JTextField();
    private JTextField vtRatioField = new JTextField();
    private JTextField primaryVField = new JTextField();
    private JTextField secondaryIRatedField = new JTextField();
    private JTextField primaryIRatedField = new JTextField();
    private JTextField iTerminalsField = new JTextField();
    private JTextField ctRatioField = new JTextField();
    private JTextField derivedField = new JTextField();
    private JTextField templateField = new JTextField();
    private JTextField recorderField = new JTextField();
    private CellConstraints cc = new CellConstraints();


    private JPanel createPanel(boolean showCurrentSettings) {
        // Content sits on odd rows with 1dlu gaps on even rows, which is why r steps by 2; the
        // full layout uses rows 1 to 33 of the 37 defined.
        FormLayout layout = new FormLayout(
                "right:pref, 5dlu, pref, pref:grow",
                "p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, " +
                        "p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, p, 1dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        int r = 1;

        builder.addLabel("Recorder", cc.xy(1, r));
        builder.add(recorderField, cc.xy(3, r));
        r += 2;

        builder.addLabel("Configuration Date", cc.xy(1, r));
        builder.add(configDateField, cc.xy(3, r));
        r += 2;

        builder.addSeparator("Voltage Settings", cc.xyw(1, r, 4));
        r += 2;

        builder.addLabel("Frequency", cc.xy(1, r));
        builder.add(frequencyField, cc.xy(3, r));
        r += 2;

        builder.addLabel("Network Connection", cc.xy(1, r));
        builder.add(connectionField, cc.xy(3, r));
        r += 2;

        builder.addLabel("Vrms declared (secondary)", cc.xy(1, r));
        builder.add(secondaryVField, cc.xy(3, r));
        r += 2;

        builder.addLabel("VT Ratio", cc.xy(1, r));
        builder.add(vtRatioField, cc.xy(3, r));
        r += 2;

        builder.addLabel("Vrms declared (primary)", cc.xy(1, r));
        builder.add(primaryVField, cc.xy(3, r));
        r += 2;

        // When false, the current rows are skipped and the recording section moves up to row 19.
        if (showCurrentSettings) {
            builder.addSeparator("Current Settings", cc.xyw(1, r, 4));
            r += 2;

            builder.addLabel("Inputs", cc.xy(1, r));
            builder.add(iTerminalsField, cc.xy(3, r));
            r += 2;

            builder.addLabel("Irated (secondary)", cc.xy(1, r));
            builder.add(secondaryIRatedField, cc.xy(3, r));
            r += 2;

            builder.addLabel("CT Ratio", cc.xy(1, r));
            builder.add(ctRatioField, cc.xy(3, r));
            r += 2;

            builder.addLabel("Irated (primary)", cc.xy(1, r));
            builder.add(primaryIRatedField, cc.xy(3, r));
            r += 2;

            builder.addLabel("Derived Channels", cc.xy(1, r));
            builder.add(derivedField, cc.xy(3, r));
            r += 2;
        }

        builder.addSeparator("Recording Settings", cc.xyw(1, r, 4));
        r += 2;

        builder.addLabel("Configuration Template", cc.xy(1, r));
        builder.add(templateField, cc.xy(3, r));
        r += 2;

        // A new button is made on every rebuild, each wrapping the same shared action.
        builder.add(new JButton(viewTemplate), cc.xy(3, r));
        r += 2;

        return builder.getPanel();
    }

    /**
     * Indexed by getDerivedCurrent(), so index 0 derives Ia; a value outside 0–3 throws, and
     * showEvent then returns false.
     */
    private static String[] DERIVED_LABELS = {
            "Derive Ia from Ib, Ic",
            "Derive Ib from Ia, Ic",
            "Derive Ic from Ia, Ib",
            "Derive In from Ia, Ib, Ic" };

    /**
     * Drops trailing zeros and keeps at most two decimals: 63.5 gives "63.5", 100.0 gives "100",
     * 1.234 gives "1.23".
     */
    private DecimalFormat twoDecsFormatter = new DecimalFormat("0.##");

    private void showConfig(ConfigSettingsParser cfg) {
        recorderField.setText(cfg.getRecorderName());
        configDateField.setText("" + SimpleDateFormat.getDateTimeInstance().format(cfg.configDate));
        frequencyField.setText("" + cfg.frequency + " Hz");
        connectionField.setText(cfg.isDelta() ? "Delta (3 wire)" : "Star (4 wire)");
        secondaryVField.setText(twoDecsFormatter.format(cfg.vDeclaredAtTerminal) + " V");
        vtRatioField.setText(twoDecsFormatter.format(cfg.vtRatio) + " : 1");
        // Primary voltage is secondary times VT ratio, e.g. 110 V with ratio 100 gives "11000 V".
        primaryVField.setText(twoDecsFormatter.format(cfg.vDeclaredAtTerminal * cfg.vtRatio) + " V");
        templateField.setText(" " + cfg.configTemplateName + " ");
        // Primary rated current is CT ratio times secondary rating, e.g. 200 × 5 gives "1000 A";
        // computed even when the current section will be hidden.
        primaryIRatedField.setText(twoDecsFormatter.format(cfg.ctRatio * cfg.iRatedAtTerminal) + " A");
        secondaryIRatedField.setText(twoDecsFormatter.format(cfg.iRatedAtTerminal) + " A");
        iTerminalsField.setText(cfg.useVoltageCurrentInputs ? "Voltage Terminals" : "Current Terminals");
        // The ratio unit follows the input type: "Ampere per Volt" for voltage terminals, "Ampere
        // per Ampere" otherwise.
        ctRatioField.setText(twoDecsFormatter.format(cfg.ctRatio) +
                " Ampere per " + (cfg.useVoltageCurrentInputs ? "Volt" : "Ampere"));
        derivedField.setText(" " + (cfg.isDerivedCurrent() ?
                DERIVED_LABELS[cfg.getDerivedCurrent()] : "None") + " ");

        // Rebuilt last so the current section's visibility matches this configuration's
        // validCurrentInputs flag.
        panel.setContent(SwingFactory.createStrippedScrollPane(createPanel(cfg.validCurrentInputs)));
    }

}
