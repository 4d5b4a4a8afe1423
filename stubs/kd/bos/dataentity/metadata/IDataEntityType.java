/*
 * Stand-in for the platform's data entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

	String getName();
}
