package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.netobjects.ExtractText;
import com.mc.netobjects.UploadText;
import com.mc.test.common.exception.InvalidParamException;

import java.awt.Color;

/**
 * Base class for helpers that configure text comparison
 */
public abstract class TextHelper extends HelperBase {
    /**
     * These are protected so subclass constructors can set color and threshold directly.
     */
    protected Color m_color;
    protected int m_threshold;
    protected int m_xCanvas;
    protected int m_yCanvas;
    protected int m_widthCanvas;
    protected int m_heightCanvas;
    protected boolean m_useCanvasRegion;
    protected boolean m_useSecondaryDisplay;
    protected String m_textToWatchLanguage;
    private int m_failThreshold;

    /**
     * Protocol encoding of the threshold type
     * 
     * @return encoded threshold
     */
    protected abstract int getEncodedThreshold();

    /**
     * Fill an existing upload text request with information about the text
     * 
     * @param upload
     *            data structure to fill.
     */
    public void populateTextUpload(UploadText upload) {
        // The encoded threshold is computed first, so a subclass that needs ABBYY throws here
        // before any other field is filled.
        upload.setForeOrBack(getEncodedThreshold());
        // This is the full ARGB value including alpha; TextBackgroundHelper overwrites it with the
        // 24-bit masked color.
        upload.setForegroundColor(getColor().getRGB());
        upload.setBackgroundColor(0);
        // All four canvas values are -1 when no canvas region is set, meaning the entire device
        // display.
        upload.setXCanvas(getCanvasX());
        upload.setYCanvas(getCanvasY());
        upload.setWidthCanvas(getCanvasWidth());
        upload.setHeightCanvas(getCanvasHeight());
        upload.setIsSecondaryDisplay(isUseSecondaryDisplay());
        upload.setTextToWatchLanguage(getTextToWatchLanguage());
        upload.setFailThreshold(getFailThreshold());
    }

    /**
     * Fill an existing extract text request with information about the text
     * 
     * @param upload
     *            data structure to fill.
     */
    public void populateTextExtract(ExtractText upload) {
        // The extract request carries the encoded threshold as its selected color; it gets no
        // secondary display flag and no fail threshold.
        upload.setSelectedColor(getEncodedThreshold());
        upload.setForegroundColor(getColor().getRGB());
        upload.setBackgroundColor(0);
        upload.setXCanvas(getCanvasX());
        upload.setYCanvas(getCanvasY());
        upload.setWidthCanvas(getCanvasWidth());
        upload.setHeightCanvas(getCanvasHeight());
        upload.setTextToWatchLanguage(getTextToWatchLanguage());
    }

    /**
     * Get the target text language
     */
    public String getTextToWatchLanguage() {
        return m_textToWatchLanguage;
    }

    /**
     * Set the target text language
     */
    public void setTextToWatchLanguage(String language) {
        this.m_textToWatchLanguage = language;
    }

    /**
     * Forget all our settings restore to defaults
     */
    @Override
    public void resetToDefault() {
        // defaults
        m_color = Color.BLACK;
        m_threshold = 0;
        // A canvas of -1 with m_useCanvasRegion false means the whole display, the same state
        // unsetCanvasRegion leaves.
        m_xCanvas = -1;
        m_yCanvas = -1;
        m_widthCanvas = -1;
        m_heightCanvas = -1;
        m_useCanvasRegion = false;
        m_useSecondaryDisplay = false;
        m_textToWatchLanguage = "English";
        m_failThreshold = 0;
    }

    public Color getColor() {
        return m_color;
    }

    public int getThreshold() {
        return m_threshold;
    }

    /**
     * Perform text comparison on the given region
     * 
     * @param x
     *            X position relative to the automation canvas top-left corner
     * @param y
     *            Y position relative to the automation canvas top-left corner
     * @param width
     *            Width of the target area in pixels
     * @param height
     *            Height of the target area in pixels
     * @throws InvalidParamException
     */
    public void setCanvasRegion(int x, int y, int width, int height)
            throws InvalidParamException {
        // A negative origin or a zero or negative size is rejected, and no field changes on
        // failure. (0, 0, 1, 1) is accepted, and (0, 0, 0, 10) throws.
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            throw new InvalidParamException(
                    "Error: Invalid canvas region (x, y, width, height) = ("
                            + x + ", " + y + ", " + width + ", " + height + ")");
        }

        this.m_xCanvas = x;
        this.m_yCanvas = y;
        this.m_widthCanvas = width;
        this.m_heightCanvas = height;
        // The flag is set only after validation has passed, together with the four values.
        this.m_useCanvasRegion = true;
    }

    /**
     * Comparison will use entire device display
     */
    public void unsetCanvasRegion() {
        // This must match the defaults in resetToDefault so both mean the whole display.
        m_xCanvas = -1;
        m_yCanvas = -1;
        m_widthCanvas = -1;
        m_heightCanvas = -1;
        m_useCanvasRegion = false;
    }

    public boolean isUseCanvasRegion() {
        return m_useCanvasRegion;
    }

    public int getCanvasX() {
        return m_xCanvas;
    }

    public int getCanvasY() {
        return m_yCanvas;
    }

    public int getCanvasWidth() {
        return m_widthCanvas;
    }

    public int getCanvasHeight() {
        return m_heightCanvas;
    }

    public boolean isUseSecondaryDisplay() {
        return m_useSecondaryDisplay;
    }

    public void setUseSecondaryDisplay(boolean secondaryDisplay) {
        this.m_useSecondaryDisplay = secondaryDisplay;
    }

    /**
     * @return the failThreshold
     */
    public int getFailThreshold() {
        return m_failThreshold;
    }

    /**
     * @param failThreshold
     *            the failThreshold to set
     */
    public void setFailThreshold(int failThreshold) {
        this.m_failThreshold = failThreshold;
    }
}
