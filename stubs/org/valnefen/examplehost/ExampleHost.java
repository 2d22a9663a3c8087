/*
 * Example host: plays the part of the application that loads the module, with one command per action
 * (see README.md). It is not part of the module.
 *   import <project folder> <bpm> <file name>=<url>...
 *   paste <folder> <file name> <url>
 *   refresh <pdf>...
 */
package org.valnefen.examplehost;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import org.apache.log4j.BasicConfigurator;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.core.WindowSystem;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;
import org.valnefen.chordqueuelibrary.ChordQueueLibraryProject;
import org.valnefen.planningcenterapi.nodes.ArrangementNode;
import org.valnefen.planningcenterapi.nodes.AttachmentNode;
import org.valnefen.planningcenterapi.services.PdfAttachmentPasteTypeProviderService;

public final class ExampleHost {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        EventQueue.invokeAndWait(() -> {
            // The application's main window, where dialogs and the navigator window show.
            WindowSystem windowSystem = Lookup.getDefault().lookup(WindowSystem.class);
            windowSystem.init();
            windowSystem.load();
            windowSystem.show();
            try {
                switch (args[0]) {
                    case "import":
                        List<AttachmentNode> selection = new ArrayList<>();
                        for (String attachment : Arrays.copyOfRange(args, 3, args.length)) {
                            String[] nameAndUrl = attachment.split("=", 2);
                            selection.add(new AttachmentNode(nameAndUrl[0], nameAndUrl[1]));
                        }
                        importAttachments(new File(args[1]), Integer.parseInt(args[2]), selection.toArray(new AttachmentNode[0]));
                        break;
                    case "paste":
                        paste(new File(args[1]), args[2], args[3]);
                        break;
                    case "refresh":
                        refresh(Arrays.stream(args, 1, args.length).map(File::new).toArray(File[]::new));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown command: " + args[0]);
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The application stays up while the module works in the background.
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        System.exit(0);
    }

    /**
     * Opens the folder as a library project and chooses it in the "Import to Project" menu of the
     * selected attachments' popup, as the Planning Center window shows it.
     */
    public static void importAttachments(File projectFolder, int bpm, AttachmentNode... selection) {
        ChordQueueLibraryProject project = new ChordQueueLibraryProject(fileObject(projectFolder));
        OpenProjects.getDefault().open(new Project[]{project}, false);
        new ArrangementNode(bpm, selection);
        JPopupMenu popup = Utilities.actionsToPopup(selection[0].getActions(true), Lookups.fixed((Object[]) selection));
        for (MenuElement menu : popup.getSubElements()) {
            if (menu instanceof JMenu && ((JMenu) menu).getText().equals("Import to Project")) {
                for (MenuElement item : ((JMenu) menu).getPopupMenu().getSubElements()) {
                    if (((JMenuItem) item).getText().equals(project.getProjectName())) {
                        ((JMenuItem) item).doClick();
                        return;
                    }
                }
            }
        }
        throw new IllegalStateException("No import item for " + project.getProjectName());
    }

    /**
     * Pastes an attachment into a folder through the paste type provider in the default Lookup.
     */
    public static void paste(File folder, String fileName, String url) throws IOException {
        Lookup.getDefault().lookup(PdfAttachmentPasteTypeProviderService.class)
                .createPdfPasteType(DataObject.find(fileObject(folder)), fileName, url).paste();
    }

    /**
     * Runs File > Planning Center > Refresh Planning Center File on the selected PDFs.
     */
    public static void refresh(File... pdfs) throws IOException {
        List<DataObject> selection = new ArrayList<>();
        for (File pdf : pdfs) {
            selection.add(DataObject.find(fileObject(pdf)));
        }
        // A new instance from the registration: a shared one keeps the action of its last context.
        ContextAwareAction action = (ContextAwareAction) FileUtil.getConfigFile("Actions/File/"
                + "org-valnefen-chordmaestroplanningcenterintegration-actions-RefreshFileFromPlanningCenterAction.instance")
                .getAttribute("instanceCreate");
        action.createContextAwareInstance(Lookups.fixed(selection.toArray()))
                .actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, "refresh"));
    }

    private static FileObject fileObject(File file) {
        return FileUtil.toFileObject(FileUtil.normalizeFile(file));
    }
}
