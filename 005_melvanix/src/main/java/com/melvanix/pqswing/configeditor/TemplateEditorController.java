/*
 * Edits the recorder's configuration templates in a Swing window. composeUI must run first: it
 * stores the window controller, binds the public do* methods to named actions and fills the
 * template list from the context's template store. Loading, creating or importing a template ends
 * in doDisplayTemplate, which pushes each group of trigger and storer settings into its sub-panel
 * through the display* helpers. Saving runs the other way: readTemplateFromUI validates every
 * enabled panel, then builds a fresh ConfigTemplate through the read*FromUI helpers, and
 * saveTemplate trims the name, asks before overwriting and refreshes the list. Most numbers are
 * stored as strings scaled by 100 or 1000, or as counts of 3-second intervals.
 */
package com.melvanix.pqswing.configeditor;

import com.melvanix.pq.query.configs.ConfigTemplate;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.util.swing.FileExtentionFilter;
import com.melvanix.recorders.vecto1.VectoRevFactory;
import com.melvanix.recorders.vecto1.VectoRevFileContents;
import com.melvanix.util.time.DateUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Window content for the template editor; mayBeClosed and cleanupOnClose let the hosting window
 * close it at any time without extra work.
 */
public class TemplateEditorController
  implements IWindowContentController
{
  private static final Logger LOG=Logger.getLogger(TemplateEditorController.class);
  private WindowController windowController;
  /**
   * Holds every sub-panel the display and read helpers work through, so all of them share this one
   * instance with composeUI.
   */
  public TemplateEditorPanel mainPanel=new TemplateEditorPanel();
  /**
   * Set by composeUI. Only doDisplayTemplate turns the two save actions on, so saving stays off
   * until the panels hold a template for readTemplateFromUI to read.
   */
  private Action newTemplate;
  private Action loadTemplate;
  private Action saveTemplate;
  private Action saveTemplateAs;
  private Action deleteTemplate;
  /**
   * Writes Event.Timer startTime and reads it back. The same pattern is used both ways, so a value
   * this class writes parses again on display.
   */
  private SimpleDateFormat dateReader=new SimpleDateFormat(
    "yyyy/MM/dd HH/mm/ss");

  public TemplateEditorController() {
    // Using UTC means a start time formatted on save and parsed on display is not shifted by the
    // local time zone.
    dateReader.setTimeZone(org.apache.commons.lang.time.DateUtils.UTC_TIME_ZONE);
  }

  /**
   * Always returns true, so the window can close even when the panels hold unsaved edits.
   */
  public boolean mayBeClosed() {
    return true;
  }

  /**
   * Holds no streams or listeners of its own that need releasing on close.
   */
  public void cleanupOnClose() {
  }

  /**
   * Must run before any do* method, since they read windowController and the action fields set
   * here; doDisplayTemplate would fail on a null saveTemplate action otherwise.
   */
  public void composeUI(WindowController wc,JPanel panelContainingTasks) {
    windowController=wc;
    // Multi-selection lets doImportTemplate take several files in one dialog. With the accept-all
    // filter off, the chooser offers only the filters added below.
    importFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
    importFileChooser.setMultiSelectionEnabled(true);
    importFileChooser.setApproveButtonText("Import");
    importFileChooser.setAcceptAllFileFilterUsed(false);
    importFileChooser.setDialogTitle("Select Configuration Template File "
      +"to Import");
    for(int i=0;i<importFilters.length;i++) {
      importFileChooser.addChoosableFileFilter(importFilters[i]);
    }
    // Each string names one of this class's public do* methods, so a renamed method must be
    // renamed in its binding too.
    newTemplate=wc.bindAction("new-templateeditor-command",this,
      "doNewTemplate");
    loadTemplate=wc.bindAction("open-templateeditor-command",this,
      "doLoadSelectedTemplate");
    saveTemplate=wc.bindAction("save-templateeditor-command",this,"doSave");
    saveTemplateAs=wc.bindAction("saveas-templateeditor-command",this,
      "doSaveAs");
    deleteTemplate=wc.bindAction("delete-templateeditor-command",this,
      "doDeleteSelectedTemplate");
    // The import action is not stored in a field, so nothing in this class ever disables it.
    wc.bindAction("import-templateeditor-command",this,"doImportTemplate");
    windowController.setTitle("template16.gif","Configuration Template Editor",
      null);
    // Only the new, load and delete actions go to the task menu; the save actions are reached
    // through their bound command names alone.
    mainPanel.constructUI(panelContainingTasks,wc.createVerticalTasksMenu(
      "commontasks-templateeditor-menu",null,"Common Tasks"),newTemplate,
      loadTemplate,deleteTemplate);
    // A double click on the list does the same as the load action on the selected entry.
    mainPanel.allTemplatesPanel.list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if(e.getClickCount()==2) {
          doLoadSelectedTemplate();
        }
      }
    });

    // Any failure while listing templates is ignored here, so the window still opens with whatever
    // list constructUI built.
    try {
      mainPanel.allTemplatesPanel.setTemplates(
        windowController.context.templateStore.listTemplates());
    }
    catch(Exception ex) {
    }
    // Off until doDisplayTemplate shows a template; before that there is nothing in the panels to
    // save.
    saveTemplate.setEnabled(false);
    saveTemplateAs.setEnabled(false);
  }

  /**
   * Looks up the selected list entry by its toString() name, loads it from the store and shows it.
   * Only IOException is reported to the user here; other exceptions reach the caller.
   */
  public void doLoadSelectedTemplate() {
    try {
      String templateName=mainPanel.allTemplatesPanel.getSelectedTemplate()
        .toString();
      ConfigTemplate template=windowController.context.templateStore.loadTemplate(
        templateName);
      doDisplayTemplate(template);
    }
    catch(IOException ex) {
      windowController.showActionError("Loading Configuration Template",ex);
    }
  }

  /**
   * Asks for confirmation, deletes the named template from the store, hides the editor if it
   * showed that template, then reloads the list. Any exception, including one from the store, is
   * reported under "Deleting Configuration Template".
   */
  public void doDeleteSelectedTemplate() {
    try {
      String selectedTemplateName=
        mainPanel.allTemplatesPanel.getSelectedTemplate().toString();
      if(JOptionPane.showConfirmDialog(
        windowController.getFrame(),"Do you really want to delete "
        +selectedTemplateName+"?","Please Confirm",JOptionPane.YES_NO_OPTION)
        !=JOptionPane.YES_OPTION) {
        return;
      }
      windowController.context.templateStore.deleteTemplate(selectedTemplateName);
      // Compares against the title field as it stands now, so a template whose title was edited in
      // the panel is not hidden.
      if(selectedTemplateName.equals(mainPanel.infoPanel.getTemplateTitle())) {
        mainPanel.hideTemplate();
      }
      mainPanel.allTemplatesPanel.setTemplates(
        windowController.context.templateStore.listTemplates());
    }
    catch(Exception ex) {
      windowController.showActionError("Deleting Configuration Template",ex);
    }
  }

  /**
   * For each chosen file, parses it as a CFV recorder file, extracts its configuration template
   * and saves it under the name it carries. A template is displayed only if saveTemplate returned
   * true, that is, unless the user refused to overwrite. The catch wraps the whole loop, so a
   * failure on one file reports an error and skips the files after it.
   */
  public void doImportTemplate() {
    try {
      if(importFileChooser.showDialog(
        windowController.getFrame(),"Import")!=JFileChooser.APPROVE_OPTION) {
        return;
      }
      for(File file: importFileChooser.getSelectedFiles()) {
        // A new factory is made for every file rather than reused across the loop.
        VectoRevFactory factory=new VectoRevFactory();
        FileInputStream fis=new FileInputStream(file);
        try {
          VectoRevFileContents revContents=factory.parseCFV(fis);
          ConfigTemplate template=revContents.config.extractConfigTemplate();
          if(saveTemplate(template)) {
            doDisplayTemplate(template);
          }
        }
        finally {
          // The stream is closed even when parsing or saving throws, before the exception reaches
          // the outer catch.
          fis.close();
        }
      }
    }
    catch(Exception ex) {
      windowController.showActionError("Importing Template",ex);
    }
  }

  /**
   * Only files matching the cfv extension filter are offered by the import dialog.
   */
  private FileExtentionFilter[] importFilters={
    new FileExtentionFilter("cfv","VectoGraph Configuration Template")};
  private JFileChooser importFileChooser=new JFileChooser();

  /**
   * displayScheduledEventSettings passes "start is before this date" as a flag to the panel. The
   * Date(0) fallback used when startTime does not parse is earlier than this date, so an
   * unreadable start sets that flag.
   */
  private static Date TIMER_ALWAYSON=DateUtils.gmtDate(1991,1,1);

  /**
   * Checks the frequency panel only when its trigger is enabled. The lower limit must be 40 to 60,
   * and with detail trends on, the before and after seconds must be 0 to 9 and the maximum 0 to
   * 1440. The first bad field gets focus and the throw stops the save.
   */
  private void validateFrequencyEdits() throws Exception {
    FrequencyPanel frequencyPanel=mainPanel.frequencyPanel;
    if(!frequencyPanel.frequencyCheck.isSelected()) {
      return;
    }
    if(!validateTextField(frequencyPanel.lowerFreqHerzText,40,60)) {
      throw new Exception("Invalid Frequency Events setting");
    }
    if(frequencyPanel.detailTrendCheck.isSelected()) {
      if(!validateTextField(frequencyPanel.detailSecondsBeforeEdit,0,9)) {
        throw new Exception("Invalid Frequency Events setting");
      }
      if(!validateTextField(frequencyPanel.detailSecondsAfterEdit,0,9)) {
        throw new Exception("Invalid Frequency Events setting");
      }
      if(!validateTextField(frequencyPanel.maxdetailSecondsEdit,0,1440)) {
        throw new Exception("Invalid Frequency Events setting");
      }
    }
  }

  /**
   * Freqlimit_start is stored as the frequency times 1000, so the default 48000 shows as 48.0. The
   * detail settings take the attached AveParams storer itself and only the enabled flags of the
   * voltage and current harmonic storers.
   */
  private void displayFrequencyEventSettings(ConfigTemplate template) {
    mainPanel.frequencyPanel.showTriggerMode(
      template.isStorerActivated("Event.Frequency"),template.getDoubleSetting(
      "Event.Frequency","Freqlimit_start",48000.0)/1000.0);
    mainPanel.frequencyPanel.showDetailTrendSettings(
      template.findAttachedStorer("Event.Frequency","Storer.Sec3.AveParams"),
      template.findAttachedStorer("Event.Frequency","Storer.Sec3.AveVHarms").enabled,
      template.findAttachedStorer("Event.Frequency","Storer.Sec3.AveIHarms").enabled);
  }

  private void readFrequencyEventSettingsFromUI(ConfigTemplate template)
    throws Exception
  {
    // Clears the trigger's earlier settings first so the values written below replace them rather
    // than mix with them.
    template.clearAllStorerSettings("Event.Frequency");
    FrequencyPanel fp=mainPanel.frequencyPanel;
    template.activateStorer("Event.Frequency",fp.frequencyCheck.isSelected());

    // The text is scaled by 1000 and truncated: 49.5 gives 49500. The stop limit is always one
    // above the start, 49501 in that case.
    int freq=(int)(1000.0*Double.parseDouble(fp.lowerFreqHerzText.getText()));
    template.makeSetting("Event.Frequency","Freqlimit_start",""+freq);
    template.makeSetting("Event.Frequency","Freqlimit_stop",""+(freq+1));

    // Storer slots are numbered from 0 in the order they are attached, so which optional storers
    // are on decides the slot each one gets.
    int attachedStorerNum=0;
    if(fp.detailTrendCheck.isSelected()) {
      // Seconds become whole 3-second intervals, truncated: 9 gives 3, 8 gives 2 and 2 gives 0.
      int pre=(int)(readNumEdit(fp.detailSecondsBeforeEdit)/3);
      int post=(int)(readNumEdit(fp.detailSecondsAfterEdit)/3);
      int max=(int)(readNumEdit(fp.maxdetailSecondsEdit)/3);
      // AveParams and Sec10.Frequency are both attached whenever detail trends are on; the display
      // side reads back only AveParams and the two harmonic storers.
      template.attachStorer(attachedStorerNum++,"Event.Frequency",
        "Storer.Sec3.AveParams",pre,post,max);
      template.attachStorer(attachedStorerNum++,"Event.Frequency",
        "Storer.Sec10.Frequency",pre,post,max);
      if(fp.harmonicVoltsCheck.isSelected()) {
        template.attachStorer(attachedStorerNum++,"Event.Frequency",
          "Storer.Sec3.AveVHarms",pre,post,max);
      }
      if(fp.harmonicCurrentCheck.isSelected()) {
        template.attachStorer(attachedStorerNum++,"Event.Frequency",
          "Storer.Sec3.AveIHarms",pre,post,max);
      }
    }
  }

  /**
   * Writes the scheduled-event trigger from the panel. The start is formatted in UTC by
   * dateReader, interimTime is in seconds and duration in milliseconds. Exactly one group of
   * storers is attached, chosen by which capture radio is selected.
   */
  private void readScheduledEventSettingsFromUI(ConfigTemplate template)
    throws Exception
  {
    template.clearAllStorerSettings("Event.Timer");
    ScheduledEventsPanel sep=mainPanel.scheduledEventsPanel;
    template.activateStorer("Event.Timer",sep.scheduledEventsCheck.isSelected());
    Date start=sep.getStartDate();
    template.makeSetting("Event.Timer","startTime",
      dateReader.format(start));
    template.makeSetting("Event.Timer","interimTime",
      ""+sep.getIntervalSecs());
    // A repeat count of 0 is written when the "only repeat" box is unchecked; otherwise the count
    // field is parsed and truncated.
    int repeats=sep.onlyRepeatCheck.isSelected()?
      (int)readNumEdit(sep.repeatTimesEdit):0;
    template.makeSetting("Event.Timer","triggerCount",
      ""+repeats);
    // Seconds times 1000 written as a double string: 2.5 seconds becomes "2500.0".
    template.makeSetting("Event.Timer","duration",
      ""+1000.0*sep.getDurationSecs());

    int attachedStorerNum=0;

    if(sep.waveformCyclesRadio.isSelected()) {
      // Duration in seconds times 60 cycles, truncated: 0.5 seconds gives 30 cycles, used as the
      // maximum for both storers.
      int numCycles=(int)(sep.getDurationSecs()*60);
      template.attachStorer(attachedStorerNum++,"Event.Timer",
        "Storer.Cycle.AnalogWave", 1,1,numCycles);
      template.attachStorer(attachedStorerNum++,"Event.Timer",
        "Storer.Cycle.DigitalWave", 0,0,numCycles);
    }
    else if(sep.cyclicParametersRadio.isSelected()) {
      int numCycles=(int)(sep.getDurationSecs()*60);
      template.attachStorer(attachedStorerNum++,"Event.Timer",
        "Storer.Cycle.Essential", 1,1,numCycles);
      template.attachStorer(attachedStorerNum++,"Event.Timer",
        "Storer.Cycle.RMS", 1,1,numCycles);
    }
    else {
      // The trend branch runs when neither cycle radio is selected. Its maximum is the duration in
      // 3-second intervals, truncated: 60 seconds gives 20.
      template.attachStorer(attachedStorerNum++,"Event.Timer",
        "Storer.Sec3.AveParams", 1,1,(int)(sep.getDurationSecs()/3));
      if(sep.trendsVHarmsCheck.isSelected()) {
        template.attachStorer(attachedStorerNum++,"Event.Timer",
          "Storer.Sec3.AveVHarms", 1,1,(int)(sep.getDurationSecs()/3));
      }
      if(sep.trendsIHarmsCheck.isSelected()) {
        template.attachStorer(attachedStorerNum++,"Event.Timer",
          "Storer.Sec3.AveIHarms", 1,1,(int)(sep.getDurationSecs()/3));
      }
    }
  }

  /**
   * Reads the scheduled-event trigger back into the panel, converting duration from milliseconds
   * to seconds and splitting the repeat interval into hours and minutes.
   */
  private void displayScheduledEventSettings(ConfigTemplate template) {
    Date start;
    try {
      // Any parse failure, including a default string that does not fit the pattern, falls to
      // Date(0) in the catch.
      String dateString=template.getStringSetting("Event.Timer","startTime",
        "1980/01/01 00:00:00");
      start=dateReader.parse(dateString);
    }
    catch(Exception ex) {
      start=new Date(0);
    }
    double durationSecs=template.getDoubleSetting("Event.Timer","duration",
      1.0)/1000.0;
    // interimTime is read in seconds, the unit readScheduledEventSettingsFromUI writes.
    double interimSecs=template.getDoubleSetting("Event.Timer","interimTime",
      1.0);
    int repeats=(int)template.getDoubleSetting("Event.Timer","triggerCount",
      0.0);
    // The capture radio is chosen by which storer is attached: AveParams means trends, else RMS
    // means cyclic parameters, else waveform, which is also the choice when neither is attached.
    if(template.findAttachedStorer("Event.Timer","Storer.Sec3.AveParams").enabled) {
      mainPanel.scheduledEventsPanel.trendsMinuteRadio.setSelected(true);
    }
    else if(template.findAttachedStorer("Event.Timer","Storer.Cycle.RMS").enabled) {
      mainPanel.scheduledEventsPanel.cyclicParametersRadio.setSelected(true);
    }
    else {
      mainPanel.scheduledEventsPanel.waveformCyclesRadio.setSelected(true);
    }
    mainPanel.scheduledEventsPanel.trendsVHarmsCheck.setSelected(
      template.findAttachedStorer("Event.Timer","Storer.Sec3.AveVHarms").enabled);
    mainPanel.scheduledEventsPanel.trendsIHarmsCheck.setSelected(
      template.findAttachedStorer("Event.Timer","Storer.Sec3.AveIHarms").enabled);
    // The interval is split into whole hours and leftover minutes. 7200 seconds gives whole-hour
    // true, 2 hours, 0 minutes; 5400 gives false, 1 hour, 1800/60 = 30 minutes. The cast applies
    // to the remainder before the division by 60, so 90 seconds gives 1 minute.
    mainPanel.scheduledEventsPanel.showTriggerMode(
      template.isStorerActivated("Event.Timer"),
      start.before(TIMER_ALWAYSON),start,
      (interimSecs%3600.0)==0.0,
      (int)(interimSecs/3600.0),
      (int)(interimSecs%3600.0)/60,
      repeats,durationSecs);
  }

  /**
   * Shows the logic-input trigger: waveform settings come from the AnalogWave storer, phasor
   * settings from RMS, and detail settings from AveParams plus the two harmonic flags.
   */
  private void displayLogicSettings(ConfigTemplate template) {
    mainPanel.logicInputPanel.showTriggerMode(
      template.isStorerActivated("Event.Digital"));
    mainPanel.logicInputPanel.showWaveformTrendSettings(
      template.findAttachedStorer("Event.Digital","Storer.Cycle.AnalogWave"));
    mainPanel.logicInputPanel.showPhasorTrendSettings(
      template.findAttachedStorer("Event.Digital","Storer.Cycle.RMS"));
    mainPanel.logicInputPanel.showDetailTrendSettings(
      template.findAttachedStorer("Event.Digital","Storer.Sec3.AveParams"),
      template.findAttachedStorer("Event.Digital","Storer.Sec3.AveVHarms").enabled,
      template.findAttachedStorer("Event.Digital","Storer.Sec3.AveIHarms").enabled);
  }

  /**
   * Writes the logic-input trigger. mask, onCycleCount and offCycleCount are fixed values that no
   * control in the panel changes. Every storer here gets a maximum of 0. Slots keep counting
   * across the three groups: with all of them and both harmonics on, slots 0 to 6 are used.
   */
  private void readLogicEventSettingsFromUI(ConfigTemplate template)
    throws Exception
  {
    template.clearAllStorerSettings("Event.Digital");
    LogicInputPanel lip=mainPanel.logicInputPanel;
    template.activateStorer("Event.Digital",lip.logicInputCheck.isSelected());
    template.makeSetting("Event.Digital","mask","255");
    template.makeSetting("Event.Digital","onCycleCount","10");
    template.makeSetting("Event.Digital","offCycleCount","50");

    int attachedStorerNum=0;
    if(lip.waveformTrendCheck.isSelected()) {
      // Waveform and RMS before/after values are counts of cycles and are not divided, unlike the
      // detail seconds below.
      int pre=(int)readNumEdit(lip.waveformCyclesBeforeEdit);
      int post=(int)readNumEdit(lip.waveformCyclesAfterEdit);
      template.attachStorer(attachedStorerNum++,"Event.Digital",
        "Storer.Cycle.AnalogWave", pre,post,0);
      template.attachStorer(attachedStorerNum++,"Event.Digital",
        "Storer.Cycle.DigitalWave", pre,post,0);
    }
    if(lip.rmsTrendCheck.isSelected()) {
      int pre=(int)readNumEdit(lip.rmsCyclesBeforeEdit);
      int post=(int)readNumEdit(lip.rmsCyclesAfterEdit);
      template.attachStorer(attachedStorerNum++,"Event.Digital",
        "Storer.Cycle.Essential", pre,post,0);
      template.attachStorer(attachedStorerNum++,"Event.Digital",
        "Storer.Cycle.RMS", pre,post,0);
    }
    if(lip.detailTrendCheck.isSelected()) {
      int pre=(int)(readNumEdit(lip.detailSecondsBeforeEdit)/3);
      int post=(int)(readNumEdit(lip.detailSecondsAfterEdit)/3);
      template.attachStorer(attachedStorerNum++,"Event.Digital",
        "Storer.Sec3.AveParams", pre,post,0);
      if(lip.harmonicVoltsCheck.isSelected()) {
        template.attachStorer(attachedStorerNum++,"Event.Digital",
          "Storer.Sec3.AveVHarms", pre,post,0);
      }
      if(lip.harmonicCurrentCheck.isSelected()) {
        template.attachStorer(attachedStorerNum++,"Event.Digital",
          "Storer.Sec3.AveIHarms", pre,post,0);
      }
    }
  }

  /**
   * Walks harmonics 0 to 63 and collects h<n> as n and ih<n> as n+0.5, so the list comes out
   * ascending. A storer with h1, h3 and ih3 set gives [1.0, 3.0, 3.5].
   */
  private List<Double> extractHarmonicsFromTemplate(
    ConfigTemplate template,String storer)
  {
    List<Double> harms=new ArrayList<Double>();
    for(int h=0;h<64;h++) {
      if(template.getBooleanSetting(storer,"h"+h,false)) {
        harms.add(new Double(h));
      }
      if(template.getBooleanSetting(storer,"ih"+h,false)) {
        harms.add(new Double(h+0.5));
      }
    }
    return harms;
  }

  /**
   * Parses a list of harmonic numbers into boolean settings on the storer. It only ever sets keys
   * to true, so callers clear the storer first and two calls on one storer combine into a union.
   * h1 is set on every call whatever the text holds.
   */
  private void extractHarmonicsToTemplate(ConfigTemplate template,String storer,
    String source)
  {
    template.makeSetting(storer,"h1",true);
    // Commas, semicolons, spaces and tabs all separate entries, so "3, 5.5;7" yields three tokens.
    StringTokenizer st=new StringTokenizer(source,",; \t");
    while(st.hasMoreTokens()) {
      try {
        double harmNum=Double.parseDouble(st.nextToken());
        int h=(int)Math.floor(harmNum);
        // A fractional part above 0.35 marks an interharmonic: 5.5 becomes ih5, 5.3 becomes h5.
        // Floor is used so -0.5 becomes -1 and is dropped by the range check.
        String prefix=((harmNum-h)>0.35)?"ih":"h";
        // Entries below 0 or at 64 and above are skipped, matching the 0 to 63 range
        // extractHarmonicsFromTemplate reads back.
        if(h<0 || h>=64) {
          continue;
        }
        template.makeSetting(storer,prefix+h,true);
      }
      catch(Exception ex) {
        continue;
      }
    }
  }

  /**
   * Clears six harmonic storers, then fills them from four text fields. Each voltage storer gets
   * the union of the volts-only and combined lists, and each current storer only the combined
   * list. With volts-only "5" and combined "3", Trend.AveVHarms gets 1, 3 and 5 and
   * Trend.AveIHarms gets 1 and 3. The clears must come first because the extract calls only add
   * harmonics.
   */
  private void readHarmonicSettingsFromUI(ConfigTemplate template) {
    template.clearAllStorerSettings("Storer.Trend.AveVHarms");
    template.clearAllStorerSettings("Storer.Trend.MinmaxVHarms");
    template.clearAllStorerSettings("Storer.Trend.AveIHarms");
    template.clearAllStorerSettings("Storer.Trend.MinmaxIHarms");
    template.clearAllStorerSettings("Storer.Sec3.AveVHarms");
    template.clearAllStorerSettings("Storer.Sec3.AveIHarms");
    HarmonicsPanel harmPanel=mainPanel.harmonicsPanel;
    extractHarmonicsToTemplate(template,"Storer.Trend.AveVHarms",
      harmPanel.standardVoltsOnlyEdit.getText());
    extractHarmonicsToTemplate(template,"Storer.Trend.MinmaxVHarms",
      harmPanel.standardVoltsOnlyEdit.getText());
    extractHarmonicsToTemplate(template,"Storer.Trend.AveVHarms",
      harmPanel.standardVCPEdit.getText());
    extractHarmonicsToTemplate(template,"Storer.Trend.MinmaxVHarms",
      harmPanel.standardVCPEdit.getText());
    extractHarmonicsToTemplate(template,"Storer.Trend.AveIHarms",
      harmPanel.standardVCPEdit.getText());
    extractHarmonicsToTemplate(template,"Storer.Trend.MinmaxIHarms",
      harmPanel.standardVCPEdit.getText());
    extractHarmonicsToTemplate(template,"Storer.Sec3.AveVHarms",
      harmPanel.detailVoltsOnlyEdit.getText());
    extractHarmonicsToTemplate(template,"Storer.Sec3.AveVHarms",
      harmPanel.detailVCPEdit.getText());
    extractHarmonicsToTemplate(template,"Storer.Sec3.AveIHarms",
      harmPanel.detailVCPEdit.getText());
  }

  /**
   * Keeps list1's order and drops each element that equals one in list2; duplicates in list1
   * survive if absent from list2.
   */
  private List<Double> inFirstListOnly(List<Double> list1,List<Double> list2) {
    List<Double> result=new ArrayList<Double>();
    for(Double element: list1) {
      if(!list2.contains(element)) {
        result.add(element);
      }
    }
    return result;
  }

  /**
   * Inverts readHarmonicSettingsFromUI: the combined fields show the current harmonics, and the
   * volts-only fields show voltage harmonics not in the current list. Continuing the example
   * there, combined shows 1 and 3 and volts-only shows 5. The forced h1 is in both storers, so it
   * never appears in a volts-only field.
   */
  private void displayHarmonicSettings(ConfigTemplate template) {
    List<Double> detailIHarms=extractHarmonicsFromTemplate(template,
      "Storer.Sec3.AveIHarms");
    mainPanel.harmonicsPanel.detailVCPEdit.setText(
      mainPanel.harmonicsPanel.convertHarmonicsToText(detailIHarms));
    List<Double> detailVOnlyHarms=inFirstListOnly(
      extractHarmonicsFromTemplate(template,"Storer.Sec3.AveVHarms"),
      detailIHarms);
    mainPanel.harmonicsPanel.detailVoltsOnlyEdit.setText(
      mainPanel.harmonicsPanel.convertHarmonicsToText(detailVOnlyHarms));
    List<Double> iHarms=extractHarmonicsFromTemplate(template,
      "Storer.Trend.AveIHarms");
    mainPanel.harmonicsPanel.standardVCPEdit.setText(
      mainPanel.harmonicsPanel.convertHarmonicsToText(iHarms));
    List<Double> vOnlyHarms=inFirstListOnly(
      extractHarmonicsFromTemplate(template,"Storer.Trend.AveVHarms"),
      iHarms);
    mainPanel.harmonicsPanel.standardVoltsOnlyEdit.setText(
      mainPanel.harmonicsPanel.convertHarmonicsToText(vOnlyHarms));
  }

  /**
   * Sets only storer activation; harmonic lists for these storers come from
   * readHarmonicSettingsFromUI, which readTemplateFromUI calls first. Ticking a current option
   * also switches on the matching voltage storers, so saving with only standard harmonic currents
   * ticked shows standard harmonic volts ticked as well on the next display.
   */
  private void readTrendSettingsFromUI(ConfigTemplate template) {
    // Average parameters are always active, which is why displayTrendSettings always ticks
    // standard voltage.
    template.activateStorer("Storer.Trend.AveParams",true);
    TrendsPanel trendPanel=mainPanel.trendsPanel;
    template.activateStorer("Storer.Trend.MinmaxParams",
      trendPanel.minMaxVoltageCheck.isSelected());
    template.activateStorer("Storer.Trend.MinmaxIHarms",
      trendPanel.minMaxHarmonicCurrentsCheck.isSelected());
    // AveIHarms is on when either the standard or the min/max harmonic currents box is ticked.
    boolean trendIHarmsOn=trendPanel.standardHarmonicCurrentsCheck.isSelected() ||
      trendPanel.minMaxHarmonicCurrentsCheck.isSelected();
    template.activateStorer("Storer.Trend.AveIHarms",trendIHarmsOn);
    template.activateStorer("Storer.Trend.MinmaxVHarms",
      trendPanel.minMaxHarmonicVoltageCheck.isSelected() ||
      trendPanel.minMaxHarmonicCurrentsCheck.isSelected());
    // AveVHarms is on when any current option or either voltage harmonic option is ticked.
    boolean trendVHarmsOn=trendIHarmsOn ||
      trendPanel.standardHarmonicVoltsCheck.isSelected() ||
      trendPanel.minMaxHarmonicVoltageCheck.isSelected();
    template.activateStorer("Storer.Trend.AveVHarms",trendVHarmsOn);
    template.activateStorer("Storer.Sec3.AveParams",
      trendPanel.detailedVoltageCheck.isSelected());
    // Sec10.Frequency follows the detailed voltage box and has no box of its own.
    template.activateStorer("Storer.Sec10.Frequency",
      trendPanel.detailedVoltageCheck.isSelected());
    template.activateStorer("Storer.Sec3.AveVHarms",
      trendPanel.detailHarmonicVoltsCheck.isSelected() ||
      trendPanel.detailHarmonicCurrentsCheck.isSelected());
    template.activateStorer("Storer.Sec3.AveIHarms",
      trendPanel.detailHarmonicCurrentsCheck.isSelected());
  }

  /**
   * Maps each trend storer's activation straight onto one checkbox; standard voltage is ticked
   * without reading the template.
   */
  private void displayTrendSettings(ConfigTemplate template) {
    mainPanel.trendsPanel.standardVoltageCheck.setSelected(true);
    mainPanel.trendsPanel.standardHarmonicVoltsCheck.setSelected(
      template.isStorerActivated("Storer.Trend.AveVHarms"));
    mainPanel.trendsPanel.standardHarmonicCurrentsCheck.setSelected(
      template.isStorerActivated("Storer.Trend.AveIHarms"));
    mainPanel.trendsPanel.minMaxVoltageCheck.setSelected(
      template.isStorerActivated("Storer.Trend.MinmaxParams"));
    mainPanel.trendsPanel.minMaxHarmonicVoltageCheck.setSelected(
      template.isStorerActivated("Storer.Trend.MinmaxVHarms"));
    mainPanel.trendsPanel.minMaxHarmonicCurrentsCheck.setSelected(
      template.isStorerActivated("Storer.Trend.MinmaxIHarms"));
    mainPanel.trendsPanel.detailedVoltageCheck.setSelected(
      template.isStorerActivated("Storer.Sec3.AveParams"));
    mainPanel.trendsPanel.detailHarmonicVoltsCheck.setSelected(
      template.isStorerActivated("Storer.Sec3.AveVHarms"));
    mainPanel.trendsPanel.detailHarmonicCurrentsCheck.setSelected(
      template.isStorerActivated("Storer.Sec3.AveIHarms"));
  }

  /**
   * Reads Event.Dip.0 only; readTemplateFromUI writes the same panel values to all three dip
   * triggers. The second argument is true when the moving nominal is in use. Thresholds come back
   * from hundredths: Vstart_bot 1000 shows as a dip at 90, and Vstart_top 1000 as a swell at 110.
   */
  private void displayDipSettings(ConfigTemplate template) {
    mainPanel.dipSurgePanel.showTriggerMode(
      template.isStorerActivated("Event.Dip.0"),
      !template.getBooleanSetting("Event.Dip.0","useNominal",true),
      template.getDoubleSetting("Event.Dip.0","Va_limit_top",1000.0)/100.0,
      100.0-template.getDoubleSetting("Event.Dip.0","Vstart_bot",1000.0)/100.0,
      100.0+template.getDoubleSetting("Event.Dip.0","Vstart_top",1000.0)/100.0
      );
    mainPanel.dipSurgePanel.showWaveformTrendSettings(
      template.findAttachedStorer("Event.Dip.0","Storer.Cycle.AnalogWave"));
    mainPanel.dipSurgePanel.showPhasorTrendSettings(
      template.findAttachedStorer("Event.Dip.0","Storer.Cycle.RMS"));
  }

  /**
   * Reads Event.Impulse.0 only; the same panel values are written to all four impulse triggers on
   * save.
   */
  private void displayTransientSettings(ConfigTemplate template) {
    mainPanel.transientsPanel.showTriggerMode(
      template.isStorerActivated("Event.Impulse.0"),
      template.getDoubleSetting("Event.Impulse.0","VabsLimit",2.5));
    mainPanel.transientsPanel.showWaveformTrendSettings(
      template.findAttachedStorer("Event.Impulse.0","Storer.Cycle.AnalogWave"));
  }

  /**
   * Static, so it is shared by every instance of this class and replaced each time an inrush panel
   * is displayed.
   */
  static InrushFocusTraversalPolicy inrushPolicy;

  /**
   * Shows the inrush trigger and four channels of limits. Stored values are percentages times 100:
   * defaults 1000 and 9000 give 10 and 90. A channel's low limit counts as set when above 0 and
   * its high limit when below 1000, which is how the unchecked values 0 and 1000 written on save
   * show as unchecked.
   */
  private void displayInrushSettings(ConfigTemplate template) {
    mainPanel.currentInrushPanel.currentInrushCheck.setSelected(
      template.isStorerActivated("Event.CurrentInrush.0"));
    mainPanel.currentInrushPanel.doCurrentInrushCheck();
    for(int i=0;i<4;i++) {
      String eventStorer="Event.CurrentInrush."+i;
      double lowI=template.getDoubleSetting(eventStorer,"botIstart",
        1000.0)/100.0;
      double highI=template.getDoubleSetting(eventStorer,"topIstart",
        9000.0)/100.0;
      mainPanel.currentInrushPanel.showChannelSettings(i,lowI>0,lowI,
        highI<1000,highI);
    }
    mainPanel.currentInrushPanel.showWaveformTrendSettings(
      template.findAttachedStorer("Event.CurrentInrush.0",
      "Storer.Cycle.AnalogWave"));
    mainPanel.currentInrushPanel.showPhasorTrendSettings(
      template.findAttachedStorer("Event.CurrentInrush.0",
      "Storer.Cycle.RMS"));
    // A new focus policy pointing at the current panel is installed on the frame each time
    // settings are shown.
    inrushPolicy=new InrushFocusTraversalPolicy();
    inrushPolicy.mainPanel=mainPanel;
    windowController.getFrame().setFocusTraversalPolicy(inrushPolicy);
  }

  /**
   * Percentages are stored times 100: the defaults 1000 and 10000 show as 10 and 100, both within
   * their limits, so both boxes appear ticked.
   */
  private void displayTHDSettings(ConfigTemplate template) {
    double vPerc=template.getDoubleSetting("Event.THD.0","VTHDstart",1000.0)/100.0;
    double iPerc=template.getDoubleSetting("Event.THD.0","ITHDstart",10000.0)/100.0;
    mainPanel.thdPanel.showTriggerMode(
      template.isStorerActivated("Event.THD.0"),
      vPerc<=100.0,iPerc<1000.0,vPerc,iPerc);
    mainPanel.thdPanel.showDetailTrendSettings(
      template.findAttachedStorer("Event.THD.0","Storer.Sec3.AveParams"),
      template.findAttachedStorer("Event.THD.0","Storer.Sec3.AveVHarms").enabled,
      template.findAttachedStorer("Event.THD.0","Storer.Sec3.AveIHarms").enabled);
  }

  /**
   * The one place the save actions are enabled. Fills the summary, then every settings panel, and
   * makes the editor visible only after all panels hold the new values. Used by load, import and
   * new.
   */
  public void doDisplayTemplate(ConfigTemplate template) {
    saveTemplate.setEnabled(true);
    saveTemplateAs.setEnabled(true);
    mainPanel.infoPanel.showTemplateSummary(template.templateName,
      template.templateDescription,template.fields);
    displayHarmonicSettings(template);
    displayTrendSettings(template);
    displayDipSettings(template);
    displayTransientSettings(template);
    displayLogicSettings(template);
    displayScheduledEventSettings(template);
    displayFrequencyEventSettings(template);
    displayInrushSettings(template);
    displayTHDSettings(template);
    mainPanel.makeTemplateVisible();
  }

  /**
   * Builds a template from DefaultConfigTemplate.properties, read as a resource next to this
   * class, and displays it without saving. Any failure, including a missing resource, is reported
   * as "Opening Default Template".
   */
  public void doNewTemplate() {
    try {
      ConfigTemplate template=new ConfigTemplate();
      Properties props=new Properties();
      InputStream is=TemplateEditorController.class.getResourceAsStream(
        "DefaultConfigTemplate.properties");
      try {
        props.load(is);
      }
      finally {
        is.close();
      }
      template.readFrom(props);
      doDisplayTemplate(template);
    }
    catch(Exception ex) {
      windowController.showActionError("Opening Default Template",ex);
    }
  }

  /**
   * Saves under the name in the title field. Since a displayed template usually already exists in
   * the store, this path normally asks before overwriting.
   */
  public void doSave() {
    try {
      saveTemplate(readTemplateFromUI());
    }
    catch(Exception ex) {
      windowController.showActionError("Saving Configuration Template",ex);
    }
  }

  /**
   * The panels are read and validated before the name prompt, so invalid input is reported before
   * any name is asked. Cancelling the prompt returns null and nothing is saved.
   */
  public void doSaveAs() {
    try {
      ConfigTemplate template=readTemplateFromUI();
      template.templateName=JOptionPane.showInputDialog(windowController.getFrame(),
        "Enter a name for this template","Save As",
        JOptionPane.INFORMATION_MESSAGE);
      if(template.templateName==null) {
        return;
      }
      saveTemplate(template);
    }
    catch(Exception ex) {
      windowController.showActionError("Saving Configuration Template",ex);
    }
  }

  /**
   * Trims the name and rejects one left empty. Returns false when the user refuses to overwrite an
   * existing name, otherwise saves, updates the summary to the trimmed name, shows the editor and
   * reloads the list, then returns true.
   */
  private boolean saveTemplate(ConfigTemplate template) throws Exception {
    template.templateName=template.templateName.trim();
    if(template.templateName.length()==0) {
      throw new Exception(template.templateName+" is an invalid template name");
    }
    if(windowController.context.templateStore.templateExists(template.templateName)) {
      if(JOptionPane.showConfirmDialog(windowController.getFrame(),
        "There is an existing template called "+template.templateName
        +".\nDo you want to overwrite this template?","Confirm",
        JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) {
        return false;
      }
    }
    windowController.context.templateStore.saveTemplate(template);
    mainPanel.infoPanel.showTemplateSummary(template.templateName,
      template.templateDescription,template.fields);
    mainPanel.makeTemplateVisible();
    mainPanel.allTemplatesPanel.setTemplates(
      windowController.context.templateStore.listTemplates());
    return true;
  }

  /**
   * Writes one dip/swell trigger from the shared panel. Thresholds are percent of nominal turned
   * into offsets times 100, and stop values use 99 for hysteresis: a dip of 90 gives Vstart_bot
   * 1000 and Vstop_bot 990, and a swell of 110 gives Vstart_top 1000 and Vstop_top 990. The Va_
   * keys get the same numbers.
   */
  private void readDipSettingsFromUI(ConfigTemplate template,String trigger)
    throws Exception
  {
    template.clearAllStorerSettings(trigger);
    DipSurgePanel dipPanel=mainPanel.dipSurgePanel;
    template.activateStorer(trigger,dipPanel.enableCheck.isSelected());
    template.makeSetting(trigger,"Vstart_bot",
      ""+Math.round(100.0*(100.0-readNumEdit(dipPanel.dipThresholdEdit))));
    template.makeSetting(trigger,"Vstop_bot",
      ""+Math.round(99.0*(100.0-readNumEdit(dipPanel.dipThresholdEdit))));
    template.makeSetting(trigger,"Vstart_top",
      ""+Math.round(100.0*(readNumEdit(dipPanel.surgeThresholdEdit)-100.0)));
    template.makeSetting(trigger,"Vstop_top",
      ""+Math.round(99.0*(readNumEdit(dipPanel.surgeThresholdEdit)-100.0)));

    template.makeSetting(trigger,"Va_start_bot",
      ""+Math.round(100.0*(100.0-readNumEdit(dipPanel.dipThresholdEdit))));
    template.makeSetting(trigger,"Va_stop_bot",
      ""+Math.round(99.0*(100.0-readNumEdit(dipPanel.dipThresholdEdit))));
    template.makeSetting(trigger,"Va_start_top",
      ""+Math.round(100.0*(readNumEdit(dipPanel.surgeThresholdEdit)-100.0)));
    template.makeSetting(trigger,"Va_stop_top",
      ""+Math.round(99.0*(readNumEdit(dipPanel.surgeThresholdEdit)-100.0)));

    // useNominal is true for the fixed nominal radio. Both Va limits take the moving-nominal limit
    // times 100: 10 gives 1000.
    template.makeSetting(trigger,"useNominal",dipPanel.fixedRadio.isSelected());
    template.makeSetting(trigger,"Va_limit_top",""+Math.round(100.0*readNumEdit(
      dipPanel.movingNominalLimitEdit)));
    template.makeSetting(trigger,"Va_limit_bot",""+Math.round(100.0*readNumEdit(
      dipPanel.movingNominalLimitEdit)));

    int attachedStorerNum=0;

    // The phasor storers are attached when either phasor trends or waveforms are ticked, always
    // with the phasor pre, post and limit fields, so ticking waveforms also records phasors.
    if(dipPanel.dipPhasorTrendCheck.isSelected() ||
       dipPanel.dipWaveformsCheck.isSelected()) {
      int pre=(int)readNumEdit(dipPanel.dipPhasorPreEdit);
      int post=(int)readNumEdit(dipPanel.dipPhasorPostEdit);
      int max=(int)readNumEdit(dipPanel.dipPhasorLimitEdit);
      template.attachStorer(attachedStorerNum++,trigger,
        "Storer.Cycle.Essential",pre,post,max);
      template.attachStorer(attachedStorerNum++,trigger,
        "Storer.Cycle.RMS",pre,post,max);
    }
    if(dipPanel.dipWaveformsCheck.isSelected()) {
      int pre=(int)readNumEdit(dipPanel.dipWaveformsPreEdit);
      int post=(int)readNumEdit(dipPanel.dipWaveformsPostEdit);
      int max=(int)readNumEdit(dipPanel.dipWaveformsLimitEdit);
      template.attachStorer(attachedStorerNum++,trigger,
        "Storer.Cycle.AnalogWave",pre,post,max);
    }
  }

  /**
   * Writes one impulse trigger. VabsLimit is the threshold text parsed and written as a double
   * string, so 2.5 stays "2.5". Essential and PeakInfo storers are attached with 1, 1, 1 even when
   * the trigger is disabled; the waveform storer only when ticked, with a maximum of 1.
   */
  private void readTransientSettingsFromUI(ConfigTemplate template,String trigger)
    throws Exception
  {
    template.clearAllStorerSettings(trigger);
    TransientsPanel transientPanel=mainPanel.transientsPanel;
    template.activateStorer(trigger,transientPanel.enableCheck.isSelected());
    template.makeSetting(trigger,"VabsLimit",
      ""+readNumEdit(transientPanel.thresholdEdit));

    int attachedStorerNum=0;

    template.attachStorer(attachedStorerNum++,trigger,
      "Storer.Cycle.Essential",1,1,1);
    template.attachStorer(attachedStorerNum++,trigger,
      "Storer.Cycle.PeakInfo",1,1,1);
    if(transientPanel.enableWaveformsCheck.isSelected()) {
      int pre=(int)readNumEdit(transientPanel.waveformsPreEdit);
      int post=(int)readNumEdit(transientPanel.waveformsPostEdit);
      template.attachStorer(attachedStorerNum++,trigger,
        "Storer.Cycle.AnalogWave",pre,post,1);
    }
  }

  /**
   * Writes one inrush channel; activation comes from the single shared checkbox, limits from this
   * channel's fields. An unchecked high limit becomes 1000 and an unchecked low one 0. Values are
   * percent times 100 as double strings, with stops one unit inside: low 20 and high 150 give
   * botIstart "2000.0", botIstop "2001.0", topIstart "15000.0", topIstop "14999.0".
   */
  private void readInrushSettingsFromUI(ConfigTemplate template,String trigger,
    int channel) throws Exception
  {
    template.clearAllStorerSettings(trigger);
    CurrentInrushPanel cip=mainPanel.currentInrushPanel;
    template.activateStorer(trigger,cip.currentInrushCheck.isSelected());
    double highIPerc=(cip.highPersIrated[channel].isSelected())?
      Double.parseDouble(cip.highIratedText[channel].getText()):1000.0;
    double lowIPerc=(cip.lowPersIrated[channel].isSelected())?
      Double.parseDouble(cip.lowIratedText[channel].getText()):0.0;
    template.makeSetting(trigger,"topIstart",""+highIPerc*100.0);
    template.makeSetting(trigger,"topIstop",""+(highIPerc*100.0-1.0));
    template.makeSetting(trigger,"botIstart",""+lowIPerc*100.0);
    template.makeSetting(trigger,"botIstop",""+(lowIPerc*100.0+1.0));

    int attachedStorerNum=0;

    // The waveform and RMS storer fields are shared by all four channels, so each channel gets
    // identical storers.
    if(cip.waveformTrendCheck.isSelected()) {
      int pre=(int)readNumEdit(cip.waveformCyclesBeforeEdit);
      int post=(int)readNumEdit(cip.waveformCyclesAfterEdit);
      int max=(int)readNumEdit(cip.maxWaveformCyclesEdit);
      template.attachStorer(attachedStorerNum++,trigger,
        "Storer.Cycle.AnalogWave",pre,post,max);
      template.attachStorer(attachedStorerNum++,trigger,
        "Storer.Cycle.DigitalWave",pre,post,max);
    }
    if(cip.rmsTrendCheck.isSelected()) {
      int pre=(int)readNumEdit(cip.rmsCyclesBeforeEdit);
      int post=(int)readNumEdit(cip.rmsCyclesAfterEdit);
      int max=(int)readNumEdit(cip.maxRMSCyclesEdit);
      template.attachStorer(attachedStorerNum++,trigger,
        "Storer.Cycle.Essential",pre,post,max);
      template.attachStorer(attachedStorerNum++,trigger,
        "Storer.Cycle.RMS",pre,post,max);
    }

  }

  /**
   * Writes one THD trigger from the shared panel; start and stop are written with the same value.
   * Detail storers follow the same seconds-divided-by-3 rule as the frequency trigger.
   */
  private void readTHDEventSettingsFromUI(ConfigTemplate template,String trigger)
    throws Exception
  {
    template.clearAllStorerSettings(trigger);
    THDPanel tp=mainPanel.thdPanel;
    template.activateStorer(trigger,tp.thdCheck.isSelected());
    double vPerc=(tp.voltageTHDCheck.isSelected())?
      Double.parseDouble(tp.voltPercentText.getText()):101.0;
    double iPerc=(tp.currentTHDCheck.isSelected())?
      Double.parseDouble(tp.currentPercentText.getText()):1001.0;
    // The percentage is multiplied by 100 and rounded: 12.7 is stored as 1270. The unchecked
    // sentinels 101 and 1001 become 10100 and 100100.
    // displayTHDSettings divides these back to 101 and 1001, which fail its <=100 and <1000 tests,
    // so the boxes show unchecked.
    template.makeSetting(trigger,"VTHDstart",""+(int)Math.round(vPerc*100));
    template.makeSetting(trigger,"VTHDstop",""+(int)Math.round(vPerc*100));
    template.makeSetting(trigger,"ITHDstart",""+(int)Math.round(iPerc*100));
    template.makeSetting(trigger,"ITHDstop",""+(int)Math.round(iPerc*100));

    int attachedStorerNum=0;
    if(tp.detailTrendCheck.isSelected()) {
      int pre=(int)(readNumEdit(tp.detailSecondsBeforeEdit)/3);
      int post=(int)(readNumEdit(tp.detailSecondsAfterEdit)/3);
      int max=(int)(readNumEdit(tp.maxdetailSecondsEdit)/3);
      template.attachStorer(attachedStorerNum++,trigger,
        "Storer.Sec3.AveParams",pre,post,max);
      if(tp.harmonicVoltsCheck.isSelected()) {
        template.attachStorer(attachedStorerNum++,trigger,
          "Storer.Sec3.AveVHarms",pre,post,max);
      }
      if(tp.harmonicCurrentCheck.isSelected()) {
        template.attachStorer(attachedStorerNum++,trigger,
          "Storer.Sec3.AveIHarms",pre,post,max);
      }
    }
  }

  /**
   * Writes every RVC trigger inactive whatever the panels hold.
   */
  private void readRVCSettingsFromUI(ConfigTemplate template,String trigger)
    throws Exception
  {
    template.activateStorer(trigger,false);
  }

  /**
   * Writes every RCC trigger inactive whatever the panels hold.
   */
  private void readRCCSettingsFromUI(ConfigTemplate template,String trigger)
    throws Exception
  {
    template.activateStorer(trigger,false);
  }

  /**
   * Validation runs first, so bad input throws before anything is built. The template starts
   * empty, so a setting no read* helper writes is not carried over from the template that was
   * loaded. One dip panel feeds three triggers, one transient panel four, one THD panel three, and
   * the inrush panel four channels by index.
   */
  private ConfigTemplate readTemplateFromUI() throws Exception {
    validateEdits();
    ConfigTemplate template=new ConfigTemplate();
    template.templateName=mainPanel.infoPanel.getTemplateTitle();
    template.templateDescription=mainPanel.infoPanel.getTemplateDescription();
    template.fields=mainPanel.infoPanel.getFields(8);

    readHarmonicSettingsFromUI(template);

    // These triggers have no panel and are written fixed: all off except the system trigger.
    template.activateStorer("Event.PhaseJump",false);
    template.activateStorer("Event.MainsSignal.0",false);
    template.activateStorer("Event.MainsSignal.1",false);
    template.activateStorer("Event.MainsSignal.2",false);
    template.activateStorer("Event.Manual",false);
    template.activateStorer("Event.System",true);

    readDipSettingsFromUI(template,"Event.Dip.0");
    readDipSettingsFromUI(template,"Event.Dip.1");
    readDipSettingsFromUI(template,"Event.Dip.2");

    readTrendSettingsFromUI(template);

    readTransientSettingsFromUI(template,"Event.Impulse.0");
    readTransientSettingsFromUI(template,"Event.Impulse.1");
    readTransientSettingsFromUI(template,"Event.Impulse.2");
    readTransientSettingsFromUI(template,"Event.Impulse.3");

    readRVCSettingsFromUI(template,"Event.RVC.0");
    readRVCSettingsFromUI(template,"Event.RVC.1");
    readRVCSettingsFromUI(template,"Event.RVC.2");
    readRVCSettingsFromUI(template,"Event.RVC.3");

    readRCCSettingsFromUI(template,"Event.RCC.0");
    readRCCSettingsFromUI(template,"Event.RCC.1");
    readRCCSettingsFromUI(template,"Event.RCC.2");
    readRCCSettingsFromUI(template,"Event.RCC.3");

    readInrushSettingsFromUI(template,"Event.CurrentInrush.0",0);
    readInrushSettingsFromUI(template,"Event.CurrentInrush.1",1);
    readInrushSettingsFromUI(template,"Event.CurrentInrush.2",2);
    readInrushSettingsFromUI(template,"Event.CurrentInrush.3",3);

    readFrequencyEventSettingsFromUI(template);

    readTHDEventSettingsFromUI(template,"Event.THD.0");
    readTHDEventSettingsFromUI(template,"Event.THD.1");
    readTHDEventSettingsFromUI(template,"Event.THD.2");

    readScheduledEventSettingsFromUI(template);

    readLogicEventSettingsFromUI(template);
    return template;
  }

  /**
   * Checks the scheduled-event panel only when its trigger is enabled: first each selected field's
   * range, then that the capture is shorter than the repeat interval. Repeating every 2 hours
   * allows trends under 120 minutes. Repeating every minute rejects 60 seconds of cyclic capture
   * because 60/60 = 1 is not below 1.
   */
  private void validateScheduledEventEdits() throws Exception {
    ScheduledEventsPanel scheduledEventsPanel=mainPanel.scheduledEventsPanel;
    if(!scheduledEventsPanel.scheduledEventsCheck.isSelected()) {
      return;
    }
    if(scheduledEventsPanel.everyHourRadio.isSelected()) {
      if(!validateComboBox(scheduledEventsPanel.repeatHoursCombo,1,10000)) {
        throw new Exception("Invalid Scheduled Events setting");
      }
    }
    if(scheduledEventsPanel.everyMinuteRadio.isSelected()) {
      if(!validateComboBox(scheduledEventsPanel.repeatMinutesCombo,1,60)) {
        throw new Exception("Invalid Scheduled Events setting");
      }
    }
    if(scheduledEventsPanel.onlyRepeatCheck.isSelected()) {
      if(!validateTextField(scheduledEventsPanel.repeatTimesEdit,1,1000)) {
        throw new Exception("Invalid Scheduled Events setting");
      }
    }
    if(scheduledEventsPanel.waveformCyclesRadio.isSelected()) {
      if(!validateTextField(scheduledEventsPanel.waveformSecsEdit,0.01,3)) {
        throw new Exception("Invalid Scheduled Events setting");
      }
    }
    if(scheduledEventsPanel.cyclicParametersRadio.isSelected()) {
      if(!validateTextField(scheduledEventsPanel.cyclicSecsEdit,0.02,60)) {
        throw new Exception("Invalid Scheduled Events setting");
      }
    }
    if(scheduledEventsPanel.trendsMinuteRadio.isSelected()) {
      if(!validateTextField(scheduledEventsPanel.trendsMinuteEdit,1,1440)) {
        throw new Exception("Invalid Scheduled Events setting");
      }
    }
    if(scheduledEventsPanel.everyHourRadio.isSelected() &&
       scheduledEventsPanel.trendsMinuteRadio.isSelected()) {
       // Parsed again without a guard; the range checks above already rejected text that does not
       // parse.
       if(Double.parseDouble(scheduledEventsPanel.trendsMinuteEdit.getText()) >=
           60*Integer.parseInt(
          scheduledEventsPanel.repeatHoursCombo.getSelectedItem().toString())) {
         throw new Exception("Duration of Scheduled Trend must be shorter "+
                               "than the repeat interval");
       }
    }
    if(scheduledEventsPanel.everyMinuteRadio.isSelected()) {
      int everyMinutes=Integer.parseInt(
        scheduledEventsPanel.repeatMinutesCombo.getSelectedItem().toString());

      if(scheduledEventsPanel.trendsMinuteRadio.isSelected() &&
         Double.parseDouble(scheduledEventsPanel.trendsMinuteEdit.getText()) >=
              everyMinutes) {
         throw new Exception("Duration of Scheduled Trend must be shorter "+
                             "than the repeat interval");
      }

      if(scheduledEventsPanel.cyclicParametersRadio.isSelected() &&
         Double.parseDouble(scheduledEventsPanel.cyclicSecsEdit.getText())/60.0 >=
              everyMinutes) {
        throw new Exception("Duration of Scheduled Trend must be shorter "+
                            "than the repeat interval");
      }
    }
  }

  /**
   * Nothing is checked when the trigger is off. The threshold must be 1.5 to 10, and the waveform
   * before/after counts, 0 to 4 and 0 to 10, are checked only when waveforms are on.
   */
  private void validateTransientEventEdits() throws Exception {
    TransientsPanel transientPanel=mainPanel.transientsPanel;
    if(!transientPanel.enableCheck.isSelected()) {
      return;
    }
    if(!validateTextField(transientPanel.thresholdEdit,1.5,10)) {
      throw new Exception("Invalid Voltage Transient setting");
    }
    if(!transientPanel.enableWaveformsCheck.isSelected()) {
      return;
    }
    if(!validateTextField(transientPanel.waveformsPreEdit,0,4)) {
      throw new Exception("Invalid Voltage Transient setting");
    }
    if(!validateTextField(transientPanel.waveformsPostEdit,0,10)) {
      throw new Exception("Invalid Voltage Transient setting");
    }
  }

  /**
   * Dip must be 10 to 99 and swell 101 to 200, so the offsets readDipSettingsFromUI computes from
   * them stay positive. The trend fields are checked only for the boxes ticked.
   */
  private void validateDipEdits() throws Exception {
    DipSurgePanel dipPanel=mainPanel.dipSurgePanel;
    if(!dipPanel.enableCheck.isSelected()) {
      return;
    }
    if(!validateTextField(dipPanel.dipThresholdEdit,10,99)) {
      throw new Exception("Invalid dip setting");
    }
    if(!validateTextField(dipPanel.surgeThresholdEdit,101,200)) {
      throw new Exception("Invalid value for swell threshold");
    }
    if(!validateTextField(dipPanel.movingNominalLimitEdit,1,50)) {
      throw new Exception("Invalid dip setting");
    }
    if(dipPanel.dipPhasorTrendCheck.isSelected()) {
      if(!validateTextField(dipPanel.dipPhasorPreEdit,0,10)) {
        throw new Exception("Invalid dip setting");
      }
      if(!validateTextField(dipPanel.dipPhasorPostEdit,0,10)) {
        throw new Exception("Invalid dip setting");
      }
      if(!validateTextField(dipPanel.dipPhasorLimitEdit,0,3000)) {
        throw new Exception("Invalid dip setting");
      }
    }
    if(dipPanel.dipWaveformsCheck.isSelected()) {
      if(!validateTextField(dipPanel.dipWaveformsPreEdit,0,10)) {
        throw new Exception("Invalid dip setting");
      }
      if(!validateTextField(dipPanel.dipWaveformsPostEdit,0,10)) {
        throw new Exception("Invalid dip setting");
      }
      if(!validateTextField(dipPanel.dipWaveformsLimitEdit,0,150)) {
        throw new Exception("Invalid dip setting");
      }
    }
  }

  private void validateRapidVoltageEdits() throws Exception {
    //TODO: Implement this method
  }

  private void validateRapidCurrentEdits() throws Exception {
    //TODO: Implement this method
  }

  /**
   * Each channel's low limit is checked as 1 to 99 and its high limit as 1 to 1000, only when that
   * limit's box is ticked; then the waveform and RMS storer fields if those trends are on.
   */
  private void validateCurrentInrushEdits() throws Exception {
    CurrentInrushPanel currentInrushPanel=mainPanel.currentInrushPanel;
    if(!currentInrushPanel.currentInrushCheck.isSelected()) {
      return;
    }
    for(int x=0;x<4;x++) {
      if(currentInrushPanel.lowPersIrated[x].isSelected() &&
         !validateTextField(currentInrushPanel.lowIratedText[x],1,99)) {
        throw new Exception("Invalid Current Inrush Events setting");
      }
      if(currentInrushPanel.highPersIrated[x].isSelected() &&
         !validateTextField(currentInrushPanel.highIratedText[x],1,1000)) {
        throw new Exception("Invalid Current Inrush Events setting");
      }
    }
    if(currentInrushPanel.waveformTrendCheck.isSelected()) {
      if(!validateTextField(currentInrushPanel.waveformCyclesBeforeEdit,0,10)) {
        throw new Exception("Invalid Current Inrush Events setting");
      }
      if(!validateTextField(currentInrushPanel.waveformCyclesAfterEdit,0,150)) {
        throw new Exception("Invalid Current Inrush Events setting");
      }
      if(!validateTextField(currentInrushPanel.maxWaveformCyclesEdit,0,150)) {
        throw new Exception("Invalid Current Inrush Events setting");
      }
    }

    if(currentInrushPanel.rmsTrendCheck.isSelected()) {
      if(!validateTextField(currentInrushPanel.rmsCyclesBeforeEdit,1,10)) {
        throw new Exception("Invalid Current Inrush Events setting");
      }
      if(!validateTextField(currentInrushPanel.rmsCyclesAfterEdit,1,10)) {
        throw new Exception("Invalid Current Inrush Events setting");
      }
      if(!validateTextField(currentInrushPanel.maxRMSCyclesEdit,1,3000)) {
        throw new Exception("Invalid Current Inrush Events setting");
      }
    }
  }

  /**
   * No maximum field is checked here because readLogicEventSettingsFromUI writes a maximum of 0
   * for every logic storer.
   */
  private void validateLogicInputEdits() throws Exception {
    LogicInputPanel logicInputPanel=mainPanel.logicInputPanel;
    if(!logicInputPanel.logicInputCheck.isSelected()) {
      return;
    }
    if(logicInputPanel.waveformTrendCheck.isSelected()) {
      if(!validateTextField(logicInputPanel.waveformCyclesBeforeEdit,0,10)) {
        throw new Exception("Invalid Logic Input Events setting");
      }
      if(!validateTextField(logicInputPanel.waveformCyclesAfterEdit,0,150)) {
        throw new Exception("Invalid Logic Input Events setting");
      }
    }
    if(logicInputPanel.rmsTrendCheck.isSelected()) {
      if(!validateTextField(logicInputPanel.rmsCyclesBeforeEdit,1,10)) {
        throw new Exception("Invalid Logic Input Events setting");
      }
      if(!validateTextField(logicInputPanel.rmsCyclesAfterEdit,1,10)) {
        throw new Exception("Invalid Logic Input Events setting");
      }
    }
    if(logicInputPanel.detailTrendCheck.isSelected()) {
      if(!validateTextField(logicInputPanel.detailSecondsBeforeEdit,0,9)) {
        throw new Exception("Invalid Logic Input Events setting");
      }
      if(!validateTextField(logicInputPanel.detailSecondsAfterEdit,0,9)) {
        throw new Exception("Invalid Logic Input Events setting");
      }
    }
  }

  /**
   * Voltage THD must be 1 to 100 and current THD 1 to 200. With detail trends on, the maximum must
   * be at least 3 seconds, so it comes to at least one 3-second interval after division.
   */
  private void validateTHDEdits() throws Exception {
    THDPanel thdPanel=mainPanel.thdPanel;
    if(!thdPanel.thdCheck.isSelected()) {
      return;
    }
    if(thdPanel.voltageTHDCheck.isSelected()) {
      if(!validateTextField(thdPanel.voltPercentText,1,100)) {
        throw new Exception("Invalid THD Events setting");
      }
    }
    if(thdPanel.currentTHDCheck.isSelected()) {
      if(!validateTextField(thdPanel.currentPercentText,1,200)) {
        throw new Exception("Invalid THD Events setting");
      }
    }
    if(thdPanel.detailTrendCheck.isSelected()) {
      if(!validateTextField(thdPanel.detailSecondsBeforeEdit,0,9)) {
        throw new Exception("Invalid THD Events setting");
      }
      if(!validateTextField(thdPanel.detailSecondsAfterEdit,0,9)) {
        throw new Exception("Invalid THD Events setting");
      }
      if(!validateTextField(thdPanel.maxdetailSecondsEdit,3,1440)) {
        throw new Exception("Invalid THD Events setting");
      }
    }
  }

  /**
   * Stops at the first panel that throws, so this order decides which error the user sees when
   * several panels hold bad input.
   */
  private void validateEdits() throws Exception {
    validateDipEdits();
    validateTransientEventEdits();
    validateScheduledEventEdits();
    validateRapidVoltageEdits();
    validateRapidCurrentEdits();
    validateCurrentInrushEdits();
    validateLogicInputEdits();
    validateTHDEdits();
    validateFrequencyEdits();
  }

  /**
   * Accepts only text that parses as a number within the inclusive range. On failure the field
   * gets focus and a warning is logged with the value read, which stays 0 when the text did not
   * parse.
   */
  private static boolean validateTextField(JTextField edit,double minValue,
    double maxValue)
  {
    double editValue=0;
    try {
      editValue=readNumEdit(edit);
      if(editValue>=minValue && editValue<=maxValue) {
        return true;
      }
    }
    catch(Exception ex) {
      // Ignore
    }
    edit.requestFocus();
    LOG.warn("Cannot validate "+editValue+" against "+edit.getToolTipText());
    return false;
  }

  /**
   * Reads the selected entry as a number within the inclusive range. A missing selection or
   * non-numeric entry lands in the catch and counts as invalid; unlike the text check, nothing is
   * logged.
   */
  private static boolean validateComboBox(JComboBox edit,double minValue,
    double maxValue)
  {
    double editValue=0;
    try {
      editValue=Double.parseDouble(
        edit.getItemAt(edit.getSelectedIndex()).toString());
      if(editValue>=minValue && editValue<=maxValue) {
        return true;
      }
    }
    catch(Exception ex) {
      // Ignore
    }
    edit.requestFocus();
    return false;
  }

  /**
   * Throws NumberFormatException on empty or non-numeric text; read* helpers call it after
   * validateEdits, which checks only the fields that ticked boxes enable.
   */
  private static double readNumEdit(JTextField editor) {
    return Double.parseDouble(editor.getText());
  }
}
