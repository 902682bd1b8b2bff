/*
 * Holds one bill row of the MHTBill table and upserts it from a synced JSON object whose keys are
 * PascalCase. The JSON constructor looks up the row by BillId and fills the found object or, for
 * an unknown id, this instance. It then saves or updates that object. Only some fields come from
 * JSON: billNo, tableAliases, checkOutTime and fastFoodNo are never set there. An update therefore
 * keeps their stored values, and a new row leaves them unset.
 */
package com.obmenia.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * 单据类
 * 
 *
 */
@Table(name="MHTBill")
public class MHTBill {
	 
	 	/**
	 	 * The key is a string, although the JSON carries BillId as an int that is converted with
	 	 * String.valueOf.
	 	 */
	 	@Id(column="billId") 	
	 	private String billId;
		public String getBillId()
		{
			return billId;
		}
		public	void setBillId(String billId)
		{
			this.billId=billId;
		}
		/**单据号*/
	 	private String billNo;
		public String getBillNo()
		{
			return billNo;
		}
		public	void setBillNo(String billNo)
		{
			this.billNo=billNo;
		}
		/**台位号*/
	 	private String tableAliases;
		public String getTableAliases()
		{
			return tableAliases;
		}
		public	void setTableAliases(String tableAliases)
		{
			this.tableAliases=tableAliases;
		}
		
		private String tableId;
		public String getTableId()
		{
			return tableId;
		}
		public	void setTableId(String tableId)
		{
			this.tableId=tableId;
		}
		/**开台时间*/
	 	private Date billTime;
		public Date getBillTime()
		{
			return billTime;
		}
		public	void setBillTime(Date billTime)
		{
			this.billTime=billTime;
		}
		
		/**结单时间*/
	 	private Date checkOutTime;
		public Date getCheckOutTime()
		{
			return checkOutTime;
		}
		public	void setCheckOutTime(Date checkOutTime)
		{
			this.checkOutTime=checkOutTime;
		}
		
		/**人数*/
	 	private int persons;
		public int getPersons()
		{
			return persons;
		}
		public	void setPersons(int persons)
		{
			this.persons=persons;
		}

		/**总额*/
	 	private Double totalFee;
		public Double getTotalFee()
		{
			return totalFee;
		}
		public	void setTotalFee(Double totalFee)
		{
			this.totalFee=totalFee;
		}
		
		//订单备注
		private String billNote;
		public String getBillNote()
		{
			return billNote;
		}
		public	void setBillNote(String billNote)
		{
			this.billNote=billNote;
		}

		/**快餐号*/
	 	private String fastFoodNo;
		public String getFastFoodNo()
		{
			return fastFoodNo;
		}
		public	void setFastFoodNo(String fastFoodNo)
		{
			this.fastFoodNo=fastFoodNo;
		}
		
		/**应付金额*/
	 	private Double needPayFee;
		public Double getNeedPayFee()
		{
			return needPayFee;
		}
		public	void setNeedPayFee(Double needPayFee)
		{
			this.needPayFee=needPayFee;
		} 
		
		/**微信用户*/
	 	private String bdWeiXinUser;
		public String getBdWeiXinUser()
		{
			return bdWeiXinUser;
		}
		public	void setBdWeiXinUser(String bdWeiXinUser)
		{
			this.bdWeiXinUser=bdWeiXinUser;
		}
		
		/**乐观锁字段*/
	 	private int optimisticLockField;
		public int getOptimisticLockField()
		{
			return optimisticLockField;
		}
		public	void setOptimisticLockField(int optimisticLockField)
		{
			this.optimisticLockField=optimisticLockField;
		}
	
		
		public MHTBill(){}
	/**
	 * 构造方法
	 * @param json json对象   
	 */
	public MHTBill(JSONObject json) throws Exception {
		try {
			Object temp=null;
			int id=json.getInt("BillId");
			MHTBill tempObject=ModelBase.db.findById(id,MHTBill.class);
			Boolean IsNew=false;
			if (tempObject==null){
			 tempObject=this;
			 tempObject.setBillId(String.valueOf(id));
			 IsNew=true;
			}
			// A new formatter is made for each call, with pattern yyyy-MM-dd HH:mm:ss in the
			// default time zone. A BillTime in any other layout makes parse throw and aborts the
			// row.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			tempObject.setBillTime(sdf.parse(json.getString("BillTime"))); 
			tempObject.setBillNote(json.getString("BillNote"));
			// TableId is taken through get().toString(), so both 3 and "3" store "3".
			temp=json.get("TableId");
			tempObject.setTableId(temp.toString());	
			tempObject.setTotalFee(json.getDouble("TotalFee"));
			tempObject.setPersons(json.getInt("Persons")); 
			tempObject.setBdWeiXinUser(json.getString("WeixinUserId"));
			tempObject.setNeedPayFee(json.getDouble("NeedPayFee"));
			tempObject.setOptimisticLockField(json.getInt("OptimisticLockField"));
			 
			 
			if (IsNew ){
			  //主键
				ModelBase.db.save(tempObject);
			}else{
				ModelBase.db.update(tempObject);
			}


		} catch (Exception e) {
			throw e;
		}
	} 
   
   
	  
	  
}
