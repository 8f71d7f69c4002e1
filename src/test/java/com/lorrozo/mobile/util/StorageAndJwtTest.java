package com.lorrozo.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lorrozo.mobile.AppTest;
import com.lorrozo.mobile.data.dto.EssHrInfo;
import com.lorrozo.mobile.data.dto.EssInfo;
import com.lorrozo.mobile.data.dto.EssScheduleInfo;
import com.lorrozo.mobile.data.dto.MobileInfo;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.data.dto.UserInfo;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * KeyVal's storage rules and the JWT helpers.
 */
public class StorageAndJwtTest extends AppTest {

    @Test
    public void theStoredUserComesBackThroughGson() {
        UserInfo info = new UserInfo(new EssInfo(new EssScheduleInfo(true, true), null, null, null, null, new EssHrInfo(true)),
                new MobileInfo(true, true, false, false));
        User user = new User("hank", "hank1", "a.b.c", "u-1006", true, 201, "HUB42", true, info);
        data().save(user);
        data().setActiveUser(user);

        User stored = data().getActiveUser();
        assertEquals("HUB42", stored.getAppCode());
        assertEquals(Integer.valueOf(201), stored.getSite());
        assertTrue(stored.getPrefersHubLogin());
        assertTrue(stored.getInfo().getEss().getSchedule().getAdvanced());
        assertTrue(stored.getInfo().getMobile().getMobilePunchEnabled());
        assertNull(stored.getInfo().getEss().getTimecard());
        assertEquals(1, data().getUsers().size());

        data().delete(user);
        assertNull(data().getActiveUser());
    }

    @Test
    public void theFirstLostConnectionIsKeptAndThePrimersFlagStartsFalse() throws Exception {
        assertNull(data().getDaysSinceLastConnection());
        data().setLastConnectionDateTimeToNowIfNecessary();
        Long first = data().getLastConnectionDateTime();
        Thread.sleep(5);
        data().setLastConnectionDateTimeToNowIfNecessary();
        assertEquals(first, data().getLastConnectionDateTime());
        assertEquals(Integer.valueOf(0), data().getDaysSinceLastConnection());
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
        assertEquals(3, jwt.split("\\.").length);
        JsonObject decoded = JWT.getDecodedJwtMap(jwt);
        assertEquals(101, decoded.get("site").getAsInt());
        assertTrue(decoded.has("deviceTimeZone"));

        JsonObject login = JWT.getDecodedJwtMap(BACK_END.jwtFor("carol", 60));
        assertTrue(login.get("roles").toString().contains("Manager"));
        assertTrue(login.get("exp").getAsLong() > System.currentTimeMillis() / 1000);
        assertNull(JWT.getDecodedJwtMap("not-a-jwt"));
    }
}
