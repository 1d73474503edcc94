/*
 * Two running totals that start at zero; a null addend leaves its total unchanged, so adding 2,
 * null and 3 yields 5.
 */
package kd.scm.pur.common.domain;

import java.math.BigDecimal;

/**
 * Quantity and basic quantity summed over the rows written off against one source entry.
 */
public class WriteOffQtyRow {

    private BigDecimal qty = BigDecimal.ZERO;

    private BigDecimal basicQty = BigDecimal.ZERO;

    public void addQtyValue(BigDecimal value) {
        // BigDecimal is immutable, so the sum is reassigned rather than changed.
        qty = value == null ? qty : qty.add(value);
    }

    public void addBasicQtyValue(BigDecimal value) {
        basicQty = value == null ? basicQty : basicQty.add(value);
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getBasicQty() {
        return basicQty;
    }
}
