package com.ab.uc.client.web.dto;

import java.util.Date;

/**
 * @ClassName: ClientTicket
 * @Description: The ticket the user center issues to a client, and when it expires
 */
public class ClientTicket {

	private String ticket;
	private Date expireTime;

	public String getTicket() {
		return ticket;
	}

	public Date getExpireTime() {
		return expireTime;
	}
}
