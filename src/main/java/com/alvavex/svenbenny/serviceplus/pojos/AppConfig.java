/*
 * Wraps the fields inherited from ApplicationConfig in getters, and reads the promotion code and
 * message out of the raw subscription_api JSON object.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.google.gson.JsonElement;

/** The application configuration, with the accessors the app reads it through. */
public class AppConfig extends ApplicationConfig {
    public boolean getPreview_enabled() { return preview_enabled; }

    public boolean isSharingEnabled() { return sharing_enabled; }

    public boolean isLogoutEnabled() { return logout_enabled; }

    public boolean isRateReviewEnabled() { return rate_review_enabled; }

    public String getMyAccountViewUrl() { return my_account_view_url; }

    public boolean isMyAccountViewInitialLaunch() { return my_account_view_initial_launch; }

    public String getPromotionCode() { return promotion("code"); }

    public String getPromotionMessage() { return promotion("message"); }

    /**
     * Each step yields null rather than failing when its part is missing: no subscription_api, a
     * promotion that is absent or not an object, or a member that is absent. With promotion
     * {"code": "X"}, code gives "X" and message gives null.
     */
    private String promotion(String member) {
        JsonElement promotion = subscription_api == null ? null : subscription_api.get("promotion");
        JsonElement value = promotion == null || !promotion.isJsonObject() ? null : promotion.getAsJsonObject().get(member);
        // A JSON null counts as missing; a number or boolean comes back as its string form, while
        // an object member makes getAsString throw.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public String getTestRole() { return testRole; }

    public String getSalesForceOpenIdLaunchUrl() { return salesForceOpenIdLaunchUrl; }

    public String getSalesForceOpenIdLogOutUrl() { return salesForceOpenIdLogOutUrl; }

    public String getSalesForceOpenIdRedirectUri() { return salesForceOpenIdRedirectUri; }

    public String getSalesForceOpenIdErrorMessage() { return salesForceOpenIdErrorMessage; }
}
