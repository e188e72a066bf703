/*
 * Server persistence on the plain DAO, offering nullable uuid lookup, listing filtered by type and
 * flags, a full list and a modified-date range query.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerTypeEnum;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public interface ServerDAO extends DAO<Server> {

	@Nullable
	Server getServerByUuid(String uuid);
	
	List<Server> listServers(@Nullable ServerTypeEnum filterByServerType, boolean includeMaster, boolean includeDeleted);
	
	List<Server> getAllServers();

    List<Server> getServersByModifiedDate(Date startDate, Date endDate);

}
