/*
 * Represents one menu product row, upserts it from synced JSON and queues product images for
 * download. The JSON constructor looks up the row by ProductId, fills the found object or this
 * instance with the JSON fields, then saves or updates it. Before storing, it appends an entry to
 * the static TB.UpdateImageIds when a new product has a Photo or an existing product's PhotoCrc
 * changed. TB.tbProductImage later reads that queue. editState and selectedUnit are never set from
 * JSON, so updates keep their stored values.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Index;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 产品
 * 
 *
 */
@Table(name="Product")
public class Product {
	
	/** 产品ID*/
	@Id(column="productId") 
 	private String productId;
		/**
		 * 获取产品ID
		 * */
		public String getProductId(){
			return productId;
		}
		/**
		 * 设置产品ID
		 * @param productId 产品ID
		 * */
		public void setProductId(String productId){
			this.productId=productId;
		}
	/** 产品名称*/
 	private String name;
		public String getName()
		{
			return name;
		}
		public	void setName(String name)
		{
			this.name=name;
		}
	/**产品类别Id*/
 	@Index
 	private String productCategoryId;
		/**
		 * 获取产品类别Id
		 * */
		public String getProductCategoryId(){
			return productCategoryId;
		}
		/**
		 * 设置产品类别Id
		 * @param productCategoryId 产品类别Id
		 * */
		public void setProductCategoryId(String productCategoryId){
			this.productCategoryId=productCategoryId;
		}
	/**排序号*/
 	@Index
 	private int sequence;
		public int getSequence() {
			return sequence;
		}
		public void setSequence(int sequence) {
			this.sequence = sequence;
		}
	/**编号*/
 	@Index
 	private String code;
		public String getCode()
		{
			return code;
		}
		public	void setCode(String code)
		{
			this.code=code;
		} 
	/**价格*/
 	private double price;
		public double getPrice()
		{
			return price;
		}
		public	void setPrice(double price)
		{
			this.price=price;
		}
	/** 乐观锁字段*/
	private int optimisticLockField;
		/**
		 * 获取乐观锁字段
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
		
	/** 图片 */
	private String imageName;
		public String getImageName() {
			return imageName;
		}
		public void setImageName(String imageName) {
			this.imageName = imageName;
		}
		
	/** 图片校验码*/
	private String photoCrc;
		public String getPhotoCrc() {
			return photoCrc;
		}
		public void setPhotoCrc(String photoCrc) {
			this.photoCrc = photoCrc;
		}
 
	/**产品关键字*/
 	private String shortCode;
		/**
		 * 获取产品关键字
		 * */
		public String getShortCode(){
			return shortCode;
		}
		/**
		 * 设置产品关键字
		 * @param shortCode 产品关键字
		 * */
		public void setShortCode(String shortCode){
			this.shortCode=shortCode;
		}
		
		/**是否时价*/
	 	private Boolean isCurrentPrice;
		public Boolean getIsCurrentPrice()
		{
			return isCurrentPrice;
		}
		public	void setIsCurrentPrice(Boolean isCurrentPrice)
		{
			this.isCurrentPrice=isCurrentPrice;
		}  		
		
		
		/**是否套餐*/
	 	private Boolean isPackage;
		public Boolean getIsPackage()
		{
			return isPackage;
		}
		public	void setIsPackage(Boolean isPackage)
		{
			this.isPackage=isPackage;
		}  	
		
		/**单位idx*/
	 	private int selectedUnit;
		public int getSelectedUnit()
		{
			return selectedUnit;
		}
		public	void setSelectedUnit(int selectedUnit)
		{
			this.selectedUnit=selectedUnit;
		}   
		
		/**详细信息*/
	 	private String detail;
		public String getDetail()
		{
			return detail;
		}
		public	void setDetail(String detail)
		{
			this.detail=detail;
		} 
	 	/**单位别名*/
	 	private String unitAliasesName;
		public String getUnitAliasesName()
		{
			return unitAliasesName;
		}
		public	void setUnitAliasesName(String unitAliasesName)
		{
			this.unitAliasesName=unitAliasesName;
		} 
		
		/**是否使用单位别名*/
	 	private Boolean isUnitAliases;
		public Boolean getIsUnitAliases()
		{
			return isUnitAliases;
		}
		public	void setIsUnitAliases(Boolean isUnitAliases)
		{
			this.isUnitAliases=isUnitAliases;
		}  
		
		/**特别要求*/
	 	private String tastes;
		public String getTastes()
		{
			return tastes;
		}
		public	void setTastes(String tastes)
		{
			this.tastes=tastes;
		}
			
		/**是否多单位*/
	 	private Boolean isMultiUnit;
		public Boolean getIsMultiUnit()
		{
			return isMultiUnit;
		}
		public	void setIsMultiUnit(Boolean isMultiUnit)
		{
			this.isMultiUnit=isMultiUnit;
		}
		
		public Product(){}
	/**
	 * 构造方法
	 * @param json json对象
	 */
	public Product(JSONObject json) throws Exception {
		try {
			int id=json.getInt("ProductId");
			Product tempObject=ModelBase.db.findById(id,Product.class);
			Boolean IsNew=false;
			if (tempObject==null){
			 this.setProductId(String.valueOf(id));
			 IsNew=true;
			 tempObject=this;
			}
			
			
			// Captured before the setters below overwrite the object, because the update branch
			// compares it with the incoming PhotoCrc. Read after setPhotoCrc, it would always
			// match and no changed image would be queued. For a new product this is the instance's
			// own unset value.
			String oldPhotoCrc=tempObject.getPhotoCrc();
		 
			tempObject.setName(json.getString("Name"));
			
			tempObject.setSequence(json.getInt("Sequence"));
			tempObject.setCode(json.getString("Code"));
			tempObject.setShortCode(json.getString("ShortCode"));	
			tempObject.setDetail(json.getString("Detail"));	
			tempObject.setTastes(json.getString("Tastes"));	
			tempObject.setPrice(json.getDouble("Price"));	 
			// getBoolean accepts true/false or the strings "true"/"false"; any other value throws,
			// and TB rethrows it, ending the sync.
			tempObject.setIsUnitAliases(json.getBoolean("IsUnitAliases")); 
			tempObject.setUnitAliasesName(json.getString("UnitAliasesName")); 
			tempObject.setIsMultiUnit(json.getBoolean("IsMultiUnit"));
			tempObject.setIsPackage(json.getBoolean("IsPackage"));
			tempObject.setProductCategoryId(json.getString("ProductCategoryId"));	
			tempObject.setIsCurrentPrice(json.getBoolean("IsCurrentPrice"));
			// Photo and PhotoCrc are set after oldPhotoCrc was taken and before the queue check,
			// which reads them back from tempObject.
			tempObject.setPhotoCrc(json.getString("PhotoCrc"));	
			tempObject.setImageName(json.getString("Photo"));	
			tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
			
			
			if (IsNew ){
				 
				// A new product queues its image only when Photo is non-empty. Each entry ends
				// with a comma so entries can simply be appended; tbProductImage strips the final
				// comma. Example entry: {'ProductId':12,'Photo':"a.jpg",'PhotoCrc':"x1"},
				if (!(tempObject.getImageName()==null||tempObject.getImageName().equals(""))){
					//不是空	 
					TB.UpdateImageIds=TB.UpdateImageIds+"{'ProductId':"+this.productId+",'Photo':"+JSONObject.quote(tempObject.getImageName())+",'PhotoCrc':"+JSONObject.quote(tempObject.getPhotoCrc())+"},";
				}
				
				//主键
				ModelBase.db.save(tempObject);
			}else{
				// An existing product is queued only when its checksum changed: stored "x1" and
				// incoming "x2" queue an entry, while equal checksums skip the download and just
				// update. Unlike the new-product branch, this queues even when Photo is empty.
				if (!(oldPhotoCrc.equals(tempObject.getPhotoCrc()))){

					// JSONObject.quote escapes quotes and backslashes in the name and checksum, so
					// the entry stays parseable when tbProductImage wraps the queue in a JSON
					// list. The id is a bare number because it came from getInt.
					TB.UpdateImageIds=TB.UpdateImageIds+"{'ProductId':"+tempObject.getProductId()+",'Photo':"+JSONObject.quote(tempObject.getImageName())+",'PhotoCrc':"+JSONObject.quote(tempObject.getPhotoCrc())+"},";
				}
				ModelBase.db.update(tempObject);
			}

		
		
		} catch (Exception e) {
			throw e;
		}
	} 
	
	
	
}
