/*
 * Asks the platform's licence service whether a perform group is licensed.
 */
package kd.taxc.tsate.common.helper;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseService;

public class LicenseCheckServiceHelper {

    public static LicenseCheckResult checkTxftPerformGroup(String group) {
        return LicenseService.checkPerformGroup(group);
    }
}
