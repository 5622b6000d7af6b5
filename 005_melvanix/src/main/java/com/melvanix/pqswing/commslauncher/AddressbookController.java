/*
 * Shows the XMPP roster as a sortable, single-selection table of recorders and opens a recorder
 * window for the chosen row. The constructor starts an XMPPAddressUpdater that fills a shared
 * event list from the roster, and a filter keeps only entries whose address starts with VEC, PRO
 * or IMP in any case. composeUI must run before the connect and retrieve actions, since it sets
 * the window controller and the selection model they read. Launching wraps the selected row in an
 * AddressLauncher, opens the controller it returns in a new window and connects. For a retrieval,
 * it then waits for that window's start action to become enabled before firing it.
 */
package com.melvanix.pqswing.commslauncher;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.ObservableElementList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.images.Images;
import com.melvanix.pqswing.impedocomms.ImpedoCommsController;
import com.melvanix.pqswing.provocomms.ProvoCommsController;
import com.melvanix.pqswing.vectocomms.VectoCommsController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class AddressbookController implements IWindowContentController {

    private XMPPAddressUpdater xmppUpdater = null;
    private XMPPConnection con;
    private FilterList<LiveConnection> filteredRoster;
    private WindowController windowController = null;
    private JTable rosterTable;
    private EventSelectionModel<LiveConnection> rosterSelection;

    public AddressbookController(GUIContext context) throws XMPPException {
        EventList<LiveConnection> jabberAddresses = new BasicEventList<LiveConnection>();

        con = context.getXMPPConnection();
        // The updater is started before the filter exists, so the roster entries it has already
        // added are filtered as soon as the FilterList is built.
        xmppUpdater = new XMPPAddressUpdater(jabberAddresses, con);
        xmppUpdater.start();

        // Matching is by prefix of the upper-cased address, so "vecto01" becomes "VECTO01" and
        // passes while "admin" is dropped. JabberConnection.getRecorderType maps every address not
        // starting with VEC or PRO to IMPEDO, so without this filter unrelated contacts would be
        // listed as IMPEDO devices.
        filteredRoster = new FilterList<LiveConnection>(jabberAddresses, new Matcher<LiveConnection>() {
            public boolean matches(LiveConnection item) {
                String jid = item.getNetworkAddress().toUpperCase();
                if (jid.startsWith("VEC"))
                    return true;
                else if (jid.startsWith("PRO"))
                    return true;
                else if (jid.startsWith("IMP"))
                    return true;
                else
                    return false;
            }
        });
    }

    public void composeUI(WindowController wc, JPanel panel) {
        this.windowController = wc;

        windowController.setTitle("network16.gif", "Online Recorders", null);

        // The method names passed here match doRetrieve, doConnect and doRefreshAddresses below,
        // so renaming one of those methods means changing its string too.
        windowController.bindAction("startretrieval-impedocomms-command", this, "doRetrieve");
        windowController.bindAction("connect-command", this, "doConnect");
        windowController.bindAction("refreshrecordings-impedocomms-command", this, "doRefreshAddresses");

        // The bean connector registers with each LiveConnection's property change listeners, so
        // when a JabberConnection fires "available" or "status" its row is refreshed without
        // rebuilding the list.
        ObservableElementList<LiveConnection> observedAddresses = new ObservableElementList<LiveConnection>(filteredRoster, GlazedLists.beanConnector(LiveConnection.class));

        SortedList<LiveConnection> sortedRoster = new SortedList<LiveConnection>(observedAddresses);

        // Column order follows the property array, so index 0 is "available", read through
        // isAvailable. That is why column 0 gets the OnlineRenderer below.
        rosterTable = new JTable(new EventTableModel<LiveConnection>(
                sortedRoster,
                GlazedLists.tableFormat(LiveConnection.class,
                        new String[]{"available", "name", "networkAddress", "recorderType"},
                        new String[]{"Online", "Title", "Address", "Device"}
                )));

        rosterTable.getColumnModel().getColumn(0).setCellRenderer(new OnlineRenderer());
        rosterTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Header clicks re-sort sortedRoster; the false argument limits sorting to one column at a
        // time.
        new TableComparatorChooser<LiveConnection>(
                rosterTable,
                sortedRoster,
                false);

        // The selection model is built on the sorted list, so getSelected returns the
        // LiveConnection of the row as shown, whatever the current sort.
        rosterSelection = new EventSelectionModel<LiveConnection>(sortedRoster);
        rosterSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        rosterTable.setSelectionModel(rosterSelection);

        rosterTable.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // A double click runs the same path as the connect action; with no row selected,
                // launchSelected returns at once.
                if (e.getClickCount() == 2) {
                    doConnect();
                }
            }
        });

        // layout
        panel.setLayout(new BorderLayout());
        panel.add(windowController.frameView("Online Recorders", "network16.gif", "addressviewer-menu", SwingFactory.createStrippedScrollPane(rosterTable)), BorderLayout.CENTER);
    }

    public boolean mayBeClosed() {
        return true;
    }

    public void cleanupOnClose() {
        // Only the roster listener is removed; the rows already in the list stay.
        xmppUpdater.stop();
    }


    public void doConnect() {
        launchSelected(false);
    }

    /**
     * Connects as doConnect does, then starts the retrieval in the recorder's window as soon as
     * the connection is made.
     */
    public void doRetrieve() {
        launchSelected(true);
    }

    /**
     * Rebuilds the list from the roster.
     */
    public void doRefreshAddresses() {
        // stop removes the roster listener before start re-reads the roster, replaces every
        // JabberConnection in the list and adds the listener again.
        xmppUpdater.stop();
        xmppUpdater.start();
    }

    /**
     * With single selection, index 0 is the only selected row. Each instanceof check connects the
     * new window's controller after the window is shown and records its start-retrieval action id.
     * A controller of none of the three types leaves the id null, so no retrieval is started.
     */
    private void launchSelected(boolean retrieve) {
        if (rosterSelection.isSelectionEmpty()) return;
        LiveConnection liveConnection = rosterSelection.getSelected().get(0);
        AddressLauncher launcher = new AddressLauncher(liveConnection, con);
        IWindowContentController recControl = launcher.getController(windowController.context);
        WindowController nwc = windowController.createNewWindow(recControl);
        nwc.showWindow();
        String startRetrievalId = null;
        if (recControl instanceof ProvoCommsController) {
            ((ProvoCommsController) recControl).doConnect();
            startRetrievalId = "startretrieval-provocomms-command";
        }
        if (recControl instanceof VectoCommsController) {
            ((VectoCommsController) recControl).doConnect();
            startRetrievalId = "startretrieval-vectocomms-command";
        }
        if (recControl instanceof ImpedoCommsController) {
            ((ImpedoCommsController) recControl).doConnect();
            startRetrievalId = "startretrieval-impedocomms-command";
        }
        if (retrieve && startRetrievalId != null) {
            startWhenEnabled(nwc.getAction(startRetrievalId));
        }
    }

    /**
     * The recorder window enables its start-retrieval action when it reaches the connected state.
     * The action is run once after that state change has completed.
     */
    private void startWhenEnabled(final Action startRetrieval) {
        // Events for other properties, and enable events that leave the action disabled, are
        // ignored. The listener removes itself on the first enable, so retrieval runs at most once
        // per launch, and the isEnabled check inside invokeLater skips it if the action was
        // disabled again in the meantime.
        startRetrieval.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!"enabled".equals(evt.getPropertyName()) || !startRetrieval.isEnabled()) return;
                startRetrieval.removePropertyChangeListener(this);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (startRetrieval.isEnabled())
                            startRetrieval.actionPerformed(new ActionEvent(startRetrieval, ActionEvent.ACTION_PERFORMED, null));
                    }
                });
            }
        });
    }

    /**
     * Renders the Online column as an icon: a green circle when the value is true and a black one
     * when false. A null value sets the dialer icon, which is itself null, so that cell shows no
     * icon.
     */
    static class OnlineRenderer extends DefaultTableCellRenderer {
        private Icon online = Images.getIcon("greencircle16.gif");
        private Icon offline = Images.getIcon("blackcircle16.gif");
        private Icon dialer = null;

        public OnlineRenderer() {
            super();
            setHorizontalAlignment(CENTER);
        }

        public Component getTableCellRendererComponent(javax.swing.JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            if (value == null)
                setIcon(dialer);
            else
                setIcon(((Boolean) value).booleanValue() ? online : offline);
            return this;
        }
    }
}
