/*
 * Immutable link event with numeric type and transition codes and a target id, optionally with the
 * source page, the Activity that raised it and an Article. Each constructor fills more fields and
 * sets the rest to null. The Activity is held only weakly.
 */
package com.alvavex.semblekit.events;

import android.app.Activity;

import com.pkmmte.pkrss.Article;

import java.lang.ref.WeakReference;

public class LinkEvent {
    public final int type;
    public final int transition;
    public final String targetId;
    public final String sourcePageId;
    public final Article article;

    /**
     * The weak reference never keeps the Activity alive, so activity.get() may return null and
     * callers must check it.
     */
    public final WeakReference<? extends Activity> activity;

    /**
     * The article field is left out of this string.
     */
    @Override
    public String toString() {
        return "LinkEvent{" +
                "type=" + type +
                ", transition=" + transition +
                ", targetId='" + targetId + '\'' +
                ", sourcePageId='" + sourcePageId + '\'' +
                ", activity=" + activity + '}';
    }

    public LinkEvent(int type, int transition, String targetId) {
        this.type = type;
        this.transition = transition;
        this.targetId = targetId;
        this.sourcePageId = null;
        // An empty reference rather than null keeps the activity field itself non-null in every
        // constructor.
        this.activity = new WeakReference<>(null);
        this.article = null;
    }

    public LinkEvent(int type, int transition, String targetId, String sourcePageId, Activity activity) {
        this.type = type;
        this.transition = transition;
        this.targetId = targetId;
        this.sourcePageId = sourcePageId;
        this.activity = new WeakReference<>(activity);
        this.article = null;
    }

    public LinkEvent(int type, int transition, String targetId, String sourcePageId, Activity activity, Article article) {
        this.type = type;
        this.transition = transition;
        this.targetId = targetId;
        this.sourcePageId = sourcePageId;
        this.activity = new WeakReference<>(activity);
        this.article = article;
    }
}
