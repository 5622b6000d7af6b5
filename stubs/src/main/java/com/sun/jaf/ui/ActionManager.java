// Stand-in for the com.sun.jaf.ui action framework's ActionManager (not on Maven Central): reads
// an action-set XML and calls a named method when an action fires.
package com.sun.jaf.ui;

import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The XML holds, under an action-set element, action elements (id, name, mnemonic, smicon
 * relative to the XML, desc as tool tip, type "single" or "toggle", group for toggles that work
 * as radio buttons) and action-list elements of action idref items and empty separators.
 */
public class ActionManager {
    private final Map<String, BoundAction> actions = new HashMap<String, BoundAction>();
    /** Action ids by list id; null stands for a separator. */
    private final Map<String, List<String>> actionLists = new HashMap<String, List<String>>();

    public void loadActions(URL url) throws IOException {
        if (url == null) throw new FileNotFoundException("No action set");
        Element set;
        try (InputStream in = url.openStream()) {
            set = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read actions from " + url, e);
        }
        for (Node n = set.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            if (e.getTagName().equals("action")) {
                BoundAction a = new BoundAction(e.getAttribute("name"), "toggle".equals(e.getAttribute("type")), e.getAttribute("group"));
                if (e.hasAttribute("mnemonic")) a.putValue(Action.MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(e.getAttribute("mnemonic").charAt(0)));
                if (e.hasAttribute("desc")) a.putValue(Action.SHORT_DESCRIPTION, e.getAttribute("desc"));
                if (e.hasAttribute("smicon")) a.putValue(Action.SMALL_ICON, loadIcon(new URL(url, e.getAttribute("smicon"))));
                actions.put(e.getAttribute("id"), a);
            } else if (e.getTagName().equals("action-list")) {
                List<String> ids = new ArrayList<String>();
                for (Node i = e.getFirstChild(); i != null; i = i.getNextSibling())
                    if (i instanceof Element) ids.add(((Element) i).getTagName().equals("empty") ? null : ((Element) i).getAttribute("idref"));
                actionLists.put(e.getAttribute("id"), ids);
            }
        }
    }

    /** A missing picture gives a blank 16x16 square, so a toolbar button stays visible. */
    private static ImageIcon loadIcon(URL source) {
        ImageIcon icon = new ImageIcon(source);
        return icon.getImageLoadStatus() == MediaTracker.COMPLETE ? icon : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY));
    }

    /** Null when the action set has no such action. */
    public Action getAction(String id) {
        return actions.get(id);
    }

    /**
     * Firing the action then calls the handler's public method of that name: without an argument,
     * or with the selected state for a toggle. An id the action set lacks binds nothing.
     */
    public void registerCallback(String id, Object handler, String methodName) {
        BoundAction a = actions.get(id);
        if (a == null) return;
        a.handler = handler;
        a.methodName = methodName;
    }

    /** Null when the action set has no such list. */
    List<String> getActionList(String id) {
        return actionLists.get(id);
    }

    static class BoundAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        final boolean toggle;
        final String group;
        Object handler;
        String methodName;

        BoundAction(String name, boolean toggle, String group) {
            super(name);
            this.toggle = toggle;
            this.group = group.length() == 0 ? null : group;
            // A toggle button keeps this value in step with its own selection.
            if (toggle) putValue(SELECTED_KEY, Boolean.FALSE);
        }

        /** The method is looked up when the action fires, so a binding to a missing one fails only then. */
        public void actionPerformed(ActionEvent event) {
            if (handler == null) return;
            try {
                if (toggle) handler.getClass().getMethod(methodName, boolean.class).invoke(handler, Boolean.TRUE.equals(getValue(SELECTED_KEY)));
                else handler.getClass().getMethod(methodName).invoke(handler);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                if (e.getCause() instanceof Error) throw (Error) e.getCause();
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot call " + methodName + " for " + getValue(NAME), e);
            }
        }
    }
}
