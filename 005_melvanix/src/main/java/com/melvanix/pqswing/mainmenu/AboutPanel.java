/*
 * Builds and shows a small window with two tabs. The first tab is a splash image with version and
 * build text laid over its top-right corner. The second is a read-only table listing every package
 * the runtime reports, with its implementation version, followed by every system property. show
 * builds the tabs and then fills the shared label and table model through showInfo before packing.
 * The model is a field that is never cleared, so each call to show on the same instance appends
 * another full set of rows.
 */
package com.melvanix.pqswing.mainmenu;

import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

    public class AboutPanel {

        /**
         * Two-column model that starts with zero rows; createInfoPanel attaches it to the table
         * and showInfo fills it.
         */
        private DefaultTableModel tableModel = new DefaultTableModel(
                new String[]{"Property", "Value"}, 0);
        private JLabel versionLabel = new JLabel();

        private JPanel createAboutPanel() {

            JPanel panel = new JPanel(new TableLayout(new double[][]{{-1}, {-1}}));
            // The label shares cell 0,0 with the image. Because it is added first, it gets the
            // lower component index, which Swing paints on top, so the text stays visible over the
            // picture.
            panel.add(versionLabel, "0,0, r,t");
            panel.add(new JLabel(SwingFactory.getIcon("pqrm_splash.jpg")), "0,0");

            return panel;
        }

        private JPanel createInfoPanel() {

            JPanel panel = new JPanel(new BorderLayout());

            JTable propertyTable = new JTable();
            // Disabling the table stops cell editing and row selection, so the rows are
            // display-only.
            propertyTable.setEnabled(false);
            propertyTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
            propertyTable.setModel(tableModel);

            JScrollPane scroller = new JScrollPane(propertyTable);
            scroller.setPreferredSize(new Dimension(150, 150));
            panel.add(scroller, BorderLayout.CENTER);

            return panel;
        }

        private void showInfo(GUIContext context) {
            // Setting the text before frame.pack() in show lets the packed size take the label's
            // width into account.
            versionLabel.setText("Version "+context.versionNumber+"    build "+context.buildNumber);

            // package information
            Package[] allPackages = Package.getPackages();
            for (int i = 0; i < allPackages.length; i++) {
                // getImplementationVersion returns null when the package's manifest gives no
                // version; the Value cell then shows empty.
                tableModel.addRow(new Object[]{allPackages[i].getName(),
                                               allPackages[i].getImplementationVersion()});
            }

            // properties
            Properties p = System.getProperties();
            // propertyNames also walks default properties, so inherited keys appear too; these
            // rows follow the package rows.
            Enumeration<?> en = p.propertyNames();
            while (en.hasMoreElements()) {
                String prop = en.nextElement().toString();
                String value = p.getProperty(prop);
                tableModel.addRow(new String[]{prop, value});
            }
        }

        /**
         * Always allows closing, and cleanupOnClose below holds nothing to release.
         */
        public boolean mayBeClosed() {
            return true;
        }

        public void cleanupOnClose() {
        }

        public void show(GUIContext context) {
            JFrame frame = new JFrame();
            frame.getContentPane().setLayout(new BorderLayout());
            frame.setTitle("About PQRM");
            frame.setIconImage(SwingFactory.getImage("info16.gif"));
            frame.setLocation(250, 200);

            JTabbedPane tabs = new JTabbedPane();
            tabs.add(createAboutPanel(), "About");
            tabs.add(createInfoPanel(), "Info");
            frame.getContentPane().add(tabs, BorderLayout.CENTER);
            // Called after the tabs exist but before pack, so the table rows and version text are
            // in place when sizes are computed.
            showInfo(context);

            frame.pack();
            frame.setVisible(true);
        }

    }
