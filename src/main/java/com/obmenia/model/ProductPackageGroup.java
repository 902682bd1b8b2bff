/*
 * Package group record holding just its key and lock counter. Building it from JSON upserts into
 * ModelBase.db: a known ProductPackageGroupId updates the loaded row, and an unknown one saves
 * this instance with the id turned into a string.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 套餐分组
 */
@Table(name="ProductPackageGroup")
public class ProductPackageGroup {

	@Id(column="productPackageGroupId")
	private String productPackageGroupId;
		public String getProductPackageGroupId()
		{
			return productPackageGroupId;
		}
		public	void setProductPackageGroupId(String productPackageGroupId)
		{
			this.productPackageGroupId=productPackageGroupId;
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

	public ProductPackageGroup(){}
	/**
	 * 构造方法
	 * @param json json对象
	 */
	public ProductPackageGroup(JSONObject json) throws Exception {
		// getInt throws JSONException when the key is missing or not numeric, and nothing is
		// written then.
		int id=json.getInt("ProductPackageGroupId");
		ProductPackageGroup tempObject=ModelBase.db.findById(id,ProductPackageGroup.class);
		Boolean IsNew=false;
		if (tempObject==null){
			this.setProductPackageGroupId(String.valueOf(id));
			IsNew=true;
			tempObject=this;
		}
		tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
		if (IsNew){
			ModelBase.db.save(tempObject);
		}else{
			ModelBase.db.update(tempObject);
		}
	}
}
