/*
 * The declaration-file task strategy of a supplier channel. Every channel builds its records and
 * params the same way, so they share one strategy.
 */
package kd.taxc.tsate.business.sbbfile;

import kd.taxc.tsate.common.constant.SupplierEnum;

public class SbbfileTaskStrategyFactory {

    private static final SbbfileTaskStrategy STRATEGY = new SbbfileTaskStrategy();

    public static SbbfileTaskStrategy get(SupplierEnum supplier) {
        return STRATEGY;
    }
}
