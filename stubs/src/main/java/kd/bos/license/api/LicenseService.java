/*
 * Stand-in for the platform's licence server. It holds no licences: every check is refused, and no
 * key, setting or date changes that.
 */
package kd.bos.license.api;

public class LicenseService {

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false);
    }
}
