/*
 * Stand-in for the platform: saves rows to the in-memory data, giving new rows their ids.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] rows) {
        return Arrays.stream(rows).map(BusinessDataServiceHelper::store).map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }
}
