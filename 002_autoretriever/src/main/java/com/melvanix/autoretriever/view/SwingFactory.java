package com.melvanix.autoretriever.view;

import com.melvanix.autoretriever.view.images.Images;
import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jgoodies.looks.LookUtils;
import com.jgoodies.swing.panels.SimpleInternalFrame;
import com.jgoodies.swing.util.UIFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public final class SwingFactory {

	
	/** Encloses the JComponent in a bordered titlebar SimpleInternalFrame. */
	public static SimpleInternalFrame borderMe(String iconName, String title, JComponent content) {
		Icon icon = iconName == null ? null : getIcon(iconName);
		SimpleInternalFrame sif = new SimpleInternalFrame(icon, title, null, content);
		sif.setSelected(true);
		return sif;
	}


	/** The default TitledBorder */
	public static Border createTitledBorder(String title) {
		return new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), title);
	}

	
	
	/**
	 * Creates and returns a stripped JScrollPane for the specified component.
	 */
	public static JScrollPane createStrippedScrollPane(Component c) {
		return UIFactory.createStrippedScrollPane(c);
	}

	/**
	 * Creates and returns a stripped, non-opaque JSplitPane.
	 * */
	public static JSplitPane createStrippedSplitPane(int orientation, Component c1, Component c2, double resizeWeight) {
		JSplitPane jsp = UIFactory.createStrippedSplitPane(orientation, c1, c2, resizeWeight);
		jsp.setOpaque(false);
		
		return jsp;
	}

	/**
	 * Returns a non-floating rollover JToolBar with a header style,
	 * and a separator border if requested.
	 */
	public static JToolBar createToolBar(boolean useSeparator) {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
		toolBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
		toolBar.putClientProperty("jgoodies.windows.borderStyle", useSeparator ? BorderStyle.SEPARATOR : BorderStyle.EMPTY);
		toolBar.putClientProperty("Plastic.borderStyle", useSeparator ? BorderStyle.SEPARATOR : BorderStyle.EMPTY);
		return toolBar;
	}

	/**
	 * Applies the toolbar style to an existing JToolBar and strips
	 * the text, focus painting and wide margins from its buttons.
	 */
	public static JToolBar decorateToolBar(JToolBar toolBar) {
		toolBar.setFloatable(false);
		toolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
		toolBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
		toolBar.putClientProperty("jgoodies.windows.borderStyle", BorderStyle.EMPTY);
		toolBar.putClientProperty("Plastic.borderStyle", BorderStyle.EMPTY);
		
		Component[] comps = toolBar.getComponents();
		for (int i = 0; i < comps.length; i++)
		{
			if (comps[i] instanceof AbstractButton)
			{
				AbstractButton b = (AbstractButton) comps[i];
				b.setFocusPainted(false);
				b.setMargin(TOOLBAR_BUTTON_MARGIN);
				b.setText("");
			}
		}
		return toolBar;
	}
	
	private final static Insets TOOLBAR_BUTTON_MARGIN = new Insets(1, 1, 1, 1);

	/**
	 * Creates a toolbar button for the action.
	 * @param a  the action object; action for tool tips etc.
	 */
	public static AbstractButton createToolBarButton(Action a) {
		return UIFactory.createToolBarButton(a);
	}
	
	/** Creates a toolbar JToggleButton for the action. */
	public static JToggleButton createToolBarToggleButton(Action a) {
		JToggleButton b = new JToggleButton(a);
		b.setFocusPainted(false);
		b.setMargin(TOOLBAR_BUTTON_MARGIN);
		if (b.getIcon() != null) b.setText("");
		return b;
	}

	/** Adds a JToggleButton for each action to the JToolBar, which
	 * works like a radio button. Optionally specify one action to
	 * preselect.
	 */
	public static void addToolBarToggleButtonGroup(JToolBar toolbar, Action[] actions, Action initial) {
		ButtonGroup bg = new ButtonGroup();
		for (int i = 0; i < actions.length; i++) {
			JToggleButton b = createToolBarToggleButton(actions[i]);
			b.setSelected(actions[i] == initial);
			toolbar.add(b);
			bg.add(b);
		}
	}
	
	
	private static EmptyBorder HEADER_BORDER = new EmptyBorder(10, 0, 5, 0);

	/** Creates a header for panels and such. */
	public static JPanel createHeader(String title) {
		JPanel p = UIFactory.createSeparator(title);
		p.setOpaque(false);
		p.setBorder(HEADER_BORDER);
		return p;
	}
	

	/** Installs the JGoodies Windows look and feel on modern Windows systems */
	public static void setUILookAndFeel() throws UnsupportedLookAndFeelException {
		UIManager.put("ClassLoader", LookUtils.class.getClassLoader());
		if (LookUtils.IS_OS_WINDOWS_MODERN)
		{
			try {
				UIManager.setLookAndFeel("com.jgoodies.looks.windows.WindowsLookAndFeel");
			} catch (ReflectiveOperationException e) {
				throw new UnsupportedLookAndFeelException(e.toString());
			}
		}
	}

	
	public static void centerOnScreen(Window win) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = win.getSize();
		if (size.height > d.height) size.height = d.height;
		if (size.width > d.width) size.width = d.width;
		win.setLocation((d.width - size.width) / 2, (d.height - size.height) / 2);
	}

	
	/** Returns the named image. */
	public static Image getImage(String title) { return Images.getImage(title); }

	public static Icon getIcon(String title) { return new ImageIcon(getImage(title)); }
	


	/** 
	 * Return a seamless-with-parent label.
	 */
	public static JTextArea createMultilineLabel(String text) {
		JTextArea msg = new JTextArea(text);
		msg.setOpaque(false);		/* so you can see through it when on backgrounds */ 
		/* to make it multiline (for long messages) */
		msg.setLineWrap(true);
		msg.setWrapStyleWord(true);
		msg.setEditable(false);
		return msg;
	}

	

	
	private static int MENU_HBORDER = 5;
	private static int MENU_VBORDER = 5;
	
	public static JPanel createHorizontalMenuPanel(AbstractButton[] buttons) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, MENU_HBORDER, MENU_VBORDER));
		for (int i = 0; i < buttons.length; i++) p.add(buttons[i]);
		return p;
	}
	
	
	/** Associates a name, tooltip, helptext and icon (small) with an action */
	public static void decorateAction(Action a, String nameText, String tooltip, String helptext, String smallIcon) {
		a.putValue(Action.NAME, nameText);
		a.putValue(Action.SHORT_DESCRIPTION, tooltip);
		a.putValue(Action.LONG_DESCRIPTION, helptext);
		if (smallIcon != null)
			a.putValue(Action.SMALL_ICON, getIcon(smallIcon));
	}
	

	
}
