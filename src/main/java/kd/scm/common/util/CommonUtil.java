/*
 * Converts quantities between a material's units and reads loose values as BigDecimal.
 * getDesQtyConv asks getUnitRate for each unit's rate, taken from the material's base unit or its
 * unitconv entries, then scales the quantity by fromRate over toRate.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Quantity conversion and number helpers.
 */
public class CommonUtil {

    /**
     * Converts qty from fromUnit to toUnit through the material's unit conversion (1 convunit =
     * rate baseunit, the base unit has rate 1), rounded HALF_UP to toUnit's precision. The same
     * unit, or a unit without a conversion, returns qty as is.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject fromUnit, BigDecimal qty,
            DynamicObject toUnit) {
        if (fromUnit == null || toUnit == null || fromUnit.getPkValue().equals(toUnit.getPkValue())) {
            return qty;
        }
        BigDecimal fromRate = getUnitRate(material, fromUnit);
        BigDecimal toRate = getUnitRate(material, toUnit);
        if (fromRate == null || toRate == null) {
            return qty;
        }
        // Example: with box rate 12 and base rate 1, 2 boxes to base at precision 0 gives 2 × 12 /
        // 1 = 24, and 5 base to box at precision 2 gives 5 / 12 = 0.42.
        return qty.multiply(fromRate).divide(toRate, toUnit.getInt("precision"), RoundingMode.HALF_UP);
    }

    private static BigDecimal getUnitRate(DynamicObject material, DynamicObject unit) {
        if (material == null) {
            return null;
        }
        Object unitId = unit.getPkValue();
        if (unitId.equals(material.getLong("baseunit"))) {
            return BigDecimal.ONE;
        }
        // Returns the rate of the first unitconv entry for the unit; a unit found nowhere gives
        // null, so the caller hands qty back unconverted.
        for (DynamicObject conv : material.getDynamicObjectCollection("unitconv")) {
            if (unitId.equals(conv.getLong("convunit"))) {
                return conv.getBigDecimal("rate");
            }
        }
        return null;
    }

    /**
     * A number or numeric text as BigDecimal; null or blank text gives ZERO.
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value == null ? "" : value.toString().trim();
        // Text that is not a valid number makes new BigDecimal throw NumberFormatException.
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
