/*
 * Seeds a small data set through the platform's save helper, runs the purchase auto-check task
 * once with a parameter map naming one monitor record, then prints the pur_check bills and
 * pur_autocheck_log records found afterwards. newObject and save build and persist every record,
 * inStock adds an in-stock bill with material entries, and dayOfMonth supplies the bill dates.
 * Records are saved in dependency order because later records hold references to earlier ones. The
 * user is set on the request context before the task runs.
 */
package example;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.business.PurAutocheckExeTask;

/**
 * Plays the host: stores a small data set, then starts the auto-check task as the scheduler would
 * and prints the check statements and the run log that the project's code produced.
 */
public class AutoCheckExample {

    public static void main(String[] args) {
        RequestContext context = RequestContext.get();
        DynamicObject user = save(newObject("bos_user", "number", "admin", "name", "Administrator"));
        // The user id on the request context is the primary key read back from the saved user,
        // cast to Long.
        context.setUserId((Long) user.getPkValue());
        context.setUserName("Administrator");
        context.setTraceId("example-trace");

        save(newObject("bd_jointdatachannel", "number", "self", "name", "Own system", "systemtype", "self",
                "isdefault", true, "enable", true));
        DynamicObject org = save(newObject("bos_org", "number", "1000", "name", "Head office"));
        DynamicObject pcs = save(newObject("bd_measureunits", "number", "pcs", "name", "Piece", "precision", 2));
        DynamicObject bolt = save(newObject("bd_material", "number", "M-001", "name", "Bolt", "baseunit", pcs));
        DynamicObject nut = save(newObject("bd_material", "number", "M-002", "name", "Nut", "baseunit", pcs));
        DynamicObject acme = save(newObject("bd_supplier", "number", "S-001", "name", "Acme Parts"));
        DynamicObject other = save(newObject("bd_supplier", "number", "S-002", "name", "Other Metals"));
        save(newObject("pur_autocheck", "number", "AC-001", "name", "Monthly check of Acme", "isenable", true,
                "checkstartdate", "1", "supplier", acme));

        // The bills get two dates, the 15th of the previous month and the 2nd of the current
        // month, so they fall in two different months.
        Date lastMonth = dayOfMonth(-1, 15);
        Date thisMonth = dayOfMonth(0, 2);
        // Acme gets three bills, two last month and one this month, and Other Metals gets one.
        // Each line is material, quantity and price as decimal strings, so IN-001 carries 10 ×
        // 2.50 = 25.00 and 4 × 0.80 = 3.20.
        inStock("IN-001", lastMonth, acme, org, pcs, new Object[][] {{bolt, "10", "2.50"}, {nut, "4", "0.80"}});
        inStock("IN-002", lastMonth, acme, org, pcs, new Object[][] {{bolt, "6", "2.50"}});
        inStock("IN-003", lastMonth, other, org, pcs, new Object[][] {{bolt, "7", "2.40"}});
        inStock("IN-004", thisMonth, acme, org, pcs, new Object[][] {{nut, "9", "0.80"}});

        Map<String, Object> params = new HashMap<>();
        params.put("monitornumber", "AC-001");
        // The monitornumber parameter carries the number of the pur_autocheck record saved above.
        new PurAutocheckExeTask().execute(context, params);

        for (DynamicObject check : BusinessDataServiceHelper.load("pur_check",
                "billno,supplier,billstatus,origin,sumamount_in,materialentry.material,materialentry.qty,"
                        + "materialentry.intaxamount,materialentry.srcentryid", new QFilter[0])) {
            System.out.println("pur_check " + check.getString("billno") + " supplier "
                    + check.getString("supplier.name") + " status " + check.getString("billstatus") + " origin "
                    + check.getString("origin") + " total " + check.getBigDecimal("sumamount_in"));
            for (DynamicObject entry : check.getDynamicObjectCollection("materialentry")) {
                System.out.println("    " + entry.getString("material.name") + " qty " + entry.getBigDecimal("qty")
                        + " amount " + entry.getBigDecimal("intaxamount") + " source entry "
                        + entry.getString("srcentryid"));
            }
        }
        for (DynamicObject log : QueryServiceHelper.query("pur_autocheck_log",
                "autochecknumber,successflag,exelog,errorlog", new QFilter[0])) {
            // Line breaks in the execution log become spaces so each log record prints on one
            // line.
            System.out.println("pur_autocheck_log " + log.getString("autochecknumber") + " success "
                    + log.getString("successflag") + " bills " + log.getString("exelog").replace('\n', ' ')
                    + " errors " + log.getString("errorlog"));
        }
    }

    private static void inStock(String billno, Date billdate, DynamicObject supplier, DynamicObject org,
            DynamicObject unit, Object[][] lines) {
        // Status C is the value the save comment in PurCheckMappingUtils gives for
        // submit-and-audit, and the detail query reads only audited source bills.
        DynamicObject bill = newObject("pur_instock", "billno", billno, "billdate", billdate, "billstatus", "C",
                "supplier", supplier, "org", org);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("materialentry");
        for (Object[] line : lines) {
            BigDecimal qty = new BigDecimal((String) line[1]);
            BigDecimal price = new BigDecimal((String) line[2]);
            DynamicObject entry = entries.addNew();
            entry.set("material", line[0]);
            entry.set("unit", unit);
            entry.set("basicunit", unit);
            entry.set("qty", qty);
            entry.set("basicqty", qty);
            // Unmatched quantities start equal to the quantity and checkedqty is left unset.
            // Amount and taxamount are both qty × price, e.g. 6 × 2.50 = 15.00.
            entry.set("unmatchqty", qty);
            entry.set("unmatchbaseqty", qty);
            entry.set("price", price);
            entry.set("priceandtax", price);
            entry.set("amount", qty.multiply(price));
            entry.set("taxamount", qty.multiply(price));
        }
        save(bill);
    }

    private static DynamicObject newObject(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        // Returns its argument so creation and saving chain in one expression and the caller can
        // read the primary key afterwards.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static Date dayOfMonth(int addMonth, int day) {
        Calendar calendar = Calendar.getInstance();
        // The month moves before the day is set, and minutes and seconds keep their current
        // values. For example, dayOfMonth(-1, 15) yields the 15th of last month during the ten
        // o'clock hour.
        calendar.add(Calendar.MONTH, addMonth);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        return calendar.getTime();
    }
}
