/*
 * Stand-in for the platform's user service: users from the stand-in table t_bos_user, enabled when
 * fenable is '1'.
 */
package kd.bos.servicehelper.user;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {

	/**
	 * Whether each user is enabled; a user that does not exist is not.
	 */
	public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
		Map<Long, Boolean> result = new LinkedHashMap<>();
		if (userIds == null || userIds.isEmpty()) {
			return result;
		}
		for (Long userId : userIds) {
			result.put(userId, Boolean.FALSE);
		}
		for (DynamicObject user : ORM.create().query("bos_user", "id,enable", new QFilter[] { new QFilter("id", "in", userIds) })) {
			result.put(user.getLong("id"), user.getBoolean("enable"));
		}
		return result;
	}

	public static boolean isUserEnable(Long userId) {
		return userId != null && isUserEnable(Collections.singletonList(userId)).get(userId);
	}
}
