/*
 * Starts device registration and reads the stored active user.
 */
package com.lorrozo.mobile.ui;

import com.lorrozo.mobile.data.dto.User;

interface IMainPresenter {
    User getActiveUser();
    void registerDevice();
}
