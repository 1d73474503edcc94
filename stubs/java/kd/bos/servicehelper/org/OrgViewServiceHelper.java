// Stand-in for the host platform: org views and org permissions.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Orgs the current user may use: the user's bos_orgperm rows (form and view type are not told apart). */
public class OrgViewServiceHelper {

    public static List<Map<String, String>> getAllPermissionOrgs(String formId, String orgViewType) {
        QFilter filter = new QFilter("user.id", "=", RequestContext.get().getCurrUserId());
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_orgperm", "org", filter.toArray())) {
            Map<String, String> org = new HashMap<>();
            org.put("id", String.valueOf(row.getLong("org")));
            orgs.add(org);
        }
        return orgs;
    }
}
