/*
 * Preference page for choosing the bug reporting tool (adapter), the on-error policy, and the
 * selected adapter's own options. The fields selectedDescriptor, onError and adapterConfigs hold
 * the page state, and the two combo listeners keep it in sync. Selecting an adapter updates the
 * description, shows that adapter's configuration in a stack, narrows the on-error choices to what
 * the adapter supports, and revalidates the page. performOk stores the policy and the active
 * adapter and purges cached errors if either changed. It then returns the result of the selected
 * configuration's own performOk.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.preferences;

import com.google.common.collect.Iterables;
import com.alrarix.tools.ide.bugreport.adapters.IBugReportAdapter;
import com.alrarix.tools.ide.bugreport.internal.adapters.BugReportAdapterRegistry;
import com.alrarix.tools.ide.bugreport.ui.adapters.IAdapterConfiguration;
import com.alrarix.tools.ide.bugreport.ui.internal.adapters.BugReportAdapterConfigurationRegistry;
import com.alrarix.tools.ide.bugreport.util.BugReportUtil;
import com.alrarix.tools.ide.bugreport.util.ErrorCache;
import com.alrarix.tools.ide.bugreport.util.ReportOnError;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Allows the user to configure bug report related preferences
 * such as the tool to use and when to send a report.
 *
 */
public class BugReportPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

  /** Id of this page */
  public static final String ID = "com.alrarix.tools.ide.bugreport.ui.internal.preferences.BugReportPreferencePage";
  
  /**
   * Holds the policy chosen in the state combo. The state listener overwrites it, it is null while
   * that combo has no selection, and performOk compares it with the stored value.
   */
  private ReportOnError onError;
  private Label descriptionText;
  /** Lists available adapter descriptors */
  private StructuredViewer adapterViewer;
  /** Allows selecting whether reports are sent automatically or not */
  private ComboViewer stateViewer;
  /** Configuration area for the currently selected adapter */
  private StackLayout configurationStack;
  /**
   * Holds only descriptors that have a registered configuration. A lookup with a null or
   * unconfigured descriptor returns null, which the code treats as "no options".
   */
  private Map<IBugReportAdapter.Descriptor, IAdapterConfiguration> adapterConfigs = new HashMap<IBugReportAdapter.Descriptor, IAdapterConfiguration>();
  /**
   * Hidden whenever the selected adapter has no configuration.
   */
  private Group configurationArea;
  
  /** The currently selected descriptor */
  private IBugReportAdapter.Descriptor selectedDescriptor = null;
  
  /** Listener for changes made on the currently selected adapter configuration */
  private Listener configListener = new Listener() {
    public void handleEvent(Event event) {
      // Revalidating on every configuration change keeps the page message and OK enablement
      // current.
      validate();
    }
  };

  public void init(IWorkbench workbench) {
  }

  protected Control createContents(Composite parent) {
    // This is only the starting value; selecting the state combo near the end of this method
    // replaces it through the listener.
    onError = BugReportUtil.getReportOnError();
    
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(2, false));
    
    Label adaptersLabel = new Label(composite, SWT.NONE);
    adaptersLabel.setText("Tool:");
    adapterViewer = new ComboViewer(composite, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
    // The default comparator sorts descriptors alphabetically by the label provider's text.
    adapterViewer.setComparator(new ViewerComparator());
    adapterViewer.setContentProvider(new ArrayContentProvider());
    adapterViewer.setLabelProvider(new LabelProvider());
    adapterViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    adapterViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        // Stop listening to old configuration
        if (selectedDescriptor != null && adapterConfigs.containsKey(selectedDescriptor)) {
          adapterConfigs.get(selectedDescriptor).removeListener(configListener);
        }
        selectedDescriptor = (IBugReportAdapter.Descriptor)((IStructuredSelection)event.getSelection()).getFirstElement();
        if (selectedDescriptor != null) {
          descriptionText.setText(selectedDescriptor.getDescription());
        } else {
          descriptionText.setText("");
        }
        // Update configuration area
        IAdapterConfiguration config = adapterConfigs.get(selectedDescriptor);
        if (config != null) {
          config.addListener(configListener);
          configurationStack.topControl = config.getControl();
          configurationArea.setVisible(true);
          configurationArea.layout();
        } else {
          configurationArea.setVisible(false);
        }
        // Refreshing reapplies the state filter for the new adapter. If the current policy is
        // filtered out, the state combo's selection empties and its listener applies the default.
        stateViewer.refresh();
        composite.layout();
        validate();
      }
    });
    Iterable<? extends IBugReportAdapter.Descriptor> descriptors = BugReportAdapterRegistry.getInstance().getEnabledAdapterDescriptors();
    // No selection is made yet. The listener above uses descriptionText, stateViewer and the
    // configuration area, so the active adapter is selected only after they exist.
    adapterViewer.setInput(Iterables.toArray(descriptors, IBugReportAdapter.Descriptor.class));
    // Empty filler label so the description wraps under the combo, in the second column.
    new Label(composite, SWT.NONE);
    descriptionText = new Label(composite, SWT.WRAP);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    // A wrapping label needs a width hint; without it the preferred size is one unwrapped line.
    gd.widthHint = 300; 
    descriptionText.setLayoutData(gd);
    
    new Label(composite, SWT.NONE).setText("On Error:");
    stateViewer = new ComboViewer(composite, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
    stateViewer.setContentProvider(new ArrayContentProvider());
    stateViewer.setLabelProvider(new ReportStateLabelProvider());
    stateViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    stateViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        onError = (ReportOnError)((IStructuredSelection)event.getSelection()).getFirstElement();
        // An empty selection is replaced by the default, which sets the selection again and
        // re-enters this listener with a non-null value.
        if (onError == null) {
          applyDefaultReportState();
        } else {
          // Update the report state for the adapter
          if (selectedDescriptor != null && adapterConfigs.containsKey(selectedDescriptor)) {
            adapterConfigs.get(selectedDescriptor).setReportOnError(onError);
          }
          validate();
        }
      }
    });
    // Filter out states that are not supported by the current selection
    stateViewer.addFilter(new ViewerFilter() {
      public boolean select(Viewer viewer, Object parentElement, Object element) {
        boolean result = true;
        if (selectedDescriptor != null) {
          ReportOnError onError = (ReportOnError)element;
          // NEVER is always offered; other states appear only if the adapter provides them.
          // Example: an adapter providing only BACKGROUND shows BACKGROUND and NEVER. With no
          // adapter selected, all states appear.
          result = onError == ReportOnError.NEVER || selectedDescriptor.getAdapter().provides(onError);
        }
        return result;
      }
    });
    stateViewer.setInput(ReportOnError.values());  
    
    configurationArea = new Group(composite, SWT.NONE);
    configurationArea.setVisible(false);
    configurationArea.setText("Options");
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    configurationArea.setLayoutData(gd);
    configurationStack = new StackLayout();
    // Zero margins let each configuration control fill the group.
    configurationStack.marginWidth = configurationStack.marginHeight = 0;
    configurationArea.setLayout(configurationStack);

    for (IBugReportAdapter.Descriptor descriptor : descriptors) {
      // Configurations are looked up by descriptor id and created once as children of the stacked
      // group, and only the stack's topControl is shown.
      IAdapterConfiguration config = BugReportAdapterConfigurationRegistry.getInstance().getAdapterConfiguration(descriptor.getId());
      if (config != null) {
        config.createControl(configurationArea);
        adapterConfigs.put(descriptor, config);
      }
    }
    IBugReportAdapter.Descriptor activeAdapterDescriptor = BugReportAdapterRegistry.getInstance().getActiveAdapterDescriptor();
    if (activeAdapterDescriptor != null) {
      // Select the active adapter
      adapterViewer.setSelection(new StructuredSelection(activeAdapterDescriptor));
    }
    // Selecting the stored policy runs the state listener, which forwards it to the selected
    // configuration and validates.
    stateViewer.setSelection(new StructuredSelection(BugReportUtil.getReportOnError()));
    validate();
    return composite;
  }
  
  /**
   * Validates the page state
   */
  private void validate() {
    String message = null;
    String errorMessage = null;
    boolean valid = true;
    // With no configuration, the page stays valid and shows no message.
    IAdapterConfiguration config = adapterConfigs.get(selectedDescriptor);    
    if (config != null) {
      valid = config.isValid();
      errorMessage = config.getErrorMessage();
      // An error message takes precedence; the configuration's ordinary message is shown only when
      // there is no error.
      if (errorMessage == null) {
        // Report any other messages
        message = config.getMessage();
      }
    }
    // Set our own page message
    setMessage(message);
    setErrorMessage(errorMessage);
    // Validity drives whether OK and Apply are enabled.
    setValid(valid);
  }
  
  protected void performDefaults() {
    // Every configuration is reset, not only the visible one.
    for (IAdapterConfiguration config : adapterConfigs.values()) {
      config.performDefaults();
    }
    // Select the default adapter
    adapterViewer.setSelection(new StructuredSelection(BugReportAdapterRegistry.getInstance().getDefaultAdapterDescriptor()));
    // Apply the default report state
    applyDefaultReportState();
  }
  
  // Applies the default ReportState based on the selected bug report adapter
  private void applyDefaultReportState() {
    // PROMPT is preferred; NEVER is the fallback because the filter always allows it.
    ReportOnError defaultOnError = ReportOnError.PROMPT;
    if (selectedDescriptor != null && !selectedDescriptor.getAdapter().provides(defaultOnError)) {
      // This adapter doesn't support the prompt state, select the 'Never' option
      defaultOnError = ReportOnError.NEVER;
    }
    stateViewer.setSelection(new StructuredSelection(defaultOnError));    
  }
  
  /* (non-Javadoc)
   * Method declared on IPreferencePage.
   */
  public boolean performOk() {
    boolean purge = false;
    // Example: stored PROMPT and chosen NEVER sets purge to true and saves NEVER.
    if (BugReportUtil.getReportOnError() != onError) {
      purge = true;
      BugReportUtil.setReportOnError(onError);
    }
    // Descriptors are compared by reference here.
    if (BugReportAdapterRegistry.getInstance().getActiveAdapterDescriptor() != selectedDescriptor) {
      purge = true;
      BugReportAdapterRegistry.getInstance().setActiveAdapter(selectedDescriptor);
    }
    if (purge) {
      // Settings changed, purge any pending errors
      ErrorCache.INSTANCE.purge();
    }
    boolean okResult = true;
    // The page-level settings above are already saved regardless of this result.
    if (adapterConfigs.containsKey(selectedDescriptor)) {
      okResult = adapterConfigs.get(selectedDescriptor).performOk();
    }
    return okResult;
  }
  
  private static class ReportStateLabelProvider extends LabelProvider {
    @Override
    public String getText(Object element) {
      switch ((ReportOnError)element) {
      case PROMPT:
        return "Prompt to send error report";
      case BACKGROUND:
        return "Send error report in the background";
      case NEVER:
        return "Never send error report";
      }
      // A value not matched by any case falls back to the default label text.
      return super.getText(element);
    }
  }
}
