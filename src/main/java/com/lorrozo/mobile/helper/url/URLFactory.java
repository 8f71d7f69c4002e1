package com.lorrozo.mobile.helper.url;

import com.lorrozo.mobile.BuildConfig;

/**
 * Url factory class that manages creating url based on the URL type
 */
public class URLFactory {
    private final static String TAG = "URLFactory";

    private String jwt;
    private boolean isManager;
    private String id = null;
    private String baseUrl = BuildConfig.PROPS.get("restEndpoint");

    public URLFactory(String jwt, boolean isManager, String id) {
        this.jwt = jwt;
        this.isManager = isManager;
        this.id = id;
    }

    /**
     * Method that works as simple factory to create url based on the URL type
     *
     * @param urlType {@see URLType}
     * @param args    include path, advanced, startDate and subfeature
     * @return formatted URL
     */

    public String makeURL(URLType urlType, String... args) {

        // Returns null for any URL type not matched below, so callers must handle a null result.
        if (urlType == URLType.SCHEDULE) {
            // Schedule reads args[0] to args[3], so at least four arguments are required or the
            // constructor throws ArrayIndexOutOfBoundsException.
            return new Schedule(args).build();
        } else if (urlType == URLType.TIMECARD) {
            return new TimeCard().build();
        } else if (urlType == URLType.TIMEOFF) {
            return new TimeOff().build();
        }

        return null;
    }


    /**
     * Class that represents timeoff url built from the provided parameters
     */
    private class TimeOff implements IURL {
        @Override
        public String build() {
            String urlPath = "";
            // The jwt is appended as-is with no URL encoding; a null jwt becomes the literal text
            // "null".
            String queryParams = "mobile=true&jwt=" + jwt;

            if (id != null) {
                queryParams += "&id=" + id;
            }

            if (isManager) {
                // The fragment after '#' selects the client-side route and is never sent to the
                // server.
                urlPath = baseUrl + "/manager/portal/timeOff.html?" + queryParams + "#/timeoff/requests/pending";

            } else {
                urlPath = baseUrl + "/ess/tor/?" + queryParams;
            }

            return urlPath;
        }
    }

    /**
     * Class that represents timecard url built from the provided parameters
     */
    private class TimeCard implements IURL {
        @Override
        public String build() {
            String urlPath = "";
            String queryParams = "mobile=true&jwt=" + jwt;

            if (isManager) {
                urlPath = baseUrl + "/manager/portal/timeCard.html?" + queryParams + "#/timecard/manage";
            } else {
                urlPath = baseUrl + "/ess/timecard/?" + queryParams;
            }

            return urlPath;
        }
    }

    /**
     * Class that represents schedule url built from the provided parameters
     */
    private class Schedule implements IURL {
        private String path;
        private boolean advanced = false;
        private String startDate;
        private String subFeature;
        private String endDate;

        /**
         * Expects path, advanced, startDate and subFeature in that order; advanced is true only
         * for "true" in any letter case, and null or any other text gives false.
         */
        public Schedule(String... args) {
            this.path = args[0];
            this.advanced = Boolean.parseBoolean(args[1]);
            this.startDate = args[2];
            this.subFeature = args[3];
        }

        @Override
        public String build() {
            // Advanced is always sent, even when false, while the optional parameters below are
            // added only when non-null.
            String queryParams = "mobile=true&jwt=" + jwt + "&Advanced=" + advanced;

            if (startDate != null) {
                queryParams += "&startDate=" + startDate;
            }

            if (id != null) {
                queryParams += "&id=" + id;
            }

            if (subFeature != null) {
                queryParams += "&subFeature=" + subFeature;
            }

            // A null path yields the route "#/schedule/null".
            return baseUrl + "/manager/portal/schedule.html?" + queryParams + "#/schedule/" + path;
        }
    }
}
