/*
 * Response bean holding the user's role list, each role being a code and a name, both strings.
 */
package com.norretro.wuliu.netbean;

import java.io.Serializable;
import java.util.List;

/**
 * 用户角色列表, 如 1 客户/货主, 2 托运方, 3 承运方, 4 收货方
 */
public class RoleList extends DefaultBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until setRoleList is called.
	 */
	private List<Role> RoleList;

	public List<Role> getRoleList() {
		return RoleList;
	}

	public void setRoleList(List<Role> roleList) {
		RoleList = roleList;
	}

	/**
	 * Serializable, so the roles travel with the bean when it is serialized.
	 */
	public static class Role implements Serializable {
		private static final long serialVersionUID = 1L;
		private String RoleCode;
		private String RoleName;

		public String getRoleCode() {
			return RoleCode;
		}

		public void setRoleCode(String roleCode) {
			RoleCode = roleCode;
		}

		public String getRoleName() {
			return RoleName;
		}

		public void setRoleName(String roleName) {
			RoleName = roleName;
		}
	}
}
