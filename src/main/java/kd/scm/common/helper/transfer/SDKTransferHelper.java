/*
 * Collects the extension field definitions that transfer plugins declare, and reads a bill's
 * values for such fields. getSDKHeadMap and getSDKEntryMap load every plugin of an extension point
 * through getPlugins and merge one kind of field map from each. executeTransfer turns a bill into
 * key-to-text values for a given field map.
 */
package kd.scm.common.helper.transfer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.scm.common.extpoint.ITransferSupport;

/**
 * Extension fields of the transfer extension points, and the bill values of such fields.
 */
public class SDKTransferHelper {

    /**
     * Field key → text value of the bill for each key of extEntryProMap: the head value, else the
     * materialentry rows' values joined with ","; keys the bill lacks are left out. A reference gives
     * its id.
     */
    public static Map<String, String> executeTransfer(DynamicObject bill, Map<String, String> extEntryProMap) {
        Map<String, String> values = new LinkedHashMap<>(16);
        for (String key : extEntryProMap.keySet()) {
            // A head property wins over an entry column with the same key; only keys absent from
            // the head are looked up in materialentry.
            if (bill.containsProperty(key)) {
                values.put(key, toText(bill.get(key)));
            } else if (bill.containsProperty("materialentry")) {
                StringJoiner rowValues = null;
                for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                    if (row.containsProperty(key)) {
                        // The joiner is created on the first row holding the key, so a key that no
                        // row has is left out rather than mapped to an empty string; e.g. rows
                        // with qty 2 and 5 give "2,5".
                        rowValues = rowValues == null ? new StringJoiner(",") : rowValues;
                        rowValues.add(toText(row.get(key)));
                    }
                }
                if (rowValues != null) {
                    values.put(key, rowValues.toString());
                }
            }
        }
        return values;
    }

    /** Entry fields (key → label) of every plugin of the extension point, merged in order. */
    public static Map<String, String> getSDKEntryMap(String extPoint, Class<?> type, Class<?> defaultType) {
        return mergeFields(extPoint, type, defaultType, ITransferSupport::getExtEntryFields);
    }

    /** Head fields (key → label) of every plugin of the extension point, merged in order. */
    public static Map<String, String> getSDKHeadMap(String extPoint, Class<?> type, Class<?> defaultType) {
        return mergeFields(extPoint, type, defaultType, ITransferSupport::getExtHeadFields);
    }

    private static Map<String, String> mergeFields(String extPoint, Class<?> type, Class<?> defaultType,
            Function<ITransferSupport, Map<String, String>> pluginFields) {
        Map<String, String> fields = new LinkedHashMap<>(16);
        for (Object plugin : getPlugins(extPoint, type, defaultType)) {
            Map<String, String> values = pluginFields.apply((ITransferSupport) plugin);
            if (values != null) {
                // Plugins are read in the order returned, and a later plugin's label replaces an
                // earlier one for the same key.
                fields.putAll(values);
            }
        }
        return fields;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static List<?> getPlugins(String extPoint, Class type, Class<?> defaultType) {
        // An instance of defaultType is created by class name and passed to PluginProxy along with
        // the interface type and the extension point.
        Object defaultPlugin = TypesContainer.createInstance(defaultType.getName());
        return PluginProxy.create(defaultPlugin, type, extPoint, null).getPlugins();
    }

    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            // References become their pk text, and null becomes an empty string.
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : String.valueOf(value);
    }
}
