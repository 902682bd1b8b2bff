/*
 * Dining area record in FinalDb, refreshed from server JSON by the same upsert constructor. It is
 * keyed on TableAreaId, copies the name and lock counter, then saves a new row or updates the
 * stored one.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 餐台区域
 */
@Table(name="MHTTableArea")
public class MHTTableArea {

	@Id(column="tableAreaId")
	private String tableAreaId;
		public String getTableAreaId()
		{
			return tableAreaId;
		}
		public	void setTableAreaId(String tableAreaId)
		{
			this.tableAreaId=tableAreaId;
		}
	/** 区域名称*/
	private String name;
		public String getName()
		{
			return name;
		}
		public	void setName(String name)
		{
			this.name=name;
		}
	/** 乐观锁字段*/
	private int optimisticLockField;
		public int getOptimisticLockField()
		{
			return optimisticLockField;
		}
		public	void setOptimisticLockField(int optimisticLockField)
		{
			this.optimisticLockField=optimisticLockField;
		}

	public MHTTableArea(){}
	/**
	 * 构造方法
	 * @param json json对象
	 */
	public MHTTableArea(JSONObject json) throws Exception {
		int id=json.getInt("TableAreaId");
		MHTTableArea tempObject=ModelBase.db.findById(id,MHTTableArea.class);
		Boolean IsNew=false;
		// An existing row receives the new values and is updated; this instance is filled only
		// when the id is new.
		if (tempObject==null){
			this.setTableAreaId(String.valueOf(id));
			IsNew=true;
			tempObject=this;
		}
		tempObject.setName(json.getString("Name"));
		// A missing key throws JSONException before any write.
		tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
		if (IsNew){
			ModelBase.db.save(tempObject);
		}else{
			ModelBase.db.update(tempObject);
		}
	}
}
