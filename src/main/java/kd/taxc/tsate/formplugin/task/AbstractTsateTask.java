/*
 * Base class for scheduled tasks that runs each job only after a license check on the "tsdcs"
 * perform group. The scheduler calls execute, which calls the subclass's doExecute only when the
 * check reports a license. Otherwise the run ends after a warning log.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tsate.common.helper.LicenseCheckServiceHelper;

public abstract class AbstractTsateTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(AbstractTsateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        LicenseCheckResult licenseCheckResult = LicenseCheckServiceHelper.checkTxftPerformGroup("tsdcs");
        if (licenseCheckResult.getHasLicense()) {
            doExecute(requestContext, params);
        } else {
            LOGGER.warn("tsate-税企直连许可校验不通过，请提醒客户");
        }
    }

    /**
     * 实际执行方法，抽象函数
     * @param requestContext
     * @param params
     */
    abstract void doExecute(RequestContext requestContext, Map<String, Object> params);
}
