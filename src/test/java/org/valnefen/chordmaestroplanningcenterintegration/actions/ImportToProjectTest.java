/*
 * Checks that importing Planning Center attachments into a library project writes each PDF and a
 * chord queue file into the project's songs folder. Each test runs the import on the event thread
 * through the example host, then polls with waitFor until the files appear, because the download
 * and file writing finish later. Dialogs are recorded by TestHost and answered from its shared
 * answer field, so one test can take the copy-offer path and then the fresh-file path.
 */
package org.valnefen.chordmaestroplanningcenterintegration.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.valnefen.chordmaestroplanningcenterintegration.actions.TestHost.*;

import java.awt.EventQueue;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.valnefen.examplehost.ExampleHost;
import org.valnefen.planningcenterapi.nodes.AttachmentNode;
import org.w3c.dom.Element;

public class ImportToProjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File library;
    private File songs;

    @Before
    public void setUp() {
        // The temporary root is the project folder, and the import is expected to write into its
        // songs sub folder, which the tests create up front.
        library = tmp.getRoot();
        songs = new File(library, "songs");
        songs.mkdir();
        // DIALOGS is static and shared by all test classes, so it is emptied before each test for
        // the emptiness checks to hold.
        DIALOGS.clear();
    }

    private void importAttachments(int bpm, AttachmentNode... selection) throws Exception {
        // invokeAndWait returns once the menu item has been clicked, not when the import's
        // background work is done.
        EventQueue.invokeAndWait(() -> ExampleHost.importAttachments(library, bpm, selection));
    }

    @Test
    public void importsEachAttachmentIntoSongsWithItsChordQueueFile() throws Exception {
        // The query holds a raw ampersand, which lets the test check that the URL is escaped in
        // the XML but read back unchanged.
        String songUrl = serve("song.pdf", "PDF song") + "?id=1&rev=2";
        importAttachments(72, new AttachmentNode("Band/Song-1.pdf", songUrl),
                new AttachmentNode("Amazing Grace.pdf", serve("grace.pdf", "PDF grace")),
                new AttachmentNode("Hymn pdf.PDF", serve("hymn.pdf", "PDF hymn")));
        // All three chord queue files must parse before the checks run; parsed returns null while
        // a file is missing or only partly written.
        waitFor(() -> parsed(new File(songs, "Band_Song-1.cdq")) != null && parsed(new File(songs, "Amazing Grace.cdq")) != null
                && parsed(new File(songs, "Hymn pdf.cdq")) != null);

        // The slash in "Band/Song-1.pdf" is expected to become an underscore in both the PDF name
        // and the chord queue name.
        assertEquals("PDF song", read(new File(songs, "Band_Song-1.pdf")));
        Element song = parsed(new File(songs, "Band_Song-1.cdq"));
        assertEquals(songUrl, syncUrl(song));
        // In the raw .cdq text the ampersand appears as &amp;, while syncUrl above reads the
        // parsed value with a plain ampersand.
        assertTrue(read(new File(songs, "Band_Song-1.cdq")).contains("?id=1&amp;rev=2"));
        assertEquals("72", song.getAttribute("tempo"));
        assertEquals("PDF grace", read(new File(songs, "Amazing Grace.pdf")));
        // The upper-case .PDF extension is kept for the PDF, while the chord queue file is still
        // named "Hymn pdf.cdq".
        assertEquals("PDF hymn", read(new File(songs, "Hymn pdf.PDF")));
        assertTrue(DIALOGS.isEmpty());

        // An arrangement BPM of 0 is expected to give a chord queue tempo of "100", not "0".
        importAttachments(0, new AttachmentNode("Slow.pdf", serve("slow.pdf", "PDF slow")));
        waitFor(() -> parsed(new File(songs, "Slow.cdq")) != null);
        assertEquals("100", parsed(new File(songs, "Slow.cdq")).getAttribute("tempo"));
    }

    @Test
    public void failedDownloadIsSkippedAndTheRestGoOn() throws Exception {
        importAttachments(90, new AttachmentNode("Gone.pdf", serve("gone.pdf", null)),
                new AttachmentNode("Here.pdf", serve("here.pdf", "PDF here")));
        waitFor(() -> parsed(new File(songs, "Here.cdq")) != null);
        // The first URL serves a 404, so neither of its files should exist, while Here.cdq still
        // appears.
        assertFalse(new File(songs, "Gone.pdf").exists());
        assertFalse(new File(songs, "Gone.cdq").exists());
    }

    @Test
    public void olderChordQueueFileIsOfferedAndCopiedOnYes() throws Exception {
        // This earlier file has tempo 88 and one note element, so a copy can be told apart from a
        // fresh file.
        write(new File(songs, "Song-1.cdq"), chordQueue(88, "http://old"));
        String newUrl = serve("song2.pdf", "PDF two");
        importAttachments(60, new AttachmentNode("Song-2.pdf", newUrl));
        waitFor(() -> "PDF two".equals(read(new File(songs, "Song-2.pdf"))));

        // The shared answer is still YES_OPTION here, so the offer is accepted and the copy keeps
        // tempo 88 and the note while taking the new sync URL.
        assertTrue(shown("Copy Previous Chord Queue File"));
        Element copy = parsed(new File(songs, "Song-2.cdq"));
        assertEquals("88", copy.getAttribute("tempo"));
        assertEquals(1, copy.getElementsByTagName("note").getLength());
        assertEquals(newUrl, syncUrl(copy));

        // The answer is restored in finally because it is static; leaving NO_OPTION set would make
        // later tests decline the offer.
        answer = NotifyDescriptor.NO_OPTION;
        try {
            importAttachments(60, new AttachmentNode("Song-3.pdf", serve("song3.pdf", "PDF three")));
            waitFor(() -> parsed(new File(songs, "Song-3.cdq")) != null);
        } finally {
            answer = NotifyDescriptor.YES_OPTION;
        }
        // Declining gives a fresh file with the import's BPM of 60 and no note.
        assertEquals("60", parsed(new File(songs, "Song-3.cdq")).getAttribute("tempo"));
        assertEquals(0, parsed(new File(songs, "Song-3.cdq")).getElementsByTagName("note").getLength());
    }

    @Test
    public void existingPdfIsOverwrittenAndItsChordQueueUrlUpdated() throws Exception {
        write(new File(songs, "Song-1.pdf"), "PDF old");
        write(new File(songs, "Song-1.cdq"), chordQueue(88, "http://old"));
        String newUrl = serve("song1.pdf", "PDF new");
        // Here both the PDF and its chord queue file already exist under the same name.
        importAttachments(60, new AttachmentNode("Song-1.pdf", newUrl));
        waitFor(() -> "PDF new".equals(read(new File(songs, "Song-1.pdf"))));

        Element updated = parsed(new File(songs, "Song-1.cdq"));
        assertEquals(newUrl, syncUrl(updated));
        // The existing chord queue file keeps its tempo of 88 instead of taking the import's 60;
        // only its sync URL changes, and no dialog is shown.
        assertEquals("88", updated.getAttribute("tempo"));
        assertTrue(DIALOGS.isEmpty());
    }
}
