package kd.sdk.scm.pur.extpoint;

import kd.sdk.scm.common.extpoint.ITransferSupport;

/**
 * Extension point SCM_PUR_CREATEORDER_SUPPORT: extra entry fields for orders created from whole orders.
 */
public interface ICreateOrderSupport extends ITransferSupport {
}
