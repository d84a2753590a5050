/*
 * Holds the effect, easing and target slide of one transition, and maps the XML attribute strings
 * to the int constants. A new instance defaults to a slide with ease-in-out and no target until
 * setTarget is called.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * A tower block's &lt;transition to-slide effect easing/&gt;: which deck slide to move to and how.
 * Effect 0 slides, 1 fades. Easing 0 linear, 1 ease-out, 2 ease-in, 3 ease-in-out.
 */
public class Transition {
    public static final int EFFECT_SLIDE = 0;
    public static final int EFFECT_FADE = 1;
    public static final int EASING_LINEAR = 0;
    public static final int EASING_EASE_OUT = 1;
    public static final int EASING_EASE_IN = 2;
    public static final int EASING_EASE_IN_OUT = 3;

    private int mEffect = EFFECT_SLIDE;
    private int mEasing = EASING_EASE_IN_OUT;
    private String mTarget;

    public static int getEffectFromString(String effect) {
        // Only "fade", in any letter case, gives the fade effect. Null and every other string fall
        // back to slide.
        return "fade".equalsIgnoreCase(effect) ? EFFECT_FADE : EFFECT_SLIDE;
    }

    public static int getEasingFromString(String easing) {
        // Null, "ease-in-out" and any unknown string all give ease-in-out, so a misspelt attribute
        // never fails parsing.
        if (easing == null) return EASING_EASE_IN_OUT;
        switch (easing.toLowerCase()) {
            case "linear": return EASING_LINEAR;
            case "ease-out": return EASING_EASE_OUT;
            case "ease-in": return EASING_EASE_IN;
            default: return EASING_EASE_IN_OUT;
        }
    }

    public int getEffect() { return mEffect; }
    public void setEffect(int effect) { mEffect = effect; }
    public int getEasing() { return mEasing; }
    public void setEasing(int easing) { mEasing = easing; }
    public String getTarget() { return mTarget; }
    public void setTarget(String target) { mTarget = target; }
}
