/*
 * Stand-in for the host application's Planning Center client facade (not part of this module):
 * only the members that the module calls. The sign-in is a stand-in too; the download is real.
 */
package org.valnefen.planningcenterapi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class PlanningCenterFacade {

    private static final PlanningCenterFacade INSTANCE = new PlanningCenterFacade();

    public static PlanningCenterFacade getInstance() {
        return INSTANCE;
    }

    /**
     * Signed in when the system property planningcenter.connected is "true".
     */
    public boolean isConnected() {
        return Boolean.getBoolean("planningcenter.connected");
    }

    /**
     * Opens the attachment's URL and returns its content.
     */
    public InputStream getAttachment(String url) throws IOException {
        return new URL(url).openStream();
    }
}
