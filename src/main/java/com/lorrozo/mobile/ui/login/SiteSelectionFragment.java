package com.lorrozo.mobile.ui.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorrozo.mobile.R;

import java.util.Map;

/**
 * Lists the sites of a user who works at several; choosing one signs in again at that site.
 */
public class SiteSelectionFragment extends DialogFragment {

    /**
     * Not kept in the saved state, so it must be set each time before the dialog is created.
     */
    private Map<String, Object>[] mSiteData;

    /**
     * The entries of a user_multiple_sites_found answer, each with a site's id and name.
     */
    public void setSiteData(Map<String, Object>[] siteData) {
        mSiteData = siteData;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[mSiteData.length];
        for (int i = 0; i < mSiteData.length; i++) {
            // A missing name shows as "null".
            names[i] = String.valueOf(mSiteData[i].get("name"));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.site_selection_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Gson reads JSON numbers as Double, and LoginTask parses a whole number.
                        int siteId = ((Number) mSiteData[which].get("id")).intValue();
                        LoginActivity activity = (LoginActivity) getActivity();
                        // e.g. an id read as 12.0 is sent as "12".
                        activity.setSiteId(String.valueOf(siteId));
                        activity.login(null);
                    }
                })
                .create();
    }
}
