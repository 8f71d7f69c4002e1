/*
 * A plain data holder: the constructor sets all nine fields as given, with no checks or copies,
 * and each getter returns its field unchanged; no setters are shown, so a User changes only by
 * building a new one.
 */
package com.lorrozo.mobile.data.dto;

/**
 * The signed-in user, stored by KeyVal as JSON and keyed by its id.
 */
public class User {
    private String username;
    private String password;
    private String jwt;
    private String id;
    /**
     * Boxed, so it can be null; a caller that unboxes getIsManager() into a boolean would then get
     * a NullPointerException.
     */
    private Boolean isManager;
    /**
     * Also boxed, so it can be null in the same way.
     */
    private Integer site;
    private String appCode;
    private Boolean prefersHubLogin;
    /**
     * FeatureSelectorActivity calls getInfo().getEss() with no null check, so a user shown there
     * needs a non-null info.
     */
    private UserInfo info;

    public User(String username, String password, String jwt, String id, Boolean isManager,
                Integer site, String appCode, Boolean prefersHubLogin, UserInfo info) {
        this.username = username;
        this.password = password;
        this.jwt = jwt;
        this.id = id;
        this.isManager = isManager;
        this.site = site;
        this.appCode = appCode;
        this.prefersHubLogin = prefersHubLogin;
        this.info = info;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getJwt() {
        return jwt;
    }

    public String getId() {
        return id;
    }

    public Boolean getIsManager() {
        return isManager;
    }

    public Integer getSite() {
        return site;
    }

    public String getAppCode() {
        return appCode;
    }

    public Boolean getPrefersHubLogin() {
        return prefersHubLogin;
    }

    public UserInfo getInfo() {
        return info;
    }
}
