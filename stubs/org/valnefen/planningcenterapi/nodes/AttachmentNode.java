/*
 * Stand-in for the host application's Planning Center attachment node (not part of this module):
 * a leaf under an ArrangementNode, whose actions are those registered at ACTIONS_PATH.
 */
package org.valnefen.planningcenterapi.nodes;

import javax.swing.Action;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.Utilities;

public class AttachmentNode extends AbstractNode {

    /**
     * Layer folder whose actions the node offers in its popup.
     */
    public static final String ACTIONS_PATH = "PlanningCenter/Attachments/Actions";

    private final String attachmentFileName;
    private final String attachmentURL;

    public AttachmentNode(String attachmentFileName, String attachmentURL) {
        super(Children.LEAF);
        setName(attachmentFileName);
        this.attachmentFileName = attachmentFileName;
        this.attachmentURL = attachmentURL;
    }

    public String getAttachmentFileName() {
        return attachmentFileName;
    }

    public String getAttachmentURL() {
        return attachmentURL;
    }

    @Override
    public Action[] getActions(boolean context) {
        return Utilities.actionsForPath(ACTIONS_PATH).toArray(new Action[0]);
    }
}
