package com.mc.api.device;

import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.service.LFrame;
import com.mc.device.commands.service.OnDeviceClearTextbox;
import com.mc.device.commands.service.OnDeviceClickObject;
import com.mc.device.commands.service.OnDeviceEnterText;
import com.mc.device.commands.service.OnDeviceLFrameStringConverter;

import java.awt.Dimension;
import java.util.Vector;

/**
 * This class contains all details about one icon, selectable item on the screen.
 * It contains an index (for traversing the tree)
 * and is constructed from an LFrame.
 */
public class ObjectTree {
	/**
	 * Do a single click on the item. 
	 * 
	 * @throws ObjectException in case of errors.
	 */
	public void click() throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder(1000);
		// This passes the LFrame and screen size captured when this tree was built; the screen is
		// not fetched again. For list items from getObjectsInList the screen size is null.
		if (!OnDeviceClickObject.clickLFrame(deviceIF, lframe, screenSize, -1, 50L, errorMessageOut, null)) {
			throw new ObjectException(deviceIF, errorMessageOut.toString());
		}
	}
	
	/**
	 * Enters text in this object, for example:
	 * 
	 *     <br>objectTree.click()
	 *     <br>objectTree.enterText("abc")
	 *     <br>Use objectTree.clearTextBox() to clear the text first.
	 * 
	 * @throws ObjectException in case of errors.
	 */
	public void enterText(String text) throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder(1000);
		
		if (!OnDeviceEnterText.enterTextInLframe(deviceIF, lframe, text, screenSize, errorMessageOut)) {
			throw new ObjectException(deviceIF, errorMessageOut.toString());
		}
	}
	
	/**	
	 * Clears the text box.
	 */		
	public void clearTextBox() throws ObjectException {
		StringBuilder errorMessageOut = new StringBuilder(1000);
		// Unlike click and enterText, this identifies the object by its string id rather than by
		// the LFrame.
		if (!OnDeviceClearTextbox.ClearTextBox(id, deviceIF, errorMessageOut)) {
			throw new ObjectException(deviceIF, errorMessageOut.toString());
		}
	}
	
	// ----------------- Global Object item Attributes ------------------------
	
	/**
	 * This returns the X location in pixels at which this object is located
	 */
	public int getX() {
		return x;
	}
	
	/**
	 * This returns the Y location in pixels at which this object is located
	 */
	public int getY() {
		return y;
	}
	
	/**
	 * This returns the Height of this object in pixels
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * This returns the Width of this object in pixels
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * This returns the Java class string of this object (like "android.widget.Button");
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * This returns the isChecked state of this object (if the CheckBox has a checkmark or not)
	 */
	public boolean getIsChecked() {
		return isChecked;
	}
	
	/**
	 * This returns text() of this object;
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * This returns description() of this object;
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the text (as returned by getText()) of this object and of all its descendants,
	 * in depth-first order.
	 */
	public String[] getAllText() {
		Vector<String> textList = new Vector<String>(150);
	    // This node's own text comes first, followed by its descendants in depth-first order.
	    getAllTextRecursive(textList, this);
	    return textList.toArray(new String[0]);
	}
	
	/**
	 * Returns a single string with all text from all children objects recursively,
	 * one per line. See getAllText for info.
	 */
	public String getAllTextInSingleString() {
		String[] strs = getAllText();
		StringBuilder rv = new StringBuilder(1000);
		// Every entry, including the last, is followed by a newline.
		for (String str: strs) {
			rv.append(str);
			rv.append('\n');
		}
		return rv.toString();
	}

	/**
	 * This function returns the child number childNum.
	 * 
	 * @throws ArrayIndexOutOfBoundsException if childNum is out of range.
	 */
	public ObjectTree getChild(int childNum) throws ArrayIndexOutOfBoundsException {
		// children stays null until setChildren runs, so this fails on a node that is still being
		// built.
		return children[childNum];
	}
	/**
	 * returns the number of children of this object.
	 */
	public int getChildrenCount() {
		return children.length;
	}

	/**
	 * Does a depth first search on the tree starting with this object being the new root. 
	 * It searches for Objects whose text or description contains the parameter "text" and returns all such objects.
	 * 
	 * @param text     can be multiple words, and appears somehow in the text of one (or more) objects.
	 * @return         the matching objects in the sub-tree.
	 */
	public ObjectTree[] searchChildrenByText (String text) {
		Vector<ObjectTree> objectsWithText = new Vector <ObjectTree>(10);
		ObjectLevelApi.searchForTextRecurse(false, text, this, objectsWithText);
		return objectsWithText.toArray(new ObjectTree[0]);
	}

	/**
	 * Does a depth first search on the tree starting with this object being the new root. 
	 * It searches for Objects whose text or description matches the parameter "text" and returns all such objects.
	 * The parameter "text" is a regex.
	 * 
	 * @param text     the regex to match.
	 * @return         the matching objects in the sub-tree.
	 */
	public ObjectTree[] searchChildrenByRegex (String text) {
		Vector<ObjectTree> objectsWithText = new Vector <ObjectTree>(10);
		ObjectLevelApi.searchForTextRecurse(true, text, this, objectsWithText);
		return objectsWithText.toArray(new ObjectTree[0]);
	}

	/**
	 * Does a depth first search on the tree starting with this object being the new root. 
	 * It searches for Objects whose class name contains the parameter "className" and returns all such objects.
	 * 
	 * @param className     part of the class name to search for.
	 * @return              the matching objects in the sub-tree.
	 */
	public ObjectTree[] searchChildrenByClass (String className) {
		Vector<ObjectTree> objectsWithClass = new Vector <ObjectTree>(10);
		ObjectLevelApi.searchForClassRecurse(className, this, objectsWithClass);
		return objectsWithClass.toArray(new ObjectTree[0]);
	}
	
	/**
	 * Returns the tree as an XML-like string
	 */
	public String toXmlString() {
		StringBuilder rv = new StringBuilder(5000);
		toXmlStringRecursive(rv, this, 0, 0);
		return rv.toString();
	}
	
	
    /**
     * Returns this object and all its descendants as a flat array, in depth-first order.
     */
    public ObjectTree[] toArray() 
    {
    	Vector<ObjectTree> v = new Vector<ObjectTree>(50);
    	toVector(this, v);
    	return v.toArray(new ObjectTree[0]);
    }
	
	/**
	 * children is not set here; the builder calls setChildren after converting the subtree. id is
	 * computed eagerly from the LFrame.
	 */
	protected ObjectTree(LFrame lFrame, DeviceIF device, ObjectTree parent, Dimension screenSize, int index) {
		this.x = lFrame.deviceX;
		this.y = lFrame.deviceY;
		this.height = lFrame.deviceH;
		this.width = lFrame.deviceW;
		this.className = lFrame.className;
		this.text = lFrame.getTextForFrameMatching(); 
		this.description = lFrame.description; 
		this.isChecked = lFrame.checked; 
				
		this.parent = parent;
		this.siblingIndex = index;
		this.lframe = lFrame;
		this.screenSize = screenSize;
		this.deviceIF = device;		
		this.id = OnDeviceLFrameStringConverter.convertToString(lFrame);
	}
	/**
	 * Builds EMPTY_SCREEN: position (-1,-1), zero size, empty strings, no children, and no LFrame
	 * or device.
	 */
	protected ObjectTree() {
		this.x = -1;
		this.y = -1;
		this.height = 0;
		this.width = 0;
		this.className = "";
		this.text = "";
		this.description = "";
		this.isChecked = false;
				
		this.parent = null;
		this.siblingIndex = 0;
		this.children = new ObjectTree[0];
		this.lframe = null;
		this.screenSize = new Dimension(0,0);
		this.deviceIF = null;		
		this.id = null;
	}
	/**
	 * Called once per node by the builder after its children are converted.
	 */
	protected void setChildren(ObjectTree[] children) {
		this.children = children;
	}
	
	/**
	 * Experimental APIs are provided for testing new features for upcoming public APIs, or as a "Work in Progress" 
	 * until they become public APIs. Use with care. 
	 */
	public final ObjectTreeExperimental experimental = new ObjectTreeExperimental(this);
	
	// ----------------- Private functions -------------------------
	/**
	 * Adds the object and all its descendants to v, in depth-first order
	 */
    private static void toVector(ObjectTree obj, Vector<ObjectTree> v) {
    	// Null guard for entries in the children array.
    	if (obj == null) return;
    	v.add(obj);
    	for (ObjectTree child : obj.children)
        {
        	toVector(child, v);
        }
    }
    /**
     * Format the object into an XML string suitable for human reading and testing.
     */
	private void toXmlStringRecursive(StringBuilder destination, ObjectTree obj, int childNum, int indentationLevel) {
		for (int i = 0; i < indentationLevel; ++i) {
			destination.append(' ');
		}
		// The size attribute lists height before width, the same order as toString.
		destination.append(String.format("<Object childNum='%d' class='%s' text='%s' topLeftCorner='(%d,%d)' size='(%d,%d)' isChecked='%s'>", childNum, obj.className,obj.text,obj.x,obj.y,obj.height,obj.width, obj.isChecked + ""));
		if (obj.children.length != 0) 
			destination.append('\n');
		for (int i = 0; i < obj.children.length; i++) {
			// Each nesting level indents five more spaces than its parent.
			toXmlStringRecursive(destination, obj.children[i], i, indentationLevel + 5);
		}
		// A node without children closes on the same line, so it gets no indentation before the
		// closing tag.
		if (obj.children.length != 0) {
			for (int i = 0; i < indentationLevel; ++i) {
				destination.append(' ');
			}
		}
		destination.append("</Object>\n");
	}
	private void getAllTextRecursive(Vector<String> textList, ObjectTree obj) {
		textList.add(obj.getText());
		for (ObjectTree child : obj.children)
        {  
			getAllTextRecursive(textList, child);
        }
	} // getAllTextRecursive()
	
	/**
	 * The semantic, primary variables of the ObjectTree class.
	 */
	private final int x;                 // The X location for the top-left corner of the class                  
	private final int y;                 // The Y location for the top-left corner of the class                       
	private final int height;            // The height in pixels of the class                             
	private final int width;             // The width in pixels of the class 
	private final String className;      // The class property                          
	private final String text;           // The text property, returned by getText()       
	private final String description;    // The description of the class
	private final boolean isChecked;     // The isChecked property of the class (for checkboxes etc)
	/**
	 * String form of the LFrame, used by clearTextBox. It is null for EMPTY_SCREEN.
	 */
	private final String id;
	
	/**
	 * This is the only non-final node field, because it is set after construction.
	 */
	private ObjectTree[] children;
	private final ObjectTree parent;
	/**
	 * Position among the LFrame's children before off-screen frames were dropped.
	 */
	private final int siblingIndex;
	protected final LFrame lframe;
	protected final Dimension screenSize;
	protected final DeviceIF deviceIF;
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(1500);
		// %-43s pads to 43 characters, and longer values widen the box. %04d pads to four digits,
		// so -1 prints as "-001".
		s.append(  "+-------------------------------------------------------------+\n"
				+ String.format("| Class Name    : %-43s |\n", className)
				+ String.format("| text          : %-43s |\n", text)
				+ String.format("| isChecked     : %-43s |\n", (isChecked + ""))
				+ String.format("| (x,y)         : (%04d, %04d)                                |\n", x, y)
				+ String.format("| (height,width): (%04d, %04d)                                |\n", height, width)
				+ "|                                                             |\n"
				+ "| Example for getting each child:                             |\n"
				);
		for (int i = 0; i < children.length; i++) {
			// The hint depends on depth: the root, one level down, or deeper.
			if (parent == null) {
				s.append(String.format("| try 'objectTree.getChild(%2d).toString();'                   |\n", i));
			} else if (parent.parent == null) {
				// Uses siblingIndex, which can differ from this node's getChild position when
				// earlier siblings were dropped.
				s.append(String.format("| try 'objectTree.getChild(%2d).getChild(%2d).toString();'      |\n", siblingIndex ,i));
			} else {
				s.append(String.format("| try '....getChild(%2d).toString();'                          |\n", i));
			}
		}
		
		if (children.length == 0) {
			s.append(  "| No children.                                                |\n");
		}
		s.append(  "+-------------------------------------------------------------+\n");
		return s.toString();
	}

}
