package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Image;

/**
 * Interface for providing and managing resources in the widget.
 */
public interface ResourceProvider {
    /**
     * Checks if a resource is available.
     *
     * @param item the stored item to check
     * @return true if the resource is available, false otherwise
     */
    boolean isAvailable(StoredItem item);

    /**
     * Shows a service configuration.
     *
     * @param config the service config to display
     */
    void show(ServiceConfig config);

    /**
     * Loads an image holder from storage.
     *
     * @param item the stored item containing the image
     * @return the image holder, or null if loading failed
     */
    ImageHolder load(StoredItem item);

    /**
     * Releases all resources.
     */
    void release();

    /**
     * Gets a font by name.
     *
     * @param name the font name
     * @return the font holder, or null if not found
     */
    FontHolder getFont(String name);

    /**
     * Gets an image by name.
     *
     * @param name the image name
     * @return the image, or null if not found
     */
    Image getImage(String name);

    /**
     * Gets a sprite (scrolling container) by name.
     *
     * @param name the sprite name
     * @return the sprite, or null if not found
     */
    ScrollingContainer getSprite(String name);

    /**
     * Gets a menu holder by name.
     *
     * @param name the menu name
     * @return the menu holder, or null if not found
     */
    Holder getMenu(String name);

    /**
     * Gets a theme registry by key.
     *
     * @param key the theme key
     * @return the theme registry, or null if not found
     */
    ThemeRegistry getTheme(String key);
}
