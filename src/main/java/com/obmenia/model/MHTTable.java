/*
 * Dining table record kept in a local SQLite table through FinalDb and refreshed from the server's
 * JSON. The JSON constructor works as an upsert on the shared ModelBase.db, which must be set
 * before it runs: it looks the id up, fills either the stored row or this new instance, then saves
 * or updates that object. A missing or mistyped key throws JSONException before anything is
 * written, because the write comes last.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 餐台
 */
@Table(name="MHTTable")
public class MHTTable {

	@Id(column="tableId")
	private String tableId;
		public String getTableid()
		{
			return tableId;
		}
		public	void setTableid(String tableId)
		{
			this.tableId=tableId;
		}
	/** 餐台编号*/
	private String code;
		public String getCode()
		{
			return code;
		}
		public	void setCode(String code)
		{
			this.code=code;
		}
	/** 餐台名称*/
	private String name;
		public String getName()
		{
			return name;
		}
		public	void setName(String name)
		{
			this.name=name;
		}
	/** 所属区域*/
	private String mhtTableAreaId;
		public String getMhtTableAreaId()
		{
			return mhtTableAreaId;
		}
		public	void setMhtTableAreaId(String mhtTableAreaId)
		{
			this.mhtTableAreaId=mhtTableAreaId;
		}
	/** 人数*/
	private int peopleCount;
		public int getPeopleCount()
		{
			return peopleCount;
		}
		public	void setPeopleCount(int peopleCount)
		{
			this.peopleCount=peopleCount;
		}
	/** 状态 1空闲 2已开台 4已结账 5停用*/
	private int tableStatus;
		public int getTableStatus()
		{
			return tableStatus;
		}
		public	void setTableStatus(int tableStatus)
		{
			this.tableStatus=tableStatus;
		}
	/** 是否锁定*/
	private Boolean isLocked;
		public Boolean getIsLocked()
		{
			return isLocked;
		}
		public	void setIsLocked(Boolean isLocked)
		{
			this.isLocked=isLocked;
		}
	/** 锁台的设备*/
	private String posSiteName;
		public String getPosSiteName()
		{
			return posSiteName;
		}
		public	void setPosSiteName(String posSiteName)
		{
			this.posSiteName=posSiteName;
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

	public MHTTable(){}
	/**
	 * 构造方法
	 * @param json json对象
	 */
	public MHTTable(JSONObject json) throws Exception {
		// The numeric id becomes the String key, e.g. 12 is stored as "12".
		int id=json.getInt("TableId");
		MHTTable tempObject=ModelBase.db.findById(id,MHTTable.class);
		Boolean IsNew=false;
		if (tempObject==null){
			this.setTableid(String.valueOf(id));
			IsNew=true;
			// When the row already exists, the fields go onto the loaded object and this instance
			// keeps its defaults.
			tempObject=this;
		}
		tempObject.setCode(json.getString("Code"));
		tempObject.setName(json.getString("Name"));
		// get().toString() accepts the area id whether it arrives as a number or a string.
		tempObject.setMhtTableAreaId(json.get("MhtTableAreaId").toString());
		tempObject.setPeopleCount(json.getInt("PeopleCount"));
		tempObject.setTableStatus(json.getInt("TableStatus"));
		// The lock flag arrives as an integer: 0 gives false, any other value gives true.
		tempObject.setIsLocked(json.getInt("IsLocked")!=0);
		tempObject.setPosSiteName(json.getString("PosSiteName"));
		tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
		if (IsNew){
			ModelBase.db.save(tempObject);
		}else{
			ModelBase.db.update(tempObject);
		}
	}
}
