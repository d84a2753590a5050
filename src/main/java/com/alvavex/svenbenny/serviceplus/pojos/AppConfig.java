package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.List;

/**
 * The application configuration the fulfilment server hands out: image URL templates, request
 * limits, sharing, logout, rating, single-issue content, sign-in (OAuth / OpenID / Salesforce)
 * endpoints and the my-account view.
 */
public class AppConfig {
    public String issue_image_url_template;
    public String subscription_image_url_template;
    public String folder_image_url_template;
    public int max_issue_request_size;
    private boolean preview_enabled;
    public boolean progressive_download;

    private boolean sharing_enabled;
    public String sharingUrl;
    private boolean logout_enabled;
    public int logoutType;

    private boolean rate_review_enabled;
    public int rateReviewMinDays;
    public int rateReviewAppUseCount;
    public int rateReviewAppEventCount;

    public long single_issue_id;
    public long single_issue_content_id;
    public String single_issue_content_url;
    public String single_issue_content_type;
    public String single_issue_content_title;
    public boolean single_issue_enable_mib_read_backwards;

    private String my_account_view_url;
    private boolean my_account_view_initial_launch;
    private SubscriptionApi subscription_api;

    private String testRole;
    public List<String> testRoleCodes;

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

    private String salesForceOpenIdLaunchUrl;
    private String salesForceOpenIdLogOutUrl;
    private String salesForceOpenIdRedirectUri;
    private String salesForceOpenIdErrorMessage;
    public String salesForceOpenIdBaseUrl;
    public String salesForceOpenIdTokenUrl;
    public String salesForceOpenIdUserInfoUrl;
    public String salesForceOpenIdClientId;
    public String salesForceOpenIdClientSecret;
    public String salesForceOpenIdUsername;
    public String salesForceOpenIdPassword;

    public boolean getPreview_enabled() { return preview_enabled; }

    public boolean isSharingEnabled() { return sharing_enabled; }

    public boolean isLogoutEnabled() { return logout_enabled; }

    public boolean isRateReviewEnabled() { return rate_review_enabled; }

    public String getMyAccountViewUrl() { return my_account_view_url; }

    public boolean isMyAccountViewInitialLaunch() { return my_account_view_initial_launch; }

    public String getPromotionCode() {
        return subscription_api == null || subscription_api.promotion == null ? null : subscription_api.promotion.code;
    }

    public String getPromotionMessage() {
        return subscription_api == null || subscription_api.promotion == null ? null : subscription_api.promotion.message;
    }

    public String getTestRole() { return testRole; }

    public String getSalesForceOpenIdLaunchUrl() { return salesForceOpenIdLaunchUrl; }

    public String getSalesForceOpenIdLogOutUrl() { return salesForceOpenIdLogOutUrl; }

    public String getSalesForceOpenIdRedirectUri() { return salesForceOpenIdRedirectUri; }

    public String getSalesForceOpenIdErrorMessage() { return salesForceOpenIdErrorMessage; }

    /** The subscription API settings; "promotion" holds a promotion code offered in my account. */
    static class SubscriptionApi {
        Promotion promotion;
    }

    static class Promotion {
        String code;
        String message;
    }
}
