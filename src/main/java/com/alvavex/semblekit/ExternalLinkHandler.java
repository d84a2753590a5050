package com.alvavex.semblekit;

import android.content.Intent;

/**
 * Host of grid content that may take over a link leaving the content (web page, mail, app).
 */
public interface ExternalLinkHandler {
    /** @return true when the host handled the intent itself */
    boolean onExternalIntent(Intent intent);
}
