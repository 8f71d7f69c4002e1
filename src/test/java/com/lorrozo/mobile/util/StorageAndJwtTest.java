/*
 * Tests, on AppTest's data() store, that deleting the active user leaves no active user. It checks
 * that the first recorded loss of connection is kept and counted in whole days, and that the
 * primers flag starts false and is false again after reset. It also checks that the JWT helper
 * builds three-part tokens whose decoded claims hold the device's UTC offset in hours, and that
 * non-JWT text decodes to null.
 */
package com.lorrozo.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lorrozo.mobile.AppTest;
import com.lorrozo.mobile.data.dto.User;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * KeyVal's storage rules and the JWT helpers.
 */
public class StorageAndJwtTest extends AppTest {

    @Test
    public void aDeletedUserGivesNoActiveUser() {
        // The user is saved and made active before deletion, so the final null comes from delete
        // and not from an empty store.
        User user = new User("hank", "hank1", "a.b.c", "u-1006", true, 201, "HUB42", true, null);
        data().save(user);
        data().setActiveUser(user);
        data().delete(user);
        assertNull(data().getActiveUser());
    }

    @Test
    public void theFirstLostConnectionIsKeptAndThePrimersFlagStartsFalse() {
        assertNull(data().getDaysSinceLastConnection());
        // Three days back, so getDaysSinceLastConnection should read 3.
        long lost = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
        storeLastConnection(lost);
        // Called when a time is already stored, so the earlier value must be kept rather than
        // replaced by now.
        data().setLastConnectionDateTimeToNowIfNecessary();
        assertEquals(Long.valueOf(lost), data().getLastConnectionDateTime());
        assertEquals(Integer.valueOf(3), data().getDaysSinceLastConnection());
        data().clearLastConnectionDateTime();
        assertNull(data().getDaysSinceLastConnection());

        assertFalse(data().getPrimersDisplayed());
        data().setPrimersDisplayed(true);
        assertTrue(data().getPrimersDisplayed());
        data().reset();
        assertFalse(data().getPrimersDisplayed());
    }

    @Test
    public void aJwtIsCreatedAndDecoded() {
        Map<String, Object> claims = new HashMap<>();
        claims.put("site", 101);
        String jwt = JWT.createJWT(claims, "a secret of this app");
        // Header, payload and signature, separated by dots.
        assertEquals(3, jwt.split("\\.").length);
        JsonObject decoded = JWT.getDecodedJwtMap(jwt);
        assertEquals(101, decoded.get("site").getAsInt());
        // The claim comes from createJWT itself, since the claims map holds only site.
        assertTrue(decoded.has("deviceTimeZone"));
        TimeZone zone = TimeZone.getDefault();
        try {
            // Kolkata is at UTC+5:30 with no daylight saving, so the claim reads 5.5. Regina keeps
            // UTC-6 all year, so its claim is a whole -6 with no fraction.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("5.5", JWT.getDecodedJwtMap(JWT.createJWT(claims, "a secret of this app")).get("deviceTimeZone").toString());
            TimeZone.setDefault(TimeZone.getTimeZone("America/Regina"));
            assertEquals("-6", JWT.getDecodedJwtMap(JWT.createJWT(claims, "a secret of this app")).get("deviceTimeZone").toString());
        } finally {
            // Restores the JVM default zone so later tests do not run in a changed zone.
            TimeZone.setDefault(zone);
        }
        // Text without three dot-separated parts gives null rather than an exception.
        assertNull(JWT.getDecodedJwtMap("not-a-jwt"));
    }
}
