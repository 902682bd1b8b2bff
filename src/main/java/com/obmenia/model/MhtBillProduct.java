/*
 * Line item of a bill, linked by string ids to its bill, product and unit, and stored through
 * FinalDb. The JSON constructor upserts one server-side item into ModelBase.db. It looks up
 * BillProductId, copies the ids, counts, price, text fields and status onto the stored row or this
 * new instance, forces the two origin flags, parses the order time, and finally saves or updates.
 * Any JSON or parse error propagates as an exception before the write, so no partial row is
 * stored.
 */
package com.obmenia.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 单据品项
 */
@Table(name="MhtBillProduct")
public class MhtBillProduct {

	@Id(column="billProductId")
	private String billProductId;
		public String getBillProductId()
		{
			return billProductId;
		}
		public	void setBillProductId(String billProductId)
		{
			this.billProductId=billProductId;
		}
	/** 所属单据*/
	private String billId;
		public String getBillId()
		{
			return billId;
		}
		public	void setBillId(String billId)
		{
			this.billId=billId;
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
	/** 菜品编号*/
	private String productCode;
		public String getProductCode()
		{
			return productCode;
		}
		public	void setProductCode(String productCode)
		{
			this.productCode=productCode;
		}
	/** 单位*/
	private String unitId;
		public String getUnitId()
		{
			return unitId;
		}
		public	void setUnitId(String unitId)
		{
			this.unitId=unitId;
		}
	/** 数量*/
	private Double quantity;
		/**
		 * Returns a boxed Double, which is null on rows built with the empty constructor until
		 * set, so unboxing it then throws.
		 */
		public Double getQuantity()
		{
			return quantity;
		}
		public	void setQuantity(Double quantity)
		{
			this.quantity=quantity;
		}
	/** 单价*/
	private Double price;
		public Double getPrice()
		{
			return price;
		}
		public	void setPrice(Double price)
		{
			this.price=price;
		}
	/** 赠菜数量*/
	private Double giveCount;
		public Double getGiveCount()
		{
			return giveCount;
		}
		public	void setGiveCount(Double giveCount)
		{
			this.giveCount=giveCount;
		}
	/** 退菜数量*/
	private Double returnCount;
		public Double getReturnCount()
		{
			return returnCount;
		}
		public	void setReturnCount(Double returnCount)
		{
			this.returnCount=returnCount;
		}
	/** 别名数量*/
	private Double aliasesQuantity;
		public Double getAliasesQuantity()
		{
			return aliasesQuantity;
		}
		public	void setAliasesQuantity(Double aliasesQuantity)
		{
			this.aliasesQuantity=aliasesQuantity;
		}
	/** 口味*/
	private String tastes;
		public String getTastes()
		{
			return tastes;
		}
		public	void setTastes(String tastes)
		{
			this.tastes=tastes;
		}
	/** 特别要求*/
	private String specRequest;
		public String getSpecRequest()
		{
			return specRequest;
		}
		public	void setSpecRequest(String specRequest)
		{
			this.specRequest=specRequest;
		}
	/** 下单时间*/
	private String addcheckdate;
		public String getAddcheckdate()
		{
			return addcheckdate;
		}
		public	void setAddcheckdate(String addcheckdate)
		{
			this.addcheckdate=addcheckdate;
		}
	/** 品项状态*/
	private int billProductStatus;
		public int getBillProductStatus()
		{
			return billProductStatus;
		}
		public	void setBillProductStatus(int billProductStatus)
		{
			this.billProductStatus=billProductStatus;
		}
	/** 是否已下单*/
	private Boolean isBilled;
		public Boolean getIsBilled()
		{
			return isBilled;
		}
		public	void setIsBilled(Boolean isBilled)
		{
			this.isBilled=isBilled;
		}
	/** 是否本地品项, 同步来的为false*/
	private Boolean isLoca;
		public Boolean getIsLoca()
		{
			return isLoca;
		}
		public	void setIsLoca(Boolean isLoca)
		{
			this.isLoca=isLoca;
		}
	/** 加入时间*/
	private Date addTime;
		public Date getAddTime()
		{
			return addTime;
		}
		public	void setAddTime(Date addTime)
		{
			this.addTime=addTime;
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

	public MhtBillProduct(){}
	/**
	 * 构造方法
	 * @param json json对象
	 */
	public MhtBillProduct(JSONObject json) throws Exception {
		// The numeric id is both the lookup key and, as a string, the key of a new row.
		int id=json.getInt("BillProductId");
		MhtBillProduct tempObject=ModelBase.db.findById(id,MhtBillProduct.class);
		Boolean IsNew=false;
		if (tempObject==null){
			this.setBillProductId(String.valueOf(id));
			IsNew=true;
			tempObject=this;
		}
		// get().toString() copies the linked ids whether the server sends numbers or strings, e.g.
		// 7 becomes "7".
		tempObject.setBillId(json.get("BillId").toString());
		tempObject.setProductId(json.get("ProductId").toString());
		tempObject.setProductCode(json.getString("ProductCode"));
		tempObject.setUnitId(json.get("UnitId").toString());
		// getDouble also accepts integer JSON values, so a quantity of 2 is stored as 2.0.
		tempObject.setQuantity(json.getDouble("Quantity"));
		tempObject.setPrice(json.getDouble("Price"));
		tempObject.setGiveCount(json.getDouble("GiveCount"));
		tempObject.setReturnCount(json.getDouble("ReturnCount"));
		tempObject.setTastes(json.getString("Tastes"));
		tempObject.setSpecRequest(json.getString("SpecRequest"));
		tempObject.setAddcheckdate(json.getString("AddCheckDate"));
		tempObject.setBillProductStatus(json.getInt("BillProductStatus"));
		// 从服务器同步来的品项都已下单
		tempObject.setIsBilled(true);
		// Both origin flags are forced on every sync, so updating an existing row overwrites
		// whatever values it held.
		tempObject.setIsLoca(false);
		// AddCheckDate is kept twice: raw in addcheckdate, and parsed into addTime with this
		// pattern in the default time zone. Text that does not match throws ParseException before
		// the write.
		tempObject.setAddTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(json.getString("AddCheckDate")));
		tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
		// Nothing here sets aliasesQuantity from JSON: a new row saves it as null, and an update
		// keeps the stored value.
		if (IsNew){
			ModelBase.db.save(tempObject);
		}else{
			ModelBase.db.update(tempObject);
		}
	}
}
