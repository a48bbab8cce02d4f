/*
 * Resolves JBoss Modules by identifier, serving identifiers that start with "service." from specs
 * registered at runtime and handing every other identifier to the boot module loader. Register and
 * unregister write to one static synchronized map, and the finder handed to the superclass reads
 * that same map. Every loader instance therefore sees the same set of registered service specs.
 */
package com.fenranor.service.module;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jboss.modules.Module;
import org.jboss.modules.ModuleFinder;
import org.jboss.modules.ModuleIdentifier;
import org.jboss.modules.ModuleLoadException;
import org.jboss.modules.ModuleLoader;
import org.jboss.modules.ModuleSpec;

/**
 * A Map based module loader.
 */
public class ServiceModuleLoader extends ModuleLoader {

  private static final String SERVICE_MODULE_IDENTIFIER_PREFIX = "service.";

  private final ServiceModuleFinder serviceModuleFinder = new ServiceModuleFinder();

  public ServiceModuleLoader() {
    // the finders share one static map, so specs registered through the field are visible here
    super(new ModuleFinder[] {new ServiceModuleFinder()});
  }

  @Override
  protected Module preloadModule(final ModuleIdentifier identifier) throws ModuleLoadException {
    // A prefix match here makes loadModuleLocal resolve the module through this loader's own
    // finder, so a spec must be registered before its module is first loaded.
    if (identifier.getName().startsWith(SERVICE_MODULE_IDENTIFIER_PREFIX)) {
      return loadModuleLocal(identifier);
    }
    // A module that is not a service one is still obtained through this loader, but its definition
    // comes from the boot module loader.
    return preloadModule(identifier, Module.getBootModuleLoader());
  }


  /**
   * A null spec is ignored. A spec whose identifier is already registered replaces the earlier
   * one.
   */
  public void registerService(ModuleSpec serviceModuleSpec) {
    this.serviceModuleFinder.addModule(serviceModuleSpec);
  }

  /**
   * Removal only drops the spec from the map and does nothing if the identifier is not there.
   */
  public void unregisterService(ModuleIdentifier moduleIdentifier) {
    this.serviceModuleFinder.removeModule(moduleIdentifier);
  }

  private static final class ServiceModuleFinder implements ModuleFinder {

    /**
     * The map is static and wrapped for synchronization, so registration from any thread is shared
     * by all finder instances.
     */
    private static final Map<ModuleIdentifier, ModuleSpec> moduleSpecs =
        Collections.synchronizedMap(new HashMap<ModuleIdentifier, ModuleSpec>());

    @Override
    public ModuleSpec findModule(ModuleIdentifier identifier, ModuleLoader delegateLoader)
        throws ModuleLoadException {
      return moduleSpecs.get(identifier);
    }

    private void addModule(ModuleSpec moduleSpec) {
      if (moduleSpec == null) {
        return;
      }
      moduleSpecs.put(moduleSpec.getModuleIdentifier(), moduleSpec);
    }

    private void removeModule(ModuleIdentifier moduleIdentifier) {
      moduleSpecs.remove(moduleIdentifier);
    }
  }
}
