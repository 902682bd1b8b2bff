/*
 * Links one bill line item to a product inside a package, by string ids to the line item, the
 * product and the package. The JSON constructor upserts it into ModelBase.db keyed on
 * BillProductPackageId. It copies the three ids and the lock counter onto the stored row or this
 * new instance before the single save or update.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 单据品项的套餐明细
 */
@Table(name="MhtBillProductPackage")
public class MhtBillProductPackage {

	@Id(column="billProductPackageId")
	private String billProductPackageId;
		public String getBillProductPackageId()
		{
			return billProductPackageId;
		}
		public	void setBillProductPackageId(String billProductPackageId)
		{
			this.billProductPackageId=billProductPackageId;
		}
	/** 所属单据品项*/
	private String billProductId;
		public String getBillProductId()
		{
			return billProductId;
		}
		public	void setBillProductId(String billProductId)
		{
			this.billProductId=billProductId;
		}
	/** 菜品*/
	private String productId;
		public String getProductId()
		{
			return productId;
		}
		public	void setProductId(String productId)
		{
			this.productId=productId;
		}
	/** 套餐*/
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

	public MhtBillProductPackage(){}
	/**
	 * 构造方法
	 * @param json json对象
	 */
	public MhtBillProductPackage(JSONObject json) throws Exception {
		int id=json.getInt("BillProductPackageId");
		MhtBillProductPackage tempObject=ModelBase.db.findById(id,MhtBillProductPackage.class);
		Boolean IsNew=false;
		if (tempObject==null){
			this.setBillProductPackageId(String.valueOf(id));
			IsNew=true;
			tempObject=this;
		}
		// Each id goes through get().toString(), so numeric and string ids both end up as strings,
		// e.g. 15 becomes "15".
		tempObject.setBillProductId(json.get("BillProductId").toString());
		tempObject.setProductId(json.get("ProductId").toString());
		tempObject.setProductPackageId(json.get("ProductPackageId").toString());
		tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
		// IsNew comes from the lookup alone, so a second object built for the same id takes the
		// update path.
		if (IsNew){
			ModelBase.db.save(tempObject);
		}else{
			ModelBase.db.update(tempObject);
		}
	}
}
