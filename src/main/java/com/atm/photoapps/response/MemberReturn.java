/*
 * Holds four strings that Gson fills from a JSON object keyed return_body, comments, return_time
 * and return_code; only the code has a getter.
 */
package com.atm.photoapps.response;

import com.google.gson.annotations.SerializedName;

public class MemberReturn
{

	@SerializedName("return_body")
	private String returnBody;

	public String getReturnCode()
	{
		return returnCode;
	}

	@SerializedName("comments")
	private String comments;

	@SerializedName("return_time")
	private String returnTime;

	@SerializedName("return_code")
	private String returnCode;

	@Override
	public String toString()
	{
		// Fields that are absent from the JSON stay null and print as null here.
		return 
			"JsonMemberReturn{" + 
			"return_body = '" + returnBody + '\'' + 
			",comments = '" + comments + '\'' + 
			",return_time = '" + returnTime + '\'' + 
			",return_code = '" + returnCode + '\'' + 
			"}";
		}
}
