package com.cyrelor.utils.outresourcedlibraries;

/**
 * Tooltip's interface.
 */
public interface Tooltip {

    /**
     * Show the tooltip.
     */
    void show();

    /**
     * Hide the tooltip.
     *
     * @param closeImmediately boolean to close the tooltip immediately or not.
     */
    void hide(boolean closeImmediately);

    /**
     * get the visibility of the tooltip.
     *
     * @return true the tooltip is visibility or false if the tooltip isn't visibility.
     */
    boolean isShown();

    /**
     * get the attached of the tooltip.
     *
     * @return true if it's attached or false if it isn't attached.
     */
    boolean isAttached();

    /**
     * set offset x to tooltip
     *
     * @param offsetX offset to x
     */
    void setOffsetX(int offsetX);

    /**
     * set offset y to tooltip
     *
     * @param offsetY offset to y
     */
    void setOffsetY(int offsetY);

    /**
     * offset tooltip
     *
     * @param offsetX offset to x
     * @param offsetY offset to y
     */
    void offsetTo(int offsetX, int offsetY);
}
