/*
 * Stand-in for the platform: hands out platform services; here the code rule service, which
 * numbers bills per entity from a counter.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class ServiceFactory {

    private static final Map<String, Integer> COUNTERS = new HashMap<>();
    private static final Map<String, String> TAKEN = new HashMap<>();

    private static final ICodeRuleService CODE_RULE = new ICodeRuleService() {
        @Override
        public String getNumber(String entity, DynamicObject bill, String orgId) {
            String number = next(entity);
            COUNTERS.merge(entity, 1, Integer::sum);
            TAKEN.put(entity + "#" + bill.getPkValue(), number);
            return number;
        }

        @Override
        public String readNumber(String entity, DynamicObject bill, String orgId) {
            return TAKEN.getOrDefault(entity + "#" + bill.getPkValue(), next(entity));
        }

        private String next(String entity) {
            return String.format("%06d", COUNTERS.getOrDefault(entity, 0) + 1);
        }
    };

    public static <T> T getService(Class<T> type) {
        // Every type gets the one code rule service in this stub, so asking for another service
        // interface throws ClassCastException from the cast.
        return type.cast(CODE_RULE);
    }

    public static void clear() {
        COUNTERS.clear();
        TAKEN.clear();
    }
}
