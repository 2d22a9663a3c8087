/*
 * Registers, through the NetBeans lookup, a provider that builds a PdfAttachmentPasteType for a
 * target folder, an attachment name and an attachment URL.
 */
package org.valnefen.chordmaestroplanningcenterintegration.actions;

import org.valnefen.planningcenterapi.services.PdfAttachmentPasteTypeProviderService;
import org.openide.loaders.DataObject;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = PdfAttachmentPasteTypeProviderService.class)
public class ChordMaestroPdfAttachmentPasteTypeProvider implements PdfAttachmentPasteTypeProviderService {

    @Override
    public PasteType createPdfPasteType(DataObject targetFolder, String attachFileName, String attachURL) {
        // The PasteType does no work when it is created; the download and file creation begin only
        // when its paste() is invoked.
        return new PdfAttachmentPasteType(targetFolder, attachFileName, attachURL);
    }
}
