/*
 * Adds a popup menu to selected Planning Center attachment nodes that imports their PDFs into an
 * open chord queue library project. The action takes the AttachmentNodes from a Lookup when it is
 * constructed. getPopupPresenter builds one submenu entry for each open ChordQueueLibraryProject.
 * Choosing an entry runs the import on a background RequestProcessor. For each node, the import
 * resolves the tempo, a safe file name and any earlier chord queue file, then hands the work to
 * PdfAttachmentPasteType.doPaste.
 */
package org.valnefen.chordmaestroplanningcenterintegration.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;
import org.valnefen.chordqueuelibrary.ChordQueueLibraryProject;
import org.valnefen.planningcenterapi.nodes.ArrangementNode;
import org.valnefen.planningcenterapi.nodes.AttachmentNode;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.filesystems.FileObject;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.util.actions.Presenter;

@ActionID(
        category = "File",
        id = "org.valnefen.chordmaestroplanningcenterintegration.actions.CreateChordQueueFileAction"
)
@ActionRegistration(
                displayName = "#CTL_CreateChordQueueFileAction",
                lazy = false
)
@ActionReference(path = "PlanningCenter/Attachments/Actions", position = 100)
public final class CreateChordQueueFileAction extends AbstractAction implements ContextAwareAction, Presenter.Popup {

    /**
     * This key string is the same one PdfAttachmentPasteType uses as the name of the property that
     * holds the attachment URL in a chord queue file.
     */
    public static final String PROP_PDF_URL = "planningcenter.sync.url";

    /**
     * All imports started from this action share one RequestProcessor, so the downloads run off
     * the event thread.
     */
    private static final RequestProcessor REQ_PROC = new RequestProcessor(CreateChordQueueFileAction.class);

    /**
     * The selection is captured once, when the action is built, and the import works on that
     * snapshot even if the selection changes afterwards.
     */
    private final List<AttachmentNode> context;

    public CreateChordQueueFileAction() {
        // The no-argument constructor reads the global selection context, so this instance sees
        // whatever nodes are currently selected.
        this(Utilities.actionsGlobalContext());
    }

    public CreateChordQueueFileAction(Lookup lookup) {
        context = new ArrayList<>();
        context.addAll(lookup.lookupAll(AttachmentNode.class));
    }

    /**
     * The work is done by the submenu items built in getPopupPresenter, not by this top-level
     * action.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {

    }

    @Override
    public Action createContextAwareInstance(Lookup actionContext) {
        // NetBeans calls this with the popup's context, so each popup gets an instance holding the
        // nodes it was opened on.
        return new CreateChordQueueFileAction(actionContext);
    }

    @Override
    public JMenuItem getPopupPresenter() {
        // If no chord queue library project is open, the submenu is returned with no entries.
        JMenu mnuImport = new JMenu(Bundle.LBL_ImportToProject());
        for (Project proj : OpenProjects.getDefault().getOpenProjects()) {
            if (proj instanceof ChordQueueLibraryProject) {
                mnuImport.add(new ImportToProjectAction((ChordQueueLibraryProject) proj));
            }
        }
        return mnuImport;
    }

    /**
     * One menu entry targets one project. The inner class reads the enclosing action's context
     * list, so it imports exactly the nodes captured by that action.
     */
    private class ImportToProjectAction extends AbstractAction {

        private ChordQueueLibraryProject proj;

        public ImportToProjectAction(ChordQueueLibraryProject proj) {
            super(proj.getProjectName());
            this.proj = proj;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            REQ_PROC.execute(new Runnable() {
                @Override
                public void run() {
                    // The handle gets one work unit per node, and step i+1 is reported as each
                    // file starts, so with 3 nodes it advances 1, 2, 3.
                    ProgressHandle progHandle = ProgressHandleFactory.createHandle(Bundle.LBL_ProgressImportTitle(context.size()));
                    progHandle.start(context.size());
                    try {
                        FileObject destFolder = proj.getFolderWithName("songs", false);
                        for (int i = 0; i < context.size(); i++) {
                            AttachmentNode node = context.get(i);
                            // The cast expects every attachment node's parent to be an
                            // ArrangementNode; any other parent type throws a ClassCastException,
                            // which ends the whole loop.
                            ArrangementNode arrangeNode = (ArrangementNode) node.getParentNode();
                            // A bpm of zero or less counts as unknown and falls back to
                            // DEFAULT_TEMPO, so a bpm of 0 gives 100 and 72 stays 72.
                            int tempo = arrangeNode.getBpm() > 0 ? arrangeNode.getBpm() : PdfAttachmentPasteType.DEFAULT_TEMPO;
                            String attachUrl = node.getAttachmentURL();
                            progHandle.progress(Bundle.LBL_ImportingFile(node.getAttachmentFileName()), (i + 1));
                            // Slashes become underscores so the name stays a single file in the
                            // destination folder; "Intro/Outro.pdf" becomes "Intro_Outro.pdf".
                            String newFileName = node.getAttachmentFileName().replaceAll("\\/", "_");
                            // This lookup can open a modal dialog asking which existing chord
                            // queue file to reuse, and it returns null when none is found or the
                            // user declines.
                            FileObject copyCDQFile = PdfAttachmentPasteType.checkForPreviousVersionOfCDQFile(destFolder, newFileName);
                            try {
                                PdfAttachmentPasteType.doPaste(destFolder, newFileName, attachUrl, copyCDQFile, tempo);
                            } catch (Exception e) {
                                Logger.getLogger(getClass()).error(String.format("Failed to import pdf file: %1$s", node.getAttachmentFileName()), e);
                            }
                        }
                    }  finally {
                        // The handle is finished in finally, so the progress bar closes even when
                        // a runtime exception escapes the loop.
                        progHandle.finish();
                    }
                }
            });
        }
    }
}
