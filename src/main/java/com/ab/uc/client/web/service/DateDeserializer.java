/*
 * Turns a JSON number of epoch milliseconds back into a Date, the inverse of DateSerializer, as
 * SSOFilterTest registers it with gson for ClientTicket's expireTime.
 */
package com.ab.uc.client.web.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * @ClassName: DateDeserializer
 * @Description: Reads a Date from its epoch milliseconds
 */
public class DateDeserializer implements JsonDeserializer<Date> {

	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// The value is read as a long count of milliseconds, so 1000 gives a Date one second past
		// the epoch.
		return new Date(json.getAsLong());
	}
}
