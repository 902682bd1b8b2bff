/*
 * Represents one product category row, linked to its parent by parentId, and upserts it from
 * synced JSON. The JSON constructor looks up the row by ProductCategoryId and fills the found
 * object or this instance with Name, Sequence, Code, ParentId and OptimisticLockField. It then
 * saves or updates that object. editState is never set from JSON.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Index;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 
 * 产品分类
 * 
 *
 */
@Table(name="ProductCategory")
public class ProductCategory {
	
	/** 产品类别ID*/
	@Id(column="productCategoryId") 
 	private String productCategoryId;
		/**
		 * 获取产品类别ID
		 * */
		public String getProductCategoryId(){
			return productCategoryId;
		}
		/**
		 * 设置产品类别ID
		 * @param productCategoryId 产品类别ID
		 * */
		public void setProductCategoryId(String productCategoryId){
			this.productCategoryId=productCategoryId;
		}
   
	/** 产品类别名称 */
	private String name;
		/**
		 * 获取产品类别名称
		 * @return 产品类别名称
		 */
		public String getName() {
			return name;
		}
		/**
		 * 设置产品类别名称
		 * @param name 产品类别名称
		 */
		public void setName(String name) {
			this.name = name;
		}		
	/**排序号*/
 	private int sequence;
		public int getSequence() {
			return sequence;
		}
		public void setSequence(int sequence) {
			this.sequence = sequence;
		}
	/**编号*/
 	private String code;
		public String getCode()
		{
			return code;
		}
		public	void setCode(String code)
		{
			this.code=code;
		}
	/**上级ID*/
 	@Index
 	private String parentId;
		/**
		 * 获取上级ID
		 * @return 上级ID
		 */
		public String getParentId() {
			return parentId;
		}
		/**
		 * 设置上级ID
		 * @param parentId 上级ID
		 */
		public void setParentId(String parentId) {
			this.parentId = parentId;
		}
	/** 乐观锁字段*/
	private int optimisticLockField;
		/**
		 * @return 乐观锁字段
		 * */
		public int getOptimisticLockField(){
			return optimisticLockField;
		}
		/**
		 * 设置乐观锁字段
		 * @param optimisticLockField 乐观锁字段
		 * */
		public void setOptimisticLockField(int optimisticLockField){
			this.optimisticLockField=optimisticLockField;
		}
	/** 临时编辑状态记录*/
	private Boolean editState;	
		public Boolean getEditState() {
			return editState;
		}
		public void setEditState(Boolean editState) {
			this.editState = editState;
		}
		
	public  ProductCategory(){}
	/**
	 * 构造方法
	 * @param json json对象  
	 */
	public ProductCategory(JSONObject json) throws Exception  {
		try {
			int id=json.getInt("ProductCategoryId");
			// ParentId is read with getInt before the lookup. A missing or non-numeric ParentId
			// therefore throws before anything is read or written, and a string such as "5" is
			// accepted and stored as "5".
			int parentId=json.getInt("ParentId");
			ProductCategory tempObject=ModelBase.db.findById(id,ProductCategory.class);
			Boolean IsNew=false;
			if (tempObject==null){
			 this.setProductCategoryId(String.valueOf(id));
			 IsNew=true;
			 tempObject=this;
			}
			tempObject.setName(json.getString("Name"));	 
			tempObject.setSequence(json.getInt("Sequence"));
			tempObject.setCode(json.getString("Code"));
			tempObject.setParentId(String.valueOf(parentId));
			tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));

			if (IsNew ){
			  //主键
				ModelBase.db.save(tempObject);
			}else{
				// Found rows are updated in place; on this path the new instance itself stays
				// empty.
				ModelBase.db.update(tempObject);
			}

		
		} catch (Exception e) {
			throw e;
		}
	} 
	
}
