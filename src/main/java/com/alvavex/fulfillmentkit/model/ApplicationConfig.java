/*
 * Holds the application configuration as plain public fields that Gson fills by field name.
 * Because of that, snake_case and camelCase keys are each matched exactly as written here. Keys
 * missing from the JSON leave numbers at 0, booleans false and references null.
 */
package com.alvavex.fulfillmentkit.model;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The application configuration the fulfilment server hands out: image URL templates, request
 * limits, sharing, logout, rating, single-issue content, sign-in (OAuth / OpenID / Salesforce)
 * endpoints and the my-account view.
 */
public class ApplicationConfig {
    /**
     * The three templates are kept as the server's text; nothing here fills them in.
     */
    public String issue_image_url_template;
    public String subscription_image_url_template;
    public String folder_image_url_template;
    /**
     * The ints and booleans cannot be null, so an absent key and an explicit 0 or false look the
     * same to callers.
     */
    public int max_issue_request_size;
    public boolean preview_enabled;
    public boolean progressive_download;

    public boolean sharing_enabled;
    public String sharingUrl;
    public boolean logout_enabled;
    public int logoutType;

    public boolean rate_review_enabled;
    public int rateReviewMinDays;
    public int rateReviewAppUseCount;
    public int rateReviewAppEventCount;

    /**
     * The single_issue_ group describes one issue and its content; these fields are only
     * meaningful when the server sends them.
     */
    public long single_issue_id;
    public long single_issue_content_id;
    public String single_issue_content_url;
    public String single_issue_content_type;
    public String single_issue_content_title;
    public boolean single_issue_enable_mib_read_backwards;

    public String my_account_view_url;
    public boolean my_account_view_initial_launch;
    /** The subscription API settings; "promotion" holds {code, message} offered in my account. */
    public JsonObject subscription_api;

    public String testRole;
    /**
     * Null when the key is absent; it is not an empty list.
     */
    public List<String> testRoleCodes;

    /**
     * From here on, each group holds the endpoints and client values of one sign-in flow; all of
     * them stay null when the server omits that flow.
     */
    public String entireUrl;
    public String baseUrl;
    public String clientId;
    public String clientSecret;
    public String redirectUri;

    public String openIdLaunchUrl;
    public String openIdBaseUrl;
    public String openIdTokenUrl;
    public String openIdUserInfoUrl;
    public String openIdRoleApiUrl;
    public String openIdLogOutUrl;
    public String openIdClientId;
    public String openIdRedirectUri;

    public String salesForceOpenIdLaunchUrl;
    public String salesForceOpenIdLogOutUrl;
    public String salesForceOpenIdRedirectUri;
    public String salesForceOpenIdErrorMessage;
    public String salesForceOpenIdBaseUrl;
    public String salesForceOpenIdTokenUrl;
    public String salesForceOpenIdUserInfoUrl;
    public String salesForceOpenIdClientId;
    public String salesForceOpenIdClientSecret;
    public String salesForceOpenIdUsername;
    public String salesForceOpenIdPassword;
}
