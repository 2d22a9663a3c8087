/*
 * Checks the refresh action on PDFs already in a folder. When the user is signed in, each PDF is
 * downloaded again from the sync URL in its chord queue file. A failed download gives one error
 * dialog, and the old content stays. When the user is not signed in, a log-in prompt is shown and
 * the navigator window opens. A PDF that has no sync URL is refused. The signed-in state comes
 * from a system property that the Planning Center facade reads, so it is set before each test and
 * cleared after.
 */
package org.valnefen.chordmaestroplanningcenterintegration.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.valnefen.chordmaestroplanningcenterintegration.actions.TestHost.*;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.windows.WindowManager;
import org.valnefen.examplehost.ExampleHost;

public class RefreshFromPlanningCenterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        DIALOGS.clear();
        // The facade's isConnected reads this property through Boolean.getBoolean, so "true" means
        // signed in.
        System.setProperty("planningcenter.connected", "true");
    }

    @After
    public void tearDown() {
        // Clearing the property keeps the signed-in state from carrying over to other test classes
        // in the same JVM.
        System.clearProperty("planningcenter.connected");
    }

    /**
     * A song's PDF with its chord queue file beside it, the sync URL written as given.
     */
    private File song(String name, String urlAttribute) throws Exception {
        // With a null attribute, no .cdq file is written, so the PDF has no sync URL.
        if (urlAttribute != null) {
            write(new File(tmp.getRoot(), name + ".cdq"), chordQueue(100, urlAttribute));
        }
        return write(new File(tmp.getRoot(), name + ".pdf"), "PDF old");
    }

    private void refresh(File... pdfs) throws Exception {
        // The action runs on the event thread, and an IOException is wrapped because a Runnable
        // cannot throw checked exceptions; invokeAndWait then reports it as an
        // InvocationTargetException.
        EventQueue.invokeAndWait(() -> {
            try {
                ExampleHost.refresh(pdfs);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    @Test
    public void signedInRewritesEachPdfFromItsSyncUrl() throws Exception {
        File plain = song("Plain-1", serve("plain.pdf", "PDF plain"));
        // The attribute text is written as is, so the stored URL carries more than one layer of
        // &amp; escaping.
        File escaped = song("Escaped-1", serve("escaped.pdf", "PDF escaped") + "?id=1&amp;amp;amp;rev=2");
        refresh(plain, escaped);
        waitFor(() -> "PDF plain".equals(read(plain)) && "PDF escaped".equals(read(escaped)));
        // Despite that layered escaping, the request must arrive with one plain ampersand between
        // the parameters.
        assertTrue(REQUESTS.contains("/escaped.pdf?id=1&rev=2"));
        assertTrue(DIALOGS.isEmpty());
    }

    @Test
    public void failedDownloadShowsOneErrorNamingTheFile() throws Exception {
        // Null content makes the server answer 404 for this URL.
        File gone = song("Gone-1", serve("gone-1.pdf", null));
        refresh(gone);
        waitFor(() -> shown("Error Refreshing File(s) from Planning Center"));
        assertTrue(DIALOGS.get(0).getMessage().toString().contains("-Gone-1.pdf"));
        // The failed download must leave the old PDF content in place.
        assertEquals("PDF old", read(gone));
    }

    @Test
    public void notSignedInAsksToLogInAndOpensTheNavigator() throws Exception {
        // This overrides the signed-in value set in setUp for this test only; tearDown clears it.
        System.setProperty("planningcenter.connected", "false");
        File pdf = song("Later-1", serve("later.pdf", "PDF later"));
        refresh(pdf);
        waitFor(() -> shown("Please Log Into Planning Center"));
        assertEquals(NotifyDescriptor.INFORMATION_MESSAGE, DIALOGS.get(0).getMessageType());
        // Besides the information dialog, the refresh is expected to open the navigator window.
        assertTrue(WindowManager.getDefault().findTopComponent("PlanningCenterNavigatorTopComponent").isOpened());
        assertEquals("PDF old", read(pdf));
    }

    @Test
    public void selectionWithoutSyncUrlCannotBeRefreshed() throws Exception {
        refresh(song("Local", null));
        // The PDF has no chord queue file, so it has no sync URL to refresh from.
        waitFor(() -> shown("Cannot Refresh File From Planning Center (1)"));
        assertEquals("Only Chord Maestro files from Planning Center can be refreshed from Planning Center",
                DIALOGS.get(0).getMessage());
    }
}
