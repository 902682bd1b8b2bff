/*
 * One of possibly several units of a product, with its own price and a default flag, stored
 * through FinalDb. The JSON constructor upserts by UnitId into ModelBase.db, filling the product
 * link, name, price, default flag and lock counter on the stored row or this new instance.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 菜品的单位(多单位)
 */
@Table(name="Unit")
public class Unit {

	@Id(column="unitId")
	private String unitId;
		public String getUnitId()
		{
			return unitId;
		}
		public	void setUnitId(String unitId)
		{
			this.unitId=unitId;
		}
	/** 所属菜品*/
	private String productId;
		public String getProductId()
		{
			return productId;
		}
		public	void setProductId(String productId)
		{
			this.productId=productId;
		}
	/** 单位名称*/
	private String name;
		public String getName()
		{
			return name;
		}
		public	void setName(String name)
		{
			this.name=name;
		}
	/** 价格*/
	private double price;
		/**
		 * The price is a primitive double, so a row never filled from JSON reports 0.0 rather than
		 * null.
		 */
		public double getPrice()
		{
			return price;
		}
		public	void setPrice(double price)
		{
			this.price=price;
		}
	/** 是否默认单位*/
	private Boolean isDefault;
		public Boolean getIsDefault()
		{
			return isDefault;
		}
		public	void setIsDefault(Boolean isDefault)
		{
			this.isDefault=isDefault;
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

	public Unit(){}
	/**
	 * 构造方法
	 * @param json json对象
	 */
	public Unit(JSONObject json) throws Exception {
		int id=json.getInt("UnitId");
		Unit tempObject=ModelBase.db.findById(id,Unit.class);
		Boolean IsNew=false;
		if (tempObject==null){
			this.setUnitId(String.valueOf(id));
			IsNew=true;
			tempObject=this;
		}
		tempObject.setProductId(json.get("ProductId").toString());
		tempObject.setName(json.getString("Name"));
		tempObject.setPrice(json.getDouble("Price"));
		// Unlike the table lock flag, this flag is read with getBoolean, which takes true/false
		// values or those words as strings; an integer such as 1 throws JSONException.
		tempObject.setIsDefault(json.getBoolean("IsDefault"));
		tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
		if (IsNew){
			ModelBase.db.save(tempObject);
		}else{
			ModelBase.db.update(tempObject);
		}
	}
}
