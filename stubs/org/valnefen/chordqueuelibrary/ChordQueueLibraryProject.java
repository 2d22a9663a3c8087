/*
 * Stand-in for the host application's chord queue library project type (not part of this module):
 * a project on a folder, named after it.
 */
package org.valnefen.chordqueuelibrary;

import java.io.IOException;
import java.io.UncheckedIOException;
import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public class ChordQueueLibraryProject implements Project {

    private final FileObject projectDirectory;

    public ChordQueueLibraryProject(FileObject projectDirectory) {
        this.projectDirectory = projectDirectory;
    }

    @Override
    public FileObject getProjectDirectory() {
        return projectDirectory;
    }

    @Override
    public Lookup getLookup() {
        return Lookups.singleton(this);
    }

    public String getProjectName() {
        return projectDirectory.getName();
    }

    /**
     * The project's sub folder of that name; null when it is missing and create is false.
     */
    public FileObject getFolderWithName(String name, boolean create) {
        FileObject folder = projectDirectory.getFileObject(name);
        try {
            return folder == null && create ? projectDirectory.createFolder(name) : folder;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
