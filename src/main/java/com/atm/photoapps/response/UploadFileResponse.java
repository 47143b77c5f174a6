/*
 * Gson maps the response's return object onto a MemberReturn, which callers read through
 * getResult.
 */
package com.atm.photoapps.response;

import com.google.gson.annotations.SerializedName;

public class UploadFileResponse
{

	@SerializedName("return")
	private MemberReturn result;

	/**
	 * Null when the JSON has no return key.
	 */
	public MemberReturn getResult()
	{
		return result;
	}



	@Override
	public String toString()
	{
		return 
			"UploadFileResponse{" + 
			"return = '" + result + '\'' + 
			"}";
		}
}
