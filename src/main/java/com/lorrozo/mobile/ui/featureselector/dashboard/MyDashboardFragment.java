/*
 * Shows the dashboard summary tiles (hours worked, next shift, open shifts, next pay date and
 * company messages), which a SummaryTask fetches. reload starts the task and hides the content and
 * error text behind a progress bar. The task reports back through onTaskResult, which fills each
 * tile and shows or hides it according to the server's per-section enabled flag. mLoaded is set on
 * success and can be written through setLoaded; it lets non-forced reloads skip the fetch once
 * data is shown. Tile taps are forwarded to the host activity, which must implement
 * OnDashboardActionListener.
 */
package com.lorrozo.mobile.ui.featureselector.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.helper.http.HttpHelper;
import com.lorrozo.mobile.helper.http.IHttpHelper;
import com.lorrozo.mobile.helper.http.api.DashboardSummaryInfo;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;
import com.lorrozo.mobile.task.dashboard.SummaryTask;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;
import com.lorrozo.mobile.ui.featureselector.IFeatureSelectorReloadable;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MyDashboardFragment extends Fragment implements IFeatureSelectorReloadable,
        IAsyncTaskResult {

    private static final String TAG = "MyDashboardFragment";
    private OnDashboardActionListener mListener;

    private View mView;
    private ProgressBar mProgressBar;
    private AppCompatTextView dashboardErrTxt;
    private FrameLayout mFrameLayout;
    private RelativeLayout mContentLayout;
    private TableLayout mDashboardHoursWorkedLayout;
    private TableLayout mDashboardNextShiftLayout;
    private TableLayout mDashboardOpenShiftsLayout;
    private TableLayout mDashboardNextPayDateLayout;
    private TableLayout mDashboardCompanyMessagesLayout;
    FeatureSelectorActivity mActivity;
    /**
     * True once a summary has been applied; reload(false) returns without fetching while it holds.
     */
    private boolean mLoaded;

    IHttpHelper mHttpHelper;
    Gson mGson;
    IData mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper and data store are obtained here, before onCreateView, because reload can run
        // during view creation and needs mHttpHelper and mData.
        mHttpHelper = HttpHelper.getSharedInstance();
        mGson = new Gson();
        mData = KeyVal.getSharedInstance(this.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_my_dashboard, container, false);
        mActivity = (FeatureSelectorActivity)this.getActivity();
        mFrameLayout = mView.findViewById(R.id.my_dashboard_frame);

        dashboardErrTxt = mView.findViewById(R.id.dashboard_error_text);

        mProgressBar = mView.findViewById(R.id.my_dashboard_progress);
        // The progress bar starts visible, so the page shows a spinner until a load finishes or
        // fails.
        mProgressBar.setVisibility(View.VISIBLE);

        mDashboardHoursWorkedLayout = mView.findViewById(R.id.dashboard_hours_worked_tile);
        // Each tile click is dropped when no listener is attached, since onDetach clears
        // mListener.
        mDashboardHoursWorkedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.hoursWorkedClicked();
                }
            }
        });

        mDashboardNextShiftLayout = mView.findViewById(R.id.dashboard_next_shift_tile);
        mDashboardNextShiftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.nextShiftClicked();
                }
            }
        });

        mDashboardOpenShiftsLayout = mView.findViewById(R.id.dashboard_open_shifts_tile);
        mDashboardOpenShiftsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.openShiftsClicked();
                }
            }
        });

        mDashboardNextPayDateLayout = mView.findViewById(R.id.dashboard_next_pay_date_tile);
        mDashboardNextPayDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.nextPayDateClicked();
                }
            }
        });

        mDashboardCompanyMessagesLayout = mView.findViewById(R.id.dashboard_company_messages_tile);
        mDashboardCompanyMessagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.companyMessagesClicked();
                }
            }
        });

        mContentLayout = mView.findViewById(R.id.dashboard_content_layout);

        // Without mobile punch this is the page shown first, so it loads at once. With mobile
        // punch the clock page opens first, and this page waits for a reload call such as the one
        // DashboardFragment forwards.
        boolean isEnabled = isMobilePunchEnabled();
        if (!isEnabled) {
            reload(false);
        }


        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnDashboardActionListener)
            mListener = (OnDashboardActionListener) context;

        else
            throw new RuntimeException(context.toString() + " must implement OnDashboardActionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void reload(boolean force) {
        if (force || !mLoaded)
        {
            mContentLayout.setVisibility(View.GONE);
            dashboardErrTxt.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            final SummaryTask summaryTask = new SummaryTask(mHttpHelper, mData);
            summaryTask.delegate = this;
            summaryTask.execute(mData.getInstanceId(),
                    mData.getActiveUser().getJwt(),
                    mData.getActiveUser().getPrefersHubLogin().toString());
        }
    }

    @Override
    public void setLoaded(boolean loaded) {
        // Setting false makes the next reload(false) fetch again; setting true suppresses that
        // fetch.
        mLoaded = loaded;
    }

    @Override
    public void onTaskResult(AsyncTaskResult result) {
        // On error the content layout stays hidden from reload and the error text replaces the
        // spinner. mLoaded is left unchanged, and the refresh button is re-enabled so the user can
        // retry.
        if (result.getError() != null){
            Log.d(TAG, result.getError().toString());
            mProgressBar.setVisibility(View.GONE);
            dashboardErrTxt.setVisibility(View.VISIBLE);
            mActivity.setRefreshButtonEnabled(true);
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        dashboardErrTxt.setVisibility(View.GONE);
        DashboardSummaryInfo summaryInfo = (DashboardSummaryInfo)result.getResult();
        // A null summary skips every tile update and leaves earlier tile visibilities in place,
        // yet the content is still shown and marked loaded below.
        if (summaryInfo != null) {
            if (summaryInfo.payPeriod.enabled) {
                AppCompatTextView hoursWorkedTextView = mView.findViewById(R.id.dashboard_tile_hours_worked_hours);
                hoursWorkedTextView.setText(summaryInfo.payPeriod.hoursWorked);
                mDashboardHoursWorkedLayout.setVisibility(View.VISIBLE);
            } else {
                mDashboardHoursWorkedLayout.setVisibility(View.GONE);
            }

            if (summaryInfo.nextShift.enabled) {
                boolean isEmpty = summaryInfo.nextShift.isEmpty;
                AppCompatTextView nextShiftDateTV = mView.findViewById(R.id.dashboard_tile_next_shift_date);
                // isEmpty selects the fixed no-upcoming-shifts text instead of the shift's own
                // toString.
                if (!isEmpty) {
                    nextShiftDateTV.setText(summaryInfo.nextShift.toString());
                } else {
                    nextShiftDateTV.setText(R.string.dashboard_tile_next_shift_no_upcoming_shifts);
                }
                mDashboardNextShiftLayout.setVisibility(View.VISIBLE);
            } else {
                mDashboardNextShiftLayout.setVisibility(View.GONE);
            }

            if (summaryInfo.openShift.enabled) {
                AppCompatTextView openShiftsCountTV = mView.findViewById(R.id.dashboard_tile_open_shifts_count);
                String openCount = summaryInfo.openShift.count.toString();
                openShiftsCountTV.setText(openCount);
                mDashboardOpenShiftsLayout.setVisibility(View.VISIBLE);
            } else {
                mDashboardOpenShiftsLayout.setVisibility(View.GONE);
            }

            if (summaryInfo.nextPayDate.enabled) {
                AppCompatTextView payDateTile = mView.findViewById(R.id.dashboard_tile_next_pay_date_title);
                AppCompatTextView nextPayDateTV = mView.findViewById(R.id.dashboard_tile_next_pay_date_date);
                // The pattern gives an abbreviated weekday, an abbreviated month and a two-digit
                // day in the default locale. It is rendered in UTC, so the calendar day does not
                // shift with the device time zone, and each value is wrapped in newlines.
                String pattern = "EEE MMM dd";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // dates are formatted in UTC
                // Without a next pay date, the tile switches to its alternate title and shows the
                // pay period end date instead.
                if (summaryInfo.nextPayDate.nextPayDate != null) {
                    payDateTile.setText(R.string.dashboard_tile_next_pay_date_title);
                    String nextPayDate = "\n" + sdf.format(summaryInfo.nextPayDate.nextPayDate) + "\n";
                    nextPayDateTV.setText(nextPayDate);
                } else {
                    payDateTile.setText(R.string.dashboard_tile_next_pay_date_alt_title);
                    String payPeriodEndDate = "\n" + sdf.format(summaryInfo.nextPayDate.payPeriodEndDate) + "\n";
                    nextPayDateTV.setText(payPeriodEndDate);
                }
                mDashboardNextPayDateLayout.setVisibility(View.VISIBLE);
            } else {
                mDashboardNextPayDateLayout.setVisibility(View.GONE);
            }

            // The company messages tile is hidden both when the section is absent from the summary
            // and when it is disabled.
            if (summaryInfo.companyMessages != null && summaryInfo.companyMessages.enabled) {
                AppCompatTextView companyMessagesCountTV = mView.findViewById(R.id.dashboard_tile_company_messages_count);
                String messageCount = summaryInfo.companyMessages.count.toString();
                companyMessagesCountTV.setText(messageCount);
                mDashboardCompanyMessagesLayout.setVisibility(View.VISIBLE);
            } else {
                mDashboardCompanyMessagesLayout.setVisibility(View.GONE);
            }

        }
        // Reached on any non-error result: the spinner goes away, the content appears, and mLoaded
        // becomes true so later non-forced reloads skip the fetch.
        mProgressBar.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.VISIBLE);
        mLoaded = true;
        mActivity.setRefreshButtonEnabled(true);
    }

    /**
     * Implemented by the host activity, as onAttach enforces; each method corresponds to one
     * tile's tap.
     */
    public interface OnDashboardActionListener {

        void hoursWorkedClicked();

        void nextShiftClicked();

        void openShiftsClicked();

        void nextPayDateClicked();

        void companyMessagesClicked();
    }

    /**
     * Same rule as in DashboardFragment: missing user info or missing mobile settings count as
     * disabled.
     */
    private boolean isMobilePunchEnabled() {
        User activeUser = mData.getActiveUser();
        if (activeUser.getInfo() != null && activeUser.getInfo().getMobile() != null) {
            return activeUser.getInfo().getMobile().getMobilePunchEnabled();
        }
        return false;
    }

    }
