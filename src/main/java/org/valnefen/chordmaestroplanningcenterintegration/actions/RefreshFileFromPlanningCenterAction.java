/*
 * Re-downloads the selected Chord Maestro files that carry a Planning Center sync URL and
 * overwrites their local contents with the result. actionPerformed keeps only the selected data
 * objects that have the "planningcenter.sync.url" extension property. If the facade reports a
 * connection, it hands that list to a PDFFileRefreshTask on a shared background RequestProcessor.
 * Otherwise it asks the user to log in and opens the navigator window, and if nothing qualifies it
 * shows an error. The task downloads each file in turn under one progress handle, collects the
 * names of files that failed, and reports them together after progress finishes.
 */
package org.valnefen.chordmaestroplanningcenterintegration.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.valnefen.chordqueuefiletype.ChordQueueDataObject;
import org.valnefen.planningcenterapi.PlanningCenterFacade;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle.Messages;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Because the registration is lazy and the constructor takes a List of ChordQueueDataObject, the
 * platform builds this action from the current selection only when the menu item is invoked.
 */
@ActionID(
        category = "File",
        id = "org.valnefen.chordmaestroplanningcenterintegration.actions.RefreshFileFromPlanningCenterAction"
)
@ActionRegistration(
                displayName = "#CTL_RefreshPlanningCenterFile",
                lazy = true
)
@ActionReference(path = "Menu/File/PlanningCenter", position = 2000)
@Messages({"CTL_RefreshPlanningCenterFile=Refresh Planning Center File",
    "MSG_OnlyPlanningCenterFilesCanBeRefreshed=Only Chord Maestro files from Planning Center can be refreshed from Planning Center",
    "LBL_CannotRefreshFileFromPlanningCenter=Cannot Refresh File From Planning Center ({0})",
    "LBL_PleaseLogIntoPlanningCenterTitle=Please Log Into Planning Center",
    "# {0} - File Count",
    "LBL_RefreshingFilesProgressTitle=Refreshing {0} Files",
    "# {0} - File Name",
    "LBL_RefreshingFilesProgress=Refreshing {0}",
    "ERR_FileRefreshErrorTitle=Error Refreshing File(s) from Planning Center",
    "# {0} - File List",
    "# {1} - Count",
    "ERR_FailedToRefreshFile=Failed to refresh the following files from Planning Center:\n{0}",
    "MSG_FailedToConnectToPlanningCenter=Failed to connect to Planning Center to refresh file"
})
public final class RefreshFileFromPlanningCenterAction implements ActionListener {
    
    // Processor that runs the refresh tasks
    private static final RequestProcessor REQ_PROC = new RequestProcessor(RefreshFileFromPlanningCenterAction.class);
    
    // The whole selection as supplied by the platform; it may include files that have no sync URL,
    // which actionPerformed filters out.
    private final List<ChordQueueDataObject> context;

    public RefreshFileFromPlanningCenterAction(List<ChordQueueDataObject> context) {
        this.context = context;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Collects only the files that can be refreshed; the rest of the selection is silently
        // skipped unless nothing qualifies at all.
        ArrayList<ChordQueueDataObject> itemsToRefresh = new ArrayList<>();
        for (ChordQueueDataObject dataObj : context) {
            // Has sync URL?
            if (dataObj.hasExtensionProperty("planningcenter.sync.url")) {
                itemsToRefresh.add(dataObj);
            }
        }
        
        // An empty filtered list means no selected file came from Planning Center, which is
        // handled by the error branch below.
        if (!itemsToRefresh.isEmpty()) {
            // Are we connected to Planning Center? Can't refresh from Planning Center
            // without being connected to Planning Center...
            if (PlanningCenterFacade.getInstance().isConnected()) {
                // Yep we're connected, so we should be okay to refresh now
                REQ_PROC.execute(new PDFFileRefreshTask(itemsToRefresh));
            } else {
                // Can't refresh files without being connected to Planning Center first
                DialogDescriptor dd = new DialogDescriptor(
                        Bundle.MSG_PleaseLogIntoPlanningCenter(),
                        Bundle.LBL_PleaseLogIntoPlanningCenterTitle());
                // A single OK button, because the dialog is only informational.
                dd.setOptions(new Object[]{DialogDescriptor.OK_OPTION});
                dd.setMessageType(DialogDescriptor.INFORMATION_MESSAGE);
                // notifyLater queues the dialog instead of blocking, so the navigator window below
                // opens while the message is still pending.
                DialogDisplayer.getDefault().notifyLater(dd);
                // Bring up the Navigator so the user can sign in
                TopComponent pcTopComponent = 
                        WindowManager.getDefault().findTopComponent("PlanningCenterNavigatorTopComponent");
                // Opens the navigator only when it is closed, so an already open window is left as
                // it is.
                if (!pcTopComponent.isOpened()) {
                    pcTopComponent.open();
                }
            }
        } else {
            // No files to refresh in the selection...
            DialogDescriptor dd = new DialogDescriptor(
                    Bundle.MSG_OnlyPlanningCenterFilesCanBeRefreshed(),
                    Bundle.LBL_CannotRefreshFileFromPlanningCenter(context.size()));
            // With several files selected and none refreshable, the title shows the selection
            // count, for example "Cannot Refresh File From Planning Center (3)".
            dd.setOptions(new Object[] {
                DialogDescriptor.OK_OPTION
            });
            dd.setMessageType(DialogDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notifyLater(dd);
        }
    }

    /**
     * Handles refreshing a PDF file from Planning Center using its sync URL.
     * Requires the user be logged into Planning Center before invoking this.
     */
    private class PDFFileRefreshTask implements Runnable {

        // The data objects to refresh from Planning Center
        List<ChordQueueDataObject> itemsToRefresh;
        
        /**
         * Receives the already filtered list, so every item is expected to have a sync URL
         * property.
         */
        public PDFFileRefreshTask(List<ChordQueueDataObject> itemsToRefresh) {
            this.itemsToRefresh = itemsToRefresh;
        }
        
        @Override
        public void run() {
            try {
                // The progress bar has one unit per file, so three files give a total of 3.
                ProgressHandle progHandle = ProgressHandleFactory.createHandle(
                        Bundle.LBL_RefreshingFilesProgressTitle(itemsToRefresh.size()));
                progHandle.start(itemsToRefresh.size());
                ArrayList<String> failedImportFiles = new ArrayList<>();
                try {
                    for (int i=0; i < itemsToRefresh.size(); i++) {
                        ChordQueueDataObject dataObj = itemsToRefresh.get(i);
                        FileObject pdfFile = dataObj.getPrimaryFile();
                        // Reports i + 1 so that the bar reads 1 after the first file and reaches
                        // the total on the last file.
                        progHandle.progress(Bundle.LBL_RefreshingFilesProgress(pdfFile.getNameExt()), i + 1);

                        // Turn "&amp;" escapes in the sync URL, repeated or not, back into a plain "&"
                        String refreshURL = dataObj.getExtensionProperty("planningcenter.sync.url");
                        // A worked case: "&amp;amp;amp;" becomes "&". A bare "&" with no "amp;"
                        // after it is left unchanged.
                        refreshURL = refreshURL.replaceAll("\\&(amp\\;)+", "&");

                        // Both streams are closed by try-with-resources. A failure in the download
                        // or the copy is caught for this file only, so the loop goes on to the
                        // next file.
                        try (InputStream pdfStream = PlanningCenterFacade.getInstance().getAttachment(refreshURL)) {
                            try (OutputStream pdfOutStream = pdfFile.getOutputStream()) {
                                // Overwrite the file with the downloaded PDF stream
                                FileUtil.copy(pdfStream, pdfOutStream);
                            }
                        } catch(Exception ex) {
                            // Records the display name for the summary dialog; the log entry gets
                            // the full path and the exception.
                            failedImportFiles.add(pdfFile.getNameExt());
                            Logger.getLogger(this.getClass()).error(
                                    String.format("Failed to refresh file: %1$s", pdfFile.getPath()), ex);
                        }
                    }
                } finally {
                    // Placed in finally so that the progress handle is finished, and collected
                    // failures are reported, even if the loop stops on an unchecked exception.
                    progHandle.finish();

                    if (!failedImportFiles.isEmpty()) {
                        // Builds one line per failed file, for example
                        // "-song.pdf\n-setlist.pdf\n", to insert into the message.
                        StringBuilder sBuilder = new StringBuilder();
                        for (String fImportFile : failedImportFiles) {
                            sBuilder.append("-");
                            sBuilder.append(fImportFile);
                            sBuilder.append("\n");
                        }

                        // The count is passed as the second message argument alongside the file
                        // list.
                        String msg = Bundle.ERR_FailedToRefreshFile(sBuilder.toString(), failedImportFiles.size());
                        // The message is word-wrapped at 80 columns so that a long file list does
                        // not make the dialog too wide.
                        DialogDescriptor errorDialog = new DialogDescriptor(
                                Utilities.wrapString(msg, 80, BreakIterator.getWordInstance(), false),
                                Bundle.ERR_FileRefreshErrorTitle());
                        errorDialog.setMessageType(DialogDescriptor.ERROR_MESSAGE);
                        errorDialog.setOptions(new Object[]{DialogDescriptor.OK_OPTION});
                        DialogDisplayer.getDefault().notifyLater(errorDialog);
                    }
                }
            } catch (Exception e) {
                // Some kind of refresh failure
                DialogDescriptor dd = new DialogDescriptor(
                        Bundle.MSG_FailedToConnectToPlanningCenter(),
                        Bundle.LBL_CannotRefreshFileFromPlanningCenter(itemsToRefresh.size()));
                // Reached when something fails outside the per-file catch, for example while
                // creating the progress handle. The title reports how many files were meant to be
                // refreshed.
                dd.setMessageType(DialogDescriptor.ERROR_MESSAGE);
                dd.setOptions(new Object[] {
                    DialogDescriptor.OK_OPTION
                });
                DialogDisplayer.getDefault().notifyLater(dd);
            }
        }
        
    }
    
}
