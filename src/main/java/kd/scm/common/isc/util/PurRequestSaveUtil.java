/*
 * Adjusts head fields of "pur_request" bills: a business type code is mapped to return and
 * replenish types and then replaced, a default confirm status is set, and both add hooks pass
 * straight to the parent helper.
 */
package kd.scm.common.isc.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.eip.helper.PurRequestHelper;

/**
 * 采购申请保存处理的Helper
 *  
 */
public class PurRequestSaveUtil extends PurRequestHelper {
	private static String ENTITY_KEY = "pur_request";

	protected String getEntityKey() {
		return ENTITY_KEY;
	}

	/**
	 * Biztype "111" gives replenish type "3" and "112" gives "1", both with return type "1"; other
	 * codes leave those fields unchanged. Biztype is then always overwritten with "1", and a null
	 * biztype throws on toString.
	 */
	public DynamicObject setHeadSpecialProperties(DynamicObject obj) {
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
		// Every bill gets confirm status "B", whatever its other fields hold.
		obj.set("cfmstatus","B");
		return obj;
	}

	@Override
	public void beforeAddEntity(List<DynamicObject> dynamicObjects,
			Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap) {
		super.beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
	}
	
	@Override
	public void afterAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
		super.afterAddEntity(dynamicObjects, headDataMap, entryDataMap);
	}
}
