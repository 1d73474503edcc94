// Stand-in for the host platform: the rows selected in a list form.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/** Selected list rows; serialized as a JSON list of {primaryKeyValue, entryPrimaryKeyValue}. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    /** Non-null entry primary keys of the rows, or null when there are none. */
    @JsonIgnore
    public Object[] getEntryPrimaryKeyValues() {
        List<Object> values = new ArrayList<>();
        for (ListSelectedRow row : this) {
            if (row.getEntryPrimaryKeyValue() != null) {
                values.add(row.getEntryPrimaryKeyValue());
            }
        }
        return values.isEmpty() ? null : values.toArray();
    }
}
