package com.ab.uc.client.web.dto;

/**
 * @ClassName: ClientAuthDto
 * @Description: Exchanges an auth code for a client ticket at the user center
 */
public class ClientAuthDto {

	private String authCode;
	private String clientNo;
	private String password;

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setClientNo(String clientNo) {
		this.clientNo = clientNo;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
