/*
 * Answers yes/no update-parameter switches. The app cache is checked first, pur_updateparamconfig
 * is queried on a miss, and the raw text found is cached under the same key.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the update-parameter configuration (pur_updateparamconfig), caching the values found.
 */
public class ParamConfigUtil {

    private static final IAppCache CACHE = AppCache.get("scm-pur-paramconfig");

    /** True when the config value of the key is "Y" or "true"; false when it is missing. */
    public static Boolean getCacheBooleanParamConfig(String key) {
        String value = CACHE.get(key, String.class);
        // A null cache value means a miss. Keys with no config row are never cached, so each call
        // for them queries again.
        if (value == null) {
            DynamicObject config = QueryServiceHelper.queryOne("pur_updateparamconfig", "paramvalue",
                    new QFilter[] { new QFilter("paramkey", "=", key) });
            if (config == null) {
                return Boolean.FALSE;
            }
            value = config.getString("paramvalue");
            CACHE.put(key, value);
        }
        // Any other text, such as "N" or "1", reads as false.
        return "Y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }
}
