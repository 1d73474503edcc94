// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

/** A named property of a data entity type. */
public interface IDataEntityProperty {

    String getName();
}
