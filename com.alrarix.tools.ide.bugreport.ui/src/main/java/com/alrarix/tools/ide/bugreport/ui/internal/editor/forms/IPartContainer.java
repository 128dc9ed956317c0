/*
 * Lets parts switch the active page and reach the message manager.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import org.eclipse.ui.forms.IMessageManager;

public interface IPartContainer {

    void setActivePage(String pageId);

    IMessageManager getMessageManager();
}
