package com.mc.script;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
  * This interface is implemented by elements that display an image, and it is used to reference
  * the underlying image data.
  */
public interface IElementWithImage
{
  ////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  ////////////////////////////////////////////////////////////////////////////
  /**
    * This method returns the image data associated with the element. If the
    * element does not support image data, null will be returned.
    * @return The image data associated with the element.
    */
  public BufferedImage getPhoneImage();

  /**
    * This method returns the element image object. If the
    * element does not support an image, null will be returned.
    * @return The element's image
    */
  public Image getElementImage();

  /**
   * This method updates the field in the ProcessUIProperties that houses the
   * TimeEdit component
   *
   * @param timeEdit    The TimeEdit component that will be put into an ArrayList.
   */
  public void setTimeEdit(Object timeEdit);

  /**
   * This method updates the field in the ProcessUIProperties that holds the
   * TextEdit component
   *
   * @param textEdit  The textEdit component that will be put into an array list
   */
  public void setTextEdit(Object textEdit);

  /**
   * This method returns the TimeEdit componented stored in this
   * elements LinkedElementProperties
   *
   * @return TimeEdit componented
   */
  public Object getTimeEdit();

  /**
   * This method returns the TextEdit component stored in this
   * elements LinkedElementProperties
   *
   * @return TextEdit component
   */
  public Object getTextEdit();

  /**
   * This method returns the rectangle object of the field that is pulled out from
   * the ProcessUIProperty object that corresponds to the text edit object in this
   * component
   *
   * @return The rectangle object for the text edit
   */
  public Rectangle getTextEditCords();

  /**
   * This method return the Rectangle coordinates of the time difference fld in this element
   *
   * @return  returns an rectangle object of the time difference field
   */
  public Rectangle getTimeDiffCordinates();

  /**
   * This method returns the time difference associated with this element
   *
   * @return The TimeDifference as a float
   */
  public float getTimeDifference();

  /**
   * This method updates the scroll area depending on by comparing the time difference to the
   * visible area
   */
  public void updateDisplayInfo();

  /**
   * This method updates the text proessing component with the new text
   *
   * @param text    The String to be entered into the text field
   */
  public void updateText(Object text);

  /**
   * This method updates the toolbar of the component
   *
   * @param isCurrentRow  whether or not the component is the active component
   */
  public void updateToolbar(boolean isCurrentRow);

  /**
   * This method sets the add index for this element.  It records whether this is the 0,1,2 or 3 element in a list.
   * This is done to ensure proper download order during phone downloads.
   */
  public void setAddIndex(int addIndex);

  /**
   * This method gets the add index for this element.  It associates an index based on order of creation for the
   * components, to ensure proper download order for a script.
   *
   */
  public int getAddIndex();

  /**
   * This method returns the data associated with this element depending on the sub type of the component
   *
   * @return This returns the Applescript string for the UI Automation component only
   */
  public String getData();

  /**
   * This method returns the pre edit timestamp of this element
   *
   * @return This returns the pre edit timestamp of this element
   */
  public int getOriginalTimeStamp();

  /**
  * This method takes the current timeStamp from this element and saves it to a original timestap variable
  */
  public void saveOriginalTimeStamp();

  /**
   * This method takes the value stored in the original time stamp and sets the current timestamp
   * of this element to be this value
   */
  public void restoreOriginalTimeStamp();

  /**
   * This method returns the current timestamp for this element
   *
   * @return This retursn the current timestamp for this element
   */
  public int getCurrentTimeStamp();

   /**
    * This method returns true if this class is editable, false otherwise
    *
    * @return This returns true if this class is editable, false otherwise
    */
   public boolean isEditable();
}
