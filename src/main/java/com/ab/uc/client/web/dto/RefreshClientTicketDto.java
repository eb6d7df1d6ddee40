package com.ab.uc.client.web.dto;

/**
 * @ClassName: RefreshClientTicketDto
 * @Description: Asks the user center to extend a client ticket
 */
public class RefreshClientTicketDto {

	private String clientNo;
	private String clientKey;
	private String ticket;

	public void setClientNo(String clientNo) {
		this.clientNo = clientNo;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
}
