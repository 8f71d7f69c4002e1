/*
 * Gives the profile screen the active user's token from the data store.
 */
package com.lorrozo.mobile.ui.profile;

import com.lorrozo.mobile.data.dal.IData;

public class ProfilePresenter implements IProfilePresenter {

    private final IData mData;

    ProfilePresenter(IData data) {
        super();
        this.mData = data;
    }

    public String getJwt() {
        // Returns an empty string when there is no active user.
        if(mData.getActiveUser() == null) return "";
        else return mData.getActiveUser().getJwt();
    }
}
