/*
 * Writes one sync payload into the local tables and then downloads changed product images. The
 * constructor re-parses the payload's content object and calls one table method per array key in a
 * fixed order. It updates SyncProcess progress and message between steps and finally calls
 * tbProductImage. Each table method builds the row model from every array element, and the model's
 * JSON constructor stores it. tbProduct and tbProductImage share the static UpdateImageIds queue,
 * which Product's constructor fills, so the product step has to run before the image step.
 */
package com.obmenia.model;

import com.obmenia.network.DownLoadNetWork;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TB : 将同步数据写入各表
 */
public class TB {
	
	public TB(JSONObject jsonObject) throws Exception{
		try{
			 
 			// content is turned into text and parsed again, so it may arrive either as a nested
 			// object or as a string holding JSON text. get throws if the key is absent, which
 			// fails the whole sync.
 			JSONObject JsonContent = new JSONObject(jsonObject.get("content").toString());
  			// Progress climbs in steps of five from 55 to 90 across the table steps, then jumps to
  			// 100 after the images.
  			SyncProcess.setProcess(55);
 			SyncProcess.setProcessMessage("开始写入区域数据");
 			//区域表
 			tbMhtTableArea(JsonContent);
 			SyncProcess.setProcess(60);
 			SyncProcess.setProcessMessage("开始写入餐台数据");
 			//餐台表
  			tbMhtTable(JsonContent);
  			SyncProcess.setProcess(65);
 			SyncProcess.setProcessMessage("开始写入菜类数据");
 			//产品分类
  			tbProductCateGory(JsonContent);
  			SyncProcess.setProcess(70);
 			SyncProcess.setProcessMessage("开始写入菜品数据");
 			//产品表
   			tbProduct(JsonContent);
   			SyncProcess.setProcess(75);
 			SyncProcess.setProcessMessage("开始写入套餐数据");
   			tbProductPackage(JsonContent);
  			tbProductPackageGroup(JsonContent);
			//多单位表
  			SyncProcess.setProcess(80);
 			SyncProcess.setProcessMessage("开始写入多单位数据");
 			tbUnit(JsonContent);
 			//特殊要求
 			SyncProcess.setProcess(85);
 			SyncProcess.setProcessMessage("开始写入特殊要求数据");
 			tbRejectReason(JsonContent);			
 			//订单
   			SyncProcess.setProcess(90);
   			SyncProcess.setProcessMessage("开始写入订单数据");
  			tbMhtBill(JsonContent);
 			//订单品项
  			tbMhtBillProduct(JsonContent);
  			//套餐
   			tbMhtBillProductpackage(JsonContent);
  			//同步图片
  			SyncProcess.setProcessMessage("开始同步图片");
  			// This runs last because it downloads the images queued in UpdateImageIds by the
  			// product step. Like a row of the table steps, a network or parse failure here
  			// propagates out of the constructor.
  			tbProductImage();
  			SyncProcess.setProcessMessage("同步完成");
 			SyncProcess.setProcess(100);
 			SyncProcess.setProcessMessage("同步完成");
 		} catch (Exception e) {
 			throw e;
 		}
	}

	
	 
 
	
	
	/**
	 * All table methods share one pattern. A missing array key skips the whole table. An exception
	 * in a row is rethrown, so the sync fails instead of reporting done with rows missing.
	 */
	public void tbMhtTable(JSONObject jsonobj) throws Exception{
		try{
 			JSONArray jsonarr=new JSONArray(jsonobj.get("MhtTable").toString());
            for(int i=0;i<jsonarr.length();i++){
            	// Each element is re-parsed from its text so every row reaches the model as its
            	// own JSONObject; a non-object element throws.
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 				// The new object is discarded; its constructor stores the row as a side effect.
 				new MHTTable(json);
 	        } 	
     	} catch (Exception e) {
			// get throws when the key is absent, so has() tells that case apart from a bad row,
			// and only a present key rethrows. A key mapped to JSON null still counts as present,
			// and new JSONArray of "null" throws, so it fails the sync.
			if (jsonobj.has("MhtTable")) throw e;
 		
 		}
	}

	public void tbMhtTableArea(JSONObject jsonobj) throws Exception{
		try{
 			JSONArray jsonarr=new JSONArray(jsonobj.get("MhtTableArea").toString());
            for(int i=0;i<jsonarr.length();i++){
             	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 				new MHTTableArea(json);
         	} 	
		}catch(Exception e){
			if (jsonobj.has("MhtTableArea")) throw e;
			
		} 
	}
	
 
	
	
	public void tbProductCateGory(JSONObject jsonobj) throws Exception{
		try{
			JSONArray jsonarr=new JSONArray(jsonobj.get("ProductCategory").toString());
            for(int i=0;i<jsonarr.length();i++){
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 			    new ProductCategory(json);
 	        } 	
		} catch(Exception e){
			if (jsonobj.has("ProductCategory")) throw e;
			
		} 

	}
 	
	public void tbProduct(JSONObject jsonobj) throws Exception{
		// Cleared before parsing so entries from an earlier sync are not downloaded again. If
		// Product is absent the queue stays empty and tbProductImage sends nothing.
		UpdateImageIds="";
		try{
			JSONArray jsonarr=new JSONArray(jsonobj.get("Product").toString());
            for(int i=0;i<jsonarr.length();i++){
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 			    // Besides storing the row, each Product constructor may append an image entry to
 			    // UpdateImageIds.
 			    new Product(json);
 	        } 	
		} catch(Exception e){
			if (jsonobj.has("Product")) throw e;
			
		} 
	}	
	
	
	public void tbProductPackage(JSONObject jsonobj) throws Exception{
		try{
			JSONArray jsonarr=new JSONArray(jsonobj.get("ProductPackage").toString());
            for(int i=0;i<jsonarr.length();i++){
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 			    new ProductPackage(json);
 	        } 	
		} catch(Exception e){
			if (jsonobj.has("ProductPackage")) throw e;
			
		} 
	}		
	
	public void tbProductPackageGroup(JSONObject jsonobj) throws Exception{
		try{
			JSONArray jsonarr=new JSONArray(jsonobj.get("ProductPackageGroup").toString());
			for(int i=0;i<jsonarr.length();i++){
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 			    new ProductPackageGroup(json);
 	        } 	
		} catch(Exception e){
			if (jsonobj.has("ProductPackageGroup")) throw e;
			
		} 
	}

	
	public void tbUnit(JSONObject jsonobj) throws Exception{
		try{
			JSONArray jsonarr=new JSONArray(jsonobj.get("Unit").toString());
            for(int i=0;i<jsonarr.length();i++){
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 			    new Unit(json);
 	        } 	
		} catch(Exception e){
			if (jsonobj.has("Unit")) throw e;
			
		} 
	}	 		
	
	public void tbRejectReason(JSONObject jsonobj) throws Exception{
		try{
			JSONArray jsonarr=new JSONArray(jsonobj.get("RejectReason").toString());
			for(int i=0;i<jsonarr.length();i++){
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 			    new RejectReason(json);
 	        } 	
		} catch(Exception e){
			if (jsonobj.has("RejectReason")) throw e;
			
		} 
	}	
	
 	public void tbMhtBill(JSONObject jsonobj) throws Exception{
		try{
			JSONArray jsonarr=new JSONArray(jsonobj.get("MhtBill").toString());
			for(int i=0;i<jsonarr.length();i++){
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
            	 new MHTBill(json);
 	        } 	
		} catch(Exception e){
			if (jsonobj.has("MhtBill")) throw e;
			
		} 
	}	
	
	
 	public void tbMhtBillProduct(JSONObject jsonobj) throws Exception{
		try{
			JSONArray jsonarr=new JSONArray(jsonobj.get("MhtBillProduct").toString());
			for(int i=0;i<jsonarr.length();i++){
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 			    new MhtBillProduct(json); 
 	        } 	
		} catch(Exception e){
			if (jsonobj.has("MhtBillProduct")) throw e;
			
		} 
	}		 
 	
 	public void tbMhtBillProductpackage(JSONObject jsonobj) throws Exception{
		try{
			JSONArray jsonarr=new JSONArray(jsonobj.get("MhtBillProductPackage").toString());
			for(int i=0;i<jsonarr.length();i++){
            	JSONObject json = new JSONObject(jsonarr.get(i).toString());
 			    new MhtBillProductPackage(json); 
 	        } 	
		}
 		
 		catch(Exception e){
			if (jsonobj.has("MhtBillProductPackage")) throw e;
			
		} 
	}	
 	
 	
 	/**
 	 * Comma-terminated list of image entries, written by Product's constructor during tbProduct
 	 * and consumed by tbProductImage. It is static, so every TB instance shares it.
 	 */
 	public static String UpdateImageIds="";
 	
 	public void tbProductImage()throws Exception{
		String strObjects="";
		//去掉末尾的逗号
		if (UpdateImageIds.length()>0){
			// Drops the trailing comma, so "{a},{b}," becomes "{a},{b}"; an empty queue is left as
			// is.
			UpdateImageIds=UpdateImageIds.substring(0, UpdateImageIds.length()-1);
		}
		
		// org.json accepts single-quoted keys, so this parses. An empty queue yields {'List':[]},
		// and the loop makes no connection.
		strObjects="{'List':["+UpdateImageIds+"]}";
		JSONObject jsonobjs=new JSONObject(strObjects);
		JSONArray jsonArray =jsonobjs.getJSONArray("List");
		int  count=jsonArray.length();
		 
		for (int i=0;i<count;i++){
			//同步所有图片
			DownLoadNetWork downLoadNetWork=new DownLoadNetWork();
			// Each image uses its own DownLoadNetWork connection, opened to the same host and port
			// as Network.socket, so that socket has to be connected already.
			downLoadNetWork.Connect(Network.socket.getInetAddress().getHostAddress(), Network.socket.getPort());
			// Sends one entry per request, wrapped as a single-element ProductPhoto list inside a
			// TBTP command.
			strObjects="{'CMD':'TBTP','CONTENT':{'ProductPhoto':["+jsonArray.getString(i)+"]}}";
			SyncProcess.setProcessMessage("开始同步"+jsonArray.getJSONObject(i).getString("Photo"));
			downLoadNetWork.ProductImageName=jsonArray.getJSONObject(i).getString("Photo");
			downLoadNetWork.Send(strObjects);
			downLoadNetWork.Receive();
		}
 	}
 	
}
