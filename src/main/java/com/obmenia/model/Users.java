/*
 * FinalDb entity whose single field, the user id, is its key; it has no JSON constructor.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 用户: 换服务器时清空
 */
@Table(name="Users")
public class Users {

	@Id(column="userId")
	private String userId;
		public String getUserId()
		{
			return userId;
		}
		public	void setUserId(String userId)
		{
			this.userId=userId;
		}
}
