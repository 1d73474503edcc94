package kd.sdk.scm.scp.extpoint;

import kd.sdk.scm.common.extpoint.ITransferSupport;

/**
 * Extension point SCM_SCP_AUTOSTOCK_SUPPORT: extra entry fields of automatic stocking.
 */
public interface IAutoStockSupport extends ITransferSupport {
}
