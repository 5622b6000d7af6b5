/*
 * Static helpers that build and style Swing pieces for the JGoodies Looks themes: a modal date
 * picker, titled frames and borders, toolbars and toggle groups, vertical and horizontal button
 * menus, a wrapping read-only label, screen centring and look-and-feel setup. Images and icons are
 * fetched from Images by name, and decorateAction and borderMe draw on getIcon. Both vertical menu
 * builders share one row scheme of fixed gaps around preferred-height button rows, and
 * ListSelectionPanel uses the Action variant.
 */
package com.melvanix.pqswing.commons;

import com.melvanix.pqswing.images.Images;
import com.melvanix.pqswing.util.swing.TableLayout;
import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jgoodies.looks.LookUtils;
import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.swing.panels.SimpleInternalFrame;
import com.jgoodies.swing.util.UIFactory;
import com.toedter.calendar.JCalendar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public final class SwingFactory 
{
	
	/**
	 * Displays a choose date dialog, allows get new date. Returns true if Ok clicked.
	 * @param chosenDate
	 */
	public static boolean chooseDateFromDialog(Date chosenDate, Frame owner)
	{
		// chosenDate is changed in place only when OK ends the dialog; the working copy newDate
		// carries the outcome, where a time of zero marks Cancel or closing the window.
		final JDialog dialog = new JDialog(owner,"Choose a date",true);
		final Date newDate=new Date(chosenDate.getTime());
	    dialog.getContentPane().setLayout(new BorderLayout());
	    JPanel buttonPanel=new JPanel(new FlowLayout(FlowLayout.CENTER));
	    JButton okButton=new JButton("OK");
	    // OK only disposes, leaving newDate at the caller's non-zero time so the check after the
	    // dialog passes.
	    okButton.addActionListener(new ActionListener() {
	    	  public void actionPerformed(ActionEvent e)
	    	  {
	    	    dialog.dispose();
	    	  }});
	    buttonPanel.add(okButton);
	    JButton cancelButton=new JButton("Cancel");
	    cancelButton.addActionListener(new ActionListener() {
	    	  public void actionPerformed(ActionEvent e)
	    	  {
	    		newDate.setTime(0);  
	    	    dialog.dispose();
	    	  }});
	    buttonPanel.add(cancelButton);
	    // Closing from the title bar sets the zero marker too; the dialog's default close
	    // operation hides it, which ends the modal wait.
	    dialog.addWindowListener(new WindowAdapter() {
	    	  public void windowClosing(WindowEvent e)
	    	  {
	    		newDate.setTime(0);
	    	  }});
	    dialog.getContentPane().add(buttonPanel,BorderLayout.SOUTH);

	    JCalendar jCalendar=new JCalendar();
	    Calendar cal=Calendar.getInstance();
	    // The picker opens at the caller's date rather than today.
	    cal.setTimeInMillis(chosenDate.getTime());
	    jCalendar.setCalendar(cal);
	    dialog.getContentPane().add(jCalendar,BorderLayout.CENTER);
	    dialog.pack();
	    SwingFactory.centerOnScreen(dialog);
	    // The dialog is modal, so this call blocks until OK, Cancel or the window close button ends it.
	    dialog.setVisible(true);
	    if (newDate.getTime()==0) return false;
	    
	    // The picked value is read from the JCalendar, not from newDate, which only held the
	    // outcome marker.
	    chosenDate.setTime(jCalendar.getCalendar().getTimeInMillis());
	    return true;
	}

	/**
	 * One-pixel margin shared by decorateToolBar and the toggle buttons to keep toolbar buttons
	 * compact.
	 */
	private static final Insets TOOLBAR_BUTTON_MARGIN   = new Insets(1, 1, 1, 1);

	/**
	 * Returns panel with specified contents and border, with title and icon
	 * @param iconName
	 * @param title
	 * @param content
	 * @return
	 */
	public static SimpleInternalFrame borderMe(String iconName,String title,JComponent content)
	{
		// A null iconName gives a frame with no icon instead of a lookup by name.
		Icon ico=(iconName==null)?null:SwingFactory.getIcon(iconName);
		SimpleInternalFrame p=new SimpleInternalFrame(ico,title,null,content);
		p.setSelected(true);
	  
		return p;
	}
	
	
        public static Border createTitledBorder(String title)
        {
            // Etched border with a white highlight and a grey shadow, labelled with title.
            return new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),title);
        }

	
	public static JScrollPane createStrippedScrollPane(Component component)
	{
		return UIFactory.createStrippedScrollPane(component);
	}

	public static JSplitPane createStrippedSplitPane(int orientation, Component comp1, Component comp2, double resizeWeight)
	{

		JSplitPane splitter=UIFactory.createStrippedSplitPane(orientation,comp1,comp2,resizeWeight);
		// Made transparent so the surrounding panel's background shows around the divider.
		splitter.setOpaque(false);
		return splitter;
	}
	
	public static JToolBar createToolBar(boolean useSeparator)
	{
		JToolBar toolBar=new JToolBar();        
        toolBar.setFloatable(false);
        // These client properties are read by the JGoodies Looks themes; useSeparator picks a
        // separator or an empty border for both the Windows and Plastic themes.
        toolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        toolBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
        toolBar.putClientProperty("jgoodies.windows.borderStyle", useSeparator ? BorderStyle.SEPARATOR : BorderStyle.EMPTY);
        toolBar.putClientProperty("Plastic.borderStyle", useSeparator ? BorderStyle.SEPARATOR : BorderStyle.EMPTY);
        
        return toolBar;
	}
	
	public static JToolBar decorateToolBar(JToolBar toolBar)
	{
		// Applies the same styling as createToolBar, always with an empty border, and returns the
		// same toolbar so calls can be chained.
		toolBar.setFloatable(false);
        toolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        toolBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
        toolBar.putClientProperty("jgoodies.windows.borderStyle", BorderStyle.EMPTY);
        toolBar.putClientProperty("Plastic.borderStyle", BorderStyle.EMPTY);
                
        // Every button already on the toolbar loses its text, whether or not it has an icon, so
        // only icons remain; buttons added later keep their text.
        Component[] comps=toolBar.getComponents();
        for (int i=0;i<comps.length;i++)
        	if (comps[i] instanceof AbstractButton)
        	{
        	  AbstractButton button=((AbstractButton)comps[i]);
        	  button.setFocusPainted(false);
        	  button.setMargin(TOOLBAR_BUTTON_MARGIN);
        	  button.setText("");
        	}
        return toolBar;
	}
	
	public static AbstractButton createToolBarButton(Action action)
	{
	        return UIFactory.createToolBarButton(action);
	}
	
	public static JToggleButton createToolBarToggleButton(Action action)
	{
		JToggleButton button = new JToggleButton(action);
		button.setFocusPainted(false);
		button.setMargin(TOOLBAR_BUTTON_MARGIN);
		// Text is cleared only when an icon exists, so a button without an icon still shows its
		// name.
		if (button.getIcon() != null)
			button.setText("");
		return button;
	}
	
	public static void addToolBarToggleButtonGroup(JToolBar toolBar, Action[] actions, Action selectedAction) 
	{
		// The group makes the toggles mutually exclusive; the selected one is matched by identity,
		// so a null or absent selectedAction leaves none selected.
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < actions.length; i++) 
		{
			JToggleButton button = createToolBarToggleButton(actions[i]);
			button.setSelected(actions[i] == selectedAction);
			toolBar.add(button);
			group.add(button);
		}
	}

	/**
	 * 10 pixels above and 5 below the separator title, one shared instance for all headers.
	 */
	private static EmptyBorder HEADER_BORDER = new EmptyBorder(10, 0, 5, 0);
	public static JPanel createHeader(String title) 
	{
        JPanel panel = UIFactory.createSeparator(title);
        panel.setOpaque(false);
        panel.setBorder(HEADER_BORDER);
        return panel;
	}
	
	   public static void setUILookAndFeel() throws UnsupportedLookAndFeelException
	   {
			// UIDefaults load look-and-feel classes through this loader, so the JGoodies classes
			// are found through the library's own loader.
			UIManager.put(                         // put the ClassLoader
					"ClassLoader",                 // used for loading the 
					LookUtils.class.getClassLoader() // UIDefaults
				);
			// Only modern Windows changes the look and feel: XP gets Plastic XP, other versions
			// get the JGoodies Windows theme by class name. Other systems keep the current one,
			// while the Options below are set on every system.
			if (LookUtils.IS_OS_WINDOWS_MODERN) {
				if (LookUtils.IS_OS_WINDOWS_XP) {
					UIManager.setLookAndFeel(new PlasticXPLookAndFeel());
				} else {
					try {
						UIManager.setLookAndFeel("com.jgoodies.looks.windows.WindowsLookAndFeel");
					} catch (ReflectiveOperationException e) {
						// Reflection failures while loading the Windows theme are rethrown as the
						// declared exception type, carrying only the message text.
						throw new UnsupportedLookAndFeelException(e.toString());
					}
				}
			}
	   Options.setUseSystemFonts(true);
	   Options.setDefaultIconSize(new Dimension(18, 18));
	   }

	   public static void centerOnScreen(Window frame)
	   {
		        Toolkit toolkit = Toolkit.getDefaultToolkit();
		        Dimension screenSize = toolkit.getScreenSize();
		        // Component.getSize returns a copy, so clamping it below only shifts the position
		        // and never resizes the window.
		        Dimension frameSize = frame.getSize();
		        if (frameSize.height > screenSize.height)
		            frameSize.height = screenSize.height;

		        if (frameSize.width > screenSize.width)
		            frameSize.width = screenSize.width;

		        // Example: a 1920x1080 screen and an 800x600 window give (560, 240); a 2500-wide
		        // window is clamped to 1920 and placed at x 0 rather than at a negative x.
		        frame.setLocation(
		            (screenSize.width - frameSize.width) / 2,
		            (screenSize.height - frameSize.height) / 2);
	   }

	public static Image getImage(String title) {
		return Images.getImage(title);
	}

	public static Icon getIcon(String title) {
		// Wraps the image from Images in an icon for buttons, actions and frame headers.
		return new ImageIcon(getImage(title));
	}
	
	  public static JTextArea createMultilineLabel(String text)
	  {
		  // Read-only, transparent text area that wraps at word boundaries so it reads as a
		  // multi-line label.
		  JTextArea area=new JTextArea(text);
		  area.setOpaque(false);
		  area.setLineWrap(true);
		  area.setWrapStyleWord(true);
		  area.setEditable(false);
		  return area;
	  }
	   
	  
	  private static int MENU_HBORDER = 5;
	  private static int MENU_VBORDER = 5;
	  
	   
	  public static JPanel createHorizontalMenuPanel(AbstractButton[] buttons)  
	  {
		    // Buttons sit in one left-aligned row, with 5-pixel gaps between them and at the
		    // edges.
		    JPanel pb=new JPanel(new FlowLayout(FlowLayout.LEFT,MENU_HBORDER,MENU_VBORDER));

		    
		    for (int i=0;i<buttons.length;i++)
		    	pb.add(buttons[i]);
		    
		    return pb;  
	  }
	  
	  public static JPanel createMenuPanel(AbstractButton[] buttons)
	  {
		    // The 2n+1 rows alternate a 5-pixel gap with a preferred-height button row. For 3
		    // buttons the rows are 5, P, 5, P, 5, P, 5, and button i goes to row 1+2i, giving rows
		    // 1, 3 and 5. An empty array leaves a single gap row.
		    double[] rowSpacing=new double[2*buttons.length+1];
		    for (int i=0;i<rowSpacing.length;i++)
		    	rowSpacing[i]=((i % 2)==0)?MENU_VBORDER:TableLayout.PREFERRED;

		    // Three columns: a 5-pixel margin, a stretching button column and a 5-pixel margin.
		    double[][] size = {{MENU_HBORDER,TableLayout.FILL,MENU_HBORDER},rowSpacing};
		    JPanel pb=new JPanel(new TableLayout(size));

		    pb.setOpaque(true);
		    pb.setBackground(Color.white);
		    
		    for (int i=0;i<buttons.length;i++)
		    {
		    	// Transparent, left-aligned buttons with a hand cursor on the white panel; the
		    	// bevel border is set but not painted.
		    	buttons[i].setOpaque(false);
		    	buttons[i].setHorizontalAlignment(SwingConstants.LEFT);
		        buttons[i].setBorder(BorderFactory.createRaisedBevelBorder());
		        buttons[i].setBorderPainted(false);        	
		        buttons[i].setFocusPainted(false);
		        buttons[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		        pb.add(buttons[i],"1, "+(1+i*2));
		    }
        
		    return pb;  
	  }
	  
	  public static JPanel createMenuPanel(Action[] actions)
	  {
		    // Rows follow the same gap and button alternation as the AbstractButton variant above.
		    double[] rowSpacing= new double[2*actions.length+1];
		    for (int i=0;i<rowSpacing.length;i++)
		    	rowSpacing[i]=((i % 2)==0)?MENU_VBORDER:TableLayout.PREFERRED;
		    double[][] size = {{MENU_HBORDER,TableLayout.FILL,MENU_HBORDER},rowSpacing};
		    JPanel pb=new JPanel(new TableLayout(size));

		    pb.setOpaque(true);
		    pb.setBackground(Color.white);
		    
		    for (int i=0;i<actions.length;i++)
		    {
		    	// Each JButton is built from its action, so its text, icon and enabled state track
		    	// the action. ListSelectionPanel relies on this when it enables or disables
		    	// actions.
		    	JButton button=new JButton(actions[i]);
		    	button.setOpaque(false);
		    	button.setHorizontalAlignment(SwingConstants.LEFT);
		    	button.setBorder(BorderFactory.createRaisedBevelBorder());
		    	button.setBorderPainted(false);        	
		    	button.setFocusPainted(false);
		    	button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		        pb.add(button,"1, "+(1+i*2));
		    }
        
		    return pb;  
	  }
	  
	  public static void decorateAction(Action action,String name, String toolTip, String helpText, String iconName) 
	  {
	    // Swing shows SHORT_DESCRIPTION as the tooltip; a null iconName leaves any icon already on
	    // the action unchanged.
	    action.putValue(Action.NAME, name);
	    action.putValue(Action.SHORT_DESCRIPTION, toolTip);
	    action.putValue(Action.LONG_DESCRIPTION, helpText);
	    if (iconName!=null) action.putValue(Action.SMALL_ICON, getIcon(iconName));
	  }

}
