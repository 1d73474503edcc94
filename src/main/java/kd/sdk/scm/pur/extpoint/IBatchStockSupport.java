package kd.sdk.scm.pur.extpoint;

import kd.sdk.scm.common.extpoint.ITransferSupport;

/**
 * Extension point SCM_PUR_BATCHSTOCK_SUPPORT: extra entry and head fields of supplier batch stock.
 */
public interface IBatchStockSupport extends ITransferSupport {
}
