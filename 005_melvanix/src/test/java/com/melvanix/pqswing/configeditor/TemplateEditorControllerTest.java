/*
 * Drives TemplateEditorController as a user would, and is skipped on a headless display. The
 * controller is shown in a WindowController frame, and a new template is filled in on the
 * frequency and THD panels and saved. A new blank template then clears the fields, and loading the
 * saved template by name restores them. Deleting it empties context.templateStore. Every UI action
 * runs through onEdt, so it happens on the Swing thread, and the store is checked between the
 * steps.
 */
package com.melvanix.pqswing.configeditor;

import static com.melvanix.pqswing.commons.RecorderWindowFixture.answerNextInput;
import static com.melvanix.pqswing.commons.RecorderWindowFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.manager.StoreFixture;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Configuration Templates window: new, save, open and delete on the profile's template store. */
public class TemplateEditorControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The window is used on the Swing thread, as a user's clicks reach it. */
    @Test
    public void savedTemplateOpensWithItsSettingsAndIsDeleted() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        GUIContext context = StoreFixture.context(tmp.getRoot());
        TemplateEditorController editor = new TemplateEditorController();
        onEdt(() -> new WindowController(context, null).changeContents(editor));
        // The panels are read from mainPanel only after the editor has been shown in its window.
        FrequencyPanel frequency = editor.mainPanel.frequencyPanel;
        THDPanel thd = editor.mainPanel.thdPanel;

        onEdt(() -> {
            editor.doNewTemplate();
            frequency.frequencyCheck.setSelected(true);
            frequency.lowerFreqHerzText.setText("49.5");
            thd.thdCheck.setSelected(true);
            thd.voltageTHDCheck.setSelected(true);
            thd.voltPercentText.setText("12.7");
            editor.doSave();
        });
        // doSave stores a template started with doNewTemplate and never renamed under the name
        // "New template".
        assertEquals(Arrays.asList("New template"), context.templateStore.listTemplates());

        onEdt(() -> editor.doNewTemplate());
        // A second doNewTemplate must reset the check boxes, so the load below is what brings the
        // saved values back.
        assertFalse(frequency.frequencyCheck.isSelected());
        onEdt(() -> {
            editor.mainPanel.allTemplatesPanel.list.setSelectedValue("New template", false);
            editor.doLoadSelectedTemplate();
        });
        assertTrue(frequency.frequencyCheck.isSelected());
        assertEquals("49.5", frequency.lowerFreqHerzText.getText());
        assertEquals("12.7", thd.voltPercentText.getText());

        // The answer must be queued before the delete starts, because doDeleteSelectedTemplate
        // asks its confirmation while it runs.
        answerNextInput(""); // Yes
        onEdt(() -> editor.doDeleteSelectedTemplate());
        assertTrue(context.templateStore.listTemplates().isEmpty());
    }
}
