/*
 * Maps one login record to the LoginInfo table and upserts it from a JSON object. The JSON
 * constructor reads logininfoId as an int and passes it to ModelBase.db.findById. It then fills
 * either the returned object or, on a null result, this instance with loginname and loginpwd, and
 * finally saves the new row or updates the found one.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name="LoginInfo")
public class LoginInfo  {
	public LoginInfo(){}
	
 	@Id(column="logininfoId") 	
 	private String logininfoId;

			public String getLogininfoId()
			{
				return logininfoId;
			}
			public	void setLogininfoId(String logininfoId)
			{
				this.logininfoId=logininfoId;
			} 
	/** 登录名*/
 	private String loginname;

			public String getLoginname()
			{
				return loginname;
			}
			public	void setLoginname(String loginname)
			{
				this.loginname=loginname;
			} 
	/** 登录密码*/
 	private String loginpwd;

			public String getLoginpwd()
			{
				return loginpwd;
			}
			public	void setLoginpwd(String loginpwd)
			{
				this.loginpwd=loginpwd;
			}

			@Override
			public String toString() {
				return "LoginInfo [logininfoId=" + logininfoId + ", loginname="
						+ loginname + ", loginpwd=" + loginpwd + "]";
			} 
	
	/**
	 * 构造方法
	 * @param json json对象 
	 */
	public LoginInfo(JSONObject json) throws Exception {
		try {
			Object temp=null;
			// getInt throws when logininfoId is missing or not numeric, so nothing is looked up or
			// written.
			int id=json.getInt("logininfoId");
			LoginInfo tempObject=ModelBase.db.findById(id,LoginInfo.class);
			Boolean IsNew=false;
			if (tempObject==null){
			 this.setLogininfoId(String.valueOf(id));
			 IsNew=true;
			 tempObject=this;
			}
			temp=json.get("logininfoId");
			// The id is written again from the raw JSON value, so a sent 7 and a sent "7" both
			// store "7".
			tempObject.setLogininfoId(temp.toString());
			temp=json.get("loginname");
			tempObject.setLoginname(temp.toString());
			temp=json.get("loginpwd");
			tempObject.setLoginpwd(temp.toString());
			
			// When a row was found, the values went into that object, and this new instance keeps
			// its fields unset.
			if (IsNew ){
			  //主键
				ModelBase.db.save(tempObject);
			}else{
				ModelBase.db.update(tempObject);
			}


		} catch (Exception e) {
			throw e;
		}
	} 
	
}
