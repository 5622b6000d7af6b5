package com.melvanix.pqswing.eventbrowser;

import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableColumnChooser;
import com.melvanix.util.time.TimeInterval;
import com.jgoodies.swing.panels.SimpleInternalFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

// the panel of the event browser
class EventBrowserPanel {

	// access to child components after construction
	public IScatterController scatterPanel,timeLinePanel;
	public EventListTableModel tableModel = new EventListTableModel(); // the JTable model/columns/rows
	public JTable eventTable;
	public JPanel quickViewContainer = new JPanel(new BorderLayout()); // where the quickview panel will be put
	private JScrollPane tableScroller;
	public SimpleInternalFrame eventListBorder;
		
	/**
	 * The header overrides getToolTipText so each column shows its own tip from
	 * EventListTableModel.colTips.
	 */
	public EventBrowserPanel() {
		eventTable = new JTable(tableModel) {
			// a custom table header which shows tooltips for needed columns
			protected JTableHeader createDefaultTableHeader() {
				return new JTableHeader(columnModel) {
					public String getToolTipText(MouseEvent e) {
						Point p = e.getPoint();
						int index = columnModel.getColumnIndexAtX(p.x);
						if (index < 0) return null; // pointer is past the last column
						// Tips are looked up by model index, because columns can be hidden or
						// dragged into a new order. A null entry in colTips shows no tooltip.
						int realIndex = columnModel.getColumn(index).getModelIndex();
						return EventListTableModel.colTips[realIndex];
					}
				};
			}
		};
		// The scroller is built here, before constructUI, because createList returns it and
		// selectEvent reads its viewport height.
		tableScroller = SwingFactory.createStrippedScrollPane(eventTable);
	}
		
	// builds the UI into the given parent panel: availability and chronology tabs on top,
	// event list above the scatter plot and the quickview container
	
	public void constructUI(
		IScatterController scatter, IScatterController timeScatter,
		JPanel parent, JPanel availabilityPanel) {
		
		timeLinePanel = timeScatter;
		scatterPanel = scatter;

		// eventListBorder is assigned only here, so showTitle can only be called after
		// constructUI.
		eventListBorder = SwingFactory.borderMe("description16.gif","Event List",createList());
		SimpleInternalFrame scatterFrame = SwingFactory.borderMe("elements16.gif","Scatter Plot",scatterPanel.getPanel());
		// The scatter plot gets 0.2 of the bottom width and the quickview gets the rest.
		JSplitPane bottomSplitter = SwingFactory.createStrippedSplitPane(
			JSplitPane.HORIZONTAL_SPLIT,scatterFrame,quickViewContainer,0.2); 
		parent.setLayout(new BorderLayout());
		JTabbedPane topTabs = new JTabbedPane(SwingConstants.TOP);
		topTabs.add(availabilityPanel,"Availability");
		JScrollPane timeLineScroller = SwingFactory.createStrippedScrollPane(timeLinePanel.getPanel());
		timeLineScroller.setOpaque(false);
		topTabs.add(timeLineScroller,"Chronology");
		parent.add(topTabs,BorderLayout.NORTH);
		// The event list gets 0.7 of the height, above the scatter plot and the quickview.
		parent.add(SwingFactory.createStrippedSplitPane(
			JSplitPane.VERTICAL_SPLIT,eventListBorder,bottomSplitter,0.7),BorderLayout.CENTER);
	}

	// scrollable panel whose viewport height is limited to a maximum
	
	public static class MaxSizePanel extends JPanel implements Scrollable {
		/**
		 * The constructor body runs after the field initialiser, so the given height always
		 * replaces the default of 200.
		 */
		public MaxSizePanel(int height, Component content) {
			super(new BorderLayout());
			add(content,BorderLayout.CENTER);
			maxHeight = height;
		}
		private int maxHeight = 200;
		public Dimension getPreferredScrollableViewportSize() {
			// The viewport is never taller than maxHeight. For example, content 350 high with a
			// maximum of 200 gives a 200-high viewport that scrolls.
			return new Dimension(getPreferredSize().width,Math.min(maxHeight,getPreferredSize().height));
		}
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 15;
		}
		public boolean getScrollableTracksViewportHeight() {
			// Content shorter than maxHeight is stretched to the viewport height. Taller content
			// scrolls vertically.
			return getPreferredSize().height < maxHeight;
		}
		public boolean getScrollableTracksViewportWidth() {
			// The width always follows the viewport, so this panel never scrolls horizontally.
			return true;
		}
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 4;
		}
	}

	/**
	 * Configures the event table and returns the scroller that holds it. Called once from
	 * constructUI.
	 */
	private JComponent createList() {
		eventTable.setIntercellSpacing(new Dimension(3,3));
		eventTable.setGridColor(Color.lightGray);
		eventTable.setPreferredScrollableViewportSize(new Dimension(620,200));
		// With auto-resize off, the preferred widths below are kept and wide tables scroll
		// sideways.
		eventTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		eventTable.setCellSelectionEnabled(false);
		eventTable.setColumnSelectionAllowed(false);
		eventTable.setRowSelectionAllowed(true);
		
		// allow header clicking to invert sort order
		eventTable.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The click position is converted to a model index, because the sort comparator
				// works with the model's COL_ constants.
				int c = eventTable.convertColumnIndexToModel(eventTable.getColumnModel().getColumnIndexAtX(e.getX()));
				if (c < 0) return; // click was past the last column
				tableModel.invertSortOrderOnColumn(c);
			}
		});
		// format some of the columns
		DefaultTableCellRenderer rightAlignedRenderer = new DefaultTableCellRenderer();
		rightAlignedRenderer.setHorizontalAlignment(JLabel.RIGHT);
		// Columns are found by their header name. These lookups must come before hideColumns,
		// since dip depth is set up here and then hidden.
		TableColumn devCol = eventTable.getColumn(eventTable.getColumnName(EventListTableModel.COL_RESIDUAL));
		devCol.setCellRenderer(rightAlignedRenderer);
		devCol.setPreferredWidth(60);
	
		TableColumn dipDepthCol = eventTable.getColumn(eventTable.getColumnName(EventListTableModel.COL_DIP_DEPTH));
		dipDepthCol.setCellRenderer(rightAlignedRenderer);
		dipDepthCol.setPreferredWidth(40);

		TableColumn durationCol = eventTable.getColumn(eventTable.getColumnName(EventListTableModel.COL_DURATION));
		durationCol.setCellRenderer(rightAlignedRenderer);
		durationCol.setPreferredWidth(60);

		TableColumn dateCol = eventTable.getColumn(eventTable.getColumnName(EventListTableModel.COL_STARTDATE));
		dateCol.setCellRenderer(rightAlignedRenderer);
		dateCol.setPreferredWidth(90);

		TableColumn timeCol = eventTable.getColumn(eventTable.getColumnName(EventListTableModel.COL_STARTTIME));
		timeCol.setCellRenderer(rightAlignedRenderer);
		timeCol.setPreferredWidth(85);

		TableColumn classCol = eventTable.getColumn(eventTable.getColumnName(EventListTableModel.COL_CLASS));
		classCol.setPreferredWidth(90);

		TableColumn phasesCol = eventTable.getColumn(eventTable.getColumnName(EventListTableModel.COL_PHASES));
		phasesCol.setPreferredWidth(50);

		TableColumn descriptionCol = eventTable.getColumn(eventTable.getColumnName(EventListTableModel.COL_DESCRIPTION));
		descriptionCol.setPreferredWidth(250);

		// don't show the Recorder or dip depth
		TableColumnChooser.hideColumns(eventTable.getColumnModel(),new int[] {EventListTableModel.COL_RECORDER,EventListTableModel.COL_DIP_DEPTH});
		TableColumnChooser.install(eventTable);
		
		eventTable.requestFocusInWindow();
		return tableScroller;
	}

	// sets the title of the panel to show the time range and meter points
	
	public SimpleDateFormat titleDateFormatter = new SimpleDateFormat("EEE dd MMM yyyy");
	/**
	 * The end date counts as exclusive, so the title shows the day 86400000 ms (24 hours) before
	 * it. meterPoints needs at least one entry; any further points are joined with "&".
	 */
	public void showTitle(String[] meterPoints,TimeInterval fromTo) {
		// show the last day of the interval, one day before its end date
  		Date endDate = new Date(fromTo.getEndDate().getTime() - 86400000);
		String info = "Events from "+titleDateFormatter.format(fromTo.getStartDate())+" to "+titleDateFormatter.format(endDate)+" at "+meterPoints[0];
		for (int m = 1; m < meterPoints.length; m++) {
			info = info+"  &  "+meterPoints[m];
		}
		eventListBorder.setTitle(info);
	}
	
	// handles things after a new list of events is shown
	public void selectFirstEvent() {
		// An empty table leaves the selection as it is.
		if (eventTable.getRowCount() > 0) eventTable.setRowSelectionInterval(0,0);
	}

	// call to highlight and show details of an event. Will replace the quickview with the one
	// provided. Pass null to show nothing
	
	public void selectEvent(IEventViewController quickView,RecordedEvent e) {
		// The container is cleared first, so a null view or a null event leaves the quickview area
		// empty and the highlights unchanged.
		quickViewContainer.removeAll();
		quickViewContainer.validate();
		quickViewContainer.repaint();
		if (quickView == null || e == null) return;
		quickView.showEvent(e);
		quickViewContainer.add(quickView.getPanel(),BorderLayout.CENTER);
		// The container may already be showing, so it needs validate and repaint after its content
		// changes.
		quickViewContainer.validate();
		quickViewContainer.repaint();
		scatterPanel.highlightEvent(e);
		timeLinePanel.highlightEvent(e);
		int index = tableModel.getIndexOf(e);
		eventTable.setRowSelectionInterval(index,index);
		// The rectangle starts at the top of the row and is half a viewport high. For example, row
		// 40 with 16-pixel rows and a 300-pixel viewport gives y 640 to 790, which roughly centres
		// the row.
		Rectangle r = new Rectangle(0,eventTable.getRowHeight()*index,0,tableScroller.getViewport().getHeight()/2);
		eventTable.scrollRectToVisible(r); // scroll so selected row will be in center
	}
}
