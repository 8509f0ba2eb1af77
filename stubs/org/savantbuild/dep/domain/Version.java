/*
 * Stand-in for the Savant build tool's Version, which no registry serves: a dotted version, ordered part by part as
 * numbers (1.10.0 is newer than 1.9.0) by the JDK's ModuleDescriptor.Version.
 */
package org.savantbuild.dep.domain;

import java.lang.module.ModuleDescriptor;

public class Version implements Comparable<Version> {
  private final ModuleDescriptor.Version version;

  public Version(String version) {
    this.version = ModuleDescriptor.Version.parse(version);
  }

  @Override
  public int compareTo(Version other) {
    return version.compareTo(other.version);
  }

  @Override
  public String toString() {
    return version.toString();
  }
}
