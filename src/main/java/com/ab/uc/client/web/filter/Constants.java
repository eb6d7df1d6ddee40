package com.ab.uc.client.web.filter;

/**
 * @ClassName: Constants
 * @Description: constants description
 */
public interface Constants {
	
	/**
	 * reasons a token check can fail
	 */
	public enum TOKEN_CHECK_FAILED_CODE{INVALIDATED (1),UNCONNECTED (2),NO_TOKEN(3),NO_SSO_TOKEN(4);
		private int code;
		private TOKEN_CHECK_FAILED_CODE(int _code) {
			code = _code;
		}
		public int getCode() {
			return code;
		}
	};
	
	/**
	 * client Tag
	 */
	public static final String CLIENT_NO = "CLIENT_NO";
	public static final String CLIENT_KEY = "CLIENT_KEY";
	public static final String SSO_SERVER_URL = "SSO_SERVER_URL";
	
	/**
	 * clientTicket key
	 */
	public static final String CLIENT_TICKET_COOKIE_KEY = "__ct__";
	
	/**
	 * Auth-code key
	 */
	public static final String AUTH_CODE_KEY = "a_code";
	/**
	 * LoginSuccessFilter treats an auth code equal to this value the same as no code and skips the
	 * login exchange.
	 */
	public static final String FAILED_AUTH_CODE = "-1";
	
	/**
	 * if need check use this handler class
	 */
	public static final String SSO_HANDLER_KEY = "SSO_HANDLER";
	
	/**
	 * Only followed after login when it is relative or on the same host.
	 */
	public static final String ORIGINAL_REDIRECT_URL = "original_redirect_url";
	
}
