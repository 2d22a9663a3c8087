/*
 * Supplies the localized strings used by the actions in this package. Each static method looks up
 * one key in the package's resource bundle through NbBundle.getMessage, and the methods that take
 * arguments pass them in as the message's format arguments, in parameter order. Callers get
 * ready-to-show text for menus, progress handles, dialogs and error messages, and
 * LBL_ChordQueueTemplate also supplies the body of a new chord queue file.
 */
package org.valnefen.chordmaestroplanningcenterintegration.actions;

/**
 * The class is package-private, so only classes in this package can reach these lookups.
 */
class Bundle {

    static String CTL_CreateChordQueueFileAction() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "CTL_CreateChordQueueFileAction");
    }

    static String CTL_RefreshFileFromPlanningCenterAction() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "CTL_RefreshFileFromPlanningCenterAction");
    }

    /**
     * The file names are passed as the first format argument and the count as the second, so the
     * bundle text must refer to them as {0} and {1} in that order.
     */
    static String ERR_FailedToRefreshFile(Object file_names, Object file_count) {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "ERR_FailedToRefreshFile", file_names, file_count);
    }

    static String ERR_FileRefreshErrorTitle() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "ERR_FileRefreshErrorTitle");
    }

    static String LBL_CannotRefreshFileFromPlanningCenter(Object number_of_files) {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_CannotRefreshFileFromPlanningCenter", number_of_files);
    }

    /**
     * @return Chord Queue template containing the place holders URL_VALUE and TEMPO
     */
    static String LBL_ChordQueueTemplate() {
        // doPaste fills the placeholders with plain String.replace, which swaps every occurrence.
        // The literal words URL_VALUE and TEMPO therefore must not appear anywhere else in the
        // template text.
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_ChordQueueTemplate");
    }

    static String LBL_ImportToProject() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_ImportToProject");
    }

    static String LBL_ImportingFile(Object file_name) {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_ImportingFile", file_name);
    }

    static String LBL_PastingFile(Object file_name) {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_PastingFile", file_name);
    }

    static String LBL_PleaseLogIntoPlanningCenterTitle() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_PleaseLogIntoPlanningCenterTitle");
    }

    /**
     * The count is used only as message text; the progress handle's work units are set separately
     * by the caller.
     */
    static String LBL_ProgressImportTitle(Object number_of_imported_files) {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_ProgressImportTitle", number_of_imported_files);
    }

    static String LBL_RefreshingFilesProgress(Object file_name) {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_RefreshingFilesProgress", file_name);
    }

    static String LBL_RefreshingFilesProgressTitle(Object number_of_files) {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_RefreshingFilesProgressTitle", number_of_files);
    }

    static String LBL_SelectChordQueueToCopyDialogFile() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_SelectChordQueueToCopyDialogFile");
    }

    static String LBL_SelectChordQueueToCopyDialogText() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_SelectChordQueueToCopyDialogText");
    }

    static String LBL_SelectChordQueueToCopyDialogTitle() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "LBL_SelectChordQueueToCopyDialogTitle");
    }

    static String MSG_FailedToConnectToPlanningCenter() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "MSG_FailedToConnectToPlanningCenter");
    }

    static String MSG_OnlyPlanningCenterFilesCanBeRefreshed() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "MSG_OnlyPlanningCenterFilesCanBeRefreshed");
    }

    static String MSG_PleaseLogIntoPlanningCenter() {
        return org.openide.util.NbBundle.getMessage(Bundle.class, "MSG_PleaseLogIntoPlanningCenter");
    }

    /**
     * The private constructor keeps this holder of static lookups from being instantiated.
     */
    private Bundle() {
    }
}
