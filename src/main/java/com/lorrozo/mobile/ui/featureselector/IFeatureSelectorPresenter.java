/*
 * Operations a feature-selector view calls to read the active user, route onward and sign out.
 */
package com.lorrozo.mobile.ui.featureselector;

import android.os.Bundle;

import com.lorrozo.mobile.data.dto.User;

interface IFeatureSelectorPresenter {
    User getActiveUser();
    String getJwt();
    Boolean getIsManager();
    void navigate(Bundle bundle);
    void signOut();
}
