/*
 * Defines the storage contract for users kept by string id, plus single values of app state: the
 * active user, an instance id, an expiration timestamp, a site id, a primers flag and a
 * last-connection time. Most values have get, set and delete methods, and reset is meant to clear
 * them all.
 */
package com.lorrozo.mobile.data.dal;

import com.lorrozo.mobile.data.dto.User;

import java.util.HashMap;

public interface IData {
    HashMap<String, User> getUsers();

    void save(User user);

    void delete(User user);

    User getActiveUser();

    User getUserById(String userId);

    void setActiveUser(User user);

    void deleteActiveUser();

    String getInstanceId();

    void setInstanceId(String instanceId);

    void deleteInstanceId();

    void deleteHrExpiration();

    Long getHrExpiration();

    void setHrExpiration(Long expirationTimestamp);

    void deleteSiteId();

    Integer getSiteId();

    void setSiteId(Integer siteId);

    void reset();

    void setPrimersDisplayed(Boolean displayed);

    Boolean getPrimersDisplayed();

    void setLastConnectionDateTimeToNowIfNecessary();

    void clearLastConnectionDateTime();

    /**
     * Integer, not int, lets the result be null when no last-connection time is stored.
     */
    Integer getDaysSinceLastConnection();
}
