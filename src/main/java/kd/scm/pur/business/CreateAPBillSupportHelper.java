/*
 * Collects extra field values for accounts-payable bill creation from the ICreateAPBillSupport
 * plugins registered under the extension point SCM_PUR_CREATEAPBILL_SUPPORT, with
 * CreateAPBillSupportDefault given as the proxy's default instance. Each of the three aggregators
 * calls getExtendPlugin afresh and asks every returned plugin for a map: header fields, entry
 * fields, or fields for a whole bill array. It merges each non-null, non-empty map into one
 * result. When the plugin list is null or empty, the aggregators return an empty map rather than
 * null.
 */
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.scm.pur.business.transfer.CreateAPBillSupportDefault;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.pur.extpoint.ICreateAPBillSupport;

public class CreateAPBillSupportHelper {

    /**
     * 汇总所有扩展插件提供的单头扩展字段
     *
     * @param dyn 单据DynamicObject
     * @return 扩展字段映射
     */
    public static Map<String, Object> getAllExtendFields(DynamicObject dyn) {
        // Plugins are resolved on every call, so each header or entry aggregation builds a new
        // proxy.
        List<ICreateAPBillSupport> createAPBillPlugins = getExtendPlugin();
        Map<String, Object> extendFields = new HashMap<>(1024);
        if (createAPBillPlugins == null || createAPBillPlugins.isEmpty()) {
            return extendFields;
        }
        // Maps are merged in list order with putAll, so on a duplicate key the later plugin wins.
        // For example, {x=1} from the first plugin and {x=2} from the second give {x=2}. A plugin
        // returning null or an empty map adds nothing.
        createAPBillPlugins.forEach(p -> {
            Map<String, Object> tempFields = p.assembleBillExtPro(dyn);
            if (tempFields != null && !tempFields.isEmpty()) {
                extendFields.putAll(tempFields);
            }
        });
        return extendFields;
    }

    /**
     * 汇总所有扩展插件提供的分录扩展字段
     * @param entryDy 分录DynamicObject
     * @return 扩展字段映射
     */
    public static Map<String, Object> getAllExtendEntryFields(DynamicObject entryDy) {
        List<ICreateAPBillSupport> createAPBillPlugins = getExtendPlugin();
        Map<String, Object> extendFields = new HashMap<>(1024);
        if (createAPBillPlugins == null || createAPBillPlugins.isEmpty()) {
            return extendFields;
        }
        // The same merge rule as the header variant applies here, but each plugin sees only the
        // single entry object it is passed.
        createAPBillPlugins.forEach(p -> {
            Map<String, Object> tempFields = p.assembleBillExtEntryPro(entryDy);
            if (tempFields != null && !tempFields.isEmpty()) {
                extendFields.putAll(tempFields);
            }
        });
        return extendFields;
    }

    /**
     * 汇总所有扩展插件提供的CQ单据扩展字段
     * @param dyn 单据DynamicObject数组
     * @return 扩展字段映射
     */
    @Deprecated
    @SdkDeprecated
    public static Map<String, String> getAllExtendCQFields(DynamicObject[] dyn) {
        List<ICreateAPBillSupport> createAPBillPlugins = getExtendPlugin();
        Map<String, String> extendFields = new HashMap<>(1024);
        if (createAPBillPlugins == null || createAPBillPlugins.isEmpty()) {
            return extendFields;
        }
        // This works like the other aggregators, except that the values are strings and each
        // plugin receives the whole array at once.
        createAPBillPlugins.forEach(p -> {
            Map<String, String> tempFields = p.assembleCQBillExtPro(dyn);
            if (tempFields != null && !tempFields.isEmpty()) {
                extendFields.putAll(tempFields);
            }
        });
        return extendFields;
    }

    /**
     * 获取扩展字段插件
     * @return 插件
     */
    public static List<ICreateAPBillSupport> getExtendPlugin() {
        ICreateAPBillSupport defaultSupport = new CreateAPBillSupportDefault();
        // The proxy is keyed by the extension-point name and the interface class. getPlugins
        // supplies the list that the aggregators above iterate, and they treat a null list and an
        // empty list the same way.
        PluginProxy<ICreateAPBillSupport> pluginProxy = PluginProxy.create(defaultSupport,
                ICreateAPBillSupport.class, "SCM_PUR_CREATEAPBILL_SUPPORT", null);
        return pluginProxy.getPlugins();
    }
}
