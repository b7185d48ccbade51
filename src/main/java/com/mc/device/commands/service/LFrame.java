package com.mc.device.commands.service;

import com.mc.device.commands.views.DeviceLayoutView;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Class represents a rectangle within the device Screen, and the text if any associated with it.
 */
public class LFrame {
    // Used by both android and iOS - hold field information
    public final String text; //text of frame
    public final String className;
	public final String shortClassName; // just last token of class name for easy filtering
	public final String description; //description of frame
    public final boolean visible;
    public final boolean enabled;
    public final boolean focusable;
    public final boolean clickable;
	public final boolean checkable; // checkboxes should be clickable but for some reason they are not marked clickable
    public final boolean checked;
    public final int deviceX, deviceY;
    /**
     * Unlike deviceX and deviceY these can change after construction, but they feed equals and
     * hashCode, so changing them while the frame is in a hash collection breaks lookup.
     */
    public int deviceH, deviceW;
    public final int index;
    public final LFrame parent;
    public final Vector<LFrame> children = new Vector<LFrame>(10);
    public final int address;
	public final String frame_package;
	public final double scaleX; // used if there is scaling between UI coordinates  (e.g. retina iPhone) and device screen coordinate
	public final double scaleY;
	public final boolean interactable; // only true if we should allow interacting with this element.
	                                   //  effectively filters out invalid elements without text and pointless background images

    public int drawnX, drawnY, drawnH, drawnW; // These member variables represent where this frame is drawn
	                                    // (these values can be different from device compatible dimensions (deviceX,deviceY,deviceH,deviceW) because
										//   these values are for the screen the user is seeing)

	//will have either a value of DeviceLayoutView.UNINITIALIZED, or a value between 0 and 1 if there's an element
	//trying to be dropped into a ContainerFrame on-top of this location
	public float draggedToXPercent, draggedToYPercent;


	@Override
	public String toString(){
        return "\nLFrame " + OnDeviceLFrameStringConverter.convertToString(this)
				+ "\n"
				+ "    TextForMatching: " + getTextForFrameMatching() + "\n"
				+ "    Class Name: " + className + "\n"
				+ "    description: " + description + "\n"
				+ "    (x,y) = ( "+deviceX+", "+deviceY+" )" + " and (height,width) = ( "+deviceH+", "+deviceW +" )\n" ;
	}

    /**
     * Compares device geometry, flags, address and the string fields; index, parent, children,
     * scale, drawn and drag fields are ignored. Every string field must be non-null or this throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LFrame lFrame = (LFrame) o;

        if (address != lFrame.address) return false;
        if (checkable != lFrame.checkable) return false;
        if (checked != lFrame.checked) return false;
        if (clickable != lFrame.clickable) return false;
        if (deviceH != lFrame.deviceH) return false;
        if (deviceW != lFrame.deviceW) return false;
        if (deviceX != lFrame.deviceX) return false;
        if (deviceY != lFrame.deviceY) return false;
        if (visible != lFrame.visible) return false;
        if (enabled != lFrame.enabled) return false;
        if (focusable != lFrame.focusable) return false;
        if (interactable != lFrame.interactable) return false;
        if (!className.equals(lFrame.className)) return false;
        if (!description.equals(lFrame.description)) return false;
        if (!shortClassName.equals(lFrame.shortClassName)) return false;
        if (!text.equals(lFrame.text)) return false;
        if (!frame_package.equals(lFrame.frame_package)) return false;

        return true;
    }

    /**
     * Must use the same fields as equals, so two equal frames hash alike.
     */
    @Override
    public int hashCode() {
        int result = text.hashCode();
        result = 31 * result + className.hashCode();
        result = 31 * result + shortClassName.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + (visible ? 1 : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (focusable ? 1 : 0);
        result = 31 * result + (clickable ? 1 : 0);
        result = 31 * result + (checkable ? 1 : 0);
        result = 31 * result + (checked ? 1 : 0);
        result = 31 * result + deviceX;
        result = 31 * result + deviceY;
        result = 31 * result + deviceH;
        result = 31 * result + deviceW;
        result = 31 * result + address;
        result = 31 * result + frame_package.hashCode();
        result = 31 * result + (interactable ? 1 : 0);
        return result;
    }

    public LFrame(int _x, int _y, int _h, int _w, String txt, String className, String description,
           boolean visible, boolean enabled, boolean focusable, boolean clickable, boolean checkable, boolean checked,
		   int _accessibleIndex,
		   int address, LFrame parent, String frame_package, double multX, double multY)
    {
        deviceX = _x;
        deviceY = _y;
        deviceH = _h;
        deviceW = _w;
		this.className = className;

        // Drawn position starts at the device position; drawnH and drawnW are left at 0 here.
        drawnX = _x;
        drawnY = _y;

		draggedToXPercent = DeviceLayoutView.UNINITIALIZED;
		draggedToYPercent = DeviceLayoutView.UNINITIALIZED;

        this.visible = visible;
        this.enabled = enabled;
        this.focusable = focusable;
		this.checkable = checkable;
        this.checked = checked;
        this.clickable = clickable;
        this.description = description;
        this.index = _accessibleIndex;
        this.address = address;
        this.parent = parent;
		this.frame_package = frame_package;
		scaleX = multX;
		scaleY = multY;

		// Split on a literal dot: "android.widget.Button" gives "Button"; a name without a dot is
		// kept whole.
		String classes[] = className.split("\\.");
		this.shortClassName = classes[classes.length-1];

	    // Chrome frames without text use the description instead
		if(frame_package.contains(".chrome") && txt.isEmpty())
		{
			this.text = description;
		}
		else
			this.text = txt;

		// A frame must be visible and also checkable, clickable, focusable or carry text; a
		// visible plain frame with none of these is excluded.
		interactable = this.visible && (this.checkable || clickable || this.focusable || !this.text.equals("") );
    }

	public int getScaledDeviceX() {
		// Truncates toward zero, e.g. deviceX 101 with scaleX 1.5 gives 151.5, returned as 151.
		return (int) (((double)deviceX) * scaleX);
	}

	public int getScaledDeviceY() {
		return (int) (((double)deviceY) * scaleY);
	}

	public int getScaledDeviceWidth() {
		return (int) (((double)deviceW) * scaleX);
	}

	public int getScaledDeviceHeight() {
		return (int) (((double)deviceH) * scaleY);
	}

	/**
	 * Whenever we need to find matching frame by text, we first match by text.
	 * If Text is empty, use className which matches by class.
	 * Only should be used for matching, use description for user visible text.
	 * @return the text, or the class name if the text is empty
	 */
	public String getTextForFrameMatching() {
		if (text.isEmpty())
			return className;
		else
			return text;
	}

	public String getTextForFrameMatching(boolean isWebElement)
	{
		String returnVal = text;
		// && binds tighter than ||: web elements fall back to the class name when the description
		// is empty, others when the text is empty.
		if(isWebElement && description.isEmpty() || !isWebElement && text.isEmpty())
		{
			returnVal = className;
		}
		else if(isWebElement)
		{
			returnVal = description;
		}
		else
		{
			returnVal = text;
		}
		return returnVal;
	}


	/**
	 * Rectangle takes width before height and includes the left and top edges but not the right
	 * and bottom, so with x=0 and w=10 the point x=10 is outside. Non-interactable frames never
	 * contain a point.
	 */
	public boolean contains(Point p) {
		Rectangle rect = new Rectangle(deviceX, deviceY, deviceW, deviceH);
		boolean result = rect.contains(p);
		return result && interactable;
	}

	public Rectangle getRect() {
		return new Rectangle(deviceX, deviceY, deviceW, deviceH);
	}

	public int getHeight() {return deviceH;}
	public int getWidth() {return deviceW;}

	public boolean isChrome() {
		return frame_package.contains(".chrome");
	}

	// Chrome edit text whose description starts with "Search"
	public boolean isBrowserEditWindow()
	{
		// startsWith is case-sensitive, so "search..." does not match.
		if(isChrome() && description.startsWith("Search") && className.contains("EditText"))
		{
			return true;
		}
		return false;
	}

	public boolean isNavigationBar() {
		if (className.contains("UINavigationBar")) {
			return true;
		}
		return false;
	}
}
