/*
 * Keeps a second TCP link to the server, the command channel. Connection opens it and announces
 * link type 2. Receive blocks reading UTF-16LE text framed by the <EOF> marker, and
 * DistributeMessage turns each framed JSON object into an Android Message for the handler given to
 * Connection. Send uses the same framing in the other direction. Receive and Send do nothing until
 * the socket is connected, and Receive only returns by throwing.
 */
package com.obmenia.network;

import android.os.Handler;
import android.os.Message;

import com.obmenia.mhtpad.base.URIL;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandNetWork {  
	
	public Handler handle;
	//命令通道
	public Socket commandsocket;
	/**
	 * Returns true when the link could not be opened, so false means success. The connect times
	 * out after 1500 ms, and the SETLINKTYPE announcement is sent as soon as it succeeds.
	 */
	public boolean Connection(String IP,int port,Handler handler){
		handle = handler;
		Boolean failed = false;
		commandsocket = new Socket();
		InetSocketAddress address = new InetSocketAddress(IP, port);
		try {
			commandsocket.connect(address, 1500);
			Send("{'CMD':'SETLINKTYPE','CONTENT':{'LinkType':2,'PosSiteDevType':4}}");
		} catch (Exception e) {
			failed = true;
		}
		return failed;
	}
	/**
	 * Each outer pass reads chunks until the decoded text ends with <EOF>, then hands the whole
	 * batch to DistributeMessage, since one batch may hold several framed messages. Any error
	 * closes the socket and is rethrown.
	 */
	public void Receive() throws Exception{
		if (commandsocket !=null && commandsocket.isConnected()) {
			byte[] rs = new byte[10240];
			DataInputStream input;
			try {
				input = new DataInputStream(commandsocket.getInputStream());
				String msg;
				// A read may end inside a two-byte character: its first byte waits in rs[0].
				int kept = 0;
				while (true) {
					msg = "";
					//消息片段缓存 接收指令发送数据
					do{
						//读取指令信号
						int packageSize = input.read(rs, kept, rs.length - kept);
						// End of stream: the server has closed the command link.
						if (packageSize == -1) throw new IOException("link closed by the server");
						packageSize += kept;
						// Example: a read of 101 bytes with kept 0 gives packageSize 101 and kept
						// 1. Then 100 bytes decode to 50 characters and byte 100 moves to rs[0],
						// so the next read fills from index 1 and completes that character.
						kept = packageSize % 2;
						msg += EncodingUtils.getString(rs, 0,packageSize - kept,"UTF-16LE");
						rs[0] = rs[packageSize - 1];
					}while (!msg.endsWith("<EOF>"));
					DistributeMessage(msg);
				}
			} catch (Exception e) {
				commandsocket.close();
				throw e;
			} 
		}
		
	}
	
	public void Send(String message){
		if (commandsocket !=null && commandsocket.isConnected()) {
			//消息包装
			message = String.format("%s%s", message,"<EOF>");
			DataOutputStream output;
			try {
				output = new DataOutputStream(commandsocket.getOutputStream());
				output.write(EncodingUtils.getBytes(message, "UTF-16LE"));
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public void DistributeMessage(String messages) throws Exception
	{
		Message msg = null;
		// Empty pieces, such as one between two consecutive markers, are skipped. Each other piece
		// must be a JSON object with a cmd field.
		for (String message : messages.split("<EOF>")) {
			if (!message.isEmpty()) {
				msg = null;
				if (handle != null) {
					msg = handle.obtainMessage();
				}
				try {
					JSONObject jTask = new JSONObject(message);
					// The cmd value picks the what code from URIL, and the parsed object travels
					// as obj to the handler.
					String messageType = jTask.get("cmd").toString();
					if(messageType.equals("KT")){
						msg.what=URIL.KT;msg.obj=jTask;
					}
					if(messageType.equals("DL")){
						msg.what=URIL.DL;msg.obj=jTask;
					}
					if(messageType.equals("ZHJE")){
						msg.what=URIL.ZHJE;msg.obj=jTask;
					}
					if(messageType.equals("WXHY")){
						msg.what=URIL.WXHY;msg.obj=jTask;
					}
					if(messageType.equals("BDHY")){
						msg.what=URIL.BDHY;msg.obj=jTask;
					}
					if(messageType.equals("BDHYXI")){
						msg.what=URIL.BDHYXI;msg.obj=jTask;
					}
					if(messageType.equals("DCTC")){
						msg.what=URIL.DCTC;msg.obj=jTask;
					}
					if(messageType.equals("ClearTable")){
						msg.what=URIL.ClearTable;msg.obj=jTask;
					}
					if(messageType.equals("GetVersion")){
						msg.what=URIL.GetVersion;msg.obj=jTask;
					}
					if(messageType.equals("TC")){
						msg.what=URIL.TC;msg.obj=jTask;
					}
					if(messageType.equals("DC")){
						msg.what=URIL.DC;msg.obj=jTask;
					}
					if(messageType.equals("ZC")){
						msg.what=URIL.ZC;msg.obj=jTask;
					}
					if(messageType.equals("QXBDHY")){
						msg.what=URIL.QXBDHY;msg.obj=jTask;
					}
					if(messageType.equals("GetBillInfo")){
						msg.what=URIL.GetBillInfo;msg.obj=jTask;
					}
					if(messageType.equals("CheckOut")){
						msg.what=URIL.CheckOut;msg.obj=jTask;
					}
					if(messageType.equals("JiaoQi")){
						msg.what=URIL.CmdJiaoQi;msg.obj=jTask;
					}
					if(messageType.equals("CuiCai")){
						msg.what=URIL.CmdCuiCai;msg.obj=jTask;
					}
					if(messageType.equals("ISCANSWEEPPAYMENT")){
						msg.what=URIL.ISCANSWEEPPAYMENT;msg.obj=jTask;
					}
					if(messageType.equals("SWEEPPAYMENT")){
						msg.what=URIL.SWEEPPAYMENT;msg.obj=jTask;
					}
					if(messageType.equals("ScanQrCodeBill")){
						msg.what=URIL.ScanQrCodeBill;msg.obj=jTask;
					}
					if(messageType.equals("AuditQrCodeBill")){
						msg.what=URIL.AuditQrCodeBill;msg.obj=jTask;
					}
					if(messageType.equals("DJXX")){
						msg.what=URIL.DJXX;msg.obj=jTask;
					}
					// A cmd matching none of the names still sends the message, with what and obj
					// as obtainMessage returned them.
					if (msg != null) {
						msg.sendToTarget();
					}
					
				} catch (JSONException e) {
					// Text that is not valid JSON closes the link and propagates, which ends
					// Receive's loop.
					commandsocket.close();
					throw e;
				} 
				
			}
		}
		// The socket is closed after every batch, so Receive's next read throws and its loop ends
		// by exception.
		commandsocket.close();
	}
	
	
}
