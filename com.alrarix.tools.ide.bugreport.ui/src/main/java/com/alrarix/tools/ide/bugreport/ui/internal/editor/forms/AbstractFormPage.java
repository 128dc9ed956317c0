/*
 * Bug report editor pages build on this base, which decorates the form heading, fills its toolbar
 * and routes validation results to the section parts. Unless the editor is read-only, the toolbar
 * gets a screenshot action and a Submit button. getMessageManager wraps the managed form's message
 * manager in a MessageTracker. The tracker passes every call on, records the type of each message
 * and keeps the highest type. When that type changes while auto-update is on, it sets a matching
 * info, warning or error icon on the CTabItem that holds this page. handleValidation turns
 * auto-update off while it clears messages and lets each BaseSectionPart add new ones, then turns
 * it back on so the tab is decorated once with the final type.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.editor.forms;

import com.alrarix.tools.ide.bugreport.Report;
import com.alrarix.tools.ide.bugreport.ui.internal.BugReportUIPlugin;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.BugReportEditor;
import com.alrarix.tools.ide.bugreport.ui.internal.editor.EditorHelper;
import com.alrarix.tools.ide.bugreport.ui.internal.validation.MessageStatus;
import com.alrarix.tools.utils.Reflector;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.IMessage;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.IMessagePrefixProvider;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Common base class for the bug report editor pages.
 */
public abstract class AbstractFormPage
        extends FormPage
        implements IPartContainer {

    /**
     * Created on first use by getMessageManager; page messages must go through it so that its
     * recorded types stay in step with the wrapped manager.
     */
    private MessageTracker messageManager;
    /**
     * Null until the toolbar contribution creates its control, and always null on read-only
     * editors, which is why handleValidation checks it.
     */
    private Button sendButton;

    public AbstractFormPage(BugReportEditor editor, String id, String title) {
        super(editor, id, title);
    }

    /**
     * The cast holds because getMessageManager only ever returns a MessageTracker; the tracker's
     * highest type is mapped to a status severity by MessageStatus.
     */
    public int getStatusSeverity() {
        // because we install a proxying IMessageManager, we can effectively
        // ignore what comes out of the getMessageType() that is handled
        // automatically.
        return MessageStatus.convertMessageTypeToStatusSeverity(((MessageTracker) getMessageManager())
                .getMessageType());
    }

    @Override
    public IMessageManager getMessageManager() {
        // The first call wraps getManagedForm().getMessageManager(), so the managed form must
        // already exist when this runs.
        if (messageManager == null) messageManager = new MessageTracker(getManagedForm()
                .getMessageManager());

        return messageManager;
    }

    @Override
    public void setActivePage(String pageId) {
        getEditor().setActivePage(pageId);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        // custom headings ...
        managedForm.getToolkit().decorateFormHeading(managedForm.getForm().getForm());

        // page title
        managedForm.getForm().setText(getPartName());
        // Subclasses place their composites in the body with GridData, which only takes effect
        // under this GridLayout.
        managedForm.getForm().getBody().setLayout(new GridLayout());

        IToolBarManager toolbar = managedForm.getForm().getToolBarManager();
        createToolbar(toolbar);
        // update(true) makes the toolbar create its items, including the Submit control;
        // layout(true) then reflows the heading so the new toolbar gets room.
        toolbar.update(true);
        managedForm.getForm().layout(true);
    }

    protected Report getReport() {
        return ((BugReportEditor) getEditor()).getReport();
    }

    protected FormToolkit getToolkit() {
        return getManagedForm().getToolkit();
    }

    protected EditorHelper getEditorHelper() {
        return ((BugReportEditor) getEditor()).getEditorHelper();
    }

    /**
     * Adds nothing when the editor is read-only, so neither action nor Submit button exists there.
     */
    private void createToolbar(IToolBarManager toolbar) {
        if (!getEditorHelper().isReadOnly()) {
            // The icon comes from the plugin image registry under the key "capture".
            toolbar.add(new Action("Capture Screenshot", BugReportUIPlugin.getDefault()
                    .getImageRegistry().getDescriptor("capture")) {
                public void run() {
                    getEditorHelper().getScreenshotWindow().open();
                }
            });

            // The button is built only when the toolbar creates the contribution's control, so its
            // first enabled state is taken from the editor's current validation diagnostic rather
            // than waiting for handleValidation.
            toolbar.add(new ControlContribution("sendReport") {
                protected Control createControl(Composite parent) {
                    sendButton = getManagedForm().getToolkit().createButton(parent, "Submit",
                            SWT.PUSH);
                    sendButton.setEnabled(((BugReportEditor) getEditor())
                            .getValidationDiagnostic().getSeverity() != Diagnostic.ERROR);
                    sendButton.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            ((BugReportEditor) getEditor()).sendReport();
                        }
                    });
                    return sendButton;
                }
            });
        }
    }

    /**
     * A diagnostic of severity ERROR disables Submit; any lower severity, such as WARNING, leaves
     * it enabled. All page messages are then rebuilt from the diagnostic.
     */
    public void handleValidation(Diagnostic diagnostic) {
        // enable/disable the submit button
        if (sendButton != null) sendButton
                .setEnabled(diagnostic.getSeverity() != Diagnostic.ERROR);

        // call forward to the parts
        getMessageManager().setAutoUpdate(false);
        // With auto-update off the tracker still recomputes its type on each change, but it defers
        // tab decoration until auto-update is turned back on.
        getMessageManager().removeAllMessages();
        for (IFormPart part : getManagedForm().getParts()) {
            // Only BaseSectionPart parts receive the diagnostic; any other part is skipped.
            if (part instanceof BaseSectionPart) {
                ((BaseSectionPart) part).handleValidation(diagnostic);
            }
        }
        // This goes from off to on, which triggers exactly one tab decoration with the type left
        // after the parts have added their messages.
        getMessageManager().setAutoUpdate(true);
    }

    /**
     * Climbs from the page control through its ancestors. At each level whose parent is a
     * CTabFolder, it looks for the item whose control is the current composite; the first match
     * stops the search. If no tab is found, nothing is changed.
     */
    private void decoratePageTab(int messageType) {
        CTabItem tab = null;

        Composite c = (Composite) getPartControl();
        while (tab == null && c != null) {
            CTabFolder tabs = Reflector.tryCast(c.getParent(), CTabFolder.class);
            if (tabs != null) {

                for (CTabItem next : tabs.getItems()) {
                    if (next.getControl() == c) {
                        tab = next;
                        break;
                    }
                }
            }
            // The walk ends once it passes the topmost control, whose parent is null.
            c = c.getParent();
        }

        if (tab != null) {
            Image image;
            ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
            switch (messageType) {
                case IMessageProvider.INFORMATION:
                    image = images.getImage(ISharedImages.IMG_OBJS_INFO_TSK);
                    break;
                case IMessageProvider.WARNING:
                    image = images.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
                    break;
                case IMessageProvider.ERROR:
                    image = images.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
                    break;
                // NONE, and any type not listed above, removes the tab image.
                default: // IMessageProvider.NONE
                    image = null;
                    break;
            }
            tab.setImage(image);
        }
    }

    /**
     * IMessageManager decorator that records each message's type by key, separately for form-level
     * messages and for each control, so that it can report the highest type currently shown.
     */
    protected class MessageTracker
            implements IMessageManager {

        private final IMessageManager delegate;

        /**
         * Because the IMessageProvider constants rise from NONE through INFORMATION and WARNING to
         * ERROR, the numeric maximum is the most severe type.
         */
        private int messageType = IMessageProvider.NONE;

        /**
         * Form-level messages; adding a key again overwrites its stored type.
         */
        private Map<Object, Integer> messageTypes = new HashMap<Object, Integer>();
        /**
         * One key-to-type map per control, created when that control gets its first message.
         */
        private Map<Control, Map<Object, Integer>> controlMessageTypes = new HashMap<Control, Map<Object, Integer>>();

        MessageTracker(IMessageManager delegate) {
            this.delegate = delegate;
        }

        public int getMessageType() {
            return messageType;
        }

        @Override
        public void addMessage(Object key, String messageText, Object data, int type) {
            delegate.addMessage(key, messageText, data, type);
            // On add, messageType can only rise; it falls only when a removal triggers
            // calculateType.
            messageTypes.put(key, type);
            addType(type, true);
        }

        @Override
        public void addMessage(Object key, String messageText, Object data, int type,
                               Control control) {
            delegate.addMessage(key, messageText, data, type, control);
            Map<Object, Integer> cmessageTypes = controlMessageTypes.get(control);
            if (cmessageTypes == null) {
                cmessageTypes = new HashMap<Object, Integer>();
                controlMessageTypes.put(control, cmessageTypes);
            }

            cmessageTypes.put(key, type);
            addType(type, true);
        }

        /**
         * Raises messageType only for a higher type. For example, at WARNING an INFORMATION
         * message changes nothing, while an ERROR raises it to ERROR and, if notify is set, asks
         * for tab decoration.
         */
        private void addType(int type, boolean notify) {
            if (type > messageType) {
                messageType = type;
                if (notify) notifySeverityChanged();
            }
        }

        /**
         * Rebuilds the maximum from NONE across both maps with notify off, then decorates at most
         * once, and only if the result differs from the previous type.
         */
        private void calculateType() {
            int oldSeverity = messageType;
            messageType = IMessageProvider.NONE;

            for (int type : messageTypes.values()) {
                addType(type, false);
            }

            for (Map<Object, Integer> cmessageTypes : controlMessageTypes.values()) {
                for (int type : cmessageTypes.values()) {
                    addType(type, false);
                }
            }

            if (oldSeverity != messageType) {
                notifySeverityChanged();
            }
        }

        private void notifySeverityChanged() {
            // While auto-update is off, changes are only recorded; setAutoUpdate(true) applies
            // them to the tab later.
            if (isAutoUpdate()) {
                decoratePageTab(messageType);
            }
        }

        @Override
        public void removeMessage(Object key) {
            delegate.removeMessage(key);
            messageTypes.remove(key);
            calculateType();
        }

        @Override
        public void removeMessages() {
            // Clears only form-level messages; per-control messages remain and still count toward
            // the type.
            delegate.removeMessages();
            messageTypes.clear();
            calculateType();
        }

        @Override
        public void removeMessage(Object key, Control control) {
            delegate.removeMessage(key, control);
            Map<Object, Integer> cmessageTypes = controlMessageTypes.get(control);
            // When a control has no recorded messages, no recalculation is done.
            if (cmessageTypes != null) {
                cmessageTypes.remove(key);
                calculateType();
            }
        }

        @Override
        public void removeMessages(Control control) {
            delegate.removeMessages(control);
            controlMessageTypes.remove(control);
            calculateType();
        }

        @Override
        public void removeAllMessages() {
            delegate.removeAllMessages();
            messageTypes.clear();
            controlMessageTypes.clear();
            calculateType();
        }

        @Override
        public void update() {
            delegate.update();
        }

        @Override
        public void setAutoUpdate(boolean enabled) {
            // Checked before the delegate changes its flag, so decoration runs only on an
            // off-to-on switch. It then uses the current type, even if that type has not changed.
            boolean doUpdate = !isAutoUpdate() && enabled;
            delegate.setAutoUpdate(enabled);
            if (doUpdate) notifySeverityChanged();
        }

        @Override
        public boolean isAutoUpdate() {
            return delegate.isAutoUpdate();
        }

        @Override
        public void setMessagePrefixProvider(IMessagePrefixProvider provider) {
            delegate.setMessagePrefixProvider(provider);
        }

        @Override
        public IMessagePrefixProvider getMessagePrefixProvider() {
            return delegate.getMessagePrefixProvider();
        }

        @Override
        public void setDecorationPosition(int position) {
            delegate.setDecorationPosition(position);
        }

        @Override
        public int getDecorationPosition() {
            return delegate.getDecorationPosition();
        }

        @Override
        public String createSummary(IMessage[] messages) {
            return delegate.createSummary(messages);
        }

    }

}
