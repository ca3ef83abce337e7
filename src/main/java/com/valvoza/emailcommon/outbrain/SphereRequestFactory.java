/*
 * Builds Apache HttpClient requests for the sphere API and gives each one the same headers. Every
 * create method makes the request and then calls setHeaders. setHeaders always adds the
 * forwarded-agent header. Once setUserId has supplied a non-null id, it also adds the user header
 * and an Authorization header signed with HMAC-SHA1. The user id is read when a request is built,
 * so setUserId must run before building any request that needs authentication; requests built
 * earlier keep the headers they were given.
 */
package com.valvoza.emailcommon.outbrain;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class SphereRequestFactory {

    // the "sphere.server" setting (runs point it at stubs/sphere-server on this machine), else BASE_URL
    private static final String SPHERE_SERVER_SETTING = "sphere.server";
    private static final String BASE_URL = "https://sphere.outbrain.com/api/v1";
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    private static final String USER_HEADER = "X-USER-ID";
    private static final String USER_AGENT_HEADER = "X-Forwarded-Agent";
    private static final String AUTH_HEADER = "Authorization";
    private static final String USER_AGENT_VALUE = "MailWiseAndroid";
    private static final String PREFFIX = "SEA";
    private static final String ENCRYPTION_TYPE = "HmacSHA1";
    
    /**
     * Null until setUserId is called; while it is null, requests carry no user header and no
     * Authorization header.
     */
    private String mUserId;

    public void setUserId(String userId) {
        mUserId = userId;
    }
    
    public HttpGet createGetRequest(String path) {
        // Only this method prefixes the server URL. The Raw variants expect path to already be a full
        // URL.
        String uriString = System.getProperty(SPHERE_SERVER_SETTING, BASE_URL) + path;
        HttpGet method = new HttpGet(uriString);
        setHeaders(method);
        return method;
    }
    
    public HttpPost createPostRequest(String path) {
        return null;
    }
    
    public HttpPost createRawPostRequest(String path, String jsonString) {
        HttpPost method = new HttpPost(path);
        
        // With a null body, no entity is set and the JSON Accept and Content-type headers are left
        // off, so the POST goes out with no body.
        if (jsonString != null) {
            StringEntity se = new StringEntity(jsonString, StandardCharsets.UTF_8);
            method.setHeader("Accept", "application/json");
            method.setHeader("Content-type", "application/json");
            method.setEntity(se);
        }

        setHeaders(method);

        return method;
    }

    public HttpDelete createRawDeleteRequest(String path) {
        HttpDelete method = new HttpDelete(path);
        
        setHeaders(method);

        return method;
    }
    
    public HttpGet createRawGetRequest(String path) {
        HttpGet method = new HttpGet(path);
        
        setHeaders(method);

        return method;
    }
    
    private void setHeaders(HttpRequestBase method) {
        setUserAgentHeader(method);
        // The user header and the auth header are added together or not at all, because the
        // signature is computed over the user id.
        if (null != mUserId) {
            setUserHeader(method);
            setAuthHeader(method);
        }
    }

    private void setUserHeader(HttpRequestBase method) {
        method.setHeader(USER_HEADER, mUserId);
    }
    
    private void setUserAgentHeader(HttpRequestBase method) {
        method.setHeader(USER_AGENT_HEADER, USER_AGENT_VALUE);
    }

    private void setAuthHeader(HttpRequestBase method) {
        // The signed message is the API key, one space, then the user id; for a user id "u1" it is
        // API_KEY followed by " u1".
        String hash = SphereRequestFactory.getHash(API_KEY + " " + mUserId, SECRET_KEY);
        StringBuilder authHeaderBuilder = new StringBuilder();
        // The value has the form: prefix, a space, the API key, a colon, then the Base64 digest
        // from getHash.
        authHeaderBuilder.append(PREFFIX).append(" ")
                         .append(API_KEY).append(":").append(hash);
        
        String authHeaderValue = authHeaderBuilder.toString();
        method.setHeader(AUTH_HEADER, authHeaderValue);
    }

    /**
     * Returns the Base64 form of the HMAC-SHA1 of message under key, on one line because of
     * NO_WRAP. The digest is 20 bytes, so the result is 28 characters. Both strings are turned
     * into bytes with the platform default charset.
     */
    private static String getHash(String message, String key) {
        String retVal = "";
        try {
            Mac mac = Mac.getInstance(ENCRYPTION_TYPE);
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), ENCRYPTION_TYPE);
            mac.init(secret);
            byte[] digest = mac.doFinal(message.getBytes());
            retVal = new String(Base64.encode(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            // Not fatal: an empty hash is returned instead
        }
        return retVal;
    }
}
