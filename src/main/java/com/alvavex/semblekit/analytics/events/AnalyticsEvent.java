package com.alvavex.semblekit.analytics.events;

/**
 * Base of the analytics events that grid content posts.
 */
public abstract class AnalyticsEvent {
}
