/*
 * Lets the user pick one trend series through a cascade of lists (category, then parameter, then
 * phase, aggregation and harmonic number) and turns the choice into a LayoutSeriesDescription.
 * loadFrom fills the categories from a ParameterQueryOptionsFactory and keeps each category's
 * option array in a map. Selecting a category lists that array's titles, and selecting a parameter
 * rebuilds the phase list and shows or hides the aggregation list and harmonic field from that
 * option's flags. The parameter list position indexes straight into the category's array, so both
 * must stay in the same order. Listeners are detached while models are rebuilt and reattached
 * before a default first row is selected, which fires the next step of the cascade.
 */
package com.melvanix.pqswing.trendcharter;

import com.melvanix.pqswing.charts.LayoutSeriesDescription;
import com.melvanix.pqswing.commons.SwingFactory;
import com.melvanix.pqswing.util.swing.TableLayout;

import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class ParameterSelectionPanel extends JPanel {
  private static final Logger LOG = Logger.getLogger(ParameterSelectionPanel.class);

  /**
   * Label of the extra phase row appended when an option has hasTotal;
   * createLayoutSeriesDescription compares the selected phase against it to choose the total
   * queries instead of the per-channel ones.
   */
  public static String TOTAL_LABEL = "Total (1+2+3)";
  public JList phaseList = new JList();
  private JScrollPane categoryScroller = new JScrollPane();
  private JScrollPane parameterScroller = new JScrollPane();
  private JScrollPane phaseScroller = new JScrollPane();
  private JScrollPane aggregationScroller = new JScrollPane();
  private JList categoryList = new JList();
  private JList parameterList = new JList();
  private JList aggregationList = new JList();
  private JLabel harmonicLabel = new JLabel();
  private JTextField harmonicEdit = new JTextField();
  private DefaultListModel categoryListModel = new DefaultListModel();
  private DefaultListModel paramListModel = new DefaultListModel();
  private DefaultListModel phaseListModel = new DefaultListModel();
  private DefaultListModel aggregationListModel = new DefaultListModel();




  public ParameterSelectionPanel() {
    createUI();
    phaseList.setSelectedIndex(0);
    // Rows are added in the order Average, Minimum, Maximum; createLayoutSeriesDescription relies
    // on positions 1 and 2 for the min and max legend suffixes.
    aggregationListModel.addElement("Average");
    aggregationListModel.addElement("Minimum");
    aggregationListModel.addElement("Maximum");
    aggregationList.setSelectedIndex(0);
  }

  private void createUI() {
    // -1 fills the remaining space, -2 uses the preferred size
    this.setLayout(new TableLayout(new double[][] { {5, 100, 5, -1, 5, 90, 5, 100, 5},
                                                    {5, -2, 5, -1, 5}}));
    categoryScroller.setBorder(SwingFactory.createTitledBorder("Category"));
    parameterScroller.setBorder(SwingFactory.createTitledBorder("Parameter"));
    phaseScroller.setBorder(SwingFactory.createTitledBorder("Phase"));
    aggregationScroller.setBorder(SwingFactory.createTitledBorder("Aggregation"));
    categoryList.setModel(categoryListModel);
    categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Only the category listener is attached here; the parameter listener is first attached by
    // loadFrom, so parameter choices have no effect before data is loaded.
    categoryList.addListSelectionListener(categoryListSelectionListener);
    aggregationList.setModel(aggregationListModel);
    aggregationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    phaseList.setModel(phaseListModel);
    phaseList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    parameterList.setModel(paramListModel);
    parameterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    harmonicLabel.setText("Harmonic");
    harmonicEdit.setHorizontalAlignment(JTextField.RIGHT);
    // Default harmonic number shown before the user types one; a blank field is read as 1.
    harmonicEdit.setText("3");
    categoryScroller.getViewport().add(categoryList, null);
    // The category and parameter lists span rows 1 to 3, while the harmonic label and field sit in
    // the short top row above the phase and aggregation lists.
    add(categoryScroller, "1, 1, 1, 3");
    parameterScroller.getViewport().add(parameterList, null);
    add(parameterScroller, "3, 1, 1, 3");
    phaseScroller.getViewport().add(phaseList, null);
    add(phaseScroller, "5, 3");
    add(aggregationScroller, "7, 3");
    add(harmonicLabel, "5, 1, r, c");
    add(harmonicEdit, "7, 1, f, c");
    aggregationScroller.getViewport().add(aggregationList, null);
  }


  /**
   * Waits for the final event of a selection gesture and then refills the parameter list for the
   * newly selected category.
   */
  private ListSelectionListener categoryListSelectionListener = new ListSelectionListener() {
    public void valueChanged(ListSelectionEvent e) {
      if (!e.getValueIsAdjusting()) {
        setCategoryOptions(categoryList.getSelectedValue());
      }
    }
  };

  private ListSelectionListener paramListSelectionListener = new ListSelectionListener() {

    public void valueChanged(ListSelectionEvent e) {
      // Skips intermediate events and the -1 index seen when the parameter model is cleared or the
      // selection is removed.
      if (e.getValueIsAdjusting() || parameterList.getSelectedIndex() < 0)
        return;
      // The selected row position indexes the category's option array directly, which works
      // because setCategoryOptions lists titles in array order.
      ParameterQueryOptions[] params = getParametersForCategory(categoryList.getSelectedValue());
      setParameterOptions(params[parameterList.getSelectedIndex()]);

    }
  };

  /**
   * Maps each category heading the factory supported to its option array; setCategoryOptions and
   * createLayoutSeriesDescription look options up here by the selected category.
   */
  private Map<String, ParameterQueryOptions[]> queryOptionsMap = new HashMap<String, ParameterQueryOptions[]>();
  /**
   * Fixed order in which categories are offered; a heading for which the factory returns null is
   * left out of both the list and the map.
   */
  private static String[] categoryHeadings = { "RMS", "Fundamental", "Harmonics", "Waveform", "Other"};

  public void loadFrom(ParameterQueryOptionsFactory paramFactory) {
    // Listeners come off first so that clearing the category model does not trigger
    // setCategoryOptions while the map is being rebuilt.
    categoryList.removeListSelectionListener(categoryListSelectionListener);
    parameterList.removeListSelectionListener(paramListSelectionListener);
    queryOptionsMap.clear();
    categoryListModel.clear();
    for (int p=0; p<categoryHeadings.length; p++) {
      ParameterQueryOptions[] params = paramFactory.createParameterQueryOptions(categoryHeadings[p]);
      if (params!=null) {
        categoryListModel.addElement(categoryHeadings[p]);
        queryOptionsMap.put(categoryHeadings[p], params);
      }
    }
    parameterList.addListSelectionListener(paramListSelectionListener);
    categoryList.addListSelectionListener(categoryListSelectionListener);
    // With the listeners back, selecting the first category runs the whole cascade down to the
    // phase list; if no category was accepted the list is empty and nothing gets selected.
    if (categoryList.getSelectedIndex() < 0)
      categoryList.setSelectedIndex(0);
  }

  private ParameterQueryOptions[] getParametersForCategory(Object category) {
    return queryOptionsMap.get(category);
  }

  private void setCategoryOptions(Object category) {
    // Both listeners are detached so that clearing and refilling the parameter model does not call
    // setParameterOptions with a stale or missing index.
    parameterList.removeListSelectionListener(paramListSelectionListener);
    categoryList.removeListSelectionListener(categoryListSelectionListener);

    paramListModel.clear();
    ParameterQueryOptions[] params = getParametersForCategory(category);
    for (int p=0; p<params.length; p++) {
      paramListModel.addElement(params[p].title);
    }
    categoryList.addListSelectionListener(categoryListSelectionListener);
    parameterList.addListSelectionListener(paramListSelectionListener);
    // Selecting the first parameter after reattaching fires paramListSelectionListener, which
    // rebuilds the phase list for it.
    if (parameterList.getSelectedIndex() < 0)
      parameterList.setSelectedIndex(0);
  }

  /**
   * Returns the row position, not the parsed label: with only channels 2 and 3 enabled the rows
   * are "2" and "3", so choosing "2" gives 0.
   */
  public int getSelectedChannelNum() {
    return phaseList.getSelectedIndex();
  }

  /**
   * A blank field counts as harmonic 1; other non-numeric text makes Double.parseDouble throw,
   * which createLayoutSeriesDescription catches.
   */
  private double getSelectedHarmonicNumber() {
    if (harmonicEdit.getText().trim().length() == 0)
      return 1.0;
    else
      return Double.parseDouble(harmonicEdit.getText());
  }

  /**
   * Any exception while reading the selections, such as unparsable harmonic text or a missing
   * selection, is logged and null is returned instead of a description.
   */
  public LayoutSeriesDescription createLayoutSeriesDescription() {
    try {
      double harmonicNum = getSelectedHarmonicNumber();
      boolean isMin = aggregationList.getSelectedValue() == "Minimum";
      boolean isMax = aggregationList.getSelectedValue() == "Maximum";
      // Whole harmonic numbers give a plain prefix, e.g. 3.0 gives "3"; fractional ones give "I"
      // plus the floor, e.g. 3.5 gives "I3".
      String harmonicPrefix = Math.round(harmonicNum) == harmonicNum ? "" + ((int)harmonicNum) : "I" + ((int) Math.floor(harmonicNum));
      ParameterQueryOptions query = getParametersForCategory(categoryList.getSelectedValue())[parameterList.getSelectedIndex()];
      LayoutSeriesDescription layout = new LayoutSeriesDescription();
      layout.axisUnit = query.axisUnit;
      layout.legendTitle = query.getLegendTitle(harmonicNum);
      // The Total row always maps to channel 0 and uses the total queries, which take no min/max
      // flags; the aggregation suffix below is still appended.
      if (phaseList.getSelectedValue().equals(TOTAL_LABEL)) {
        layout.channel = 0;
        layout.queryStorer = query.getQueryStorerForTotal();
        layout.queryParameter = query.getQueryParameterForTotal(harmonicPrefix);
        layout.legendTitle = layout.legendTitle + " (Total)";
      } else {
        // Phase labels are 1-based, so label "2" becomes channel 1.
        layout.channel = Integer.parseInt((String) phaseList.getSelectedValue()) - 1;
        layout.queryStorer = query.getQueryStorerForMinMax(isMin, isMax);
        layout.queryParameter = query.getQueryParameterForHarmonic(harmonicPrefix, isMin, isMax);
        // The phase suffix is 1-based and shown only when there is more than one phase row, e.g.
        // channel 1 -> " (2)".
        if (phaseListModel.size() > 1)
          layout.legendTitle = layout.legendTitle + " (" + (layout.channel+1) + ")";
      }
      // Suffixes follow the aggregation row position: 1 is Minimum, 2 is Maximum, and Average adds
      // nothing.
      if (aggregationList.getSelectedIndex() == 1)
        layout.legendTitle += " min";
      if (aggregationList.getSelectedIndex() == 2)
        layout.legendTitle += " max";
      LOG.debug("Adding series " + layout.queryParameter + "@" +
                layout.queryStorer + " from " + query);
      return layout;
    } catch (Exception ex) {
      LOG.warn("Cannot build LayoutSeriesDescription", ex);
    }
    return null;
  }

  private static final String AGGREGATION_NORMAL = "Average";
  private static final String AGGREGATION_MIN = "Minimum";
  private static final String AGGREGATION_MAX = "Maximum";

  private void setParameterOptions(ParameterQueryOptions param) {
    // When the option has no min/max variants the list is hidden and reset to Average, so an
    // earlier hidden choice does not carry into the next series.
    aggregationScroller.setVisible(param.hasMinMax);
    if (!aggregationScroller.isVisible())
      aggregationList.setSelectedIndex(0);
    // The previous phase position is kept so the user's choice survives a parameter change when
    // the new list is long enough.
    int selectedPhase = phaseList.getSelectedIndex();
    phaseListModel.clear();
    // Only enabled channels get a row, labelled with their 1-based number; channels
    // {true,false,true} give rows "1" and "3".
    for (int p=0; p<param.channels.length; p++) {
      if (param.channels[p])
        phaseListModel.addElement("" + (p+1));
    }
    if (param.hasTotal)
      phaseListModel.addElement(TOTAL_LABEL);
    phaseList.setSelectedIndex(selectedPhase);
    harmonicEdit.setVisible(param.needsHarmonicNumber());
    harmonicLabel.setVisible(harmonicEdit.isVisible());
    // If the remembered position does not fit the new list, e.g. position 3 with only two rows,
    // nothing is selected and the first row is chosen instead.
    if (phaseList.getSelectedIndex() < 0)
      phaseList.setSelectedIndex(0);

  }
}
