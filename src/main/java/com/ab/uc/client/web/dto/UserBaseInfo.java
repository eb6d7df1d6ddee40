package com.ab.uc.client.web.dto;

/**
 * @ClassName: UserBaseInfo
 * @Description: The user a ticket belongs to, as the user center returns it
 */
public class UserBaseInfo {

	private String userName;

	public String getUserName() {
		return userName;
	}
}
