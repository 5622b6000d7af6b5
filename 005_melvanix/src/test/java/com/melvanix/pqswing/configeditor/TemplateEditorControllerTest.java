package com.melvanix.pqswing.configeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.manager.StoreFixture;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Configuration Templates window: new, save, open and delete on the profile's template store. */
public class TemplateEditorControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedTemplateOpensWithItsSettingsAndIsDeleted() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        GUIContext context = StoreFixture.context(tmp.getRoot());
        TemplateEditorController editor = new TemplateEditorController();
        new WindowController(context, null).changeContents(editor);
        FrequencyPanel frequency = editor.mainPanel.frequencyPanel;

        editor.doNewTemplate();
        frequency.frequencyCheck.setSelected(true);
        frequency.lowerFreqHerzText.setText("49.5");
        editor.doSave();
        assertEquals(Arrays.asList("New template"), context.templateStore.listTemplates());

        editor.doNewTemplate();
        assertFalse(frequency.frequencyCheck.isSelected());
        editor.mainPanel.allTemplatesPanel.list.setSelectedValue("New template", false);
        editor.doLoadSelectedTemplate();
        assertTrue(frequency.frequencyCheck.isSelected());
        assertEquals("49.5", frequency.lowerFreqHerzText.getText());

        answer("Yes");
        editor.doDeleteSelectedTemplate();
        assertTrue(context.templateStore.listTemplates().isEmpty());
    }

    /** Presses a button of the next confirmation dialog that shows. */
    private static void answer(final String button) {
        Thread answering = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        JButton b = find((JDialog) w, button);
                        if (b != null) {
                            SwingUtilities.invokeLater(b::doClick);
                            return;
                        }
                    }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        answering.setDaemon(true);
        answering.start();
    }

    private static JButton find(Container parent, String text) {
        for (Component c : parent.getComponents()) {
            JButton found = c instanceof JButton && text.equals(((JButton) c).getText()) ? (JButton) c
                    : c instanceof Container ? find((Container) c, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
