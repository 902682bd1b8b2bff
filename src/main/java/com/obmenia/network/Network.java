/*
 * Keeps the app's long-lived server link in static state shared by every caller: one socket plus
 * an isConnected flag. Connection opens it with keep-alive and announces the device. Receive reads
 * <EOF>-framed UTF-16LE text and passes each batch to DistributeMessage. DistributeMessage hands
 * UPDATE and TB messages to those constructors, and applies table status and lock changes to the
 * local database through ModelBase.db before asking the main screen to refresh.
 */
package com.obmenia.network;

import android.database.DatabaseUtils;
import android.os.Message;
import android.util.Log;

import com.obmenia.mhtpad.base.URIL;
import com.obmenia.mhtpad.main.MainActivity;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.TB;
import com.obmenia.model.Update;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 网络助手 
 */  
public class Network {  
  
	/**
	 * Replaced with a new instance after a failed connect or a close, because a Socket object
	 * connects at most once.
	 */
	public static Socket socket = new Socket();
	public static Boolean isConnected = false;
	/**
	 * Returns true on failure. The announcement sends LinkType 1 with MyApplication.macId as the
	 * device code. Connecting a socket that is already connected throws with the message matched
	 * below, which counts as success.
	 */
	public static boolean Connection(String IP,int port) 
	{
		Boolean failed = false;
		InetSocketAddress address = new InetSocketAddress(IP, port);
		try {
			socket.connect(address, 2000);
			//启动保持连接
			socket.setKeepAlive(true);
			//发送常连接指令
			Send("{'CMD':'SETLINKTYPE','CONTENT':{'LinkType':1,'PosSiteDevType':4,'DeviceCode':'" + MyApplication.macId + "'}}");
			isConnected =  true;
		} catch (Exception e) {
			if ("already connected".equalsIgnoreCase(e.getMessage())) {
				isConnected = true;
			}else {
				socket = new Socket();
				failed=true;
			}
		}
		return failed;
	}
	
	/**
	 * Runs until an exception, which closes the link, clears isConnected and is rethrown to the
	 * caller.
	 */
	public static void Receive() throws Exception
	{
		Log.w("1","常联接开始接收数据！");
		if (socket !=null && socket.isConnected()) {
			byte[] rs = new byte[10240];
			DataInputStream input;
			try {
				input = new DataInputStream(socket.getInputStream());
				String msg;
				// A read may end inside a two-byte character: its first byte waits in rs[0].
				int kept = 0;
				while (true) {
					msg = "";
					//消息片段缓存 接收指令发送数据
					do{
						//读取指令信号
						int packageSize =input.read(rs, kept, rs.length - kept);
						// End of stream means the server closed the link: handled like a read
						// error, so isConnected is cleared.
						if(packageSize == -1) throw new IOException("link closed by the server");
						packageSize += kept;
						// Example: a 3-byte read leaves kept 1. Bytes 0 and 1 decode to one
						// character, and byte 2 waits in rs[0] for its partner.
						kept = packageSize % 2;
						msg += EncodingUtils.getString(rs, 0,packageSize - kept,"UTF-16LE");
						rs[0] = rs[packageSize - 1];
					}while (!msg.endsWith("<EOF>"));
					Log.w("1",msg);
					DistributeMessage(msg);
				}
			} catch (Exception e) {
				closeConnected();
				isConnected = false;
				Log.w("1","接收出现异常");
				Log.w("1",e.toString());
				throw e;
			} 
		}
	}
	
	public static void Send(String message){
		if (socket !=null && socket.isConnected()) {
			//消息包装
			message = String.format("%s%s", message,"<EOF>");
			DataOutputStream output;
			try {
				output = new DataOutputStream(socket.getOutputStream());
				output.write(EncodingUtils.getBytes(message, "UTF-16LE"));
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Only four cmd values are acted on, and others are ignored. For the table events the content
	 * field holds JSON text that is parsed a second time. A JSONException is rethrown, which makes
	 * Receive close the link.
	 */
	public static void DistributeMessage(String messages) throws Exception
	{
		String tempStr = "";
		JSONObject jTask;
		JSONObject jTasksub;
		for (String message : messages.split("<EOF>")) {
			if (!message.isEmpty()) {
				try {
					jTask = new JSONObject(message);
					String messageType = jTask.get("cmd").toString();
					if(messageType.equals("UPDATE")){
						new Update(jTask);
					}else if (messageType.equals("TB")) {
						Log.w("1","收完了！");
						//接收全部数据
						new TB(jTask);
					}else if (messageType.equals("TABLESTATUSCHANGED")) {
						tempStr  = jTask.get("content").toString();
						jTasksub = new JSONObject(tempStr);
						TABLESTATUSCHANGED(jTasksub);
					}else if (messageType.equals("TABLELOCKEDCHANGED")) {
						tempStr  = jTask.get("content").toString();
						jTasksub = new JSONObject(tempStr);
						TABLELOCKEDCHANGED(jTasksub);
					}
				} catch (JSONException e) {
					Log.w("1","处理消息出现异常");
					Log.w("1",e.toString());
					throw e;
				} 
				
			}
		}
	}
	
	public static Boolean getConnectState(){
		// A closed socket still reports isConnected() as true, which is why isClosed and the flag
		// are checked as well.
		if (socket != null && socket.isConnected() && !socket.isClosed() && isConnected) {
			return true;
		}else {
			return false;
		}
	}
	
	
	/**
	 * Does nothing unless the socket is open. After a successful close a fresh Socket replaces it
	 * so Connection can run again. isConnected is left to the caller.
	 */
	public static void closeConnected(){
		//关闭链接
		if (socket != null && socket.isConnected() && !socket.isClosed() ) {
			try {
				socket.close();
				socket = new Socket();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	/**
	 * TableStatus 1 removes the table's bill and its products. Any other status rebuilds them from
	 * the message, or removes the bill when MhtBill is JSON null. The table then gets the new
	 * status and the main screen is told to refresh. Errors are printed and the remaining steps
	 * are skipped.
	 */
	public static void TABLESTATUSCHANGED(JSONObject jTasksub) {
		//桌台状态改变
		try {
			String tableId = jTasksub.getString("TableId");
			int tableStatus = jTasksub.getInt("TableStatus");
			MHTTable  mTable = ModelBase.db.findById(tableId,MHTTable.class);
			//桌台空闲状态
			if (tableStatus == 1) {
				// Only the first bill found for the table is removed. sqlEscapeString quotes the
				// id for the where clause.
				List<MHTBill> mBills = ModelBase.db.findAllByWhere(MHTBill.class, "tableId="+DatabaseUtils.sqlEscapeString(tableId));
				if (mBills.size()>0) {
					MHTBill mb = mBills.get(0);
					List<MhtBillProduct> ll = ModelBase.db.findAllByWhere(MhtBillProduct.class, "billId="+DatabaseUtils.sqlEscapeString(String.valueOf(mb.getBillId())));
					for (MhtBillProduct mp : ll) {
						ModelBase.db.delete(mp);
					}
					ModelBase.db.delete(mb);
				}
				
			}else {
				// A JSON null field prints as the text null, so that string marks an absent bill.
				if(!jTasksub.get("MhtBill").toString().equals("null")){
					JSONObject jTasksub2 = new JSONObject(jTasksub.get("MhtBill").toString());
					new MHTBill(jTasksub2);
				}else {
					MHTBill  mBill = ModelBase.db.findAllByWhere(MHTBill.class, "tableId="+DatabaseUtils.sqlEscapeString(tableId)).get(0);
					List<MhtBillProduct> mproducts = ModelBase.db.findAllByWhere(MhtBillProduct.class, "billId="+DatabaseUtils.sqlEscapeString(String.valueOf(mBill.getBillId())));
					for (MhtBillProduct mp : mproducts) {
						ModelBase.db.delete(mp);
					}
					ModelBase.db.delete(mBill);
				}
				if(!jTasksub.get("MhtBillProduct").toString().equals("null")){
					JSONArray jTasksub2 = new JSONArray(jTasksub.get("MhtBillProduct").toString());
					for(int i = 0;i<jTasksub2.length();i++){
						JSONObject jTasksub3 = new JSONObject(jTasksub2.get(i).toString());
						new MhtBillProduct(jTasksub3);
					}
					// Package lines are read only when MhtBillProduct is present, and each one
					// also becomes an MhtBillProduct.
					if(!jTasksub.get("MhtBillProductPackage").toString().equals("null")){
						JSONArray jTasksub4 = new JSONArray(jTasksub.get("MhtBillProductPackage").toString());
						for(int i = 0;i<jTasksub4.length();i++){
							JSONObject jTasksub5 = new JSONObject(jTasksub4.get(i).toString());
							new MhtBillProduct(jTasksub5);
						}
					}

				}
			}
			mTable.setTableStatus(tableStatus);
			//使用确定状态进行更新
			ModelBase.db.update(mTable);
			//重新加载数据
			if (MainActivity.mainhandler != null) {
				Message message = MainActivity.mainhandler.obtainMessage();
				// KTRefresh asks the main screen to reload.
				message.what =  URIL.KTRefresh;
				message.sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * IsLocked 0 unlocks the table and any other value locks it. DeviceCode is stored as the
	 * table's pos site name before the main screen refreshes.
	 */
	public static void TABLELOCKEDCHANGED(JSONObject jTasksub) {
		try {
			String tableId = jTasksub.get("TableId").toString();
			int IsLocked = jTasksub.getInt("IsLocked");
			String PosSitName = jTasksub.getString("DeviceCode");
			MHTTable  table =  ModelBase.db.findById(tableId,MHTTable.class);
			if(IsLocked==0){
				//解锁桌台
				table.setIsLocked(false);
			}else {
				//锁桌
				table.setIsLocked(true);
			}
			table.setPosSiteName(PosSitName);
			ModelBase.db.update(table);
			if (MainActivity.mainhandler != null) {
				Message message = MainActivity.mainhandler.obtainMessage();
				message.what =  URIL.KTRefresh;
				message.sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
