package com.nokia.mid.appl.search;

/**
 * This callback is used to fetch search providers from update server and updating
 * local database
 */
public interface PluginUiService {
    /**
     * Retrieves search providers from the server and updates the local database
     * @param forced defines whether set provider, even-though it was removed or not
     */
    public void updateSearchProviders(boolean forced);
}
