/*
 * Stand-in for the host application's Planning Center service interface (not part of this module):
 * the Planning Center side looks it up in the default Lookup to paste a PDF attachment into a folder.
 */
package org.valnefen.planningcenterapi.services;

import org.openide.loaders.DataObject;
import org.openide.util.datatransfer.PasteType;

public interface PdfAttachmentPasteTypeProviderService {

    PasteType createPdfPasteType(DataObject targetFolder, String attachFileName, String attachURL);
}
