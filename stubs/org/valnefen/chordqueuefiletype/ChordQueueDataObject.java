/*
 * Stand-in for the host application's chord queue file type (not part of this module): the
 * DataObject of a song's PDF, whose extension properties live in the .cdq file of the same name
 * beside it.
 */
package org.valnefen.chordqueuefiletype;

import java.io.IOException;
import java.io.InputStream;
import org.apache.log4j.Logger;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.xml.XMLUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@MIMEResolver.ExtensionRegistration(displayName = "PDF", mimeType = "application/pdf", extension = "pdf", position = 1000)
@DataObject.Registration(mimeType = "application/pdf", displayName = "Chord Queue", position = 300)
public class ChordQueueDataObject extends MultiDataObject {

    public ChordQueueDataObject(FileObject pf, MultiFileLoader loader) throws DataObjectExistsException {
        super(pf, loader);
    }

    /**
     * The value of the property element with that name in the .cdq file; null when there is none.
     */
    public String getExtensionProperty(String name) {
        FileObject cdqFile = getPrimaryFile().getParent().getFileObject(getPrimaryFile().getName(), "cdq");
        if (cdqFile == null) {
            return null;
        }
        try (InputStream in = cdqFile.getInputStream()) {
            NodeList props = XMLUtil.parse(new InputSource(in), false, false, null, null).getElementsByTagName("property");
            for (int i = 0; i < props.getLength(); i++) {
                Element prop = (Element) props.item(i);
                if (name.equals(prop.getAttribute("name"))) {
                    return prop.getAttribute("value");
                }
            }
        } catch (IOException | SAXException ex) {
            Logger.getLogger(getClass()).error("Failed to read " + cdqFile.getPath(), ex);
        }
        return null;
    }

    public boolean hasExtensionProperty(String name) {
        return getExtensionProperty(name) != null;
    }
}
