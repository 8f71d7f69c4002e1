/*
 * Inflates the location primer screen and forwards clicks on its enable and skip buttons,
 * unchanged, to the host activity through OnFragmentInteractionListener. The listener is taken
 * from the context in onAttach and cleared in onDetach, so a click is forwarded only while the
 * fragment is attached. The host tells the two buttons apart by the view it receives.
 */
package com.lorrozo.mobile.ui.primer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorrozo.mobile.R;

/**
 * First-run primer that asks for the location, to clock in from the phone; its buttons are
 * handed to the host.
 */
public class LocationPrimerFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity, set in onAttach and set back to null in onDetach; while it is null,
     * clicks go nowhere.
     */
    private OnFragmentInteractionListener mListener;

    public static LocationPrimerFragment newInstance() {
        return new LocationPrimerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_primer, container, false);
        // Both buttons share this fragment as listener, and onClick passes the view on as is, so
        // the host must check the view's id to tell enable from skip.
        view.findViewById(R.id.enable_location_button).setOnClickListener(this);
        view.findViewById(R.id.skip_location_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement OnFragmentInteractionListener, or attaching throws.
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means that a click arriving after detaching reaches no activity.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // A click that arrives after onDetach has cleared the listener is ignored.
        if (mListener != null) {
            mListener.onFragmentInteraction(view);
        }
    }

    /**
     * Implemented by the host activity, which receives the clicked button view itself.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(View view);
    }
}
