/*
 * Package record that keeps only its key and lock counter in FinalDb. The JSON constructor looks
 * up ProductPackageId in ModelBase.db and either saves this instance as a new row or updates the
 * stored one.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 套餐
 */
@Table(name="ProductPackage")
public class ProductPackage {

	@Id(column="productPackageId")
	private String productPackageId;
		public String getProductPackageId()
		{
			return productPackageId;
		}
		public	void setProductPackageId(String productPackageId)
		{
			this.productPackageId=productPackageId;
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

	public ProductPackage(){}
	/**
	 * 构造方法
	 * @param json json对象
	 */
	public ProductPackage(JSONObject json) throws Exception {
		int id=json.getInt("ProductPackageId");
		ProductPackage tempObject=ModelBase.db.findById(id,ProductPackage.class);
		Boolean IsNew=false;
		if (tempObject==null){
			this.setProductPackageId(String.valueOf(id));
			IsNew=true;
			tempObject=this;
		}
		// The lock counter is the only value copied, so an update changes nothing else on the
		// stored row.
		tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
		if (IsNew){
			ModelBase.db.save(tempObject);
		}else{
			ModelBase.db.update(tempObject);
		}
	}
}
