/*
 * Hand-check extension for tests whose three hooks all return null while the switch is off. When
 * it is on, pobillid becomes an extra field, businesstype_in is added to the pur_check groups and
 * material to the scp_check groups, and the org group is removed.
 */
package kd.scm.pur.business;

import java.util.List;
import java.util.Map;

import kd.scm.pur.business.ext.PurHandCheckSupportImpl;

/** Test hand-check plug-in: adds nothing unless {@link #on} is set. */
public class T1HandCheckSupport extends PurHandCheckSupportImpl {
    static volatile boolean on;

    @Override
    public List<String> getExtendFields() {
        return on ? List.of("pobillid") : null;
    }

    @Override
    public Map<String, List<String>> getExtendCheckGroups() {
        return on ? Map.of("pur_check", List.of("businesstype_in"), "scp_check", List.of("material")) : null;
    }

    @Override
    public List<String> removeCheckGroups() {
        return on ? List.of("org") : null;
    }
}
