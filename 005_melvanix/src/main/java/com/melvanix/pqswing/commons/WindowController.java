package com.melvanix.pqswing.commons;

import com.melvanix.pqswing.mainmenu.AboutPanel;
import com.melvanix.pqswing.mainmenu.MainMenuController;
import com.melvanix.pqswing.mainmenu.PreferencesDialog;
import com.melvanix.pqswing.settings.GlobalPreferences;
import com.jgoodies.swing.panels.SimpleInternalFrame;
import com.sun.jaf.ui.ActionManager;
import com.sun.jaf.ui.UIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Wrapper around JFrame to facilitate key user interface functions
 *
 */
public class WindowController 
{
	private static final Logger LOG=Logger.getLogger(WindowController.class);

	private JFrame frame=new JFrame();
	private JPanel toolBarPanel=new JPanel(new BorderLayout());
	private ActionManager actionManager = new ActionManager();
	public UIFactory actionFactory = new UIFactory(actionManager);
	public GUIContext context;
	
	private IWindowContentController contentController; 
	
	public WindowController(GUIContext guiContext, IWindowContentController cc)
	{
		this.context=guiContext;
		try 
		{
			// A load failure is only logged, and construction continues with whatever actions are
			// available.
			actionManager.loadActions(context.actionsResource);
		} 
		catch (IOException e) 
		{
			WindowController.LOG.fatal("Cannot find actions",e);
		}
		init(cc);
	}
	
	/**
	 * Just shows the window, packing it if possible
	 */
	public void showWindow()
	{
		// Non-positive sizes mean pack instead of a fixed size.
		showWindow(-1,-1);
	}
	
	/**
	 * shows window, setting the size. If sizes are negative, ignored
	 * @param width
	 * @param height
	 */
	public void showWindow(int width,int height)
	{
		// Contents are rebuilt from the current controller on every show.
		changeContents(contentController);
		if ((width>0) && (height>0))
			frame.setSize(width,height);
		else
			try
			{
			// A pack failure is logged and the window is still shown.
			frame.pack();
		    }
			catch (Exception ex)
			{
				WindowController.LOG.warn("Cannot pack frame ",ex);
			}
		
		// Only a lone window is centred. Further windows keep the 20-pixel cascade offset from
		// createNewWindow.
		if (numWindows==1) centerWindow(frame);
		
		frame.setVisible(true);
	}	
	
	/**
	 * Creates new Window, with specified content controller
	 * @param cc
	 * @return
	 */
	public WindowController createNewWindow(IWindowContentController cc)
	{
		WindowController newWC=new WindowController(context,cc);
		Point p=this.getFrame().getLocation();
		// The new window is placed 20 pixels right and down from this one, for example (100,100)
		// becomes (120,120).
		p.translate(20,20);
		newWC.getFrame().setLocation(p);
		return newWC;
	}
	
	/**
	 * Creates new Window, showing the specified panel as its content
	 * @param myPanel
	 * @return
	 */
	public WindowController createNewWindow(final JPanel myPanel)
	{
		return createNewWindow(new IWindowContentController()
		{
			public void composeUI(WindowController controller,
					JPanel content) 
			{
				content.setLayout(new BorderLayout());
				content.add(myPanel,BorderLayout.CENTER);
			}
			public boolean mayBeClosed() {
				return true;
			}

			public void cleanupOnClose() {
			}
			
		});
	}	

	/**
	 * looks up action by its id in resources
	 * @param id
	 * @return
	 */
	public Action getAction(String id)
	{
		return actionManager.getAction(id);
	}
	
	/**
	 * looks up action by its ID in resources, binding to callback
	 * @param id
	 * @param callbackClass
	 * @param callbackMethod
	 * @return
	 */
	public Action bindAction(String id, Object callbackClass, String callbackMethod)
	{
		// The callback is registered before lookup, so the returned action invokes callbackMethod
		// on callbackClass by name.
		actionManager.registerCallback(id,callbackClass,callbackMethod);
		return actionManager.getAction(id);
	}
	
	
	/**
	 * Creates set of buttons based on the set of action
	 * identified by ids in resource bundle
	 * @param id
	 * @return
	 */
	public JPanel createHorizontalActionButtons(String id)
	{
	    return SwingFactory.createHorizontalMenuPanel(actionFactory.createButtons(id));
	}

	
	
	/**
	 * Creates set of buttons based on the set of action
	 * identified by ids in resource bundle
	 * @param id
	 * @return
	 */
	public JPanel createVerticalTasksMenu(String id,String titleIcon,String title)
	{
	    return SwingFactory.borderMe(titleIcon,title,SwingFactory.createMenuPanel(actionFactory.createButtons(id)));
	}

	
	/**
	 * Creates toolbar identified by id in resources,
	 * selecting the toggle button at the given position
	 * @param id
	 * @return
	 */
	public JToolBar createToolBar(String id, int selectedActionNum)
	{
		JToolBar tb=createToolBar(id);
        Component comps[]=tb.getComponents();
        int count=0;
        // Only toggle buttons are counted, and the count is zero-based. An index that is out of
        // range leaves none selected.
        for (int i=0;i<comps.length;i++)
        	if (comps[i] instanceof JToggleButton)
        	{
        		if (count==selectedActionNum)
        		{
        			((JToggleButton)comps[i]).setSelected(true);
        			return tb;
        		}
        		count++;
        	}
        return tb;
	}

	
	
	/**
	 * Creates toolbar identified by id in resources
	 * @param id
	 * @return
	 */
	public JToolBar createToolBar(String id)
	{
		return SwingFactory.decorateToolBar(actionFactory.createToolBar(id));
	}

	/**
	 * Wraps component into bordered panel with title, toolbar
	 * @param title
	 * @param contents
	 * @return
	 */
	public JPanel frameView(String title,String icon,String toolbar,JComponent contents)
	{
		SimpleInternalFrame sif=SwingFactory.borderMe(icon,title,contents);
		sif.setToolBar(SwingFactory.decorateToolBar(actionFactory.createToolBar(toolbar)));
		return sif;
	}
	
	
	private void init(IWindowContentController cc)
	{
		this.contentController=cc;
		
	    bindAction("new-menu-command",this,"doNewMainMenu");
	    bindAction("preferences-command",this,"doShowPreferences");
	    bindAction("about-command",this,"doShowAbout");
		
		toolBarPanel.add(SwingFactory.decorateToolBar(actionFactory.createToolBar("main-toolbar")),BorderLayout.WEST);
		toolBarPanel.add(new JLabel("Measurements Store: "+context.dataStoreTitle),BorderLayout.EAST);
		
		// Closing is decided in windowClosing. The frame stays open unless that handler disposes
		// it.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(toolBarPanel,BorderLayout.NORTH);
		// The count rises at construction, not at show, so a controller that is created but never
		// shown still counts as open.
		WindowController.numWindows++;
		frame.addWindowListener(new WindowAdapter() {
			//invoked after window has been disposed
			  public void windowClosed(WindowEvent e) {
				// windowClosed fires only after dispose, whether it comes from windowClosing or
				// from closeWindow.
				WindowController.numWindows--;
				WindowController.LOG.debug("Window Closed "+WindowController.numWindows);
				if (WindowController.numWindows==0)
				{
					// When the last window is gone, the data source is closed and the JVM exits.
					context.dataSource.close();
					System.exit(0);
				}
			  }

			// Invoked when a Window is in the process of being closed   
			  public void windowClosing(WindowEvent e) 
			  {
				  if (!contentController.mayBeClosed()) return;
				  
				  // Confirmation is asked only when this is the last window.
				  if ((WindowController.numWindows==1) && (!confirmLastWindowClose())) return;
				  WindowController.LOG.debug("Window Closing "+WindowController.numWindows);
				  contentController.cleanupOnClose();
				  frame.dispose();
			  }
			});
	}
	
	private boolean confirmLastWindowClose()
	{
		int r=JOptionPane.showOptionDialog(
				frame,
				"Do you want to leave this application?",
				"Please Confirm",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				new Object[] {"Exit","Cancel","Main Menu"},
				null
				);
		// Option indexes are 0 Exit, 1 Cancel and 2 Main Menu, and dismissing the dialog gives -1,
		// which keeps the window open. Main Menu opens its window before this one is disposed, so
		// the count never reaches 0 and the application does not exit.
		if (r==2) {doNewMainMenu();return true;};
		return r==0;
	}
	
	public void changeContents(IWindowContentController pc)
	{
		changeContents(pc,-1,-1);
	}
	
	public void changeContents(IWindowContentController pc,int width,int height)
	{
		this.contentController=pc;
		// BorderLayout.CENTER holds one component, so the old panel is removed before the new one
		// is added.
		if (this.perspectivePanel!=null)
			frame.getContentPane().remove(this.perspectivePanel);
		
		this.perspectivePanel=new JPanel();
		frame.getContentPane().add(this.perspectivePanel,BorderLayout.CENTER);
		// composeUI fills the panel after it is already in the frame.
		pc.composeUI(this,this.perspectivePanel);
		if ((width>0) && (height>0)) frame.setSize(width,height);
		// The children changed on a possibly visible frame, so layout and paint have to be redone.
		frame.validate();
		frame.repaint();
	}

	private static int numWindows=0;

	
	public JFrame getFrame() 
	{
		return this.frame;
	} 
	
	public void doNewMainMenu()
	{
		WindowController newWindow=createNewWindow(new MainMenuController());
		newWindow.showWindow();
	}

	
	public void doShowPreferences() {
		try
		{
			PreferencesDialog dialog=new PreferencesDialog(context,frame,true);
			dialog.pack();
			centerWindow(dialog);
	        GlobalPreferences prefs=context.globalPreferencesStore.getPreferences();
	        // A false result means the dialog was cancelled, so nothing is read or saved.
	        if (!dialog.showModal(prefs)) return;
	        dialog.readSettings(prefs);
	        context.globalPreferencesStore.savePreferences();
		}
		catch (Throwable ex)
		{
			showActionError("Editing Preferences",ex);
		}
		
	}

	public void doShowAbout() 
	{
	    AboutPanel aboutpanel=new AboutPanel();
	    aboutpanel.show(context);	
	}
	
	/**
	 * Shows window in the center of the screen
	 * @param window
	 */
	public void centerWindow(Window window)
	{
		SwingFactory.centerOnScreen(window);
	}

    
    public void showErrorDialog(String title, String msg) 
    {
		JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	private JToolBar perspectiveToolBar=null;
	private JPanel perspectivePanel=null;
	
	/**
	 * Sets (changes) current title and toolbar
	 * @param title
	 * @param toolBar
	 */
	public void setTitle(String iconTitle, String title,JToolBar toolBar)
	{
	    frame.setIconImage(SwingFactory.getImage(iconTitle));
	    frame.setTitle(title);
	    // With a null toolbar the icon and title still change, and the previous perspective
	    // toolbar stays.
	    if (toolBar==null) return;
	    
	    if (perspectiveToolBar!=null)
	      this.toolBarPanel.remove(perspectiveToolBar);
	    // Adding without a constraint places the toolbar in CENTER, between the main toolbar and
	    // the data store label.
	    this.toolBarPanel.add(toolBar);
	    perspectiveToolBar=toolBar;
	}

	
	public void showActionError(final String actionDescription, final Throwable ex) 
	{
		// An error met in a worker is shown on the event thread, and the worker waits for it.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						showActionError(actionDescription, ex);
					}
				});
			} catch (Exception e) {
				LOG.warn(actionDescription, ex);
			}
			return;
		}
		LOG.warn(actionDescription,ex);
		JOptionPane.showMessageDialog(frame, 
				"Error "+actionDescription+" ("+ex.getMessage()+")", 
				"Operation cancelled", 
				JOptionPane.ERROR_MESSAGE);

	}
	
	public void closeWindow()
	{
		frame.setVisible(false);
		// This bypasses windowClosing, so mayBeClosed and cleanupOnClose are skipped. windowClosed
		// still decrements the count and may exit.
		frame.dispose();
		System.runFinalization();
        System.gc();
        LOG.debug("Closing window");
	}
}
