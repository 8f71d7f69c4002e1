/*
 * Builds and reads JSON Web Tokens. createJWT adds the device's current UTC offset to the caller's
 * claims and signs them with HS512 through jjwt. getDeviceTokenClaims supplies a claim map with
 * issue and one-day expiry times in milliseconds. decodeJWT returns a token's body as JSON text by
 * Base64-decoding its second segment, and getDecodedJwtMap parses that text into a Gson
 * JsonObject.
 */
package com.lorrozo.mobile.util;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class JWT {
    public static final String JWT = "jwt";
    public static final String EMPLOYEE_JWT = "employeeJWT";

    private static String getBase64String(String toBase64) {
        byte[] buf = toBase64.getBytes();
        return Base64.encodeToString(buf, Base64.DEFAULT);
    }

    public static String createJWT(Map<String, Object> claims, String secret) {
        // The String overload of signWith expects a Base64-encoded key, so the raw secret is
        // encoded first.
        String encodedSecret = getBase64String(secret);
        Log.d("JWT", "createJWT claims = " + claims);

        TimeZone timeZone = TimeZone.getDefault();
        // Offset includes daylight saving at the current instant; e.g. UTC-6 gives -21600000 ms,
        // sent as -6, and UTC+5:30 is sent as 5.5 hours.
        int offset = timeZone.getOffset(System.currentTimeMillis());
        // Whole-hour offsets are stored as an Integer and others as a Double, so the claim's JSON
        // type depends on the zone. The caller's map is modified in place.
        claims.put("deviceTimeZone", offset % HOURS_TO_MILLIS_MULTIPLIER == 0
                ? (Object) (offset / HOURS_TO_MILLIS_MULTIPLIER) : offset / (double) HOURS_TO_MILLIS_MULTIPLIER);

        return Jwts.builder()
            .setClaims(claims)
            .signWith(SignatureAlgorithm.HS512, encodedSecret)
            .compact();
    }

    public static String decodeJWT(String JWTEncoded) {

        String decoded = null;
        try {
            // A token with fewer than two segments throws ArrayIndexOutOfBoundsException here,
            // which getDecodedJwtMap catches. Only the body is returned.
            String[] split = JWTEncoded.split("\\.");
            String header = getJson(split[0]);
            String body = getJson(split[1]);
            decoded = body;
            Log.d("JWT_DECODED", "Header: " + header);
            Log.d("JWT_DECODED", "Body: " + body);
        } catch (UnsupportedEncodingException e) {
            decoded = null;
        }
        return decoded;
    }

    public static JsonObject getDecodedJwtMap(String jwt) {
        Gson gson = new Gson();

        // Any exception from decoding or parsing, such as a malformed token or a non-JSON body,
        // makes this return null.
        try {
            String decodedData = decodeJWT(jwt);
            return gson.fromJson(decodedData, JsonObject.class);
            }
            catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException {
        // URL_SAFE matches the token alphabet, where - and _ replace + and /.
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }


    public static final int HOURS_TO_MILLIS_MULTIPLIER = 1000 * 60 * 60;
    /**
     * This methods returns the map of
     * claims associated with a device token
     * @param serialNumber
     * @param companyId
     * @return Map<String, Object> claims
     */

    public static HashMap<String, Object> getDeviceTokenClaims(String serialNumber, int companyId){
        HashMap<String, Object> claims = new HashMap<>();
        claims.put("iat", System.currentTimeMillis());
        // 24L keeps the product in long arithmetic: 24 × 3,600,000 = 86,400,000 ms, so exp is one
        // day after iat.
        claims.put("exp",System.currentTimeMillis() + 24L * HOURS_TO_MILLIS_MULTIPLIER );
        claims.put("site", companyId);
        claims.put("deviceId",serialNumber);

        return claims;
    }

}
