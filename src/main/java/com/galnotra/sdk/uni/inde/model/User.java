/*
 * Holds a channel user's id, token, name and avatar URL, set through Builder's chained setters,
 * and turns the non-null ones into a JSON object under snake_case keys.
 */
package com.galnotra.sdk.uni.inde.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel user. Fields are set only through Builder.
 */
public class User implements Serializable {
    private String id;
    private String token;
    private String userName;
    private String avatarUrl;

    private User() {

    }

    public String getId() {
        return id;
    }

    /**
     * Null fields are left out of the JSON, as in PayRequest.toJSON.
     */
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        try {
            if (id != null) {
                result.put("id", id);
            }
            if (token != null) {
                result.put("token", token);
            }
            if (userName != null) {
                result.put("user_name", userName);
            }
            if (avatarUrl != null) {
                result.put("avatar_url", avatarUrl);
            }
        } catch (JSONException e) {
            // A failed put keeps the keys added before it, and the object is still returned.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builder fills the single User made in its constructor, and build hands back that same
     * instance, so a setter called after build still changes the built user and repeated builds
     * return one object.
     */
    public static final class Builder {
        private User user;

        public Builder() {
            user = new User();
        }

        public Builder setId(String id) {
            user.id = id;
            return this;
        }

        public Builder setToken(String token) {
            user.token = token;
            return this;
        }

        public Builder setUserName(String userName) {
            user.userName = userName;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            user.avatarUrl = avatarUrl;
            return this;
        }

        public User build() {
            return user;
        }
    }
}
