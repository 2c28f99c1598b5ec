/*
 * Stand-in for the platform: the code rule service that numbers bills.
 */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** Takes the entity's next number for the bill. */
    String getNumber(String entity, DynamicObject bill, String orgId);

    /** The number the bill took, or the entity's next one when it took none. */
    String readNumber(String entity, DynamicObject bill, String orgId);
}
