/*
 * Holds a login result: a token string, an id and a nested role record whose flags default to
 * employee only. Both classes render their fields as text.
 */
package com.lorrozo.mobile.helper.http.api;

/**
 * Model for a successful authorization from the API
 */
public class ApiUserLoginResponse {
    public String jwt;

    public String id;

    public RoleInfo roleInfo;

    public ApiUserLoginResponse() {
        this.jwt = "";
        this.id = "";
        // A non-null default means toString prints the role flags instead of the text null.
        this.roleInfo = new RoleInfo();
    }

    public ApiUserLoginResponse(String jwt, String id, RoleInfo roleInfo) {
        this.jwt = jwt;
        this.id = id;
        this.roleInfo = roleInfo;
    }

    /**
     * This is an inner, non-static class, so every RoleInfo needs an enclosing
     * ApiUserLoginResponse instance to be created.
     */
    public class RoleInfo {
        public boolean isEmployee;

        public boolean isManager;

        public RoleInfo() {
            // Defaults to the employee role
            this.isEmployee = true;
            this.isManager = false;
        }

        public RoleInfo(boolean isEmployee, boolean isManager)
        {
            this.isEmployee = isEmployee;
            this.isManager = isManager;
        }

        @Override
        public String toString()
        {
          return "isEmployee: " + this.isEmployee + " " + "isManager: " + this.isManager;
        }
    }

    @Override
    public String toString()
    {
        return "Id: " + this.id + " " + "Role Info: " + this.roleInfo + " jwt: " + this.jwt;
    }
}
