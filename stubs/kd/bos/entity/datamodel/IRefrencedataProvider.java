/*
 * Stand-in for the platform's provider of referenced data: fills what loaded objects refer to.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

	void fillReferenceData(Object[] objs, IDataEntityType type);
}
