// Stand-in for the host platform: one error or validation message of an operation.
package kd.bos.entity.operate.result;

/** One error or validation message of an operation, with the pk of the data it concerns. */
public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
