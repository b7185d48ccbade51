/*
 * Shows the UI elements of a device's current screen as scaled boxes inside a phone-shaped
 * outline, built from layout XML that the device returns on request, and lets the user filter,
 * click and drag those boxes. requestXML sends an asynchronous request whose callback stores the
 * answer in temporaryXMLString and raises temporaryXMLStringSet. Either the polling path
 * (actionPerformed) or the blocking wait in getCurrentScreen picks the answer up and hands it to
 * setXml, which parses it into frames, refills the class-name filter list and repaints.
 * paintComponent recomputes scale and offsets, then draws every frame that passes isShowFrame and
 * writes the drawn coordinates back onto each LFrame. The mouse handlers read those coordinates
 * for hit tests. The volatile fields carry state between the callback or background thread and the
 * Swing thread.
 */
package com.mc.device.commands.views;

import com.mc.common.Log;
import com.mc.common.TaskUtils;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.common.util.ComponentSupportsReadOnly;
import com.mc.common.util.TimeMeasuringUtils;
import com.mc.device.commands.DeviceCommandList;
import com.mc.device.commands.DeviceResultCallbackLong;
import com.mc.device.commands.service.LFrame;
import com.mc.device.commands.service.OnDeviceLFrameStringConverter;
import com.mc.device.commands.service.OnDeviceLayoutService;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.mutable.MutableBoolean;

/**
 * Serves as its own action, mouse and component listener: action events are polling ticks, and the
 * component listener is attached to the filter dialog so that hiding the dialog clears the class
 * filter.
 */
public class DeviceLayoutView extends JPanel implements ActionListener, MouseMotionListener, MouseListener, ComponentSupportsReadOnly, ComponentListener
{

	private static final long serialVersionUID = 1L;
	// read only mode
	private boolean m_readOnly = false;

	// whether or not the layout view should be centered
	private boolean isCenterAligned = true;

	/**
	 * Sentinel for LFrame.draggedToXPercent and draggedToYPercent; any other value means the frame
	 * was dragged, and drawBox then places it at that fraction of the view size.
	 */
	public static float UNINITIALIZED = -10000000.0f;

	// default border area (in pixels) between the phone and the side of this layouts view
	private static final int BORDER_SIZE = 5;
	
	/**
	 * Space reserved above the phone outline; it is added to centerOffsetForY and is also the
	 * origin returned by getDeviceLayoutRect.
	 */
	private static final int BOX_OFFSET = 25;

	// string copy of the currently displayed layout (this is where the info came from that populates frames)
	private String currentXmlString = "";

	// vector of all frames on current layout
	private Vector<LFrame> frames = new Vector<LFrame>(1);
	
	// size of the device screen in pixels
	Dimension deviceScreenSize = new Dimension(getPreferredSize());

	/**
	 * Off-screen 1000x1000 ARGB image, created on the first paint; getBufferedImage renders the
	 * whole panel into it.
	 */
	private BufferedImage bufferedImage = null;

	// Device 
	DeviceIF deviceIf;

	// time (in milliseconds) between contacting the agent to get layout XML
	private static final int TIME_BETWEEN_REQUESTS_MS = 2000;
	
	// scale factor to fit screen in view area
	private float scale = 1.0f;
	
	// point (in view coordinates) where the top left corner of the phone screen begins
	private int centerOffsetForY = BORDER_SIZE;
	private int centerOffsetForX = BORDER_SIZE;
	
	// callback interface
	private final DeviceLayoutViewCallbacks callbacks;
	
	// colors for various elements
	private static final Color COLOR_BACKGROUND = new Color(0xff , 0xfc , 0xe1, 0);
	private static final Paint COLOR_PHONE_BACKROUND = new Color(0xe8 , 0xed , 0xe9);
	private Paint COLOR_RECT_BACKGROUND = new Color(0xff, 0xff, 0xff, 170);
	private static final Paint COLOR_PHONE_FRAME = new Color(0x41 , 0x69 , 0xe1);
	private static final Paint COLOR_PHONE_FRAME2 = Color.BLACK;
	private static final Paint COLOR_RECT_STROKE = new Color(0x00 , 0x00 , 0x00);
	private static final Paint COLOR_RECT_FADED = Color.LIGHT_GRAY;
	private static final Paint COLOR_RECT_HILIGHT_STROKE = new Color(0xF2 , 0x65 , 0x22);

	// stroke styles for various elements
	private static final Stroke STROKE_STYLE_RECT = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final Stroke STROKE_PHONE_FRAME = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
	private static final Stroke STROKE_PHONE_FRAME2= new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
	
	// fonts
	private static final Font FONT_FRAME_TEXT = new Font("Ariel", Font.BOLD, 9);
	private static final Font FONT_CLASS_NAME = new Font("Ariel", Font.BOLD | Font.ITALIC, 9);

	// color of text displayed in white boxes
	private static final Color COLOR_TEXT = Color.BLACK;
	private static final Paint COLOR_TEXT_FADED = COLOR_RECT_FADED;

	// whether or not layout updates are paused
	private volatile boolean isPaused = false;

	// text to hilight/fade on this layout
	private volatile String selectedText = "";
	/**
	 * Which of several matching frames is highlighted for selectedText; it is passed on to
	 * getFrameThatMatchesText together with the text.
	 */
	private volatile int selectedTextIndex = 1;
	// lframe to hilight
	private volatile String selectedLFrame = "";
	// screen capture from the phone to display as the background of this view
	private volatile BufferedImage phoneScreen = null;
	// zoom factor on the phone screenshot
	private volatile double phoneScreenZoomH = 1.0;
	/**
	 * Ratio of screenshot size to deviceScreenSize; drawPhoneFrame divides by it so the screenshot
	 * matches the frame scale, e.g. a 1080-wide shot of a 540-wide screen gives 2.0, and at scale
	 * 0.8 it is drawn 1080*0.8/2 = 432 wide, the same as 540*0.8.
	 */
	private volatile double phoneScreenZoomW = 1.0;

	// to handle spinner while device screen xml loads
	protected JPanel busyPanel;

	/**
	 * Multi-select list of class names found in the current layout; its selection is the filter
	 * that isShowFrame applies.
	 */
	protected JList<String> classComboBox = new JList<String>();
	protected Box horizontalBox = Box.createHorizontalBox();

	private DefaultListModel<String> listModel = new DefaultListModel<>();
	
	private JPanel filterOptions = new JPanel();
	private JButton filterButton = new JButton("Filter Objects");
	private JDialog filterDialog;
	
	/**
	 * Bounds of the visible frames' drawn positions, reset at the start of each paint and widened
	 * in drawBox; getFrameMinMax reports them.
	 */
	private int minFrameX;
	private int maxFrameX;
	private int minFrameY;
	private int maxFrameY;
	
	// Rectangle of the currently highlighted frame, relative to the phone screen origin
	private Rectangle selectedFrameRect = null;
	
	/**
	 * When true, labels and text matching use each frame's description instead of its text.
	 */
	private boolean m_showDescription = false;

	//
	// Constructor(s)
	//

	public DeviceLayoutView(DeviceIF deviceIf, DeviceLayoutViewCallbacks callbacks, JPanel busyPanel)
	{
		// Delegates with centering turned on.
		this(deviceIf, callbacks, true, busyPanel);
	}

	/**
	 * The panel has zero size until it is laid out, so the offsets computed here are provisional;
	 * paintComponent recomputes them on every paint.
	 */
	public DeviceLayoutView(DeviceIF deviceIf, DeviceLayoutViewCallbacks callbacks, boolean isCenterAligned, JPanel busyPanel)
	{
		this.busyPanel = busyPanel;
		
		// COLOR_BACKGROUND has alpha 0, so the panel background is fully transparent.
		setBackground(COLOR_BACKGROUND);
		setPreferredSize(new Dimension(500, 600));

		addMouseMotionListener(this);
		addMouseListener(this);
		this.deviceIf = deviceIf;
		this.callbacks = callbacks;
		this.isCenterAligned = isCenterAligned;

		calculateCenterAndScaleFactors();

		// BoxLayout stacks children top to bottom in the order they are added and does not use the
		// constraint arguments passed to add elsewhere in this class.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		filterButton.setPreferredSize(new Dimension(50, 30));
		add(filterButton);
		// The scrollable list goes into horizontalBox after a 5 px strut, and that box goes into
		// filterOptions, which later becomes the content of the filter dialog.
		JScrollPane scrollPane = new JScrollPane(classComboBox);
		scrollPane.setPreferredSize(new Dimension(250, 250));
		classComboBox.setModel(listModel);
		horizontalBox.add(Box.createHorizontalStrut(5));
		horizontalBox.add(scrollPane);
		
		filterOptions.add(horizontalBox, BorderLayout.NORTH);
		
		// Repaints on every selection change so the filter takes effect at once.
		classComboBox.addListSelectionListener(new ListSelectionListener()
		{
			
			@Override
			public void valueChanged(ListSelectionEvent listSelectionEvent)
			{
				
				repaint();
			}
		});
		
		// Creates the dialog on first use, then shows it at the button's screen origin shifted
		// right by this panel's width; the 300x300 bounds replace the size set in
		// createFilterDialog each time it is shown.
		filterButton.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				if(filterDialog == null)
				{
					createFilterDialog();
				}
				
				if(!filterDialog.isVisible())
				{
					Point point = new Point();
					SwingUtilities.convertPointToScreen(point ,  filterButton);
					filterDialog.setBounds((int)(point.x + getBounds().getWidth()) , point.y , 300 , 300);
					filterDialog.setVisible(true);
				}
			}
		});
	}


	/**
	 * The dialog's owner is the enclosing JFrame when there is one, otherwise it has no owner. It
	 * is non-modal, so the view repaints as the selection changes. Closing it hides it and clears
	 * the filter, and registering this panel as its component listener clears the filter again
	 * through componentHidden.
	 */
	private void createFilterDialog()
	{
		JFrame parentFrame = null;
		if(SwingUtilities.getWindowAncestor(this) != null && SwingUtilities.getWindowAncestor(this) instanceof JFrame)
		{
			parentFrame = (JFrame)SwingUtilities.getWindowAncestor(this);
		}
		filterDialog = new JDialog(parentFrame , "Filter Objects", false);
		filterDialog.getContentPane().add(filterOptions);
		filterDialog.setSize(new Dimension(500 , 300));
		filterDialog.addComponentListener(this);
		filterDialog.addWindowListener(new java.awt.event.WindowAdapter()
		{
			
			@Override
			public void windowClosing(java.awt.event.WindowEvent windowEvent)
			{
				classComboBox.clearSelection();
				filterDialog.setVisible(false);
			}
			
			@Override
			public void windowLostFocus(java.awt.event.WindowEvent windowEvent)
			{
				classComboBox.clearSelection();
			}

			
		});
	}

	/**
	 * Scale computed at the last paint or at construction.
	 */
	public float getScreenScale()
	{
		return scale;
	}
	
	public void showFilterButton(boolean visible)
	{
		filterButton.setVisible(visible);
	}
	
	/**
	 * Adds each list entry equal to a given name to the selection; names not in the model are
	 * ignored and entries already selected stay selected.
	 */
	public void setFilterComboBoxList(List<String> classNames)
	{
		for(String className : classNames)
		{
			for(int i = 0 ; i < listModel.size() ; i++)
			{
				if(listModel.get(i).equals(className))
				{
					classComboBox.addSelectionInterval(i , i);
				}
			}
		}
	}
	
	/**
	 * Finds the index-th frame matching text, using descriptions when m_showDescription is set,
	 * and returns its string key, the same form frameWasClicked reports.
	 */
	public String getFrameString(String text , int index)
	{
		LFrame frame = OnDeviceLayoutService.getFrameThatMatchesText(frames, text, index , m_showDescription);
		return OnDeviceLFrameStringConverter.convertToString(frame);
	}
	
	/**
	 * Detaches the mouse listeners, disposes the filter dialog if it was created, and flushes the
	 * off-screen image.
	 */
	public void cleanup()
	{
		removeMouseListener(this);
		removeMouseMotionListener(this);
		if(filterDialog != null)
		{
			filterDialog.dispose();
		}
		if(bufferedImage != null)
		{
			bufferedImage.getGraphics().dispose();
			bufferedImage.flush();
		}
	}

	//
	// Public functions
	//

	public void setXml(String xml) throws Exception
	{
		setXml(xml, false);
	}

	/**
	 * Synchronized with clearScreen and handleNewXML. Null or unchanged XML is ignored, so
	 * repeated polls of the same screen neither re-parse nor reset the filter list, and a
	 * screenshot is taken only when the XML changes. currentXmlString is stored before parsing, so
	 * when parseXML returns null the old frames stay while this XML is treated as current.
	 */
	public synchronized void setXml(String xml, boolean grabScreenFromDevice) throws Exception
	{
		// don't bother if trying to set null or same layout
		if (xml != null && !xml.equals(currentXmlString))
		{

			if (grabScreenFromDevice)
				updateDeviceScreen();

			currentXmlString = xml;

			// init array of frames with the contents of the xml string
			Vector<LFrame> tempFrames = OnDeviceLayoutService.parseXML(deviceIf, xml, deviceScreenSize);
			if (null != tempFrames)
			{
				frames = tempFrames;
				// Clearing the model also removes the current filter selection from the JList; the
				// new entries follow the HashMap's key order.
				HashMap<String, ArrayList<LFrame>> frameMap = OnDeviceLayoutService.getObjectFrameMap(frames);
				listModel.clear();
				for (String s : frameMap.keySet()){
					listModel.addElement(s);
				}
				// repaint..
				repaint();
			}
		}
	}

	/**
	 * Empties the frames and the stored XML, so that the next non-empty XML passed to setXml
	 * counts as a change.
	 */
	public synchronized void clearScreen()
	{
		Vector<LFrame> tempFrames = new Vector<LFrame>();
		currentXmlString = "";
		frames = tempFrames;

		repaint();
	}

	public String getXml()
	{
		return currentXmlString;
	}

	public boolean getPauseState()
	{
		return isPaused;
	}

	/**
	 * While paused, actionPerformed and handleNewXML return at once; updateDeviceScreenUI sets the
	 * pause after its one-shot fetch.
	 */
	public void setPauseState(boolean shouldPause)
	{
		isPaused = shouldPause;
		Log.debug2(DeviceLayoutView.class.getSimpleName(), "Setting update pause state to " + shouldPause);
	}

	/**
	 * Only the string key is stored; paintComponent resolves it back to a frame on each paint.
	 * Null means no selection.
	 */
	public void setSelectedLFrame(String frame)
	{
		if (frame == null)
			frame = "";

		selectedLFrame = frame;

		repaint();
	}

	/**
	 * Empty text turns off fading and text highlighting in paintComponent.
	 */
	public void setSelectedText(String text, int index)
	{
		if (text == null)
			text = "";

		selectedText = text;
		selectedTextIndex = index;

		repaint();
	}

	@Override
	public void componentResized(ComponentEvent componentEvent){
	}
	@Override
	public void componentMoved(ComponentEvent componentEvent){
	}
	@Override
	public void componentShown(ComponentEvent componentEvent){
	}
	/**
	 * Fires when the filter dialog is hidden, because this panel is its component listener, and
	 * drops the filter.
	 */
	@Override
	public void componentHidden(ComponentEvent componentEvent){
		classComboBox.clearSelection();
	}

	//
	// private functions
	//

	private void informOfErrorStateChange(String errorMessage)
	{
		if (!errorMessage.isEmpty())
		{
			errorMessage = "Cannot find object (" + errorMessage + ")";
			
			// clear this layout
			clearScreen();
		}
		
		if (null != callbacks)
			callbacks.calledOnErrorStateChange(errorMessage);
	}

	// latest layout XML returned by the agent
	private volatile String temporaryXMLString = null;

	
	// flag raised to let the polling know the agent has returned something for the request
	// [in case we never get a response back, but need to terminate the request polling]
	private volatile boolean temporaryXMLStringSet;
	/**
	 * Time of the last layout request, used to throttle polling.
	 */
	private long lastRequestTime = 0;
	
	/**
	 * Sends a request at most every 2000 ms; with ticks every 500 ms, requests go out at 0 and
	 * 2500, because exactly 2000 does not pass the strict check. lastRequestTime > now restarts
	 * the throttle if the clock moved backwards. A response from an earlier request is applied on
	 * a later tick.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{

		if (isPaused)
		{
			return;
		}

		long now = System.currentTimeMillis();
		if (now - lastRequestTime > TIME_BETWEEN_REQUESTS_MS || lastRequestTime > now)
		{
			requestXML();
			lastRequestTime = now;
		}
		// The string is cleared after use so the same response is not applied twice.
		if (temporaryXMLString != null)
		{
			handleNewXML(temporaryXMLString);
			temporaryXMLString = null;
		}
	}

	/**
	 * Asynchronous: the callback raises the flag before anything else, so waiting loops end even
	 * on failure. A failed response reports the error and leaves temporaryXMLString unchanged; a
	 * successful one first signals that errors have cleared.
	 */
	private void requestXML()
	{
		if(deviceIf == null)
		{
			return;
		}
		
		DeviceCommandList commands = DeviceCommandList.getDeviceCommandList(deviceIf);
		commands.requestCurrentLayoutCallback(new DeviceResultCallbackLong()
		{
			@Override
			public void callback(boolean result, String errorMessage, String string2, String extra1, String extra2, String extra3)
			{
				temporaryXMLStringSet = true;
				if (!result)
				{
					informOfErrorStateChange(errorMessage);
					Log.error("Error getting current layout! " + errorMessage);
					return;
				}
				else
				{
					informOfErrorStateChange("");
				}

				temporaryXMLString = string2;

			}
		});
	}

	/**
	 * This is called from the GUI to update the it's screen.
	 */
	public void updateDeviceScreenUI()
	{
		
		if (m_readOnly)
			return;
		
		if (getComponentCount() > 0)
		{
			removeAll();
		}

		clearScreen();
		
		// With the flag lowered and no XML, paintComponent draws no screenshot background while
		// the request is pending.
		temporaryXMLStringSet = false;
		repaint();
		add(busyPanel, BorderLayout.CENTER);
		revalidate();
		TaskUtils.submitTask(new Runnable()
		{

			@Override
			public void run()
			{
				try{
					final String xml = getCurrentScreen();
					SwingUtilities.invokeAndWait(new Runnable()
					{

						public void run()
						{
							try
							{
								setXml(xml, true);
							}
							catch (Exception e)
							{
								Log.error(e);
							}
							remove(busyPanel);
							revalidate();
							add(filterButton, BorderLayout.NORTH);
							callbacks.xmlReceived();
						}
					});
				}catch(Exception e){
					Log.debug2(DeviceLayoutView.class.getSimpleName().toString() , "Layout not updated. "+e.getMessage());
				}
				repaint();
				
				// Pauses polling afterwards so actionPerformed does not replace the result that
				// was just fetched.
				if(!getPauseState()){
					setPauseState(true);
				}
			}
		});
	}

   /**
    * Blocking fetch: it grabs a screenshot, sends the request, then checks the flag every 300 ms
    * up to 100 times, about 30 s at most. On timeout it raises the flag itself, sets the XML to
    * empty and reports an error. After a failed response it returns whatever temporaryXMLString
    * already held.
    */
   public String getCurrentScreen()
   {
      TimeMeasuringUtils timeMeasuringUtils = TimeMeasuringUtils.createTimeMeasuringUtils();
      timeMeasuringUtils.startTracking();
      temporaryXMLStringSet = false;
      updateDeviceScreen();
      requestXML();
      for (int i = 0; i < 100; i++)
      {
         try
         {
            Thread.sleep(300);
            if (temporaryXMLStringSet)
            {
            	Log.trace(DeviceLayoutView.class, "string set after:  ", String.valueOf(i));
               break;
            }
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }
      }
      if (!temporaryXMLStringSet){
         temporaryXMLStringSet = true;
         temporaryXMLString = "";
         informOfErrorStateChange("Current screen elements.");
      }
      timeMeasuringUtils.stopTracking(getClass(), "Get XML for current screen.");
      
      Log.trace(DeviceLayoutView.class, "XML for current screen", temporaryXMLString);
      
      return temporaryXMLString;

   }

	/**
	 * Parse failures are reported as an error, with the line number of the exception's top stack
	 * frame appended.
	 */
	private synchronized void handleNewXML(String xmlString)
	{
		if (isPaused)
			return;
		
		try
		{
			setXml(xmlString, true);
		}
		catch (Exception e1)
		{
			String location = "";
			StackTraceElement[] elements = e1.getStackTrace();
			if (elements.length>0)
				location = ""+elements[0].getLineNumber();

			
			informOfErrorStateChange("XML error, try upgrading agent?(DeviceLayoutView.java)"+location);
			e1.printStackTrace();
		}
	}

	/**
	 * Takes a screenshot only when the device reports getIsLockedPrimary; otherwise the previous
	 * screenshot and zoom ratios are kept.
	 */
	private void updateDeviceScreen()
	{
		ImageWrapper wrapper = null;
		
		if (deviceIf != null && deviceIf.getIsLockedPrimary())
		{
			wrapper = deviceIf.getTivoControlManager().getVisibleImage();
		}

		if (wrapper != null)
		{
			phoneScreen = wrapper.getBufferedImageCopy();
			phoneScreenZoomH = ((double) wrapper.getHeight()) / deviceScreenSize.getHeight();
			phoneScreenZoomW = ((double) wrapper.getWidth()) / deviceScreenSize.getWidth();
			// null phoneScreen will just mean no thumbnail will be displayed
		}

	}

	
	/**
	 * Renders component p into bufferedImage, which exists only after the first paint.
	 */
	public void paintImage(Component p)
	{
		Graphics2D g = bufferedImage.createGraphics();
		 p.paint(g);
		 g.dispose();
	}
	
	/**
	 * Order matters: scale and offsets first, then the background, then the boxes, then the border
	 * on top. Each drawn box stores its coordinates for the mouse handlers.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		boolean shouldFade = false;
		calculateCenterAndScaleFactors();

		// The background is drawn only when there is no XML; the boxes then paint over it.
		if (getXml() == null || getXml().isEmpty() && temporaryXMLStringSet)
		{
			drawPhoneFrame(g2, false);
		}

		boolean isBrowserAddressInXML = OnDeviceLayoutService.isBrowserAddressbar(deviceIf, getXml());
		LFrame hiliteFrame = OnDeviceLFrameStringConverter.convertToLFrame(selectedLFrame, frames , isBrowserAddressInXML);
		LFrame selectedTextFrame = OnDeviceLayoutService.getFrameThatMatchesText(frames, selectedText, selectedTextIndex , m_showDescription);

		MutableBoolean isRectColorSet = new MutableBoolean(true);

		minFrameX = Integer.MAX_VALUE;
		minFrameY = Integer.MAX_VALUE;
		maxFrameX = 0;
		maxFrameY = 0;

		for (LFrame f : frames)
		{
			// default each frame to not be highlighted and 
			// faded from the get go
			boolean shouldHilight = false;

			// but if this is the frame that is selected ...
			if (f == hiliteFrame)
				shouldHilight = true;

			// if text is set ...
			if (!selectedText.isEmpty())
			{
				// if this frame has it. Hilight it and draw it slightly more faded (to make the hilighted one stand out)
				shouldFade = true;
				// With selectedText "OK" and index 2, frames without "OK" fade, matching ones are
				// drawn normally, and only the match that getFrameThatMatchesText picks is also
				// highlighted.
				if (OnDeviceLayoutService.frameMatchesText(f, selectedText , m_showDescription))
				{
					shouldFade = false;

					if (selectedTextFrame == f)
						shouldHilight = true;
				}
			}

			if(isShowFrame(f)){
				// and draw the box
				drawBox(g2, f, shouldHilight, shouldFade);
			}
		}

		// With no visible frame the minimums fall back to 0.
		if (minFrameX == Integer.MAX_VALUE)
			minFrameX = 0;
		if (minFrameY == Integer.MAX_VALUE)
			minFrameY = 0;

		// draw the phone border on top
		drawPhoneFrame(g2, true);
		
		createBufferImage(g2);
		
		// Until a frame has been highlighted, the selection rectangle defaults to a 10x10 box at
		// the phone origin offsets.
		if(selectedFrameRect == null){
			selectedFrameRect = new Rectangle();
			selectedFrameRect.x = centerOffsetForX;
			selectedFrameRect.y = centerOffsetForY;
			selectedFrameRect.width = 10;
			selectedFrameRect.height = 10;
		}
	}
	
	/**
	 * Created once and cleared to full transparency; the Src composite replaces pixels instead of
	 * blending, so the fill really writes alpha 0.
	 */
	private void createBufferImage(Graphics2D g2){
		if(bufferedImage == null){
			bufferedImage = new BufferedImage(1000,1000, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
			Color transparent = new Color(0,0,0,0);
			g2D.setColor(transparent);
			g2D.setComposite(AlphaComposite.Src);
			g2D.fill(new Rectangle2D.Float(0, 0, 1000, 1000));
			g2D.setBackground(Color.white);
			g2D.setColor(g2.getColor());
			g2D.setComposite(g2.getComposite());
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2D.dispose();
		}
	}
	
	/**
	 * Size of the scaled device screen at (BOX_OFFSET, BOX_OFFSET), regardless of centering; a
	 * 1080x1920 screen at scale 0.25 gives 270x480.
	 */
	public Rectangle getDeviceLayoutRect(){
		
		int width = (int)(deviceScreenSize.width * scale);
		int height = (int)(deviceScreenSize.height * scale); 
		
		
		return new Rectangle(BOX_OFFSET, BOX_OFFSET, width, height);
	}
	
	public void showDescription(boolean show){
		m_showDescription = show;
		repaint();
	}
	
	/**
	 * Repaints the whole panel into the 1000x1000 buffer, so content beyond 1000 px is cut off; it
	 * needs a prior paint to have created the buffer.
	 */
	public BufferedImage getBufferedImage(){
		bufferedImage.getGraphics().setColor(((Graphics2D)bufferedImage.getGraphics()).getBackground());
		bufferedImage.getGraphics().fillRect(0, 0, 1000, 1000);
		paintImage(this);
		return bufferedImage;
	}

	public Rectangle getSelectedFrameRect()
	{
		return selectedFrameRect;
	}
	
	/**
	 * x and y add the phone offsets to the smallest drawn coordinates; width and height carry the
	 * largest drawn X and Y recorded in drawBox.
	 */
	public Rectangle getFrameMinMax(){
		Rectangle rect = new Rectangle();
		rect.x = centerOffsetForX + minFrameX;
		rect.y = centerOffsetForY + minFrameY;
		rect.width = maxFrameX;
		rect.height = maxFrameY;
		return rect;
	}
	
	/**
	 * A frame is shown only when it is interactable, its short class name is not one of the listed
	 * container classes (compared case-insensitively) and, when classes are selected in the list,
	 * it equals one of them. With no selection there is no class filtering, while with only
	 * "UIButton" selected a UILabel frame is hidden.
	 */
	protected boolean isShowFrame(LFrame f){
		boolean showFrame = f.interactable;
		
		if(showFrame && (f.shortClassName.equalsIgnoreCase("UIView") || 
				f.shortClassName.equalsIgnoreCase("UIScrollView") || 
				f.shortClassName.equalsIgnoreCase("UITableView") ||
				f.shortClassName.equalsIgnoreCase("UITarget")||
				f.shortClassName.equalsIgnoreCase("UIApplication")||
				f.shortClassName.equalsIgnoreCase("UIKeyboard"))){
			showFrame = false;
		}
		
		List list = classComboBox.getSelectedValuesList();
		
		if(showFrame){
			for(int i = 0 ; i < list.size() ; i++)
			{
				if(list.get(i).equals(f.shortClassName))
				{
					showFrame = true;
					break;
				}
				else
				{
					showFrame = false;
				}
			}
		}
		return showFrame;
	}
	
	/**
	 * Highlight wins over fade, and fade wins over the default stroke. The drawn coordinates
	 * written into the LFrame are what boxContainingPoint and mousePressed use. Bounds are tracked
	 * only for visible frames, from the scaled position before any drag override, and negative
	 * coordinates never lower the minimums.
	 */
	private void drawBox(Graphics2D g2, LFrame f, boolean shouldHilight, boolean shouldFade)
	{
		// determine which color to use to draw this box
		Paint strokeColor;
		if (shouldHilight)
		{
			strokeColor = COLOR_RECT_HILIGHT_STROKE;
		}
		else if (shouldFade)
		{
			strokeColor = COLOR_RECT_FADED;
		}
		else
		{
			strokeColor = COLOR_RECT_STROKE;
		}

		// calculate the coordinates for the frame
		int scaledX = (int) (f.getScaledDeviceX() * scale);
		int scaledY = (int) (f.getScaledDeviceY() * scale);
		f.drawnH = (int) (f.getScaledDeviceHeight() * scale);
		f.drawnW = (int) (f.getScaledDeviceWidth() * scale);

		f.drawnX = scaledX + centerOffsetForX;
		f.drawnY = scaledY + centerOffsetForY;
		
		if(isShowFrame(f))
		{
			if(f.drawnX < minFrameX && f.drawnX >= 0)
			{
				minFrameX = f.drawnX;
			}
			if(f.drawnY < minFrameY && f.drawnY >= 0)
			{
				minFrameY = f.drawnY;
			}
			if(f.drawnX > maxFrameX)
			{
				maxFrameX = f.drawnX;
			}
			if(f.drawnY > maxFrameY)
			{
				maxFrameY = f.drawnY;
			}
		}

		// check for drag adjustments
		if (f.draggedToXPercent != UNINITIALIZED)
			f.drawnX = (int) (f.draggedToXPercent * getWidth());
		if (f.draggedToYPercent != UNINITIALIZED)
			f.drawnY = (int) (f.draggedToYPercent * getHeight());

		// actually draw it
		g2.setPaint(COLOR_RECT_BACKGROUND);
		g2.setPaint(strokeColor);
		g2.setStroke(STROKE_STYLE_RECT);
		
		if(shouldHilight)
		{
			if(selectedFrameRect == null){
				selectedFrameRect = new Rectangle();
			}
			// Stored relative to the phone origin by subtracting the offsets.
			selectedFrameRect.x = f.drawnX - centerOffsetForX;
			selectedFrameRect.y = f.drawnY - centerOffsetForY;
			selectedFrameRect.width = f.drawnW;
			selectedFrameRect.height = f.drawnH;
		}
		
		g2.drawRect(f.drawnX, f.drawnY, f.drawnW, f.drawnH);

		// after drawing box, draw string contents
		drawStringsInBox(g2, f, shouldFade);
	}

	/**
	 * The baseline offset depends on the unscaled device height: under 40 gives 8, under 70 gives
	 * 11, otherwise 15. Text starts 3 px inside the left edge, and empty text falls back to the
	 * class name in italics. Text antialiasing is reset to GASP at the end so the LCD setting does
	 * not carry over.
	 */
	private void drawStringsInBox(Graphics2D g2, LFrame f, boolean shouldFade)
	{
		// calculate a good size for the text
		int offset = 15;
		if (f.getScaledDeviceHeight() < 40)
		{
			offset = 8;
		}
		else if (f.getScaledDeviceHeight() < 70)
		{
			offset = 11;
		}

		// draw the text
		if (!shouldFade)
		{
			g2.setColor(COLOR_TEXT);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		}
		else
		{
			g2.setColor((Color) COLOR_TEXT_FADED);
		}

		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		String text = f.text;
		if(m_showDescription)
		{
			text = f.description;
		}
		
		if(!text.isEmpty())
		{
			g2.setFont(FONT_FRAME_TEXT);
			g2.drawString(text, (int) (f.drawnX + 3), f.drawnY + offset);
		}
		else
		{
			g2.setFont(FONT_CLASS_NAME);
			g2.drawString(f.shortClassName, (int) (f.drawnX + 3), f.drawnY + offset);
		}
		
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
	}

	/**
	 * The background pass draws the screenshot only when there is no XML and a response has
	 * arrived; otherwise it fills the plain phone colour. The foreground pass draws only the
	 * border.
	 */
	private void drawPhoneFrame(Graphics2D g2, boolean isForeground)
	{
		int width = (int) (deviceScreenSize.width * scale);
		int height = (int) (deviceScreenSize.height * scale);

		if (!isForeground)
		{
			// draw thumbnail image of the phone screen
			if (phoneScreen != null && (getXml() == null || getXml().isEmpty()) && temporaryXMLStringSet)
			{
				// Width and height are divided by the zoom ratios so the screenshot lines up with
				// the boxes at the same scale.
				g2.drawImage(phoneScreen, centerOffsetForX, centerOffsetForY, (int) ((phoneScreen.getWidth() * scale) / phoneScreenZoomW), (int) ((phoneScreen.getHeight() * scale) / phoneScreenZoomH), null);
			}
			// or draw the default background
			else
			{	
				g2.setPaint(COLOR_PHONE_BACKROUND);
				g2.fillRect(centerOffsetForX, centerOffsetForY, width, height);
			}
		}
		else
		{	
			// draw just the border of a blue phone frame
			drawBorder(g2, width, height);
		}
	}
	
	/**
	 * Draws a thick coloured outline with a thin black line over it on the same rectangle.
	 */
	private void drawBorder(Graphics2D g2, int width, int height)
	{
		g2.setStroke(STROKE_PHONE_FRAME);
		g2.setPaint(COLOR_PHONE_FRAME);
		g2.drawRect(centerOffsetForX, centerOffsetForY, width, height);
		g2.setPaint(COLOR_PHONE_FRAME2);
		g2.setStroke(STROKE_PHONE_FRAME2);
		g2.drawRect(centerOffsetForX, centerOffsetForY, width, height);
		
	}

	/**
	 * Stores a fresh copy, so later changes to the caller's Dimension do not alter the preferred
	 * size.
	 */
	@Override
	public void setPreferredSize(Dimension dimension)
	{
		Dimension actualSize = new Dimension();
		actualSize.height = dimension.height;
		actualSize.width = dimension.width;
		super.setPreferredSize(actualSize);
	}

	/**
	 * Fits the device screen into the panel, with 50 extra pixels reserved vertically. Example: a
	 * 400x700 panel and a 1080x1920 screen give yScale 640/1920 = 0.333 and xScale 390/1080 =
	 * 0.361, so scale is 0.333 and the drawn size is 360x640. Then offsetX = (400-360)/2 = 20 and
	 * offsetY = (700-640)/2 + 25 = 55.
	 */
	private void calculateCenterAndScaleFactors()
	{
		// scale factors that fit the screen vertically and horizontally
		float yScale = ((float)(getHeight() - BORDER_SIZE*2-50)) / deviceScreenSize.height;
		float xScale = ((float) (getWidth() - BORDER_SIZE*2)) / deviceScreenSize.width; 

		// find minimum devisor to fit phone screen in the view
		scale = Math.min(yScale, xScale);

		if (isCenterAligned)
		{
			// find spot to draw the top left of the phone screen so it is horizontally/vertically centered
			centerOffsetForX = (getWidth() -(int)(deviceScreenSize.width * scale)) / 2;
			centerOffsetForY = (getHeight() - (int)(deviceScreenSize.height * scale)) / 2 + BOX_OFFSET;
		}
		else
		{
			centerOffsetForX = 0;
			centerOffsetForY = BOX_OFFSET;
		}
	}

	// drag and drop button holder
	private LFrame frameBeingDragged = null;

	// point in the button currently being dragged where the user grabbed it
	private int downOffsetX = 0;
	private int downOffsetY = 0;

	/**
	 * Keeps where the frame was grabbed so dragging does not make it jump under the cursor.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		// determine the last box clicked on
		Point p = e.getPoint();
		frameBeingDragged = boxContainingPoint(p.x, p.y);
		if (null == frameBeingDragged)
			return;

		// find what point within the button the user grabbed
		downOffsetX = p.x - frameBeingDragged.drawnX;
		downOffsetY = p.y - frameBeingDragged.drawnY;
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (null == frameBeingDragged)
			return;

		Point p = e.getPoint();

		// keep the point inside this view
		if (p.x < 1)
			p.x = 1;
		if (p.y < 1)
			p.y = 1;

		if (p.x >= getWidth() - 1)
			p.x = getWidth() - 1;
		if (p.y >= getHeight() - 1)
			p.y = getHeight() - 1;

		// update new location
		frameBeingDragged.draggedToXPercent = (p.x - downOffsetX) / (float) (getWidth());
		frameBeingDragged.draggedToYPercent = (p.y - downOffsetY) / (float) (getHeight());

		// repaint
		repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		frameBeingDragged = null;
	}

	// get the last box containing point x,y
	LFrame boxContainingPoint(int x, int y)
	{
		int size = frames.size();
		for (int i = size - 1; i >= 0; i--)
		{
			LFrame frame = frames.elementAt(i);
			
			if (x >= frame.drawnX && x <= frame.drawnX + frame.drawnW && y >= frame.drawnY && y <= frame.drawnY + frame.drawnH)
			{
				if(isShowFrame(frame)){
					return frame;
				}
			}
		}
		return null;
	}

	/**
	 * Reports the clicked frame's key, the frame itself and the whole frame list to the listener.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		// determine the last box clicked on
		Point p = e.getPoint();
		LFrame frame = boxContainingPoint(p.x, p.y);

		if (frame != null)
		{
			if (null != callbacks)
				callbacks.frameWasClicked(OnDeviceLFrameStringConverter.convertToString(frame), frame, frames);

			return;
		}
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public boolean isReadOnly()
	{
		return m_readOnly;
	}

	/**
	 * Also disables the panel, which removes the mouse listeners; updateDeviceScreenUI returns
	 * early while read-only.
	 */
	@Override
	public void setReadOnly(boolean readOnly)
	{
		m_readOnly = readOnly;
		setEnabled(!m_readOnly);
	}

	/**
	 * Listeners are re-added only when missing, so enabling twice does not register duplicates.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (enabled)
		{
			if (!Arrays.asList(getMouseListeners()).contains(this))
			{
				addMouseListener(this);
			}

			if (!Arrays.asList(getMouseMotionListeners()).contains(this))
			{
				addMouseMotionListener(this);
			}
		}
		else
		{
			removeMouseListener(this);
			removeMouseMotionListener(this);
		}
	}

	//
	// interface:  callbacks for interactions with this panel
	//

	public interface DeviceLayoutViewCallbacks
	{

		/**
		 * Sends the frame that was clicked back up to any external listeners
		 * 
		 * @param frameKey		The string form of the clicked frame
		 * @param clickedFrame	the actual frame structure that was clicked on
		 * @param allFrames		a vector of all the frames as well
		 */
		void frameWasClicked(String frameKey, LFrame clickedFrame, Vector<LFrame> allFrames);
		/**
		 * Receives "" when the error has cleared, otherwise the wrapped message from
		 * informOfErrorStateChange.
		 */
		void calledOnErrorStateChange(String errorMessage);
		/**
		 * Called on the Swing thread after a one-shot fetch has been applied and the filter button
		 * restored.
		 */
		void xmlReceived();

	}
}
