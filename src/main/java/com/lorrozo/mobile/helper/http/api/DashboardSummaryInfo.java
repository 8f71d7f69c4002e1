/*
 * Groups five dashboard sections. Each nested record has an enabled flag plus its own values:
 * hours worked, shift date, time and location, pay dates, or message and open-shift counts.
 */
package com.lorrozo.mobile.helper.http.api;

import java.util.Date;

/**
 * Model dashboard summary data
 */
public class DashboardSummaryInfo
{
    public PayPeriodInfo payPeriod;
    public NextShiftInfo nextShift;
    public NextPayDateInfo nextPayDate;
    public CompanyMessagesInfo companyMessages;
    public OpenShiftInfo openShift;

    /**
     * The nested classes are inner, not static, so each instance needs an enclosing
     * DashboardSummaryInfo.
     */
    public class PayPeriodInfo
    {
        public boolean enabled;
        public String hoursWorked;
    }

    public class NextShiftInfo
    {
        public boolean enabled;
        public boolean isEmpty;
        public String date;
        public String time;
        public String locPos;

        @Override
        public String toString()
        {
            // Places date, time and location on separate lines. A null field prints as the text
            // null.
            return date + "\n" + time + "\n" + locPos;
        }
    }

    public class NextPayDateInfo
    {
        public boolean enabled;
        public Date nextPayDate;
        public Date payPeriodEndDate;
    }

    public class CompanyMessagesInfo
    {
        public boolean enabled;
        public Integer count;
    }

    public class OpenShiftInfo
    {
        public boolean enabled;
        public Integer count;
    }

}
