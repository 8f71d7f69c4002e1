/*
 * Callbacks the presenter drives: show features, refresh views, or return home.
 */
package com.lorrozo.mobile.ui.featureselector;

import android.os.Bundle;

interface IFeatureSelectorView {
    void showFeatureView(Bundle bundle);
    void reloadViews();
    void navigateToHome();
}
