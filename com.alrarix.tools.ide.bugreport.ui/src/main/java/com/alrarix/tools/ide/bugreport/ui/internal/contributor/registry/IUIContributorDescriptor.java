/*
 * Describes one registered UI contributor: its id, display name, the adapter id it pairs with, and
 * its contributor instance.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.contributor.registry;

import com.alrarix.tools.ide.bugreport.ui.internal.contributor.IUIContributor;

public interface IUIContributorDescriptor {

    String getId();
    
    String getName();
    
    String getAdapterId();
    
    IUIContributor getContributor();
}
