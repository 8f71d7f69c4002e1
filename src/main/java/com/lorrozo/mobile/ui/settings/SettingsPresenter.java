/*
 * Gives the settings screen the active user's token from the data store.
 */
package com.lorrozo.mobile.ui.settings;

import com.lorrozo.mobile.data.dal.IData;

public class SettingsPresenter implements ISettingsPresenter {

    private final IData mData;

    SettingsPresenter(IData data) {
        super();
        this.mData = data;
    }

    public String getJwt() {
        // Returns an empty string when there is no active user.
        if(mData.getActiveUser() == null) return "";
        else return mData.getActiveUser().getJwt();
    }
}
