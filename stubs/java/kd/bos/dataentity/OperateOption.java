// Stand-in for the host platform: options handed to an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named text variables that tune an operation. */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /**
     * Write-only here; the platform has getVariableValue.
     */
    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
