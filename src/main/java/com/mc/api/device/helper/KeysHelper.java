package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;

/**
 * Configure what we want to send to the device
 */
public class KeysHelper extends HelperBase {
    /**
     * LEFT and UP share 1, and RIGHT and DOWN share 2, so either pair works in both direction
     * overloads.
     */
    public static int LEFT = 1;
    public static int RIGHT = 2;
    public static int UP = 1;
    public static int DOWN = 2;

    private int xOffset;
    private int yOffset;
    private int m_holdTime;
    private int m_delayTime;
    private boolean m_waitForCompletion;
    private boolean m_sendOnlyTouchDowns = false;

    /**
     * Forget everything we knew before
     */
    @Override
    public void resetToDefault() {
        // defaults
        m_holdTime = 200;
        m_delayTime = 500;
        xOffset = 0;
        yOffset = 0;
        m_waitForCompletion = true;
        m_sendOnlyTouchDowns = false;
    }

    public final int getHoldTime() {
        return m_holdTime;
    }

    public final void setHoldTime(int holdTime) {
        this.m_holdTime = holdTime;
    }

    /**
     * This is one-way: no setter clears the flag, and only resetToDefault puts it back to false.
     */
    public final void sendOnlyTouchDowns() {
        this.m_sendOnlyTouchDowns = true;
    }

    public final boolean isSendOnlyTouchDowns() {
        return m_sendOnlyTouchDowns;
    }

    public final int getDelayTime() {
        return m_delayTime;
    }

    public final void setDelayTime(int delayTime) {
        this.m_delayTime = delayTime;
    }

    /**
     * Set an x offset to the cursor position
     * 
     * @param offset
     *            Number of pixels to offset the cursor
     * @param direction
     *            Specify LEFT or RIGHT for direction
     */
    public final void setTouchXOffset(int offset, int direction) {
        // Only LEFT negates, so any other direction value gives a rightward offset;
        // setTouchXOffset(5, LEFT) stores -5.
        if (direction == LEFT) {
            xOffset = -offset;
        } else {
            xOffset = offset;
        }
    }

    /**
     * Set an x offset to the cursor position
     * 
     * @param offset
     *            Number of pixels right (+) or left (-) to offset the cursor
     */
    public final void setTouchXOffset(int offset) {
        // The signed value is stored as given, with no direction applied.
        xOffset = offset;
    }

    public final void setTouchYOffset(int offset) {
        yOffset = offset;
    }

    public final void setTouchYOffset(int offset, int direction) {
        // UP stores a negative offset, and every other value is treated as DOWN;
        // setTouchYOffset(8, UP) stores -8.
        if (direction == UP) {
            yOffset = -offset;
        } else {
            yOffset = offset;
        }
    }

    public final int getTouchXOffset() {
        return xOffset;
    }

    public final int getTouchYOffset() {
        return yOffset;
    }

    /**
     * For touch devices, set whether to wait for the touch to complete before
     * returning
     */
    public final void setWaitForCompletion(boolean wait) {
        m_waitForCompletion = wait;
    }

    public final boolean getWaitForCompletion() {
        return m_waitForCompletion;
    }
}
