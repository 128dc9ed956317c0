/*
 * Keeps UI contributor descriptors in a map keyed by id. The map is filled once, when the
 * singleton INSTANCE is built, by a RegistryReader subclass that writes into the same map object
 * that Impl owns. Lookups by id read that map directly. The active descriptor is chosen by
 * comparing each descriptor's adapter id with the id of the active adapter descriptor from
 * BugReportAdapterRegistry.
 */
package com.alrarix.tools.ide.bugreport.ui.internal.contributor.registry;

import com.google.common.collect.Maps;
import com.alrarix.tools.ide.bugreport.adapters.IBugReportAdapter;
import com.alrarix.tools.ide.bugreport.internal.adapters.BugReportAdapterRegistry;
import com.alrarix.tools.ide.bugreport.ui.internal.contributor.IUIContributor;
import com.alrarix.tools.utils.RegistryReader;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

public interface IUIContributorRegistry {

    /**
     * Built when the interface is first initialized; the constructor reads the extension registry
     * at that point and at no later time.
     */
    static final IUIContributorRegistry INSTANCE = new Impl();

    Collection<IUIContributorDescriptor> getUIContributorDescriptors();
    
    IUIContributorDescriptor getUIContributorDescriptor(String id);
    
    /**
     * Retrieves the currently active UI Contributor Descriptor.
     * 
     * That contributor must match the currently active adapter {@link com.alrarix.tools.ide.bugreport.adapters.IBugReportAdapter.Descriptor}
     */
    IUIContributorDescriptor getActiveUIContributorDescriptor();
    
    static class Impl implements IUIContributorRegistry {

        /**
         * Shared with the reader, which fills it during construction. A later entry with the same
         * id replaces an earlier one.
         */
        private Map<String, IUIContributorDescriptor> contributorDescriptors;
        
        private UIContributorReader reader = null;
        
        private Impl() {
            contributorDescriptors = Maps.newHashMap();
            // The reader receives this same map, so every descriptor accepted in doAdd lands in
            // contributorDescriptors before the constructor returns.
            reader = new UIContributorReader(contributorDescriptors);
            reader.readRegistry();
        }
        
        @Override
        public Collection<IUIContributorDescriptor> getUIContributorDescriptors() {
            // A read-only view over the live map values: callers cannot add or remove entries
            // through it.
            return Collections.unmodifiableCollection(this.contributorDescriptors.values());
        }

        @Override
        public IUIContributorDescriptor getUIContributorDescriptor(String id) {
            // Returns null for an id that no contributor element declared.
            return this.contributorDescriptors.get(id);
        }
        
        @Override
        public IUIContributorDescriptor getActiveUIContributorDescriptor() {
            // compareTo returning 0 means the two ids are equal strings. HashMap iteration order
            // is unspecified, so if two contributors name the same adapter, which one is returned
            // is not defined. doAdd rejects empty adapter ids, so getAdapterId is never null or
            // empty here.
            IBugReportAdapter.Descriptor adapter = BugReportAdapterRegistry.getInstance().getActiveAdapterDescriptor();
            for (IUIContributorDescriptor desc : getUIContributorDescriptors()) {
                if (adapter.getId().compareTo(desc.getAdapterId()) == 0) {
                    return desc;
                }
            }
            // No registered contributor names the active adapter.
            return null;
        }

        private static class UIContributorReader extends RegistryReader {
            private Map<String, IUIContributorDescriptor> descriptors;

            /**
             * Written in doAdd and holds the most recently accepted descriptor. It is not read
             * elsewhere.
             */
            @SuppressWarnings("unused")
            private UIContributorDescriptor currentDescriptor;

            UIContributorReader(Map<String, IUIContributorDescriptor> descriptors) {
                super("com.alrarix.tools.ide.bugreport.ui", "contributor");
                this.descriptors = descriptors;
            }

            @Override
            protected boolean doAdd(IConfigurationElement config, String extensionID, String extensionName) {
                String name = requireAttribute(config, "name");
                String id = requireAttribute(config, "id");
                // The adapterId attribute defaults to "", so an element that omits it fails the
                // isEmpty check below.
                String adapterString = getAttribute(config, "adapterId", "");
                // Returning false rejects the element and adds nothing to the map. A null from
                // requireAttribute and a missing or empty adapterId are treated the same way.
                if (adapterString == null || adapterString.isEmpty() || name == null || id == null) {
                    return false;
                }
                // The contributor is instantiated once, at read time, from the element's class
                // attribute. getContributor then returns that same instance on every call.
                IUIContributor instance = createExtension(config, "class",
                    IUIContributor.class);
                currentDescriptor = new UIContributorDescriptor(name, id, adapterString, instance);
                // A duplicate id overwrites the descriptor stored earlier.
                descriptors.put(id, currentDescriptor);
                return true;
            }

            /**
             * This is a non-static inner class, so each descriptor keeps a reference to the reader
             * that created it, and equality depends on that reader.
             */
            public class UIContributorDescriptor implements IUIContributorDescriptor {
                private String name;
                private String id;
                private String adapterId;
                private IUIContributor instance;

                protected UIContributorDescriptor(String name, String id, String adapterId, IUIContributor instance) {
                    this.name = name;
                    this.id = id;
                    this.adapterId = adapterId;
                    this.instance = instance;
                }

                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getName() {
                    return name;
                }

                private UIContributorReader getOuterType() {
                    return UIContributorReader.this;
                }

                @Override
                public int hashCode() {
                    final int prime = 31;
                    int result = 1;
                    // Worked through, result = 31 * (31 + readerHash) + idHash, where a null id
                    // contributes 0. Equal ids from the same reader therefore give equal hashes.
                    result = prime * result + getOuterType().hashCode();
                    result = prime * result + ((id == null) ? 0 : id.hashCode());
                    return result;
                }

                @Override
                public boolean equals(Object obj) {
                    if (this == obj)
                        return true;
                    if (obj == null)
                        return false;
                    if (getClass() != obj.getClass())
                        return false;
                    UIContributorDescriptor other = (UIContributorDescriptor) obj;
                    // Descriptors from different reader instances are never equal, even with the
                    // same id. Name, adapterId and instance are ignored in the comparison.
                    if (!getOuterType().equals(other.getOuterType()))
                        return false;
                    if (id == null) {
                        if (other.id != null)
                            return false;
                    } else if (!id.equals(other.id))
                        return false;
                    return true;
                }

                @Override
                public String toString() {
                    return "UIContributorDescriptor [id=" + id + ", name=" + name + "]";
                }

                @Override
                public IUIContributor getContributor() {
                    return instance;
                }

                @Override
                public String getAdapterId() {
                    return adapterId;
                }

            }
        }
    }
}
