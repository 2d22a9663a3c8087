/*
 * Stand-in for the host application's Planning Center navigator window (not part of this module),
 * where the user signs in: registered under its preferred ID, empty.
 */
package org.valnefen.planningcenterapi.navigator;

import org.openide.windows.TopComponent;

@TopComponent.Description(preferredID = "PlanningCenterNavigatorTopComponent",
        persistenceType = TopComponent.PERSISTENCE_NEVER)
@TopComponent.Registration(mode = "explorer", openAtStartup = false)
public final class PlanningCenterNavigatorTopComponent extends TopComponent {

    public PlanningCenterNavigatorTopComponent() {
        setName("Planning Center");
    }
}
