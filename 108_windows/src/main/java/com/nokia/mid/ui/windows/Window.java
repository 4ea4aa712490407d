package com.nokia.mid.ui.windows;

/**
 * <p>The <code>Window</code> defines a window, which resides within a <code>WindowManager</code>
 * attached to a specific <code>Display</code> (Canvas).
 * The <code>Window</code> can be used on a device that implements the
 * <code>WindowManager</code> with the same name for the management of <code>Window</code>
 * objects attached to that <code>Display</code>. If the device implements the
 * <code>WindowManager</code> with that name, it has to support also <code>Window</code>.
 *
 * </p>
 *
 */
public interface Window {

    /**
     * Specifies the type of the pointer event that is supported for the
     * <code>Window</code> instance. The event occurs whenever
     * a <code>Window</code> instance is pressed on a touch-enabled device.
     */
    int POINTER_EVENTS_PRESS = 0x10000;

    /**
     * Specifies the type of the pointer event that is supported for the
     * <code>Window</code> instance. The event occurs whenever
     * a <code>Window</code> instance is released on a touch-enabled device.
     */
    int POINTER_EVENTS_RELEASE = 0x20000;

    /**
     * Specifies the type of the pointer event that is supported for the
     * <code>Window</code> instance. The event occurs whenever
     * a <code>Window</code> instance is dragged on a touch-enabled device.
     */
    int POINTER_EVENTS_DRAG = 0x40000;

    /**
     * Specifies that all types of the pointer events
     * that are supported for the
     * <code>Window</code> instance are enabled: <code>POINTER_EVENTS_PRESS</code>,
     * <code>POINTER_EVENTS_RELEASE</code>, and <code>POINTER_EVENTS_DRAG</code>.
     */
    int POINTER_EVENTS_ALL = POINTER_EVENTS_PRESS |
                             POINTER_EVENTS_RELEASE | POINTER_EVENTS_DRAG; //0x70000

    /**
     * Specifies the type of the orientation event that is supported for the
     * <code>Window</code> instance. The event occurs whenever the orientation of
     * the device is changed.
     */
    int ORIENTATION_EVENTS = 0x80000;

    /**
     * Specifies the type of the focus event that is supported for the
     * <code>Window</code> instance. The event occurs whenever a
     * <code>Window</code> instance becomes focused or loses focus.
     */
    int FOCUS_EVENTS = 0x100000;

    /**
     * Specifies the type of the move event that is supported for the
     * <code>Window</code> instance. The event occurs whenever a <code>Window</code>
     * instance has moved.
     */
    int ON_MOVE_EVENTS = 0x200000;

    /**
     * Specifies the type of the visibility event that is supported for the
     * <code>Window</code> instance. The event occurs whenever the
     * <code>Window</code> becomes visible or invisible.
     */
    int VISIBILITY_EVENTS = 0x400000;

    /**
     * Specifies the type of the size change event that is supported for
     * the <code>Window</code> instance. The event occurs whenever the
     * <code>Window</code> instance changes its size.
     */
    int SIZE_CHANGE_EVENTS = 0x800000;

    /**
     * Specifies that the window is locked on the horizontal axis
     * with regard to its position.
     */
    int POSITION_X_LOCKED = 0x01;

    /**
     * Specifies that the window is locked on the vertical axis
     * with regard to its position.
     */
    int POSITION_Y_LOCKED = 0x02;

    /**
     * Specifies that the parent of the window is locked.
     */
    int PARENT_LOCKED = 0x20;

    /**
     * Specifies that the window is locked with regard to its content.
     */
    int CONTENT_LOCKED = 0x40;

    /**
     * Specifies that the key event that is supported for the
     * <code>Window</code> instance occurs whenever a specific key is pressed.
     */
    int KEY_EVENT_PRESSED = 0x1000000;

    /**
     * Specifies that the key event that is supported for the
     * <code>Window</code> instance occurs whenever a specific key is released.
     */
    int KEY_EVENT_RELEASED = 0x2000000;

    /**
     * Specifies that the key event that is supported for the
     * <code>Window</code> instance occurs whenever a specific key is repeated.
     */
    int KEY_EVENT_REPEAT = 0x4000000;

    /**
     * Specifies that all types of the key events
     * that are supported for the
     * <code>Window</code> instance are enabled: <code>KEY_EVENT_PRESSED</code>,
     * <code>KEY_EVENT_RELEASED</code>, and <code>KEY_EVENT_REPEAT</code>.
     */
    int KEY_EVENTS_ALL = KEY_EVENT_PRESSED | 
                         KEY_EVENT_RELEASED | KEY_EVENT_REPEAT;

    /**
     * Specifies all types of the gesture events that are supported for
     * the <code>Window</code> instance.
     */
    int GESTURE_EVENTS_ALL = 0x37f;

    /**
     * Specifies that the scaling operation for the <code>Window</code>
     * instance is not allowed.
     */
    int SCALE_NOT_ALLOWED = 0;

    /**
     * The scaling mode that linearly interpolates four points
     * for scaling purposes for the <code>Window</code> instance.
     * The mode is mutually exclusive with the <code>SCALE_AVERAGE</code>
     * scaling mode.
     */
    int SCALE_NEAREST = 1;

    /**
     * The scaling mode that averages four points for scaling
     * purposes for the <code>Window</code> instance.
     * The mode is mutually exclusive with the <code>SCALE_NEAREST</code>
     * scaling mode.
     */
    int SCALE_AVERAGE = 2;

    /**
     * Specifies that the height of the window instance is locked.
     */
    int HEIGHT_LOCKED = 0x10;
    
    /**
     * Specifies that the width of the window instance is locked.
     */
    int WIDTH_LOCKED = 0x08;

    /**
     * Specifies whether the z-position of the window instance is locked.
     */
    int POSITION_Z_LOCKED = 0x04;
    
    /**
     * Specifies the bottom z-position of the window instance.
     */
    int POSITION_Z_BOTTOM = 0;

    /**
     * Specifies the top z-position of the window instance.
     */
    int POSITION_Z_TOP = 0xffff;

    /**
     * Specifies that the visibility of the window instance is locked.
     */
    int VISIBILITY_LOCKED = 0x80;

    /**
     * Specifies that no restriction is applied to the <code>Window</code>
     * instance when it is locked.
     */
    int UNLOCKED = 0;

    /**
     * Subscribes the <code>Window</code> listener for the given event type.
     *
     * @param eventType The type of the event that is being subscribed.
     *
     * @param listener The listener that will receive the notifications.
     *
     * @return The <code>boolean</code> value that is <code>true</code> if the
     *         subscription succeeded; otherwise <code>false</code> if it failed
     *         or was already subscribed for the specified event type. 
     *
     * @throws NullPointerException If the specified listener is <code>null</code>.
     *
     * @throws IllegalArgumentException If the specified event type is unsupported
     *         or combined with another event type in the same call.
     *
     */
    boolean subscribeForEventTypes(int eventType, Object listener);

    /**
     * Unsubscribes a listener for eventType. It removes all
     * of the <code>Window</code> listeners for the given event types.
     *
     * @param eventType Removes all <code>Window</code> listeners for
     *                  the given event type.
     *
     * @throws IllegalArgumentException If the specified event type is unsupported
     *         or combined with another event type in the same call.
     *
     */
    void unsubscribeFromEventType(int eventType);

    /**
     * Gets all subscriptions that are currently registered for
     * the <code>Window</code> instance.
     *
     * @return The list of all user-constraint subscriptions for the
     *         <code>Window</code> instance.
     *
     */
    int getCurrentEventTypeSubscritions();

    /**
     * Returns <code>true</code> if the specified event type is supported;
     * otherwise, returns <code>false</code>.
     *
     * @param eventType The event type to check whether it is supported.
     *
     * @return The boolean value indicating whether the specified event type is supported.
     *
     * @throws IllegalArgumentException If the specified event type is not
     *         predefined.
     *
     */
    boolean isEventTypeSupported(int eventType);

    /**
     * Returns the parent instance in which this instance is created.
     *
     * @return The instance of the parent or <code>null</code> the parent
     *         is locked.
     *
     */
    Object getParent();

    /**
     * Returns the horizontal position of this window instance.
     *
     * @return The x position of the <code>Window</code> instance.
     *
     */
    int getPositionX();

    /**
     * Returns the vertical position of this window instance.
     *
     * @return The y position of the <code>Window</code> instance.
     *
     */
    int getPositionY();

    /**
     * Returns the z-position of the window instance.
     *
     * @return The z position of the <code>Window</code> instance
     *         or zero if the instance does not support the z-order.
     *
     */
    int getZPosition();

    /**
     * Returns the width of the <code>Window</code> instance.
     *
     * @return The width of the <code>Window</code> instance.
     *
     */
    int getWidth();

    /**
     * Returns the height of the <code>Window</code> instance.
     *
     * @return The height of the <code>Window</code> instance.
     *
     */
    int getHeight();

    /**
     * Checkes if the window is visible.
     *
     * @return <code>true</code> if the window is set to visible; otherwise
     *         <code>false</code>.
     *
     */
    boolean isVisible();

    /**
     * Checkes if the window is shown.
     *
     * @return <code>true</code> if the window is actually visible on the
     *         display, otherwise <code>false</code>.
     *
     */
    boolean isShown();

    /**
     * Gets up the locking state of the <code>Window</code> instance.
     *
     * @return One or more integers summed together denoting the lock status
     *         of the <code>Window</code>. The bits can indicate whether the parent,
     *         content, x position, or visibility of the window instance is lock.
     *         The value of these positions is defined in the interface.
     *
     */
    int isPlatformLocked();

    /**
     * Sets the Z position of the <code>Window</code> instance.
     *
     * @param zPos The Z position of the <code>Window</code> instance
     *             or zero if it does not support the z-ordering.
     *
     * @throws IllegalArgumentException If the method is called on a window that
     *                                  does not support the Z-position or has its
     *                                  Z-position locked.
     *
     */
    void setZPosition(int zPos);

    /**
     * Reparents this <code>Window</code> to a new parent window.
     *
     * @param parent The parent of this window.
     *
     * @throws IllegalArgumentException If one of the following conditions occurs:
     *                                  <li> The method is called on a window that
     *                                  has its parent locked.</li>
     *                                  <li> The specified parent is of inappropriate
     *                                  type.</li>
     *
     */
    void setParent(Object parent);

    /**
     * Sets the position of the window instance.
     *
     * @param xPos The x position of the window instance.
     *
     * @param yPos The y position of the window instance.
     *
     * @throws IllegalArgumentException If the method is called on a <code>Window</code>
     *                                  instance that has its horizontal or vertical
     *                                  position locked.
     *
     */
    void setPosition(int xPos, int yPos);

    /**
     * Sets the scaling mode to be used for scaling the window.
     *
     * @param scalingMode The scaling mode to set.
     *
     * @param ignoreAspectRatio If <code>true</code>, the aspect ratio of the window
     *                          contents will be ignored.
     *
     * @param transparency Use global transparency ranging from zero, which is
     *                     completely transparent, to (and including) 0xfffff,
     *                     which is completely opaque.
     *
     * @throws IllegalArgumentException If the specified scaling constant is
     *                                  not predefined.
     *
     */
    void setScalingMode(int scalingMode, boolean ignoreAspectRatio, 
                        int transparency);

    /**
     * Sets the size of the <code>Window</code> instance.
     * <p>This method has the same effect as calling the following method
     * <code>setSize(width, height, width, height)</code>.</p>
     *
     * @param width The width of the <code>Window</code> instance.
     *
     * @param height The height of the <code>Window</code> instance.
     *
     * @throws IllegalArgumentException If the specified width or the specified
     *         height is negative.
     *
     */
    void setSize(int width, int height);

    /**
     * Sets the size and physical size of the <code>Window</code> instance.
     *
     * @param width The width of the <code>Window</code> instance.
     *
     * @param height The height of the <code>Window</code> instance.
     *
     * @param physicalWidth The physical width of the <code>Window</code> instance.
     *
     * @param physicalHeight The physical height of the <code>Window</code> instance.
     *
     * @throws IllegalArgumentException If the specified width or the specified
     *         height is negative.
     *
     */
    void setSize(int width, int height, int physicalWidth, int physicalHeight);

    /**
     * Scales the size of the <code>Window</code> instance to
     * the specified size.
     *
     * @param width The width of the <code>Window</code> instance.
     *
     * @param height The height of the <code>Window</code> instance.
     *
     * @throws IllegalArgumentException If the specified width or the specified
     *         height is negative.
     *
     */
    void scale(int width, int height);

    /**
     * Scales the size and physical size of the <code>Window</code> instance.
     *
     * @param width The width of the <code>Window</code> instance.
     *
     * @param height The height of the <code>Window</code> instance.
     *
     * @param physicalWidth The physical width of the <code>Window</code> instance.
     *
     * @param physicalHeight The physical height of the <code>Window</code> instance.
     *
     * @throws IllegalArgumentException If the specified width or the specified
     *         height is negative.
     *
     */
    void scale(int width, int height, int physicalWidth, int physicalHeight);

    /**
     * Sets the border of the <code>Window</code> instance.
     *
     * @param setBorder If <code>true</code>, the border of the <code>Window</code>
     *                  instance will be set; otherwise the border will be unset.
     *
     * @param borderColor The color to be used as the border's color. The format
     *                    of the color uses the 0xTTRRGGBB format:
     *                    <li>TT Byte determines transparency (0x00 is
     *                    completely transparent).</li>
     *                    <li>RR Byte determines the amount of red.</li>
     *                    <li>GG Byte determines the amount of green.</li>
     *                    <li>BB Byte determines the amount of blue.</li>
     *
     * @throws UnsupportedOperationException If the border is not supported.
     *
     */
    void setBorder(boolean setBorder, int borderColor);

    /**
     * Sets the background of the <code>Window</code> instance.
     *
     * @param backgroundColor The color to be used as the background's color.
     *                        The format of the color uses the 0xTTRRGGBB format:
     *                        <li>TT Byte determines transparency (0x00 is
     *                        completely transparent).</li>
     *                        <li>RR Byte determines the amount of red.</li>
     *                        <li>GG Byte determines the amount of green.</li>
     *                        <li>BB Byte determines the amount of blue.</li>
     *
     * @param setToDefault If <code>true</code>, the background of the
     *                    <code>Window</code> will be set to default.
     *                    Otherwise, the background will be set as transparent.
     *
     * @throws UnsupportedOperationException If background is not supported.
     *
     */
    void setBackground(int backgroundColor, boolean setToDefault);

    /**
     * Sets the global transparency of the <code>Window</code> instance.
     * <p>The method has no effect on the parent <code>Window</code>.</p>
     *
     * @param alpha The transparency value that ranges from zero, which is
     *              completely transparent, to (and including) 0xfffff,
     *              which is completely opaque.
     *
     * @param applyToChildren If <code>true</code>, the global transparency
     *                        is applied to all children windows of the
     *                        <code>Window</code> instance.
     *
     * @throws UnsupportedOperationException If transparency is not supported.
     *
     */
    void setGlobalTransparency(int alpha, boolean applyToChildren);

}
