// Stand-in for the host platform: licence information.
package kd.bos.servicehelper.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Licence mode: modetype of the first bos_license row, 0 when there is none. */
public class LicenseServiceHelper {

    public static int getModeType() {
        DynamicObject row = QueryServiceHelper.queryOne("bos_license", "modetype", new QFilter[0]);
        return row == null ? 0 : row.getInt("modetype");
    }
}
