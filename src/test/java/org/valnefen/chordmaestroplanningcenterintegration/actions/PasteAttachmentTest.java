/*
 * Checks that pasting an attachment through the paste type provider in the default Lookup writes
 * the PDF into the target folder along with a chord queue file that holds its sync URL.
 */
package org.valnefen.chordmaestroplanningcenterintegration.actions;

import static org.junit.Assert.assertEquals;
import static org.valnefen.chordmaestroplanningcenterintegration.actions.TestHost.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.valnefen.examplehost.ExampleHost;
import org.w3c.dom.Element;

public class PasteAttachmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pasteFromTheLookupsProviderCreatesPdfAndChordQueueFile() throws Exception {
        File folder = tmp.newFolder("Sunday");
        String url = serve("pasted.pdf", "PDF pasted");
        // The paste runs on the test thread, and the files are written later, so the test polls
        // for the chord queue file.
        ExampleHost.paste(folder, "Pasted.pdf", url);
        waitFor(() -> parsed(new File(folder, "Pasted.cdq")) != null);

        assertEquals("PDF pasted", read(new File(folder, "Pasted.pdf")));
        Element chordQueue = parsed(new File(folder, "Pasted.cdq"));
        assertEquals(url, syncUrl(chordQueue));
        // The paste has no arrangement BPM, and the test expects a tempo of "100".
        assertEquals("100", chordQueue.getAttribute("tempo"));
    }
}
