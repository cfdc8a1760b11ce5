/*
 * Picks the permission adapter once, at construction. It loads each listed implementation class by
 * name through reflection and keeps the first one that constructs; if none does, it falls back to
 * a no-op adapter. Callers read the chosen adapter through getAdapter and stop it through
 * shutdown.
 */
package com.garnotia.minecraft.auth.common.permissions;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.permissions.impl.NullPermissionAdapter;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionAdapterManager
{

  private static final List<String> ADAPTER_NAMES;

  static
  {
    // Package.toString gives "package " plus the name, so cutting eight characters leaves, for
    // example, com.garnotia.minecraft.auth.common.permissions.impl.
    String pkg = (PermissionAdapterManager.class.getPackage() + ".impl.");
    if (pkg.startsWith("package "))
      pkg = pkg.substring(8);

    final List<String> l = new ArrayList<>();
    l.add(pkg + "LuckPermsPermissionAdapter");

    ADAPTER_NAMES = Collections.unmodifiableList(l);
  }

  private final File cacheFile;

  private final SharedConfiguration config;
  private final ILogger logger;

  private IPermissionAdapter adapter;

  public PermissionAdapterManager(final File cacheFile, final SharedConfiguration config, final ILogger ilogger)
  {
    this.config = config;
    this.logger = ilogger;
    this.cacheFile = cacheFile;

    // Each candidate needs a (File, SharedConfiguration, ILogger) constructor. Any Exception from
    // lookup or construction, including one thrown inside the adapter's own constructor, moves on
    // to the next name.
    for (final String name : ADAPTER_NAMES)
    {
      try
      {
        final Class cls = Class.forName(name);
        final Constructor constructor = cls.getDeclaredConstructor(File.class, SharedConfiguration.class, ILogger.class);
        this.adapter = (IPermissionAdapter) constructor.newInstance(cacheFile, config, ilogger);
        ilogger.info("Using " + this.adapter.getPluginName() + " for permissions");
        break;
      }
      catch (final Exception e)
      {
        // not found
      }
    }
    // This ensures adapter is never null once construction ends.
    if (this.adapter == null)
    {
      this.logger.error("Could not find a supported permissions plugin");
      this.adapter = new NullPermissionAdapter(cacheFile, config, ilogger);
    }
  }

  public IPermissionAdapter getAdapter()
  {
    return this.adapter;
  }

  public void shutdown()
  {
    this.adapter.shutdown();
  }

}
