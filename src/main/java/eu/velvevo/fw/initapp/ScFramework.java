/*
 * Holds the running framework version in a static field and mirrors its three numbers into the
 * scenari.version.major, medium and minor properties. A null version is stored as the shared
 * undefined version, which publishes -1 for each.
 */
package eu.velvevo.fw.initapp;

public class ScFramework {
  
  private static ScVersion sFrameworkVersion = ScVersion.UNDEFINED_VERSION;
  
  public static final ScVersion getFrameworkVersion() {
    return sFrameworkVersion;
  }

  public static final void setFrameworkVersion(ScVersion p_frameworkVersion) {
    if(p_frameworkVersion == null) {
      p_frameworkVersion = ScVersion.UNDEFINED_VERSION;
    }
    sFrameworkVersion = p_frameworkVersion;
    SystemProps.setProperty("scenari.version.major", Integer.toString(p_frameworkVersion.getMajorVersion()));
    SystemProps.setProperty("scenari.version.medium", Integer.toString(p_frameworkVersion.getMediumVersion()));
    SystemProps.setProperty("scenari.version.minor", Integer.toString(p_frameworkVersion.getMinorVersion()));
  }

}
