/*
 * Stand-in for the company platform's ru.telbeza.flexlm.LicenseFlexNet, the client of the FlexLM licence server
 * (not available): there is no licence server here, so every checkout is refused.
 */
package ru.telbeza.flexlm;

/**
 * Получение лицензии FlexNet.
 * <p>
 * Сервера лицензий нет: {@link #checkout(String, String, String)} всегда отказывает.
 */
public final class LicenseFlexNet {

  private LicenseFlexNet() {
  }

  /**
   * Checks a licence out. Always refused: prints the refusal on stderr and returns null,
   * whatever the licence file, feature or version.
   *
   * @param licenseFile the licence server or file ({@code LM_LICENSE_FILE}), may be null
   * @param feature the licensed feature
   * @param version the version asked for
   * @return always null (no licence)
   */
  public static Object checkout(String licenseFile, String feature, String version) {
    System.err.println("License checkout refused for feature \"" + feature + "\" version " + version
        + ": no FlexLM licence server is available (LM_LICENSE_FILE=" + licenseFile + ")");
    return null;
  }
}
