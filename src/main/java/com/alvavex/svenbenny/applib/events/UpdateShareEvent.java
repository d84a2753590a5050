package com.alvavex.svenbenny.applib.events;

/**
 * The shown content changed; the share intent is rebuilt for it.
 */
public class UpdateShareEvent {
}
