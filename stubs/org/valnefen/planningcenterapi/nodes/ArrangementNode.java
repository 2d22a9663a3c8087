/*
 * Stand-in for the host application's Planning Center arrangement node (not part of this module):
 * an arrangement's BPM, with its attachment nodes as children.
 */
package org.valnefen.planningcenterapi.nodes;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;

public class ArrangementNode extends AbstractNode {

    private final int bpm;

    public ArrangementNode(int bpm, AttachmentNode... attachments) {
        super(new Children.Array());
        this.bpm = bpm;
        getChildren().add(attachments);
    }

    public int getBpm() {
        return bpm;
    }
}
