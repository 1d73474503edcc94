/*
 * Shared contract of the transfer extension points: only entry fields must be supplied, and the
 * head-field default is an immutable empty map, so callers must not add to it.
 */
package kd.sdk.scm.common.extpoint;

import java.util.Collections;
import java.util.Map;

/**
 * Extension point of a transfer bill: the extra fields (key → label) it carries.
 */
public interface ITransferSupport {

    /** Extra entry fields. */
    Map<String, String> getExtEntryFields();

    /** Extra head fields; none by default. */
    default Map<String, String> getExtHeadFields() {
        return Collections.emptyMap();
    }
}
