/*
 * Creates or refreshes a pair of files, a downloaded PDF and its chord queue (.cdq) XML file, in a
 * target folder. Paste and the library import both call checkForPreviousVersionOfCDQFile first to
 * find a .cdq file to reuse, possibly by asking the user, and then call doPaste. doPaste picks a
 * case from whether that .cdq file and the PDF already exist. A new .cdq file is written from the
 * bundle template. An existing one is copied or rewritten with its sync URL property set to the
 * attachment URL. The XML parser and transformer are lazily created statics shared by every
 * caller, guarded by the class lock.
 */
package org.valnefen.chordmaestroplanningcenterintegration.actions;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.valnefen.planningcenterapi.PlanningCenterFacade;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.RequestProcessor;
import org.openide.util.datatransfer.PasteType;
import org.openide.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances only hold the paste target and the attachment details; the file work is done by the
 * static methods, which the import action also calls directly.
 */
public class PdfAttachmentPasteType extends PasteType {

    /**
     * This is the Tempo to be set if it is not included in the caller's
     * parameters.
     */
    public static final int DEFAULT_TEMPO = 100;
    /**
     * This is the value of the "name" attribute that marks the property element whose "value" is
     * rewritten with the attachment URL.
     */
    private static final String PLANNING_CENTER_SYNC_URL_KEY = "planningcenter.sync.url";
    /**
     * These four statics are created on first use by the synchronized getters below and then
     * reused for every file.
     */
    private static DocumentBuilderFactory dbFactory;
    private static DocumentBuilder dBuilder;
    private static TransformerFactory transFactory;
    private static Transformer transformer;
    private static final RequestProcessor REQ_PROC = new RequestProcessor(PdfAttachmentPasteType.class);


    /**
     * The primary file of this DataObject is used as the destination folder for both the PDF and
     * the .cdq file.
     */
    private final DataObject targetObj;
    private final String attachmentUrl;
    private final String attachmentFileName;

    /**
     * Lazy creation is synchronized so that concurrent callers cannot build two factories or see
     * one half-configured.
     */
    public static synchronized DocumentBuilderFactory getDbFactory() {
        if (dbFactory == null) {
            dbFactory = DocumentBuilderFactory.newInstance();
            // chord queue files must not pull in external entities or DTDs
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ex) {
                // If the parser rejects one of these features, the failure is only logged and the
                // factory is still returned and used.
                Logger.getLogger(PdfAttachmentPasteType.class).warn("Failed to disable external XML entities", ex);
            }
        }
        return dbFactory;
    }

    /**
     * Every parse goes through this single builder, and its only caller in this class,
     * copyChordQueueFileWithAttachmentLink, is synchronized on the same class lock, so two parses
     * never overlap.
     */
    public static synchronized DocumentBuilder getdBuilder() throws ParserConfigurationException {
        if (dBuilder == null) {
            dBuilder = getDbFactory().newDocumentBuilder();
        }
        return dBuilder;
    }

    public static synchronized TransformerFactory getTransFactory() {
        if (transFactory == null) {
            transFactory = TransformerFactory.newInstance();
        }
        return transFactory;
    }

    /**
     * The transformer is shared in the same way as the builder and writes indented XML.
     */
    public static synchronized Transformer getTransformer() throws TransformerConfigurationException, IllegalArgumentException {
        if (transformer == null) {
            transformer = getTransFactory().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        }
        return transformer;
    }

    public PdfAttachmentPasteType(DataObject targetObj, String attachmentFileName, String attachmentURL) {
        this.targetObj = targetObj;
        this.attachmentFileName = attachmentFileName;
        this.attachmentUrl = attachmentURL;
    }

    /**
     * The method returns null at once, and the download and file writing go on in the background
     * under a progress handle. The 4-argument doPaste used here always applies DEFAULT_TEMPO.
     */
    @Override
    public Transferable paste() throws IOException {
        REQ_PROC.execute(new Runnable() {

            @Override
            public void run() {
                ProgressHandle progHandle = ProgressHandleFactory.createHandle(Bundle.LBL_PastingFile(attachmentFileName));
                try {
                    progHandle.start();
                    FileObject copyCDQFile = checkForPreviousVersionOfCDQFile(targetObj.getPrimaryFile(), attachmentFileName);
                    doPaste(targetObj.getPrimaryFile(), attachmentFileName, attachmentUrl, copyCDQFile);
                } catch (IOException e) {
                    Logger.getLogger(getClass()).error(String.format("Failed to paste pdf file: %1$s", targetObj.getPrimaryFile().getName()), e);
                } finally {
                    progHandle.finish();
                }
            }
        });

        return null;
    }

    /**
     * The method returns the .cdq file whose name matches newFileName. If there is none, it offers
     * similarly prefixed .cdq files in a YES/NO dialog. It returns null when nothing matches or
     * the user does not answer YES.
     */
    public static FileObject checkForPreviousVersionOfCDQFile(FileObject destFolder, final String newFileName) {
        // Only the ".pdf" extension, in any case, is swapped: "pdfsong.PDF" becomes "pdfsong.cdq".
        FileObject retVal = destFolder.getFileObject(newFileName.replaceFirst("(?i)\\.pdf$", ".cdq"));

        if (retVal == null) {
            List<FileComboItem> alternateKeys = findAlternateKeyFiles(destFolder, newFileName);
            if (!alternateKeys.isEmpty()) {
                JPanel selectFilePanel = new JPanel(new BorderLayout());
                selectFilePanel.add(new JLabel(Bundle.LBL_SelectChordQueueToCopyDialogText()), BorderLayout.NORTH);
                // The combo box labels come from FileComboItem.toString, which shows each file's
                // name without its extension.
                JComboBox optionCombo = new JComboBox(alternateKeys.toArray());
                JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
                centerPanel.add(new JLabel(Bundle.LBL_SelectChordQueueToCopyDialogFile()));
                centerPanel.add(optionCombo);
                selectFilePanel.add(centerPanel, BorderLayout.CENTER);

                DialogDescriptor dd = new DialogDescriptor(selectFilePanel, Bundle.LBL_SelectChordQueueToCopyDialogTitle());
                dd.setOptionType(DialogDescriptor.YES_NO_OPTION);
                // With any answer other than YES, retVal stays null, and doPaste then creates a
                // fresh .cdq file from the template.
                if (DialogDisplayer.getDefault().notify(dd) == DialogDescriptor.YES_OPTION) {
                    FileComboItem selItem = (FileComboItem) optionCombo.getSelectedItem();
                    retVal = selItem.getFile();
                }
            }
        }

        return retVal;
    }

    private static List<FileComboItem> findAlternateKeyFiles(FileObject destFolder, final String newFileName) {
        List<FileComboItem> retVal = new ArrayList<>();
        // Without a "-" in the name there is no prefix to match, so no alternate file.
        // Example: "Amazing-Grace-2.pdf" gives prefix "Amazing-Grace".
        if (!newFileName.contains("-")) {
            return retVal;
        }
        // The prefix runs up to the last "-", so "Amazing-Grace-2.pdf" gives "Amazing-Grace".
        String prefix = newFileName.substring(0, newFileName.lastIndexOf("-"));
        for (FileObject file : destFolder.getChildren()) {
            // The match is on the name without extension and needs the exact lower-case extension
            // "cdq". With prefix "Amazing-Grace", both "Amazing-Grace.cdq" and
            // "Amazing-Grace-Live.cdq" qualify.
            if (file.getName().startsWith(prefix) && file.getExt().equals("cdq")) {
                retVal.add(new FileComboItem(file));
            }
        }
        return retVal;
    }

    /**
     * The method parses cdqFile and sets the value of the first property element whose name is the
     * sync URL key, then writes the whole document to cdqOutFile. If no such property exists, the
     * document is written out unchanged. The two files may be the same one: the input stream is
     * closed before the output stream is opened, which is what makes an in-place update work.
     */
    private static synchronized void copyChordQueueFileWithAttachmentLink(FileObject cdqFile, FileObject cdqOutFile, String attachmentURL) throws Exception {
        Document doc;
        try (InputStream inStream = cdqFile.getInputStream()) {
            doc = getdBuilder().parse(inStream);
            // normalize merges adjacent text nodes, so the written document does not keep
            // fragmented text from the parse.
            doc.getDocumentElement().normalize();
            NodeList propRefs = doc.getElementsByTagName("property");
            for (int i = 0; i < propRefs.getLength(); i++) {
                Node node = propRefs.item(i);
                if (node instanceof Element) {
                    Element elem = (Element) node;
                    String propName = elem.getAttribute("name");
                    if (propName.equals(PLANNING_CENTER_SYNC_URL_KEY)) {
                        elem.setAttribute("value", attachmentURL);
                        // Only the first matching property is updated; any later duplicates keep
                        // their old values.
                        break;
                    }
                }
            }
        }

        DOMSource source = new DOMSource(doc);

        try (OutputStream cdqOutStream = cdqOutFile.getOutputStream()) {
            StreamResult result = new StreamResult(cdqOutStream);
            getTransformer().transform(source, result);
        }
    }

    /**
     * There are three cases. If neither file exists, both are created and the .cdq file is built
     * from the template. If only a .cdq file to copy exists, the PDF is downloaded and a .cdq copy
     * is written under the new name. If the PDF exists, that .cdq file, if any, is updated in
     * place and the PDF is overwritten with a fresh download.
     */
    public static void doPaste(FileObject target, String fileName, String attachmentUrl, FileObject copyCDQFile, int tempo) throws IOException {
        // The ".pdf" extension is replaced case-insensitively, so "Song.PDF" gives "Song.cdq"; a
        // name that does not end in .pdf is left as it is.
        final String chordQueueFileName = fileName.replaceFirst("(?i)\\.pdf$", ".cdq");
        final FileObject targetPdfFile = target.getFileObject(fileName);

        if (copyCDQFile == null && targetPdfFile == null) {
            // Resources close in reverse order, so the PrintWriter is flushed into the .cdq stream
            // before that stream is closed. The download is opened before either target file is
            // created.
            try (InputStream pdfStream = PlanningCenterFacade.getInstance().getAttachment(attachmentUrl);
                    OutputStream cdqOutStream = target.createAndOpen(chordQueueFileName);
                    PrintWriter pWriter = new PrintWriter(cdqOutStream);
                    OutputStream pdfOutStream = target.createAndOpen(fileName);) {
                // The URL is escaped for use inside an XML attribute before it is substituted, and
                // a tempo of 120 becomes the text "120".
                String chordQueueFileContent = Bundle.LBL_ChordQueueTemplate()
                        .replace("URL_VALUE", XMLUtil.toAttributeValue(attachmentUrl))
                        .replace("TEMPO", Integer.toString(tempo));
                pWriter.print(chordQueueFileContent);
                FileUtil.copy(pdfStream, pdfOutStream);
            }
        } else if (copyCDQFile != null && targetPdfFile == null) { // we don't have a pdf file but we do have a chord queue
            try (InputStream pdfStream = PlanningCenterFacade.getInstance().getAttachment(attachmentUrl);
                    OutputStream pdfOutStream = target.createAndOpen(fileName);) {

                // The .cdq file is created empty here and then filled by the copy, which replaces
                // the sync URL with this attachment's URL.
                FileObject cdqOutFile = target.createData(chordQueueFileName);
                copyChordQueueFileWithAttachmentLink(copyCDQFile, cdqOutFile, attachmentUrl);
                FileUtil.copy(pdfStream, pdfOutStream);
            } catch (Exception ex) {
                // Any failure in this branch is rethrown as an IOException that names the PDF file
                // name.
                throw new IOException(String.format("Failed to create new file: %1$s", fileName), ex);
            }
        } else if (targetPdfFile != null) {
            if (copyCDQFile != null) { //make sure the chord queue file is up to date
                try {
                    // Passing the same file as input and output rewrites it in place with the
                    // current attachment URL.
                    copyChordQueueFileWithAttachmentLink(copyCDQFile, copyCDQFile, attachmentUrl);
                } catch (Exception ex) {
                    throw new IOException(String.format("Failed to update file: %1$s", copyCDQFile.getPath()), ex);
                }
            }
            try (InputStream pdfStream = PlanningCenterFacade.getInstance().getAttachment(attachmentUrl);
                    OutputStream pdfOutStream = targetPdfFile.getOutputStream();) {
                FileUtil.copy(pdfStream, pdfOutStream);
            } catch (Exception ex) {
                throw new IOException(String.format("Failed to update file: %1$s", targetPdfFile.getPath()), ex);
            }
        }
    }

    /**
     * This overload is the one used by paste(), which has no tempo from an arrangement.
     */
    public static void doPaste(FileObject target, String fileName, String attachmentUrl, FileObject copyCDQFile) throws IOException {
        doPaste(target, fileName, attachmentUrl, copyCDQFile, DEFAULT_TEMPO);
    }

    /**
     * The wrapper lets the combo box show file names while the selected item still gives back the
     * FileObject.
     */
    private static class FileComboItem {

        private FileObject file;

        public FileComboItem(FileObject file) {
            this.file = file;
        }

        @Override
        public String toString() {
            return file.getName();
        }

        public FileObject getFile() {
            return file;
        }
    }
}
