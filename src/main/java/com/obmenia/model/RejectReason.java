/*
 * Reason text record kept in FinalDb, serving both special requests and return reasons according
 * to its type. The JSON constructor upserts by RejectReasonId into ModelBase.db, copying the text,
 * type and lock counter onto the stored row or this new instance.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 特殊要求 / 退菜原因
 */
@Table(name="RejectReason")
public class RejectReason {

	@Id(column="rejectReasonId")
	private String rejectReasonId;
		public String getRejectReasonId()
		{
			return rejectReasonId;
		}
		public	void setRejectReasonId(String rejectReasonId)
		{
			this.rejectReasonId=rejectReasonId;
		}
	/** 内容*/
	private String reason;
		public String getReason()
		{
			return reason;
		}
		public	void setReason(String reason)
		{
			this.reason=reason;
		}
	/** 类型, 5为特殊要求*/
	private String rejectReasonType;
		public String getRejectReasonType()
		{
			return rejectReasonType;
		}
		public	void setRejectReasonType(String rejectReasonType)
		{
			this.rejectReasonType=rejectReasonType;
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

	public RejectReason(){}
	/**
	 * 构造方法
	 * @param json json对象
	 */
	public RejectReason(JSONObject json) throws Exception {
		int id=json.getInt("RejectReasonId");
		RejectReason tempObject=ModelBase.db.findById(id,RejectReason.class);
		Boolean IsNew=false;
		if (tempObject==null){
			this.setRejectReasonId(String.valueOf(id));
			IsNew=true;
			tempObject=this;
		}
		// getString throws if Reason is absent, before any write happens.
		tempObject.setReason(json.getString("Reason"));
		// The type is stored as text via toString, so a numeric 5 in the JSON becomes "5" and must
		// be compared as a string.
		tempObject.setRejectReasonType(json.get("RejectReasonType").toString());
		tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
		if (IsNew){
			ModelBase.db.save(tempObject);
		}else{
			ModelBase.db.update(tempObject);
		}
	}
}
