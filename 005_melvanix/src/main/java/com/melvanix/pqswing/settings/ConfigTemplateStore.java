/*
 * Saves, loads, lists and deletes ConfigTemplate objects as properties files in a
 * "configtemplates" store, converting them with exportAsProperties and readFrom.
 */
package com.melvanix.pqswing.settings;

import com.melvanix.pq.query.configs.ConfigTemplate;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Configuration Template Storage (files and folders)
 *
 */
public class ConfigTemplateStore {
  private PropertiesStore storage;

  public ConfigTemplateStore(String vfsPath) {
    storage = new PropertiesStore(vfsPath, "configtemplates", ".pq_config_template");
  }

  public List<String> listTemplates() throws IOException {
    return storage.listEntries();
  }

  /**
   * Also false for a file that exists but is empty, because entryExists requires a non-zero size.
   */
  public boolean templateExists(String title) {
    return storage.entryExists(title);
  }

  public void saveTemplate(ConfigTemplate template) throws IOException {
    Properties props = new Properties();
    template.exportAsProperties(props);
    // The file is named after the template's own templateName, so saving under an existing name
    // replaces that file.
    storage.saveProperties(template.templateName, props);
  }

  public void deleteTemplate(String title) throws IOException {
    storage.deleteEntry(title);
  }


  public ConfigTemplate loadTemplate(String title) throws IOException {
    ConfigTemplate template = new ConfigTemplate();
    Properties props = storage.loadAsProperties(title);
    template.readFrom(props);
    return template;
  }
}
