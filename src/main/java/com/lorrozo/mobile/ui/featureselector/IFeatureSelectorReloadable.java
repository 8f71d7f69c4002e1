/*
 * Contract for components that reload, optionally forced, and track loaded state.
 */
package com.lorrozo.mobile.ui.featureselector;

public interface IFeatureSelectorReloadable {
    void reload(boolean forceReload);
    void setLoaded(boolean loaded);
}
