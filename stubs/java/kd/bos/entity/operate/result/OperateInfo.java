// Stand-in for the host platform: plain operation message.
package kd.bos.entity.operate.result;

/** Plain IOperateInfo. */
public class OperateInfo implements IOperateInfo {

    private final Object pkValue;
    private final String message;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }
}
