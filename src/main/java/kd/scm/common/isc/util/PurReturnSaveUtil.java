/*
 * Adjusts head fields of "pur_return" notices: a business type code is mapped to return and
 * replenish types and then reset, a default confirm status is set, and the deprecated add hooks
 * only forward to the parent helper.
 */
package kd.scm.common.isc.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.eip.helper.PurReturnHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 退货通知单新增服务
 *  
 */
public class PurReturnSaveUtil extends PurReturnHelper {
	private static Log log = LogFactory.getLog(PurReturnSaveUtil.class);
	private static String ENTITY_KEY = "pur_return";

	protected String getEntityKey() {
		return ENTITY_KEY;
	}

	/**
	 * Biztype "111" sets replenish type "3" and "112" sets "1", both with return type "1"; any
	 * other code leaves those two fields as they were. Biztype then always becomes "1", so a
	 * second call no longer matches either branch. A null biztype throws on toString.
	 */
	protected DynamicObject setHeadSpecialProperties(DynamicObject obj) {
		if (StringUtils.equals("111", obj.get("biztype").toString())) {
			obj.set("rettype","1");
			obj.set("replenishtype","3");
		} else if (StringUtils.equals("112", obj.get("biztype").toString())) {
			obj.set("rettype","1");
			obj.set("replenishtype","1");
		}
		obj.set("biztype","1");
		return obj;
	}

	protected DynamicObject setHeadDefaultProperties(DynamicObject obj) {
		// Confirm status "B" is applied to every notice regardless of business type.
		obj.set("cfmstatus","B");
		return obj;
	}

	@SdkDeprecated
	@Override
	public void beforeAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap) {
		super.beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
	}

	@SdkDeprecated
	@Override
	public void afterAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap) {
		super.afterAddEntity(dynamicObjects, headDataMap, entryDataMap);
	}
}
